package com.talvidor.qhweishi.utils;

import android.os.CountDownTimer;

import com.google.android.material.button.MaterialButton;

/**
 * Counts down on the send-code button and keeps it disabled until the time is up.
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final MaterialButton mButton;

    public CountDownTimerUtils(MaterialButton button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mButton = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mButton.setEnabled(false);
        mButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        mButton.setText("重新获取验证码");
        mButton.setEnabled(true);
    }
}
