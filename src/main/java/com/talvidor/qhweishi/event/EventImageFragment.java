/*
 * Shows one event screenshot full-screen, picked by its index in the shared list that
 * EventImageLab.getEventImages() returns. The factory stores the index in the fragment arguments.
 * onCreate reads the index back and fetches that image once. onCreateView then fills in a
 * "n/total" counter and the bitmap, and wires a back button that finishes the whole host activity
 * rather than only this page.
 */
package com.talvidor.qhweishi.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.entity.EventImage;
import com.talvidor.qhweishi.entity.lab.EventImageLab;

import java.util.List;

public class EventImageFragment extends Fragment {
    private static final String EXTRA_IMAGE = "event_image";
    private int mPosition;
    private EventImage mEventImage;

    private ImageView mBack;

    /**
     * Keeping the index in the arguments bundle lets the framework rebuild the fragment with the
     * same index. The index must be valid for the shared list by the time onCreate runs, or get()
     * throws.
     */
    public static Fragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_IMAGE, position);
        EventImageFragment fragment = new EventImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(EXTRA_IMAGE);
        List<EventImage> eventImages = EventImageLab.getEventImages();
        mEventImage = eventImages.get(mPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_image,container,false);
        TextView dealNumber = view.findViewById(R.id.event_deal_image_number);
        TextView dealAll = view.findViewById(R.id.event_deal_image_all);
        ImageView dealImg = view.findViewById(R.id.event_deal_big_image);
        mBack =view.findViewById(R.id.event_image_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // The list is read again only for its size, so the total shown is the list's size when the
        // view is built.
        List<EventImage> eventImages = EventImageLab.getEventImages();
        //截图序号从1开始
        dealNumber.setText(""+(mPosition+1));
        dealAll.setText("/"+eventImages.size());
        dealImg.setImageBitmap(mEventImage.getBitmap());
        return view;
    }
}
