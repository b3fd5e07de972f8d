/*
 * Account-and-password login form with an image captcha. onCreateView restores the saved account,
 * password and consent tick from the "account" preferences, starts a captcha fetch and wires the
 * controls. setVerifyImage loads the captcha on a worker thread and stores its uuid. The login
 * button sends the username, the encrypted password, that uuid and the typed code as JSON. login
 * then reads the reply on the UI thread, fetches a new captcha, and either shows a toast or opens
 * the home page. The consent radio button is a static field so PrivacyDialog can drive it, and a
 * static flag limits the AgreeDialog prompt to once per process.
 */
package com.talvidor.qhweishi.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.homepage.VHomePageActivity;
import com.talvidor.qhweishi.utils.Encrypt;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RegisterAccountFragment extends Fragment {

    private TextInputEditText mAccountText;
    private TextInputEditText mPasswordText;
    private TextInputEditText mVerifyText;

    private ImageView mVerifyImage;
    private MaterialButton mLoginButton;
    /**
     * Static and reassigned on each onCreateView, so it refers to the newest form's button;
     * PrivacyDialog reads and sets it.
     */
    public static RadioButton registerCheck;
    private TextView hintText;
    private TextView privacyText;
    private TextView agreementText;

    /**
     * Overwritten by each captcha fetch on a worker thread and sent with the login, so the typed
     * code is checked against the latest image.
     */
    private String uuid = null;
    /**
     * Time of the last captcha request, used for the 500 ms tap limit.
     */
    private long mVerifyTime;

    /**
     * Static, so it survives new fragments and activities and resets only with the process.
     */
    private static boolean created = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_account, container, false);
        // Counting from creation means a tap on the image within 500 ms of opening is refused,
        // since setVerifyImage runs below anyway.
        mVerifyTime = System.currentTimeMillis();
        mAccountText = view.findViewById(R.id.register_tx_account_account);
        mPasswordText = view.findViewById(R.id.register_tx_account_password);
        mVerifyText = view.findViewById(R.id.register_tx_account_verify);

        mVerifyImage = view.findViewById(R.id.register_im_account_verify);
        mLoginButton = view.findViewById(R.id.register_btn_account_login);
        registerCheck = view.findViewById(R.id.register_check);
        privacyText = view.findViewById(R.id.register_privacy);
        agreementText = view.findViewById(R.id.register_agreement);

        hintText = view.findViewById(R.id.register_hint);



        setVerifyImage();
        // 恢复保存的账号、密码和勾选状态，未同意协议时弹出一次协议弹窗
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        if(sharedPreferences != null){
            String account = sharedPreferences.getString("account", "");
            String password = sharedPreferences.getString("password", "");
            Boolean check = sharedPreferences.getBoolean("check", false);
            Boolean agree = sharedPreferences.getBoolean("agree", false);

            mAccountText.setText(account);
            mPasswordText.setText(password);
            // The listener is attached further down, so restoring the tick here writes nothing
            // back to the preferences.
            registerCheck.setChecked(check);

            // The prompt appears only while "agree" is false, and only the first time in the
            // process; switching forms and coming back won't show it again.
            if(!agree){
                if(!created){
                    created = true;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    DialogFragment dialog = new AgreeDialog();
                    dialog.show(fm, "1");
                }
            }
        }
        mVerifyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long millis = System.currentTimeMillis() - mVerifyTime;
                // Example: a tap 300 ms after the last request shows the toast, while a tap at 800
                // ms fetches a new image and resets the time.
                if (millis > 500) {
                    setVerifyImage();
                    mVerifyTime = System.currentTimeMillis();
                } else {
                    Toast.makeText(getActivity(),R.string.register_click_verify,Toast.LENGTH_SHORT).show();
                }
            }
        });
        registerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor account = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                if(isChecked){
                    // Setting the state the button already has doesn't fire the listener again, so
                    // this causes no loop.
                    registerCheck.setChecked(true);
                    account.putBoolean("check", true);
                    // Ticking records agreement too, but unticking clears only "check", so "agree"
                    // stays true once given.
                    account.putBoolean("agree", true);
                    account.apply();
                }else{
                    registerCheck.setChecked(false);
                    account.putBoolean("check", false);
                    account.apply();
                }
            }
        });
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                DialogFragment dialog = new PrivacyDialog();
                dialog.show(fm, "1");
            }
        });
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                DialogFragment dialog = new AgreementDialog();
                dialog.show(fm, "2");
            }
        });
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!registerCheck.isChecked()){
                    // Without consent no request is made and the hint is shown.
                    hintText.setVisibility(View.VISIBLE);
                }else{
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                    //                将账号和密码输入框内容保存到SharedPreference
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String account = mAccountText.getText().toString();
                            String password = mPasswordText.getText().toString();
                            String verify = mVerifyText.getText().toString();
                            // The account and password are saved before the request, so they are
                            // restored next time even when the login fails.
                            editor.putString("account", account);
                            editor.putString("password", password);
                            editor.apply();
                            try {
                                // 加密password
                                String password_secret = Encrypt.encryptByPublicKey(password);
                                // The body carries the uuid from the latest captcha fetch and the
                                // code as typed. Empty fields are still sent and are only rejected
                                // in login.
                                JSONObject param = new JSONObject();
                                param.put("username", account);
                                param.put("password", password_secret);
                                param.put("uuid", uuid);
                                param.put("code", verify);

                                OkHttpClient okHttpClient = new OkHttpClient();
                                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString());
                                final Request request = new Request.Builder()
                                        .url(ConfigFile.LOGIN_VERIFY_URL)
                                        .post(requestBody)
                                        .build();
                                Call call = okHttpClient.newCall(request);
                                // A blocking call, which is fine on this worker thread. A network
                                // or parsing failure is only printed, and the user sees nothing.
                                Response response = call.execute();
                                String res = response.body().string();
                                // The raw inputs go along so login can check for empty fields once
                                // the reply arrives.
                                login(account, password, verify, res);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

            }
        });
        return view;
    }

    public static RegisterAccountFragment newInstance() {

        return new RegisterAccountFragment();
    }

    /**
     * Each call starts its own thread, which sets uuid first and then posts the decoded image to
     * the UI thread.
     */
    private void setVerifyImage(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    // The reply is expected to be JSON with "img", a data URI, and "uuid".
                    String res = HttpUtil.get(ConfigFile.VERIFY_URL);
                    JSONObject jsonObject = JSONUtil.parseObj(res);
                    final String img = jsonObject.getStr("img");
                    uuid = jsonObject.getStr("uuid");
                    // the image is a data URI; keep only the base64 part
                    String[] split = img.split(",");
                    // If "img" has no comma this throws; the exception is caught below and
                    // printed.
                    final String base64 = split[1];
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            Matrix m = new Matrix();
                            // Scaled three times with filtering: a 100×40 image becomes 300×120.
                            m.postScale(3, 3);
                            Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                            mVerifyImage.setImageBitmap(newBmp);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void login(String account, String password, String verify, String res) {
                // The form may have been switched or left while the request ran.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // message, user and code are null when the reply lacks them, and each
                        // check below tests for that.
                        JSONObject jsonObject = JSONUtil.parseObj(res);
                        String message = jsonObject.getStr("message");
                        String user = jsonObject.getStr("user");
                        String code = jsonObject.getStr("code");

                        // Every reply, success or not, fetches a new captcha, so a further attempt
                        // needs the new code.
                        setVerifyImage();
                        //                    账号或密码为空时
                        if (account.isEmpty() || password.isEmpty()) {
                            Toast.makeText(getActivity(), "账号或密码不能为空", Toast.LENGTH_SHORT).show();
//                    验证码为空时
                        } else if (verify.isEmpty()) {
                            Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
//                    验证码不存在或已过期
                        } else if (message != null && message.equals("验证码不存在或已过期")) {
                            Toast.makeText(getActivity(), "验证码不存在或已过期", Toast.LENGTH_SHORT).show();
//                    验证码错误
                        } else if (message != null && message.equals("验证码错误")) {
                            Toast.makeText(getActivity(), "验证码错误", Toast.LENGTH_SHORT).show();
//                    账号或密码错误
                        } else if (code != null && code.equals("-1")) {
                            Toast.makeText(getActivity(), "账号或密码错误", Toast.LENGTH_SHORT).show();
//                    登录成功
                        } else if (user != null) {
                            // The whole reply string goes to the home page, and finishing this
                            // activity removes the login screen from the back stack.
                            Intent intent = VHomePageActivity.newIntent(getActivity(), res);
                            startActivity(intent);
                            getActivity().finish();

                        }
                    }
                });
    }
}
