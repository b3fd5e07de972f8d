/*
 * Asks the user to install a required new version and offers no plain way to dismiss it. A caller
 * builds it with a Version and a DownloadService.DownloadBinder. Both travel in the fragment
 * arguments and are read back in onCreateDialog, together with the current user's token. Refusing
 * calls ActivityCollector.finishAll and then cancels the dialog. Accepting starts a background
 * thread that shows a toast, builds a target path under the app's external files directory, and
 * passes the URL, path and token to the binder's startDownload.
 */
package com.talvidor.qhweishi.register;

import android.app.Dialog;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ActivityCollector;
import com.talvidor.qhweishi.entity.Version;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.utils.download.DownloadService;

public class ForceUpdateDialog extends DialogFragment {

    /**
     * Read from the arguments; supplies the file name and the download URL.
     */
    private Version mVersion;
    /**
     * Null when the arguments hold no DownloadBinder.
     */
    private DownloadService.DownloadBinder mBinder;
    /**
     * Passed to startDownload along with the source URL and target path.
     */
    private String mToken;

    private static final String VERSION_ARGS = "version_args";
    private static final String BINDER_ARGS = "binder_args";

    /**
     * The framework calls this no-argument constructor when it recreates the fragment; the state
     * then comes only from the arguments.
     */
    public ForceUpdateDialog() {
    }

    /** The version and the service's binder go in the arguments, which the framework keeps when it recreates the dialog. */
    public ForceUpdateDialog(Version version, DownloadService.DownloadBinder downloadBinder) {
        Bundle args = new Bundle();
        args.putSerializable(VERSION_ARGS, version);
        args.putBinder(BINDER_ARGS, downloadBinder);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mVersion = (Version) getArguments().getSerializable(VERSION_ARGS);
        // A process that was restored has lost the service's binder: there is none to use then.
        IBinder binder = getArguments().getBinder(BINDER_ARGS);
        mBinder = binder instanceof DownloadService.DownloadBinder ? (DownloadService.DownloadBinder) binder : null;
        mToken = UserLab.getUser(getActivity(), null).getToken();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_froce_update, null);
        Button bt_no_update = view.findViewById(R.id.bt_no_update);
        Button bt_update = view.findViewById(R.id.bt_update);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();
        // A DialogFragment applies its own cancelable flag to its dialog. So this call, not only
        // the builder's, is what blocks back presses and outside taps.
        setCancelable(false);
        bt_no_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCollector.finishAll();
                getDialog().cancel();
            }
        });
        bt_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Toasts must be shown on the UI thread, so the message is posted
                            // there while this thread goes on to start the download.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(getActivity(), "开始下载", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            String filesDir = getActivity().getExternalFilesDir(null).getAbsolutePath();
                            String apkPath = filesDir + "/";//保存路径
                            // Example: a newVersion of "2.1" gives a path ending in "/2.1.apk"
                            // inside the app's external files directory.
                            String apkName = mVersion.getNewVersion() + ".apk";//文件名
                            String filePath = apkPath + apkName;
                            String source = mVersion.getApkUrl();
                            // Any exception in this thread is only printed, for example a null
                            // mBinder, or getActivity() returning null once the fragment is
                            // detached. The dialog stays up and can be tapped again.
                            mBinder.startDownload(getActivity(), source, filePath, mToken, "apk");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        return dialog;
    }
}
