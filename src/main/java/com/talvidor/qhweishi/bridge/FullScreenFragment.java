/*
 * Connects a HiCamera with the configured credentials and renders its live picture into a
 * HiGLMonitor while the fragment is visible. Live show starts right after connect if the connect
 * state already equals 4, or later from the session callback once it does; that callback also
 * hides the status text. onResume starts live show again and onStop stops it. onDestroyView
 * unregisters the listener and disconnects the camera on a background thread.
 */
package com.talvidor.qhweishi.bridge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

/**
 * Full-screen live view of the HiCamera whose code arrives under "code". Tapping the picture
 * finishes the activity.
 */
public class FullScreenFragment extends Fragment {
    private HiCamera mHiCamera;
    private HiGLMonitor mGLMonitor;
    private TextView mTextView;

    /**
     * The code travels in the arguments so it survives recreation. It is put as a Serializable and
     * read back with getString, which works because the value is a String.
     */
    public static Fragment newInstance(String code){
        Bundle args = new Bundle();
        args.putSerializable("code", code);
        Fragment fragment = new FullScreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen, container, false);
        String code = getArguments().getString("code");
        mGLMonitor = view.findViewById(R.id.kairui_fullscreen);
        mTextView = view.findViewById(R.id.full_text);

        // A new camera is created for each view, and onDestroyView releases this same instance.
        mHiCamera = new HiCamera(getActivity(),code,ConfigFile.CAMERA_USERNAME,ConfigFile.CAMERA_PASSWORD);
        mHiCamera.connect();
        if(mHiCamera.getConnectState()==4){
            mHiCamera.startLiveShow(1,mGLMonitor);
        }
        mHiCamera.registerIOSessionListener(new ICameraIOSessionCallback() {
            @Override
            public void receiveIOCtrlData(HiCamera hiCamera, int avChannel, byte[] data, int type) {

            }

            @Override
            public void receiveSessionState(HiCamera hiCamera, int state) {
                // Only the text change is posted to the UI thread. startLiveShow is called
                // directly on the callback's thread.
                if(hiCamera.getConnectState()==4){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTextView.setVisibility(View.GONE);
                        }
                    });
                    mHiCamera.startLiveShow(1,mGLMonitor);
                }
            }
        });

        mGLMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the picture that onStop stopped. On the first show, this call follows the start
        // calls made in onCreateView.
        mHiCamera.startLiveShow(1,mGLMonitor);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHiCamera.stopLiveShow();
    }

    /** The camera is let go with the view, on its own thread, so the UI thread never waits on it. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Held in a final local so the background thread disconnects this exact instance.
        final HiCamera camera = mHiCamera;
        camera.unregisterIOSessionListener();
        new Thread(new Runnable() {
            @Override
            public void run() {
                camera.disconnect(1);
            }
        }).start();
    }
}
