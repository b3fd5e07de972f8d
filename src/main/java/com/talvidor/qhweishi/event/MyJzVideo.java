/*
 * Wraps a JzvdStd player in a compound layout that adds an overlay with refresh and recover
 * buttons, a circular progress ring and a text label. Most public setters post their work through
 * the context's runOnUiThread, so they can be called from any thread. The context passed in must
 * therefore be an Activity. setProgress and setText each hide the other's view, so the ring and
 * the label are never shown together after either call.
 */
package com.talvidor.qhweishi.event;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

import com.talvidor.qhweishi.R;
import com.talvidor.qhweishi.base.CircularProgressView;
import com.bumptech.glide.Glide;

public class MyJzVideo extends LinearLayout implements View.OnClickListener {
    private JzvdStd mJzvdStd;
    private Context mContext;
    private LinearLayout mLinearLayout;
    public TextView mRefresh;
    public TextView mRecover;
    private CircularProgressView mProgress;
    private TextView mTextView;
    public MyJzVideo(Context context) {
        this(context,null);
    }

    public MyJzVideo(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MyJzVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext =context;
        // The inflated tree is added as this layout's only child by addView at the end of the
        // constructor.
        View view = LayoutInflater.from(context).inflate(R.layout.my_jz_video,null);
        mJzvdStd=view.findViewById(R.id.my_video);
        mLinearLayout =view.findViewById(R.id.surface_linear);
        mRefresh =view.findViewById(R.id.video_refresh);
        mRecover =view.findViewById(R.id.video_recover);
        mProgress =view.findViewById(R.id.video_progress);
        mTextView =view.findViewById(R.id.video_text);

        // The two buttons are public fields, so callers may replace these listeners. Until then,
        // clicks go to onClick below.
        mRefresh.setOnClickListener(this);
        mRecover.setOnClickListener(this);

        addView(view);
    }

    //视频地址 标题
    public void setUp(final String path, final String title){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mJzvdStd.setUp(path, title, 0,JZMediaExo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //设置刷新或恢复的显示与消失
    public void setLinearVisible(final int visible){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLinearLayout.setVisibility(visible);
            }
        });
    }
    //播放暂停按钮下方的图片 图片链接、上下文
    public void setPosterImage(String path, Context context){
        Glide.with(context).load(path).into(mJzvdStd.posterImageView);
    }

    @Override
    public void onClick(View v) {
        // Recover only hides the overlay. Refresh sets the ring to a fixed 10 with the label
        // "10.00%".
        switch (v.getId()){
            case R.id.video_recover:
                mLinearLayout.setVisibility(GONE);
                break;
            case R.id.video_refresh:
                mProgress.setProgress(10,"10.00%");
                break;
            default:
                break;
        }
    }
    //下方控制条
    public ViewGroup getBottomView(){
        return mJzvdStd.bottomContainer;
    }
    //上方标题栏
    public ViewGroup getTopView(){
        return mJzvdStd.topContainer;
    }

    /**
     * The ring takes the truncated integer while the label keeps the decimal. For example, 42.5f
     * shows the ring at 42 with the label "42.5%".
     */
    public void setProgress(final float progress){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.setVisibility(GONE);
                mProgress.setVisibility(VISIBLE);
                mProgress.setProgress((int) progress,progress+"%");
            }
        });
    }
    public void setText(final String str){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(GONE);
                mTextView.setVisibility(VISIBLE);
                mTextView.setText(str);
            }
        });
    }

}
