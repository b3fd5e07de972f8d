/*
 * Stand-in for the DSelectorPopup library (com.bryant.selectorlibrary), which no registry serves:
 * a popup with a title, a list to pick one item from and a button that hands the pick to the
 * listener.
 */
package com.bryant.selectorlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class DSelectorPopup {

    private final Activity mActivity;
    private final ArrayList<String> mItems;
    private String mTitle = "";
    private String mButtonText = "";
    private Drawable mButtonBackground;
    private PopupWindow mPopup;
    private ListView mList;
    private SelectorClickListener mListener;

    public DSelectorPopup(Activity activity, ArrayList<String> items) {
        mActivity = activity;
        mItems = items;
    }

    public DSelectorPopup setTitleText(String title) {
        mTitle = title;
        return this;
    }

    public DSelectorPopup setButtonText(String text) {
        mButtonText = text;
        return this;
    }

    public DSelectorPopup setButton_background(Drawable background) {
        mButtonBackground = background;
        return this;
    }

    public DSelectorPopup build() {
        LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(mActivity);
        title.setText(mTitle);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        mList = new ListView(mActivity);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // An item may be null; it shows blank and is handed on as it is.
        ArrayList<String> shown = new ArrayList<>();
        for (String item : mItems) {
            shown.add(item == null ? "" : item);
        }
        mList.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_single_choice, shown));
        if (!mItems.isEmpty()) {
            mList.setItemChecked(0, true);
        }
        Button button = new Button(mActivity);
        button.setText(mButtonText);
        button.setTextColor(Color.WHITE);
        button.setBackground(mButtonBackground);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mList.getCheckedItemPosition();
                if (mListener != null && position != ListView.INVALID_POSITION) {
                    mListener.onSelectorClick(position, mItems.get(position));
                }
            }
        });
        content.addView(title);
        content.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(button);
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return this;
    }

    /** Shows the popup at the bottom of the given view's window. */
    public void popOutShadow(View parent) {
        mPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void setSelectorListener(SelectorClickListener listener) {
        mListener = listener;
    }

    public void dismissPopup() {
        mPopup.dismiss();
    }

    public interface SelectorClickListener {
        void onSelectorClick(int position, String item);
    }
}
