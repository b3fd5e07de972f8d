/*
 * Signs a user in with a phone number and a texted code. The phone field is filled from the "code"
 * preferences file. The code button sends a GET with the phone, and the login button saves the
 * phone back to that file and POSTs phone and code; each call runs on its own background thread.
 * The login reply goes to login, which moves to the UI thread and either toasts the server's data
 * field or opens the home page and finishes this activity.
 */
package com.talvidor.qhweishi.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.homepage.VHomePageActivity;
import com.talvidor.qhweishi.utils.CountDownTimerUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RegisterCodeFragment extends Fragment {

    private TextInputEditText mPhoneText,mCodeText;
    private MaterialButton mCodeButton,mLoginButton;
    private TextView privacyText,agreementText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_code, container, false);
        mPhoneText = view.findViewById(R.id.register_tx_code_phone);
        mCodeText = view.findViewById(R.id.register_tx_code_verify);
        mCodeButton = view.findViewById(R.id.register_btn_code_verify);
        mLoginButton = view.findViewById(R.id.register_btn_code_login);
        privacyText = view.findViewById(R.id.register_privacy);
        agreementText = view.findViewById(R.id.register_agreement);

        // The phone saved by the last login attempt pre-fills the field, so a returning user only
        // types the code; with nothing saved, the field gets an empty string.
        SharedPreferences pref = getActivity().getSharedPreferences("code", Context.MODE_PRIVATE);
        if (pref != null){
            String phone = pref.getString("phone", "");
            mPhoneText.setText(phone);
        }

        mCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneText.getText().toString();
                if (phone == null || phone.isEmpty()){
                    Toast.makeText(getActivity(), "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The countdown is given mCodeButton with a 60000 ms span and 1000 ms steps, 60
                // steps in all. It starts before the request, whatever the request's outcome.
                new CountDownTimerUtils(mCodeButton, 60000, 1000).start();
                // Android forbids network calls on the main thread, so the GET runs on a new
                // thread; its reply is not read, and an exception is only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> params = new HashMap<>();
                        params.put("phone",phone);
                        try {
                            HttpUtil.get(ConfigFile.CODE_URL,params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken here: once the form is switched, getActivity() is null.
                final Context context = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String phone = mPhoneText.getText().toString();
                        String code = mCodeText.getText().toString();
                        // The phone is saved before the request, so it pre-fills the form next
                        // time even when the login fails.
                        SharedPreferences.Editor ed = context.getSharedPreferences("code", Context.MODE_PRIVATE).edit();
                        ed.putString("phone", phone);
                        ed.apply();
                        Map<String, Object> params = new HashMap<>();
                        params.put("phone",phone);
                        params.put("code",code);
                        String result;
                        try {
                            // A thrown exception leaves result null, which login treats as a reply
                            // with nothing to show.
                            result = HttpUtil.post(ConfigFile.LOGIN_URL,params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = null;
                        }

                        login(phone,code,result);
                    }
                }).start();
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PrivacyDialog dialog = new PrivacyDialog();
                dialog.show(fm, "1");
            }
        });
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                AgreementDialog dialog = new AgreementDialog();
                dialog.show(fm, "2");
            }
        });
        return view;
    }

    public static RegisterCodeFragment newInstance() {
        return new RegisterCodeFragment();
    }
    /**
     * Runs on the UI thread and parses the reply as JSON, reading user, code and data as strings.
     * The checks run in order: an empty verification code shows a toast, a code of "-1" toasts
     * data, and a present user opens VHomePageActivity. A null reply, a reply that matches none of
     * these, or a parse error shows nothing.
     */
    private void login (final String phone, final String code, final String response) {
        // The form may have been switched or left while the request ran.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (response != null) {
                        JSONObject json = JSONUtil.parseObj(response);
                        String message = json.getStr("message");
                        String user = json.getStr("user");
                        String responseCode = json.getStr("code");
                        String data = json.getStr("data");
                        System.out.println("json: "+json+"code: "+responseCode+"data:"+data);
                        if (code.isEmpty()) {
                            Toast.makeText(getActivity(), "验证码不能为空!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Example: a reply whose code is "-1" shows its data field as the toast
                        // and stops; any other code, or no code, falls through to the user check.
                        if (responseCode != null && responseCode.equals("-1")) {
                            Toast.makeText(getActivity(), data, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (user != null) {
                            // The home page gets the raw reply string, not the parsed object.
                            Intent intent = VHomePageActivity.newIntent(getActivity(), response);
                            startActivity(intent);
                            // Finishing the host activity drops the login screen from the task, so
                            // Back from the home page doesn't return to it.
                            getActivity().finish();
                            return;
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * True only when the string is exactly 11 characters long and the whole of it matches the
     * pattern; a null number throws.
     */
    private boolean checkPhoneNumber(String number) {
        return number.length() == 11 && Pattern.compile("^1[3|4|5|7|8][0-9]\\\\d{4,8}$").matcher(number).matches();
    }
}
