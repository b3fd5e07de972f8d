/*
 * Shows the privacy policy from the privacy.txt asset in the dialog_privacy layout, and lets the
 * user agree, refuse or tick consent. The dialog's checkbox and the refuse button both act on
 * RegisterAccountFragment.registerCheck. Ticking writes "agree" and "check" to the "account"
 * preferences and mirrors the state onto registerCheck, while refusing unticks it. The asset is
 * read through initAssets and getString, which bold the lines that start with "<b>". registerCheck
 * is a static field set in RegisterAccountFragment.onCreateView, so that view must exist before
 * these controls are used.
 */
package com.talvidor.qhweishi.register;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.binaryfork.spanny.Spanny;
import com.talvidor.qhweishi.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PrivacyDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_privacy, null);
        TextView privacyTextView = view.findViewById(R.id.privacy_tv);
        CheckBox privacyCheckBox = view.findViewById(R.id.privacy_ch);
        Button refuseButton = view.findViewById(R.id.privacy_no_bt);
        Button agreeButton = view.findViewById(R.id.privacy_bt);
        TextView privacyWarn = view.findViewById(R.id.privacy_warn);
        TextView title = view.findViewById(R.id.privacy_title);

        privacyTextView.setText(initAssets("privacy.txt"));
        title.setText("隐私政策");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing only closes the dialog; consent is recorded by the checkbox, not by
                // this button.
                getDialog().dismiss();
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // registerCheck's own listener in RegisterAccountFragment then writes "check" as
                // false and leaves "agree" as it was.
                RegisterAccountFragment.registerCheck.setChecked(false);
                getDialog().dismiss();
            }
        });
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change gets its own editor; apply writes in the background.
                SharedPreferences.Editor account = PrivacyDialog.this.getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                if(isChecked){
                    account.putBoolean("agree", true);
                    account.putBoolean("check", true);
                    // This fires registerCheck's listener as well, which writes the same two keys
                    // as true, so both writes store the same state.
                    RegisterAccountFragment.registerCheck.setChecked(true);
                    account.apply();
                }else {
                    // Unticking registerCheck directly keeps "agree", but unticking here clears
                    // it. RegisterAccountFragment's agreement prompt can then show again in a
                    // later process.
                    account.putBoolean("agree", false);
                    account.putBoolean("check", false);
                    RegisterAccountFragment.registerCheck.setChecked(false);
                    account.apply();
                }
            }
        });
        return dialog;
    }

    /**
     * Returns null when the asset can't be opened; the exception is only printed.
     */
    private Spanny initAssets(String text) {
        Spanny content = null;
        try {
            content = getString(getActivity().getAssets().open(text));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Example: the lines "<b>Title" and "Body" become a bold "Title\n" followed by a plain
     * "Body\n". Closing the BufferedReader also closes the asset stream.
     */
    public static Spanny getString(InputStream in) {
        InputStreamReader inputreader = null;
        try {
            inputreader = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
        }
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line = "";
        Spanny result = new Spanny();
        try {
            while ((line = buffreader.readLine()) != null) {
                // lines starting with <b> are shown in bold
                if (line.startsWith("<b>")) {
                    result.append(line.replace("<b>", ""), new StyleSpan(Typeface.BOLD));
                } else {
                    result.append(line);
                }
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
