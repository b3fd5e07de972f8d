/*
 * Lists the stored history clips of one bridge and takes each clip from request to download to
 * playback. onCreate reads the bridge and device that newIntent packed, and initData loads that
 * bridge's rows from the videos table into mVideoFiles, which ProgressAdapter shows. The two
 * picker dialogs report chosen times through sendContent, which stores new rows and puts them at
 * the top of the list. Each ProgressHolder, on bind, either shows a finished state from the row's
 * flags or starts a thread that polls the server until the clip is ready. The download button
 * saves the file and its path, and the start button opens TestActivity. mVideoFiles is the
 * adapter's own list, so it must be changed before notifyDataSetChanged is called.
 */
package com.talvidor.qhweishi.history;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.BaseActivity;
import com.talvidor.qhweishi.base.BaseTitle;
import com.talvidor.qhweishi.base.VideoCursorWrapper;
import com.talvidor.qhweishi.entity.Bridge;
import com.talvidor.qhweishi.entity.Device;
import com.talvidor.qhweishi.entity.User;
import com.talvidor.qhweishi.entity.Video;
import com.talvidor.qhweishi.entity.lab.UserLab;
import com.talvidor.qhweishi.entity.lab.VideoDbLab;
import com.talvidor.qhweishi.entity.lab.VideoFileLab;
import com.talvidor.qhweishi.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the picker callback because both picker dialogs cast getActivity() to
 * HistoryDateListener and call sendContent on it.
 */
public class HistoryDetailActivity extends BaseActivity implements HistoryDatePickerFragment.HistoryDateListener {

    private Bridge mBridge;
    private Device mDevice;
    private User mUser;

    private static final String EXTRA_HISTORY_DETAIL_BRIDGE = "extra_history_detail_bridge";
    private static final String EXTRA_HISTORY_DETAIL_DEVICE = "extra_history_detail_device";

    private static final String DOWNLOAD_URL = "http://video.example/sdupload4.php";
    private static final String TAG = "HistoryDetailActivity";

    private TextView mBridgeText;
    private TextView mDateStart;
    private TextView mDateEnd;
    private TextView mDataText;

    private List<Video> mVideoFiles;

    private BaseTitle mBaseTitle;

    private RecyclerView mRecyclerView;
    private ProgressAdapter mAdapter;

    private SQLiteDatabase mDatabase;


    /**
     * Bridge and device travel as Serializable extras. The bridge must be non-null, since onCreate
     * and initData call getCode on it. The device may be null, which onCreate treats as no camera
     * bound to the bridge.
     */
    public static Intent newIntent(Context packageContext,Bridge bridge,Device device) {
        Intent intent = new Intent(packageContext, HistoryDetailActivity.class);
        intent.putExtra(EXTRA_HISTORY_DETAIL_BRIDGE,bridge);
        intent.putExtra(EXTRA_HISTORY_DETAIL_DEVICE,device);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_history_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mBaseTitle = findViewById(R.id.history_detail_base_title);
        mUser = UserLab.getUser(HistoryDetailActivity.this,null);

        initTitle();

        mVideoFiles = new ArrayList<>();

        Intent intent = getIntent();
        mBridge = (Bridge) intent.getSerializableExtra(EXTRA_HISTORY_DETAIL_BRIDGE);
        mDevice = (Device) intent.getSerializableExtra(EXTRA_HISTORY_DETAIL_DEVICE);

        mBridgeText = findViewById(R.id.history_detail_bridge_code);
        mDateStart = findViewById(R.id.history_search_start);
        mDateEnd = findViewById(R.id.history_search_long);
        mRecyclerView = findViewById(R.id.history_detail_recycler_view);
        mDataText = findViewById(R.id.history_data_text);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ProgressAdapter(mVideoFiles);
        mRecyclerView.setAdapter(mAdapter);

        // The handle is kept for insertDb and for the holders' row updates; initData queries
        // through VideoDbLab itself.
        mDatabase = VideoDbLab.getVideoDb(HistoryDetailActivity.this);

        // Runs only after mAdapter and mDataText exist, because initData fills the adapter's list
        // and toggles the placeholder text.
        initData();

        // With no device both pickers are disabled, so sendContent, which reads mDevice.getCode(),
        // cannot be reached from these two views.
        if (mDevice == null) {
            mDateStart.setEnabled(false);
            mDateEnd.setEnabled(false);
            Toast.makeText(this,"当前桥涵未绑定摄像头",Toast.LENGTH_SHORT).show();
        }

        mBridgeText.setText(mBridge.getCode());

        // The dialog delivers the picked times back through sendContent.
        mDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                HistoryDatePickerFragment dialog = new HistoryDatePickerFragment();
                dialog.show(manager, "HistoryDialog");
            }
        });

        mDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                HistoryLongPickerFragment dialog = new HistoryLongPickerFragment();
                dialog.show(manager, "HistoryLongDialog");
            }
        });

    }

    private void initTitle() {
        mBaseTitle.setTitle("历史视频");
    }

    private void initData() {
        // Loads only the rows whose bridge column equals this bridge's code, appends them in
        // cursor order, and closes the cursor in finally even if reading a row throws.
        VideoCursorWrapper videoCursorWrapper = VideoDbLab.queryVideos("bridge = ?", new String[]{mBridge.getCode()});
        try {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing and the placeholder text is shown.
            videoCursorWrapper.moveToFirst();
            while (!videoCursorWrapper.isAfterLast()) {
                Video video = videoCursorWrapper.getVideo();
                mVideoFiles.add(video);
                videoCursorWrapper.moveToNext();
            }
            // initData is called from onCreate on the main thread, so this Runnable runs at once
            // rather than being queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoFiles.isEmpty()) {
                        mDataText.setVisibility(View.VISIBLE);
                    } else {
                        mDataText.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        } finally {
            videoCursorWrapper.close();
        }
    }



    @Override
    protected void onStop() {
        super.onStop();
        // Also runs when TestActivity opens full screen over this activity, because that stops
        // this activity.
        VideoFileLab.clearVideoFiles();
    }

    @Override
    public void sendContent(List<String> times) {
        // Reverses the caller's list in place because insertDb puts each new row at index 0. For
        // example, picker times [a, b, c] become [c, b, a]; inserting c, then b, then a at the
        // front leaves [a, b, c, older rows…], which is the picker's order.
        Collections.reverse(times);
        for (final String time : times) {
            final Video video = new Video();
            video.setTime(time);
            video.setUid(mDevice.getCode());
            video.setBridge(mBridge.getCode());
            video.setCompleted(false);
            video.setDownloaded(false);
            insertDb(video);
        }
        // Hides the placeholder and refreshes the list even when every time was skipped as a
        // duplicate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataText.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void insertDb(final Video video) {
        // Duplicates are found by matching the time string only, and only against rows already in
        // memory, which all belong to this bridge. A match shows a toast and returns before
        // anything is written.
        for (Video existing : mVideoFiles) {
            if (existing.getTime().equals(video.getTime())) {
                Toast.makeText(HistoryDetailActivity.this,"已存在该时间段视频",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("time",video.getTime());
        values.put("bridge",video.getBridge());
        values.put("uid",video.getUid());
        values.put("completed",false);
        values.put("downloaded",false);
        // The row starts with completed and downloaded false, so binding it starts the server
        // polling in ProgressHolder.bind.
        mDatabase.insert("videos",null,values);
        // Added to the front of the same list the adapter reads; the caller then calls
        // notifyDataSetChanged.
        mVideoFiles.add(0,video);
    }

    /**
     * One holder is reused for many rows. bind rewrites every view field and mVideo each time.
     * mVideo is volatile because polling threads from earlier binds compare it with their own
     * video to tell whether this row still shows it. directory, fileName and mDownloadTask hold
     * this holder's current download.
     */
    private class ProgressHolder extends RecyclerView.ViewHolder{
        private ContentLoadingProgressBar mProgressBar;
        private Button mDownloadButton;
        private Button mStartButton;
        private TextView mTimeText;
        private volatile Video mVideo;
        private DownloadBinder mBinder = new DownloadBinder();

        private String directory;
        private String fileName;
        private DownloadTask mDownloadTask;



        /**
         * Used as a plain local object, not through a service. Each call replaces mVideo and
         * mDownloadTask with a new task built on this holder's listener and gives it the video's
         * url.
         */
        private class DownloadBinder extends Binder {
            public void startDownload(Video video,String directory,String fileName){
                mVideo = video;
                mDownloadTask = new DownloadTask(mListener,directory,fileName);
                mDownloadTask.execute(video.getUrl());
                Toast.makeText(HistoryDetailActivity.this,"开始下载",Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Progress and success update views through runOnUiThread. onSuccess reads the directory
         * and fileName fields that the download click set just before the task started.
         */
        private DownloadListener mListener = new DownloadListener() {
            @Override
            public void onProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                // fileName begins with the slash taken from the url, and File(parent, child) joins
                // the two, giving for example Download/Sentinel/<code>/abc.mp4.
                File downloadFile = new File(directory,fileName);
                Toast.makeText(HistoryDetailActivity.this,"下载成功",Toast.LENGTH_SHORT).show();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(100);
                        mDownloadButton.setText("完成");

                        ContentValues values = new ContentValues();
                        values.put("path",downloadFile.getAbsolutePath());
                        values.put("downloaded",true);
                        //更新path信息
                        mDatabase.update("videos",
                                values,
                                "bridge = ?  and time = ?",
                                new String[]{
                                        mVideo.getBridge(),
                                        mVideo.getTime()
                                });
                        // Also stores the path on the in-memory Video, so the start button passes
                        // a video whose local path TestActivity plays before the url.
                        mVideo.setPath(downloadFile.getAbsolutePath());
                    }
                });
            }

            @Override
            public void onFailed() {
                Toast.makeText(HistoryDetailActivity.this,"下载失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onCanceled() {

            }
        };


        public ProgressHolder(@NonNull View itemView) {
            super(itemView);

        }

        /**
         * Looks up the views again on every bind and sets mVideo before anything else, so older
         * polling threads on this holder see the change and stop touching the row. There are three
         * states: completed but not downloaded (ready to download), downloaded (done), or neither
         * (poll the server).
         */
        public void bind(final Video video) {
            mProgressBar = itemView.findViewById(R.id.history_detail_progress);
            mTimeText = itemView.findViewById(R.id.progress_time);
            mStartButton = itemView.findViewById(R.id.history_detail_start);
            mDownloadButton = itemView.findViewById(R.id.history_detail_download);

            mVideo = video;
            mTimeText.setText(TimeUtils.downloadTimeTrans(video.getTime()));
            // For example, completed=true and downloaded=false enables "下载"; downloaded=true shows
            // "完成" with the button disabled whatever completed holds.
            if (video.getCompleted() || video.getDownloaded()){
                if (video.getCompleted() && !video.getDownloaded()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStartButton.setEnabled(true);
                            mProgressBar.setProgress(100);
                            mDownloadButton.setText("下载");
                            mDownloadButton.setEnabled(true);
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStartButton.setEnabled(true);
                            mProgressBar.setProgress(100);
                            mDownloadButton.setText("完成");
                            mDownloadButton.setEnabled(false);
                        }
                    });
                }
            } else {
                // Each bind of a row that is not completed starts its own thread, so binding the
                // same row again starts another poller.
                mProgressBar.setProgress(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //网络提交
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadButton.setText("视频加载中...");
                                mDownloadButton.setSelected(true);
                                mStartButton.setEnabled(false);
                                mDownloadButton.setEnabled(false);
                            }
                        });
                        try {
                            // The query sends dt fixed at 1, t1 as the row's time string and u as
                            // the device code. The same map is reused for every poll.
                            final HashMap<String,Object> map = new HashMap<String, Object>();
                            map.put("dt",1);
                            map.put("t1",video.getTime());
                            map.put("u",mDevice.getCode());

                            //服务器返回下载进度,0-100
                            // Each poll's answer is this thread's own: another row's thread may
                            // poll through the same holder.
                            String result = HttpUtil.get(DOWNLOAD_URL,map);
                            // Any exception from the request or parsing, here or in the loop, ends
                            // the thread in the catch below, which shows a network error toast.
                            JSONObject jsonObject = JSONUtil.parseObj(result);
                            String code = jsonObject.getStr("code");
                            JSONObject data = jsonObject.getJSONObject("data");
                            String r = data.getStr("r");
                            String mp4 = data.getStr("mp4");

                            if (code != null) {
                                // Polls while the clip is being made, the screen is open and the
                                // row still shows this video.
                                while (!code.equals("200") && !isDestroyed() && mVideo == video) {
                                    result = HttpUtil.get(DOWNLOAD_URL, map);
                                    jsonObject = JSONUtil.parseObj(result);
                                    code = jsonObject.getStr("code");
                                    data = jsonObject.getJSONObject("data");
                                    r = data.getStr("r");
                                    mp4 = data.getStr("mp4");
                                    final String finalR = r;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // r is read as a number and cut to an int, so "42.7"
                                            // draws 42. The mVideo check keeps a poll from drawing
                                            // on a row that has since been bound to another video.
                                            if (finalR != null && mVideo == video) {
                                                mProgressBar.setProgress((int) Double.parseDouble(finalR));
                                            }
                                        }
                                    });
                                    try {
                                        // Waits one second between polls; an interrupt is printed
                                        // and polling goes on.
                                        Thread.sleep(1000);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                // The loop also ends when the activity is destroyed or the row is
                                // rebound. Only a "200" code saves the result; otherwise nothing
                                // is stored and the next bind polls again.
                                if (code.equals("200")) {
                                    final String finalMp4 = mp4;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The url and the database row are updated even if the
                                            // row now shows another video, so later binds read
                                            // completed=true and skip polling.
                                            video.setUrl(finalMp4);
                                            if (mVideo == video) {
                                                mProgressBar.setProgress(100);
                                                mStartButton.setEnabled(true);
                                                mDownloadButton.setEnabled(true);
                                                mDownloadButton.setText("下载");
                                            }

                                            ContentValues values = new ContentValues();
                                            values.put("completed",true);
                                            values.put("url",finalMp4);
                                            //更新url信息
                                            mDatabase.update("videos",
                                                    values,
                                                    "bridge = ?  and time = ?",
                                                    new String[]{
                                                            video.getBridge(),
                                                            video.getTime()
                                                    });
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HistoryDetailActivity.this,"网络异常！",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }

            // Reattached on every bind. It builds the path from mVideo but passes the bound video
            // to startDownload; both are the same object until the holder is rebound.
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setProgress(0);
                            mDownloadButton.setEnabled(false);
                            mDownloadButton.setText("下载中");
                            directory = Environment.getExternalStoragePublicDirectory(Environment.
                                    DIRECTORY_DOWNLOADS).getPath();
                            // The file goes into the public Download folder under Sentinel/<bridge
                            // code>, and the folders are created if missing.
                            directory = directory + "/Sentinel/" + mBridge.getCode();
                            // Keeps the text from the url's last slash on, so ".../abc.mp4" gives
                            // "/abc.mp4".
                            fileName = mVideo.getUrl().substring(mVideo.getUrl().lastIndexOf("/"));
                            final File downloadFile = new File(directory);
                            if (!downloadFile.exists()){
                                downloadFile.mkdirs();
                            }

                            // The download starts only if write permission is already granted;
                            // otherwise permission is requested with request code 1 and no
                            // download starts from this tap.
                            if (ContextCompat.checkSelfPermission(HistoryDetailActivity.this, Manifest.
                                    permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                mBinder.startDownload(video,directory,fileName);
                            } else {
                                ActivityCompat.requestPermissions(HistoryDetailActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }

                        }
                    });
                }
            });


            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes mVideo, which carries the local path once a download has finished in
                    // this holder.
                    Intent intent = TestActivity.newIntent(HistoryDetailActivity.this, mVideo);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds the same list object as mVideoFiles, so rows added by the activity show up after
     * notifyDataSetChanged.
     */
    private class ProgressAdapter extends RecyclerView.Adapter<ProgressHolder>{
        private List<Video> mVideos;

        public ProgressAdapter(List<Video> videos) {
            mVideos = videos;
        }

        @NonNull
        @Override
        public ProgressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(HistoryDetailActivity.this);
            View view = inflater.inflate(R.layout.item_history_detail_progress, parent, false);
            return new ProgressHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProgressHolder holder, int position) {
            Video v = mVideos.get(position);
            holder.bind(v);
        }


        @Override
        public int getItemCount() {
            return mVideos.size();
        }
    }
}
