/*
 * Shows the privacy text from the privacy.txt asset in a dialog that back presses and outside taps
 * can't dismiss, so one of its two buttons must be pressed. Agreeing stores agree and check as
 * true in the account preferences and ticks the register screen's static checkbox. Refusing closes
 * the dialog and finishes the host activity.
 */
package com.talvidor.qhweishi.register;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talvidor.qhweishi.R;

import java.io.IOException;

/**
 * The first-run consent dialog: agreeing checks the consent box and is kept, refusing leaves the app.
 */
public class AgreeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_privacy, null);
        TextView textView = view.findViewById(R.id.privacy_tv);
        TextView title = view.findViewById(R.id.privacy_title);
        Button agreeButton = view.findViewById(R.id.privacy_bt);
        Button refuseButton = view.findViewById(R.id.privacy_no_bt);
        // The layout's own checkbox is hidden, so consent here is given by the agree button alone.
        view.findViewById(R.id.privacy_ch).setVisibility(View.GONE);

        title.setText("用户协议和隐私政策");
        try {
            textView.setText(PrivacyDialog.getString(getActivity().getAssets().open("privacy.txt")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        setCancelable(false);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes in the background, so the flags may not be on disk yet when the
                // dialog closes.
                getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                        .putBoolean("agree", true)
                        .putBoolean("check", true)
                        .apply();
                RegisterAccountFragment.registerCheck.setChecked(true);
                dismiss();
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().finish();
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }
}
