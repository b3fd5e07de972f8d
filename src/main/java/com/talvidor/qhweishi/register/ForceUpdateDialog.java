package com.talvidor.qhweishi.register;

import android.app.Dialog;
import android.os.Bundle;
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

    private Version mVersion;
    private DownloadService.DownloadBinder mBinder;
    private String mToken;

    public ForceUpdateDialog(Version version, DownloadService.DownloadBinder downloadBinder) {
        mVersion = version;
        mBinder = downloadBinder;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mToken = UserLab.getUser(getActivity(), null).getToken();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_froce_update, null);
        Button bt_no_update = (Button) view.findViewById(R.id.bt_no_update);
        Button bt_update = (Button) view.findViewById(R.id.bt_update);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();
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
                            String url = getActivity().getExternalFilesDir(null).getAbsolutePath();
                            String apkPath = url + "/";//保存路径
                            String apkName = mVersion.getNewVersion() + ".apk";//文件名
                            String targetUrl = apkPath + apkName;
                            String source = mVersion.getApkUrl();
                            mBinder.startDownload(getActivity(), source, targetUrl, mToken, "apk");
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
