/*
 * Runs the settings screen. It starts and binds DownloadService, reads the current user and, by
 * the installed versionName, the Version from UserLab, then wires three switches, an update row
 * and a logout row. The storage and camera switches mirror granted permissions and request them
 * when turned on. The notification switch is read from and written to the server on worker threads
 * with the user's token. The update row opens VersionDialog with the Version and the binder that
 * mConnection stores. Logout clears the saved account and opens RegisterActivity.
 */
package com.talvidor.qhweishi.user;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.ActivityCollector;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.ConfigFile;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.Version;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.register.RegisterActivity;
import com.talvidor.qhweishi.utils.HttpUtils;
import com.talvidor.qhweishi.utils.download.DownloadService;

public class SettingActivity extends BaseActivity {
    private User mUser;
    /**
     * Null when the lookup throws; the update marker then stays hidden, and tapping the update row
     * does nothing.
     */
    private Version mVersion;
    private String mToken;

    private Switch mNotice,mStore,mCamera;
    private LinearLayoutCompat mUpdate,mLogout;
    private TextView mVersionText,mSafe;

    private View mPoint;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().setStatusBarColor(Color.WHITE);

        // The service is both started and bound. Starting keeps it running beyond this activity's
        // binding, and binding hands the DownloadBinder to mConnection asynchronously, so
        // mDownloadBinder is null until onServiceConnected runs.
        Intent intent = new Intent(SettingActivity.this, DownloadService.class);
        startService(intent); // 启动服务
        bindService(intent, mConnection, BIND_AUTO_CREATE); // 绑定服务

        mUser = UserLab.getUser(this, null);
        mToken = mUser.getToken();

        try {
            // The installed app's versionName is passed to UserLab.getVersion; any exception, such
            // as NameNotFoundException, leaves mVersion null.
            mVersion = UserLab.getVersion(this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNotice = findViewById(R.id.setting_notice_switch);
        mStore = findViewById(R.id.setting_store_switch);
        mCamera = findViewById(R.id.setting_camera_switch);
        mUpdate = findViewById(R.id.setting_update);
        mPoint = findViewById(R.id.setting_update_point);
        mVersionText = findViewById(R.id.setting_version);
        mLogout = findViewById(R.id.setting_logout);
        mVersionText.setText("2.0.9");


        // The switch is set before its listener is attached, so this first setChecked doesn't
        // trigger a permission request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 已经获得权限，可以进行相关操作
            mStore.setChecked(true);
        } else {
            // 还未获得权限
            mStore.setChecked(false);
        }
        if (mVersion != null && mVersion.isUpgrade()) {
            mPoint.setVisibility(View.VISIBLE);
        }else {
            mPoint.setVisibility(View.GONE);
        }
        mStore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ActivityCompat.requestPermissions(
                            SettingActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                } else {
                    // The toast points to system settings, and the switch is set back on. Because
                    // that flips it from off to on, this listener runs again and takes the request
                    // branch.
                    Toast.makeText(SettingActivity.this, "您需要在“设置”>“应用管理”>“权限”中关闭", Toast.LENGTH_SHORT).show();
                    mStore.setChecked(true);
                }
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // 已经获得权限，可以进行相关操作
            mCamera.setChecked(true);
        } else {
            // 还未获得权限
            mCamera.setChecked(false);
        }
        mCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ActivityCompat.requestPermissions(
                            SettingActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            2);
                } else {
                    Toast.makeText(SettingActivity.this, "您需要在“设置”>“应用管理”>“权限”中关闭", Toast.LENGTH_SHORT).show();
                    mCamera.setChecked(true);
                }
            }
        });

        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVersion != null) {
                    if (mVersion.isUpgrade()){
                        // The dialog opens only when write-storage permission is granted;
                        // otherwise this tap only requests it, so a second tap is needed after
                        // granting.
                        if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            FragmentManager fm = getSupportFragmentManager();
                            // The binder is passed as it stands at tap time; it is set only after
                            // the service connects.
                            VersionDialog dialog = new VersionDialog(mVersion,mDownloadBinder);
                            dialog.show(fm, "VERSION_UPDATE");
                        } else {
                            ActivityCompat.requestPermissions(
                                    SettingActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    }else {
                        Toast.makeText(SettingActivity.this, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // initNotice starts before the listener is attached, but its result is posted to the UI
        // thread and lands after onCreate, when the listener is in place. If the loaded state
        // changes the switch, the listener fires and sends that state back to the server.
        initNotice();
        mNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The URL appends ConfigFile.ANDROID_ID and an on flag to the push-switch
                        // base, ending in &on=true when switched on; the reply is ignored.
                        String url = ConfigFile.BACKSTAGE_PUSH_SWITCH+ConfigFile.ANDROID_ID+"&on="+isChecked;
                        HttpUtils.get(url, mToken);
                    }
                }).start();
            }
        });

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("系统提示")
                        .setMessage("确认注销账号吗?")
                        .setPositiveButton("确认",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the "account" preferences are cleared, so the "code" file
                                // with the last phone still pre-fills the login form. commit
                                // writes synchronously, so the cleared state is stored before the
                                // activities close.
                                SharedPreferences.Editor editor = getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                                editor.clear().commit();
                                UserLab.clearUser();
                                ActivityCollector.finishAll();
                                Intent intent = new Intent(SettingActivity.this, RegisterActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }
    /**
     * Asks the server on a worker thread whether push is on for ConfigFile.ANDROID_ID, then sets
     * the switch on the UI thread. Only a reply exactly equal to "true" turns it on; any other
     * text turns it off.
     */
    private void initNotice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = ConfigFile.BACKSTAGE_PUSH_CHECK+ConfigFile.ANDROID_ID;
                String result = HttpUtils.get(url, mToken);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.equals("true")) {
                            mNotice.setChecked(true);
                        } else {
                            mNotice.setChecked(false);
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Created with the instance, so it exists when onCreate binds the service; a disconnect leaves
     * the last binder in mDownloadBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mDownloadBinder = (DownloadService.DownloadBinder) iBinder;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    private DownloadService.DownloadBinder mDownloadBinder;
}
