/*
 * Wraps a native playback engine behind an Android-style player API. Public calls check the state,
 * then drive the engine through native methods and integer parameter codes, and the engine reports
 * back through the static *FromNative methods. Calls made while PREPARING, or while earlier queued
 * calls are being replayed, are stored as tagged tasks and replayed in order once onPrepared runs;
 * isPending and mCurrentTask let each replayed call through exactly once. Event callbacks and
 * state changes are posted to a main-looper Handler, while video, audio and captured-image data
 * reach their listeners on the engine's calling thread. Open failures are retried up to a
 * configured count, and a hardware decode failure rebuilds the native player for software decoding
 * and prepares again.
 */
package com.qiniu.qplayer.mediaEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnSeekCompleteListener;
import com.pili.pldroid.player.PLOnVideoFrameListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.ResponseInfo;
import com.pili.pldroid.player.common.Logger;
import com.pili.pldroid.player.common.Util;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer { 

    /**
     * Platform broadcast action for connectivity changes; the constructor registers
     * mNetworkStatusReceiver for it, and the receiver ignores any other action.
     */
    private static final String ACTION_NET = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String TAG="QPlayer";
    static {
        System.loadLibrary("QPlayer");
    }
    /**
     * Handle returned by nativeInit and passed to every native call; onError replaces it when it
     * rebuilds the player after a hardware decode failure.
     */
    private long mNativeContext = 0;
    /**
     * Set by the fast-open option; prepareAsync then passes a nonzero open flag to the engine.
     */
    private boolean mIsFastOpen = false;
    /**
     * Decided only in the constructor, before init, because nativeInit receives it as a codec
     * flag.
     */
    private boolean mIsHardwareDecode = false;
  
    /**
     * Last path given to setDataSource; prepareAsync throws while it is null and reopens it on
     * every retry.
     */
    private String mVideoPath;
    /**
     * Assigned even when setSurface only queues its call, so prepareAsync can hand the current
     * surface to the engine again.
     */
    private Surface mSurface;
    private boolean mIsLooping = false;
    /**
     * Wall-clock time of the last prepareAsync or seekTo, or -1 before either; the prepare time
     * and the first-frame infos are measured from it.
     */
    private  long mStartTimestampMs  = -1;

    /**
     * Starts as DESTROYED and becomes IDLE at the end of init; while it is DESTROYED most public
     * calls only post error -2008.
     */
    private PlayerState mPlayerState = PlayerState.DESTROYED;

    /**
     * Time of the last buffering-start event, used for the duration carried by the buffering-end
     * event.
     */
    private long mBufferingStartTime = -1;
    private boolean mIsLiveStreaming = false;
    /**
     * Set by pause on a live stream and consumed by the next start, which sends one extra
     * parameter before playing; setDataSource clears it.
     */
    private boolean mIsNeedChaseFrame = false;

    /**
     * Plays the PCM data the engine delivers through an AudioTrack; release closes it and clears
     * the field.
     */
    private AudioRender mAudioRender;
    /**
     * Filled from the engine's audio format event and passed along with each audio frame to the
     * listener.
     */
    private int mAudioSampleRate;
    private int mAudioChannels;

    /**
     * Volume in hundredths, for example 0.5 becomes 50; -1 means never set, any other value is
     * reapplied in onPrepared.
     */
    private int mVolume = -1;
    /**
     * From the accurate-seek option, -1 when absent; reapplied in onPrepared.
     */
    private int mSeekMode = -1;

    /**
     * Parsed from the engine's metadata event; getMetadata turns it into a string map.
     */
    private JSONObject mMetadata;
    
    private Context mAppContext;
    /**
     * Passed to nativeInit each time the native player is created, including the software rebuild.
     */
    private boolean mEnableAnal = true;
    /**
     * Native library directory computed in init and reused when the player is rebuilt.
     */
    private String mApkPath;
    /**
     * Configured retry count; mCurrentOpenRetryTimes holds the retries left, is decremented per
     * retry and is reset to this value in onPrepared.
     */
    private int mOpenRetryTimes = 0;
    private int mCurrentOpenRetryTimes = 0;
    /**
     * Video size, bitrates and frame rates are cached from engine events and returned by the
     * getters; each stays 0 until its event arrives.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoBitrate = 0;
    private int mAudioBitrate = 0;
    private int mVideoFps = 0;
    private int mAudioFps = 0;
    /**
     * Built from two 32-bit event arguments in postEventFromNative.
     */
    private BigInteger mHttpBufferSize = new BigInteger("0");
    /**
     * Read from options; when data callback or external rendering is on for a stream, prepareAsync
     * sends that stream's external-render flag after a successful open.
     */
    private boolean mIsVideoDataCallback = false;
    private boolean mIsAudioDataCallback = false;
    private boolean mIsVideoRenderExternal = false;
    private boolean mIsAudioRenderExternal = false;
    /**
     * Let each first-frame info fire once per prepareAsync, which clears them.
     */
    private boolean mIsFirstVideoRendered = false;
    private boolean mIsFirstAudioRendered = false;
    /**
     * Seek handshake: a successful seekTo clears mIsReadyToSeek and refuses further seeks until it
     * is true again; the native completion sets mIsInnerSeekComplete, and the next info 10005 in
     * onInfo resets both and calls the seek-complete listener.
     */
    private boolean mIsReadyToSeek = true;
    private boolean mIsInnerSeekComplete = false;
    /**
     * Set by info 701; the next info 10005 reports 702 to the listener and clears it.
     */
    private boolean mIsBufferringStart = false;
    /**
     * True after an open failure with the retryable code; runPendingTasks(true) retries only while
     * it is set.
     */
    private boolean mIsOpenConnectFailed = false;
    /**
     * Network name seen at the last connectivity broadcast, compared with each new one to detect a
     * switch.
     */
    private String mNetworkName = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * True while runPendingTasks drains the queue; isPending queues any other call made meanwhile.
     */
    private boolean mIsRunningPendingTasks = false;
    /**
     * Options last applied; onError reapplies them to the rebuilt native player.
     */
    private AVOptions mAVOptions = null;

    /**
     * A deferred public call: runnable replays it and tag names the method, which isPending
     * compares with the call being made; isInvoked lets the replayed call run instead of queueing
     * itself again, and only once.
     */
    private class PlayerTask {
        private Runnable runnable;
        private String tag;
        private boolean isInvoked = false;

        PlayerTask(Runnable runnable, String tag) {
            this.runnable = runnable;
            this.tag = tag;
        }
    }
    /**
     * FIFO of deferred calls, created after init and setAVOptions; release and every setDataSource
     * made by a caller empty it.
     */
    private Queue<PlayerTask> mPendingTasks;
 
    /**
     * Bound to the main looper, so every posted callback and state change runs on the main thread
     * in the order posted.
     */
    private Handler mHandler = null;

    /**
     * A mediacodec value of 1 or 2 turns on hardware decoding; any other value, or no options,
     * keeps software decoding.
     */
    public MediaPlayer(Context context, AVOptions options) {
        if (options != null && options.containsKey("mediacodec")) {
            int codec = options.getInteger("mediacodec");
            if (codec == 2 ||
                    codec == 1) {
                mIsHardwareDecode = true;
            }
            Logger.i(TAG,"setAVOptions Hardware Decode: " + mIsHardwareDecode);
        }
        // Created before init because init can already post an error through it.
        mHandler = new Handler(Looper.getMainLooper());
        // init must come first: setAVOptions sends parameters through mNativeContext and reads
        // mAppContext for the sdk-id key.
        init(context, true);
        setAVOptions(options);
        // Registered on the application context, which release unregisters it from.
        if (mNetworkStatusReceiver != null) {
            IntentFilter filter = new IntentFilter(ACTION_NET);
            mAppContext.registerReceiver(mNetworkStatusReceiver, filter);
        }
        mPendingTasks = new ArrayDeque<PlayerTask>();
    }

    public MediaPlayer(Context context) {
        this(context, null);
    }

    /**
     * Applies the change later on the main thread and never leaves DESTROYED or COMPLETED, so only
     * direct assignments, such as those in prepareAsync and start, move the player out of them.
     * Example: after the completion event posts COMPLETED, a later buffering event's PLAYING is
     * ignored.
     */
    private void setPlayerState(final PlayerState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mPlayerState != PlayerState.DESTROYED &&
                        mPlayerState != PlayerState.COMPLETED) {
                    mPlayerState = state;
                    Logger.i(TAG,"change state State: " + mPlayerState);
                }
            }
        });
    }
    
    /**
     *    Release player(previous state doesn't matter)
     */
    public void release() {
        // A call on a destroyed player only posts error -2008.
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        Logger.i(TAG,"release + State: " + mPlayerState);

        synchronized (this) {
            if (mAppContext != null && mNetworkStatusReceiver != null) {
                mAppContext.unregisterReceiver(mNetworkStatusReceiver);
                mNetworkStatusReceiver = null;
                mAppContext = null;
            }
           // Only a native teardown returning 0 posts info 30009 and marks the player DESTROYED,
           // which makes later public calls report -2008.
           if(nativeUninit(mNativeContext)==0)
           {
              onInfo(this, 30009, 0, null);
              mPlayerState = PlayerState.DESTROYED;
           }
           
            if (mAudioRender != null) {
                mAudioRender.closeTrack();
                mAudioRender = null;
            }
            // Resets the replay bookkeeping with the queue, so isPending cannot match a task from
            // before the release.
            mPendingTasks.clear();
            mCurrentTask = null;
            mIsRunningPendingTasks = false;
            // The lock is not reference-counted, so this one release frees it however many times
            // start acquired it.
            if (mWakeLock != null) {
                mWakeLock.release();
            }

            if(mOnPreparedListener !=null)
            {
                mOnPreparedListener=null;
            }
            if(mOnInfoListener !=null)
            {
                mOnInfoListener=null;
            }
            if(mOnCompletionListener !=null)
            {
                mOnCompletionListener=null;
            }
            if(mOnErrorListener !=null)
            {
                mOnErrorListener=null;
            }
            if(mOnBufferingUpdateListener !=null)
            {
                mOnBufferingUpdateListener=null;
            }
            if(mOnVideoSizeChangedListener !=null)
            {
                mOnVideoSizeChangedListener=null;
            }
            if(mOnSeekCompleteListener !=null)
            {
                mOnSeekCompleteListener=null;
            }
            if(mOnVideoFrameListener !=null)
            {
                mOnVideoFrameListener=null;
            }
            if(mOnAudioFrameListener !=null)
            {
                mOnAudioFrameListener=null;
            }
            if(mOnImageCapturedListener !=null)
            {
                mOnImageCapturedListener=null;
            }
        }

        Logger.i(TAG,"release -");
    }

    public void setDataSource(String path) {
        // A caller's call, treated as original, so calls queued before it are discarded.
        setDataSource(path, null, true);
    }

    /**
     * isOriginPath is true for a caller and false for the queued replay, so the replay does not
     * wipe the calls queued behind it. Headers become one "Key: Value\r\n" line each; {"Referer":
     * "x"} gives "Referer: x\r\n".
     */
    public void setDataSource(final String path, final Map<String, String> headers, boolean isOriginPath) {
        if(isOriginPath) {
            mPendingTasks.clear();
        }
        // Checked after the queue is cleared, so even a call on a destroyed player empties the
        // queue.
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        // While queued, neither the path nor the headers are applied until the replay runs.
        if (isPending("setDataSource")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setDataSource(path, headers, false);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "setDataSource"));
            Logger.i(TAG,"setDataSource *");
            return;
        }
        if (headers != null) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
            setParam(285213189, builder.toString());
        }
        // A new source drops any live catch-up left by an earlier pause.
        mIsNeedChaseFrame = false;
        mVideoPath = path;
        Logger.i(TAG,"setDataSource: " + mVideoPath + " State: " + mPlayerState);
    }
    
    public void setSurface(final Surface surface) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        // prepareAsync calls this after setting PREPARING, so that inner call is queued too and
        // runs in the drain after onPrepared.
        if (isPending("setSurface")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setSurface(surface);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "setSurface"));
            Logger.i(TAG,"setSurface *");
            return;
        }
        Logger.i(TAG,"setSurface + State: " + mPlayerState);
        mSurface = surface;
        nativeSetView(mNativeContext, surface);
        Logger.i(TAG,"setSurface -");
    }
    
    public void setDisplay(final SurfaceHolder sh) {
        // A null holder detaches the surface; in both branches mSurface is assigned here, so it is
        // current even when setSurface only queues.
        if (sh == null) {
            setSurface(null);
            mSurface = null;
        } else {
            mSurface = sh.getSurface();
            setSurface(sh.getSurface());
        }
    }
    
    /**
     * Replaces the wake lock with one of the given mode plus ON_AFTER_RELEASE; if the old lock was
     * held, the new one is acquired so the device stays awake across the swap.
     */
    public void setWakeMode(Context context, int mode) {
        boolean isScreenOn = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                isScreenOn = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | mode, PLMediaPlayer.class.getName());
        // Not reference-counted: start may acquire it many times and one pause, stop or release
        // frees it.
        mWakeLock.setReferenceCounted(false);
        if (isScreenOn) {
            mWakeLock.acquire();
        }
    }
    
    /**
     * Not queued and not state-checked: the flag goes straight to the engine and is kept for
     * isLooping.
     */
    public void setLooping(boolean isLooping) {
        Logger.i(TAG,"setLooping " + isLooping);
        mIsLooping = isLooping;
        setParam(285213504, isLooping ? 1:0);
    }
    
    /**
     *    Prepare async.
     */
    public void prepareAsync() {
        if(mVideoPath == null) {
            throw new IllegalStateException("must call setDataSource first !");
        }
        if(mPlayerState == PlayerState.DESTROYED) {
            onError( -2008, null);
            return;
        }
        if (isPending("prepareAsync")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    prepareAsync();
                }
            };
            mPendingTasks.add(new PlayerTask(task, "prepareAsync"));
            Logger.i(TAG,"prepareAsync *");
            return;
        }
        Logger.i(TAG,"prepareAsync State: " + mPlayerState);
        //reset context first
        mIsFirstVideoRendered = false;
        mIsFirstAudioRendered = false;

        //start timestamp
        mStartTimestampMs = System.currentTimeMillis();

        // Set before the calls below, so setSurface here and any caller's calls until onPrepared
        // are queued.
        mPlayerState = PlayerState.PREPARING;
        // A new prepare cancels any seek still waiting for completion.
        mIsReadyToSeek = true;
        mIsInnerSeekComplete = false;
        setSurface(mSurface);

        int errorCode;
        int flag = 0;
        // Fast open only changes the open flag; the option's value is never read.
        if (mIsFastOpen) {
            flag = 33554432;
        }
        
        errorCode = nativeOpen(mNativeContext,mVideoPath,flag);
        // A fresh response record per open; the field is static, so every player in the process
        // shares it, and engine events fill it in.
        mResponseInfo = new ResponseInfo();
        mResponseInfo.setUrl(mVideoPath);
        // The query is the text after the last '?': a path ending in "a.m3u8?t=1&k=2" gives
        // "t=1&k=2".
        if(mVideoPath.lastIndexOf('?') != -1)
        {
            String query = mVideoPath.substring(mVideoPath.lastIndexOf('?') + 1);
            mResponseInfo.setQuery(query);
        }

        // A failed open posts error -1 and skips the callback settings below.
        if (errorCode != 0) {
                Logger.e(TAG,"native Open errorCode="+errorCode);
                onError(-1, "native Open errorCode="+errorCode);
                return;
        }
         Logger.i(TAG,"nativeOpen: " + errorCode);

        // Sent only when frame data is wanted: 1 when rendering is external, 0 when the engine
        // still renders but also delivers data.
        if (mIsVideoDataCallback || mIsVideoRenderExternal) {
            setParam(285213488, mIsVideoRenderExternal ? 1 : 0);
        }
        if (mIsAudioDataCallback || mIsAudioRenderExternal) {
            setParam(285213489, mIsAudioRenderExternal ? 1 : 0);
        }
    }

    /**
     *    Play. Start play
     */
    public void start() {
        // Sets PLAYING directly, so it also restarts a player that is COMPLETED, and acquires the
        // wake lock made by setWakeMode.
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("start")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    start();
                }
            };
            mPendingTasks.add(new PlayerTask(task, "start"));
            Logger.i(TAG,"start *");
            return;
        }
        Logger.i(TAG,"start + State: " + mPlayerState);
        mPlayerState = PlayerState.PLAYING;
        // The wake lock that setWakeMode made is held while playing.
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
        // After pause on a live stream the engine gets one extra parameter before resuming, and
        // the flag is consumed.
        if (mIsLiveStreaming && mIsNeedChaseFrame) {
            setParam(285212709, 0);
            mIsNeedChaseFrame = false;
        }

        nativePlay(mNativeContext);
        Logger.i(TAG,"start -");
    }
    
    /**
     *    Pause
     */
    public void pause() {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("pause")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            };
            mPendingTasks.add(new PlayerTask(task, "pause"));
            Logger.i(TAG,"pause *");
            return;
        }
        Logger.i(TAG,"pause + State: " + mPlayerState);
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        nativePause(mNativeContext);

        if (mIsLiveStreaming) {
            mIsNeedChaseFrame = true;
        }
        Logger.i(TAG,"pause -");
    }
    
    /**
     *    Stop. State will be COMPLETED
     */
    public void stop() {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("stop")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            };
            mPendingTasks.add(new PlayerTask(task, "stop"));
            Logger.i(TAG,"stop *");
            return;
        }
        Logger.i(TAG,"stop + State: " + mPlayerState);
        mPlayerState = PlayerState.COMPLETED;
        mIsReadyToSeek = true;
        mIsInnerSeekComplete = false;
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        nativeStop(mNativeContext);
        Logger.i(TAG,"stop -");
    }

    /**
     * PLAYING_CACHE counts as playing; PAUSED, BUFFERING and every other state do not.
     */
    public boolean isPlaying() {
        return mPlayerState == PlayerState.PLAYING || mPlayerState == PlayerState.PLAYING_CACHE;
    }

    public PlayerState getPlayerState() {
        return mPlayerState;
    }

    /**
     * Not routed through isPending: it is queued only while PREPARING, and a seek while an earlier
     * one awaits completion gets info 565 and is dropped.
     */
    public void seekTo(final int msec) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (!mIsReadyToSeek) {
            onInfo(this, 565, 0, null);
            return;
        }
        if (mPlayerState == PlayerState.PREPARING) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    seekTo(msec);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "seekTo"));
            Logger.i(TAG,"seekTo *");
            return;
        }

        Logger.i(TAG,"seekTo " + msec + " state=" + mPlayerState);
        // Restarts the timer that onPrepared and the first-frame infos measure from.
        mStartTimestampMs = System.currentTimeMillis();
        if (nativeSetPos(mNativeContext, msec) == 0) {
            mIsInnerSeekComplete = false;
            mIsReadyToSeek = false;
            // A paused player resumes after the seek; start goes through isPending, so during a
            // queue drain it is queued at the tail and runs later in the same drain.
            if (mPlayerState == PlayerState.PAUSED) {
                start();
            }
            Logger.i(TAG,"seekTo -");
        } else {
            // Error -4 also re-enables seeking when onError runs.
            onError(-4, null);
            Logger.i(TAG,"seekTo failed");
        }
    }

    public long getCurrentPosition() {
        // Direct native queries with no state check or queueing.
        return nativeGetPos(mNativeContext);
    }

    public long getDuration() {
        return nativeGetDuration(mNativeContext);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public int getAudioChannels() {
        return mAudioChannels;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public int getVideoFps() {
        return mVideoFps;
    }

    public int getAudioFps() {
        return mAudioFps;
    }

    public String getDataSource() {
        return mVideoPath;
    }

    public boolean isLooping() {
        return mIsLooping;
    }

    /**
     * Returns -1 on a destroyed player and when the call is queued; the queued replay discards its
     * result.
     */
    public long getRtmpAudioTimestamp() {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError( -2008, null);
            return -1;
        }
        if (isPending("getRtmpAudioTimestamp")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    getRtmpAudioTimestamp();
                }
            };
            mPendingTasks.add(new PlayerTask(task, "getRtmpAudioTimestamp"));
            Logger.i(TAG,"getRtmpAudioTimestamp *");
            return -1;
        }
        return getParam(285212787, 0);
    }

    public long getRtmpVideoTimestamp() {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError( -2008, null);
            return -1;
        }
        if (isPending("getRtmpVideoTimestamp")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    getRtmpVideoTimestamp();
                }
            };
            mPendingTasks.add(new PlayerTask(task, "getRtmpVideoTimestamp"));
            Logger.i(TAG,"getRtmpVideoTimestamp *");
            return -1;
        }
        return getParam(285212788, 0);
    }
    
    /**
     * Refused before init and for live streams. The speed goes to the engine unchanged, logged in
     * hex; false can also mean the call was only queued.
     */
    public boolean setPlaySpeed(final int speed) {
        if (mNativeContext == 0 || mIsLiveStreaming)
            return false;
        if (isPending("setPlaySpeed")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setPlaySpeed(speed);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "setPlaySpeed"));
            Logger.i(TAG,"setPlaySpeed *");
            return false;
        }
        setParam(285212674, speed);
        Logger.i(TAG,"setPlaySpeed: " + Integer.toHexString(speed));
        return true;
    }

    public void setVolume(final float vol) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("setVolume")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setVolume(vol);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "setVolume"));
            Logger.i(TAG,"setVolume *");
            return;
        }
        // Truncated toward zero: 1.0 gives 100 and 0.5 gives 50; negative values are logged and
        // ignored.
        if (vol >= 0) {
            mVolume = (int)(vol * 100);
            setParam(257, mVolume);
        } else {
            Logger.e(TAG,"Invalid volume value");
        }
    }

    /**
     * addCache, delCache, addIOCache and delIOCache share one pattern: error -2008 on a destroyed
     * player, queueing while pending, otherwise one string parameter to the engine.
     */
    public void addCache(final String cache) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("addCache")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    addCache(cache);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "addCache"));
            Logger.i(TAG,"addCache *");
            return;
        }
        setParam(285213264, cache);
        Logger.i(TAG,"add Cache: " + cache);
    }

    public void delCache(final String cache) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("delCache")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    delCache(cache);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "delCache"));
            Logger.i(TAG,"delCache *");
            return;
        }
        setParam(285213265, cache);
        Logger.i(TAG,"del Cache: " + cache);
    }

    public void addIOCache(final String url) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("addIOCache")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    addIOCache(url);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "addIOCache"));
            Logger.i(TAG,"addIOCache *");
            return;
        }
        setParam(285213269, url);
        Logger.i(TAG,"add IOCache: " + url);
    }

    public void delIOCache(final String url) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("delIOCache")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    delIOCache(url);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "delIOCache"));
            Logger.i(TAG,"delIOCache *");
            return;
        }
        setParam(285213270, url);
        Logger.i(TAG,"del IOCache: " + url);
    }

    /**
     * size is a boxed Long, so a null size throws NullPointerException when unboxed in the check
     * below; negative sizes are logged and ignored.
     */
    public void setIOCacheSize(final Long size) {
        if(mPlayerState == PlayerState.DESTROYED) {
            onError(-2008, null);
            return;
        }
        if (isPending("setIOCacheSize")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setIOCacheSize(size);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "setIOCacheSize"));
            Logger.i(TAG,"setIOCacheSize *");
            return;
        }
        if (size >= 0) {
            setParam(285213271, size.longValue());
            Logger.i(TAG,"set IOCache size: " + size);
        } else {
            Logger.e(TAG,"Invalid size value");
        }
    }
    
    /**
     * Has no destroyed check. The engine value is inverted: enabling sends 0, disabling sends 1,
     * whereas the video-disable option passes its value unchanged.
     */
    public void setVideoEnabled(final boolean enable) {
        if (isPending("setVideoEnabled")) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setVideoEnabled(enable);
                }
            };
            mPendingTasks.add(new PlayerTask(task, "setVideoEnabled"));
            Logger.i(TAG,"setVideoEnabled *");
            return;
        }
        setParam(285212675, enable ? 0:1);
    }

    /**
     * Returns null before any metadata event; values are read as strings, and a key whose value
     * cannot be read is logged and left out.
     */
    public HashMap<String, String> getMetadata() {
        if (mMetadata == null) {
            Logger.e(TAG,"Null metadata");
            return null;
        }
        HashMap<String, String> mHashMap = new HashMap<String, String>();
        Iterator<String> iterator = mMetadata.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                String value = mMetadata.getString(key);
                mHashMap.put(key, value);
            } catch (JSONException e) {
                Logger.e(TAG,"Error when parsing metadata");
            }
        }
        return mHashMap;
    }

    private PLOnPreparedListener mOnPreparedListener;
    private PLOnCompletionListener mOnCompletionListener;
    private PLOnImageCapturedListener mOnImageCapturedListener;
    /*
     * The captured image is delivered to the image captured listener
     */
    public void captureImage(long timeStamp) {
        Logger.i(TAG, "captureImage +");
        setParam(285213456, timeStamp);
    }

    public void setVideoArea(int x, int y, int width, int height) {
        Logger.i(TAG, "setVideoArea +");
        // Passed to the engine as one int array {x, y, width, height} in the object slot.
        int[] videoArea = new int[]{x, y, width, height};
        nativeSetParam(mNativeContext, 285212689, 0, videoArea);
        Logger.i(TAG, "setVideoArea -");
    }

    public void setBufferingEnabled(boolean enabled) {
        Logger.i(TAG, "setBufferingEnabled +");
        // Inverted like setVideoEnabled: enabled sends 0.
        setParam(285212721, enabled?0:1);
        Logger.i(TAG, "setBufferingEnabled -");
    }

    public BigInteger getHttpBufferSize() {
        return mHttpBufferSize;
    }

    /**
     * Applies each present key as an engine parameter or a field; absent keys leave earlier
     * settings alone, except the four data and render flags at the end, which are read with
     * default 0 every time. onError reruns it with mAVOptions against the rebuilt native player.
     */
    public void setAVOptions(AVOptions options) {
        if (options == null) {
            Logger.i(TAG,"Null AVOptions param");
            return;
        }
        mAVOptions = options;
        if (options.containsKey("log-level")) {
            int level = options.getInteger("log-level", 2);
            Logger.setLevel(level);
            Logger.i(TAG,"log level: " + level);
            // Maps the Java log level onto the engine's scale: -1 gives 5, any other level gives
            // Logger.LEVEL_NUM minus the level, so raising one lowers the other.
            if (level == -1) {
                setParam(285213472, 5);
            } else {
                setParam(285213472, Logger.LEVEL_NUM - level);
            }
        }
        if (options.containsKey("dns-server")) {
            setParam(285213192, options.getString("dns-server"));
            Logger.i(TAG,"setAVOptions dns server: " + options.getString("dns-server"));
        }
        if (options.containsKey("domain-list")) {
            String[] domainIPs = options.getStringArray("domain-list");
            if (domainIPs != null && domainIPs.length > 0) {
                // Each entry is sent on its own; a null or empty array sends nothing.
                for (String domainIP:domainIPs) {
                    setParam(285213193, domainIP);
                }
            }
        }
        if (options.containsKey("open-retry-times")) {
            // Sets both the configured and the remaining retry count.
            mOpenRetryTimes = options.getInteger("open-retry-times");
            mCurrentOpenRetryTimes = options.getInteger("open-retry-times");
            Logger.i(TAG,"setAVOptions open retry times: " + mCurrentOpenRetryTimes);
        }
        if (options.containsKey("accurate-seek")) {
            mSeekMode = options.getInteger("accurate-seek");
            Logger.i(TAG,"setAVOptions seek mode " + mSeekMode);
        }

        if (options.containsKey("live-streaming")) {
            // Only the value 1 enables live mode; any other value disables it.
            mIsLiveStreaming = options.getInteger("live-streaming", 0) == 1 ? true : false;
        }

        if (options.containsKey("http-head-refer")) {
            // Formatted like the headers in setDataSource and sent with the same parameter code.
            Map<String, String> headers = (HashMap)options.getHashMap("http-head-refer");

            if (headers !=null) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
                }
                setParam(285213189, builder.toString());
                Logger.i(TAG,"setAVOptions head refer: " + builder.toString());
            }
        }

        if (options.containsKey("video-disable")) {
            int videoDisable = options.getInteger("video-disable");
            setParam(285212675, videoDisable);
            Logger.i(TAG,"setAVOptions KEY_VIDEO_DISABLE: " + videoDisable);
        }

        if (options.containsKey("timeout")) {
            int prepTimeOut = options.getInteger("timeout");
            setParam(285213184, prepTimeOut);
            Logger.i(TAG,"setAVOptions KEY_PREPARE_TIMEOUT: " + prepTimeOut);
        }

        if (options.containsKey("cache-buffer-duration")) {
            int cacheDuration = options.getInteger("cache-buffer-duration", 500);
            setParam(285213202, cacheDuration);
            Logger.i(TAG,"setAVOptions KEY_CACHE_BUFFER_DURATION: " + cacheDuration);
        }

        if (options.containsKey("cache-buffer-duration-speed-adjust")) {
            int speedAdjust = options.getInteger("cache-buffer-duration-speed-adjust", 1);
            setParam(285213204, speedAdjust);
            Logger.i(TAG,"setAVOptions KEY_CACHE_BUFFER_DURATION_SPEED_ADJUST: " + speedAdjust);
        }

        if (options.containsKey("max-cache-buffer-duration")) {
            int maxCacheDuration = options.getInteger("max-cache-buffer-duration", 2000);
            setParam(285213201, maxCacheDuration);
            Logger.i(TAG,"setAVOptions KEY_MAX_CACHE_BUFFER_DURATION: " + maxCacheDuration);
        }

        if (options.containsKey("drm-key")) {
            // The key bytes go to the engine unchanged in the object slot.
            byte[] drm_key = options.getByteArray("drm-key");
            nativeSetParam(mNativeContext, 285213441, 0, drm_key);
            Logger.i(TAG,"setAVOptions KEY_DRM_KEY");
        }

        if (options.containsKey("comp-key")) {
            String compKey = options.getString("comp-key");
            setParam(285213443, compKey);
            Logger.i(TAG,"setAVOptions COMP_DRM_KEY");
        }

        if (options.containsKey("cache-dir")) {
            String cacheDir = options.getString("cache-dir");

            // The extension and file-name encoding are applied only together with a cache
            // directory, and the cache type is sent before the directory.
            if (options.containsKey("cache-ext")) {
                String cacheExt = options.getString("cache-ext");
                setParam(285212770, cacheExt);
                Logger.i(TAG,"setAVOptions cache ext: " + cacheExt);
            }
            if (options.containsKey("cache-filename_encode")) {
                int nameEncode = options.getInteger("cache-filename_encode");
                setParam(285212771, nameEncode);
                Logger.i(TAG,"setAVOptions cache file name encode: " + nameEncode);
            }

            int cacheType = 6;
            setParam(285212768, cacheType);
            setParam(285212769, cacheDir);
            Logger.i(TAG,"setAVOptions cache dir: " + cacheDir);
        }

        if (options.containsKey("prefer-format")) {
            int preferFormat = options.getInteger("prefer-format");
            setParam(285212752, preferFormat);
            Logger.i(TAG,"setAVOptions prefer format: " + preferFormat);
        }

        if (options.containsKey("fast-open")) {
            // Presence alone turns fast open on; the value is ignored.
            mIsFastOpen = true;
        }

        if (options.containsKey("start-position")) {
            int startPos = options.getInteger("start-position");
            setParam(285212706, startPos);
            Logger.i(TAG,"setAVOptions start pos: " + startPos);
        }

        if (options.containsKey("mp4-preload")) {
            int preload = options.getInteger("mp4-preload");
            setParam(833, preload);
            Logger.i(TAG,"setAVOptions mp4 preload: " + preload);
        }

        if (options.containsKey("sdk-id")) {
            String id = options.getString("sdk-id");
            // mAppContext is null after release, so this key needs a player that has not been
            // released; commit writes the preference synchronously.
            SharedPreferences sp = mAppContext.getSharedPreferences("qos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("deviceId", id);
            editor.commit();
            Logger.i(TAG,"setAVOptions sdk id: " + id);
        }

        mIsVideoDataCallback = options.getInteger("video-data-callback", 0) == 1 ? true : false;
        mIsAudioDataCallback = options.getInteger("audio-data-callback", 0) == 1 ? true : false;
        mIsVideoRenderExternal = options.getInteger("video-render-external", 0) == 1 ? true : false;
        mIsAudioRenderExternal = options.getInteger("audio-render-external", 0) == 1 ? true : false;

        Logger.i(TAG,"setAVOptions [v_callback, a_callback, v_render, a_render]: " +
                mIsVideoDataCallback + ", " +
                mIsAudioDataCallback + ", " +
                mIsVideoRenderExternal + ", " +
                mIsAudioRenderExternal);
    }

    /**
     * Listeners are plain fields read when a callback runs; release sets all of them to null.
     */
    public void setOnPreparedListener(PLOnPreparedListener listener) {
        mOnPreparedListener = listener;
    }


    private PLOnInfoListener mOnInfoListener;

    public void setOnInfoListener(PLOnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    private PLOnErrorListener mOnErrorListener;

    public void setOnErrorListener(PLOnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private PLOnBufferingUpdateListener mOnBufferingUpdateListener;

    public void setOnBufferingUpdateListener(PLOnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    private PLOnVideoSizeChangedListener mOnVideoSizeChangedListener;
    
    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    private PLOnSeekCompleteListener mOnSeekCompleteListener;

    public void setOnSeekCompleteListener(PLOnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    private PLOnVideoFrameListener mOnVideoFrameListener;
    
    public void setOnVideoFrameListener(PLOnVideoFrameListener listener) {
        mOnVideoFrameListener = listener;
    }

    private PLOnAudioFrameListener mOnAudioFrameListener;

    public void setOnAudioFrameListener(PLOnAudioFrameListener listener) {
        mOnAudioFrameListener = listener;
    }

    public void setOnImageCapturedListener(PLOnImageCapturedListener listener) {
        mOnImageCapturedListener = listener;
    }

    
    /**
     * Creates the native player with a weak reference to this object, so engine callbacks cannot
     * keep the player alive, then records device info and checks the engine version. The library
     * directory is the parent of the files dir plus "/lib/": "/data/user/0/pkg/files" gives
     * "/data/user/0/pkg/lib/".
     */
    private void init(Context context,boolean enableAnal) {

        Logger.i(TAG,"init: 2.4.1, QPlayer-v1.1.0.91, 16842843");
        mEnableAnal = enableAnal;
        mAppContext = context.getApplicationContext();
        String apkPath = context.getFilesDir().getAbsolutePath();
        mApkPath = apkPath.substring(0, apkPath.lastIndexOf('/'));
        mApkPath = mApkPath + "/lib/";

        // Hardware decoding sets the 0x01000000 codec flag; the software rebuild in onError passes
        // 0.
        mNativeContext = nativeInit(new WeakReference<>(this), mApkPath, mIsHardwareDecode? 0x01000000:0,mEnableAnal);
        mAudioRender = new AudioRender(mAppContext, this);
        // current network info
        mNetworkName = getNetworkName();


        recordBasicInfo();

        mPlayerState = PlayerState.IDLE;

        // the native library must report the version this wrapper was built for
        final int version = 16842843;
        // A mismatch posts error -9527 and skips the final log, but the constructor still applies
        // the options and registers the receiver.
        int nativeVersion = getParam(272, 0);

        if (nativeVersion != version) {

            Logger.i(TAG,"qplayer version: " + nativeVersion);
            onError(-9527, null);
            return;
        }

        Logger.i(TAG,"init done: " + mNativeContext);
    }
    
    /**
     * Int values travel in the index argument with a null object; long and String values travel as
     * the object with index 0. getParam passes its value the same way and returns the engine's int
     * result.
     */
    private int getParam(int key, int value){
        return nativeGetParam(mNativeContext, key, value, null); 
    }

    private void setParam(int key, int value) {
        nativeSetParam(mNativeContext, key, value, null);
    }

    private void setParam(int key, long value) {
        nativeSetParam(mNativeContext, key, 0, value);
    }

    private void setParam(int key, String value) {
        nativeSetParam(mNativeContext, key, 0, value);
    }
    
    /**
     * Frames for a player that has been garbage collected are dropped. Color format 16 marks a
     * captured image; any other format is a video frame sized by the cached width and height. Runs
     * on the engine's calling thread, not through the Handler.
     */
    @SuppressWarnings("unused")
    private static void videoDataFromNative(Object weakThiz,byte[] data, int size, long timestamp, int color_format) {

        MediaPlayer mp = (MediaPlayer) ((WeakReference) weakThiz).get();
        if (mp == null)
        {     
            return;
        }

        if (color_format == 16) {
            mp.onImageCaptured(data);
            Logger.i(TAG, "captureImage -");
        } else {
            mp.onVideoFrameAvailable(data, size, mp.getVideoWidth(), mp.getVideoHeight(), color_format, timestamp);
        }
    }

    /**
     * Each PCM buffer is played through the internal AudioTrack when one is open and is also
     * passed to the audio-frame listener as 16-bit data, on the engine's calling thread.
     */
    @SuppressWarnings("unused")
    private static void audioDataFromNative(Object weakThiz,byte[] data, int size, long timestamp) {

        MediaPlayer mp = (MediaPlayer) ((WeakReference) weakThiz).get();
        if (mp == null) {
            return;
        }

        if (mp.mAudioRender.getAudioTrack() != null)
            mp.mAudioRender.writeData(data, size);

        mp.onAudioFrameAvailable(data, size, mp.getAudioSampleRate(), mp.getAudioChannels(), 16, timestamp);
    }

    @SuppressWarnings("unused")
    //handle notify from native
    private static void postEventFromNative(Object weakThiz, int what,
                                            int arg1, int arg2, Object obj) {
        MediaPlayer mp = (MediaPlayer) ((WeakReference) weakThiz).get();

        Logger.i(TAG,"postEventFromNative: " + Integer.toHexString(what) + ", " + arg1 + ", " + arg2 + ", " + obj);
        if (mResponseInfo == null) {
            mResponseInfo = new ResponseInfo();
        }

        if (mp == null) {
            return;
        }

        // event codes are defined by the native library
        switch (what) {

            // Connect, DNS, SSL, header and first-byte events store engine timestamps, and each
            // phase is end minus start: connect start 120 and success 185 give a connect time of
            // 65.
            case 285212673:
                mResponseInfo.setConnectStart(arg1);
                break;

            case 285212674:
            case 285212752:
            case 285212753:
            case 285278210:
            case 285278215:
            case 285278216:
                // During PREPARING the state is left alone; otherwise it becomes RECONNECTING,
                // which the later playing events turn into PLAYING_CACHE. Error -3 is posted in
                // both cases.
                if (mp.mPlayerState != PlayerState.PREPARING)
                    mp.setPlayerState(PlayerState.RECONNECTING);
                mp.onError(-3, obj);
                break;

            case 285212675:
                mResponseInfo.setConnectSuccess(arg1);
                mResponseInfo.setConnectTime(mResponseInfo.getConnectSuccess() - mResponseInfo.getConnectStart());
                mp.onInfo(mp, 200, arg1, obj);
                break;

            case 285212676:
                mResponseInfo.setDnsStart(arg1);
                break;

            case 285212677:
            case 285212678:
                // Both codes mark DNS done; obj, when present, is stored as the IP.
                mResponseInfo.setDnsDone(arg1);
                if (obj != null)
                    mResponseInfo.setIp(obj.toString());
                mResponseInfo.setDnsTime(mResponseInfo.getDnsDone() - mResponseInfo.getDnsStart());
                break;

            case 285212688:
                mResponseInfo.setGetHeadData(arg1);
                // Response time runs from connect start, not from connect success.
                mResponseInfo.setResponseTime(mResponseInfo.getGetHeadData() - mResponseInfo.getConnectStart());
                break;

            case 285212707:
                mResponseInfo.setResponseCode(arg1);
                break;

            case 285212754:
            case 285278211:
            case 285278217:
                mp.onInfo(mp, 200, arg1, obj);
                break;

            case 285212768:
                if (mp.mPlayerState != PlayerState.DESTROYED)
                    mp.onBufferingUpdate(100);
                break;

            case 285212769:
                // Received bytes are estimated from the percentage: content size 2,000,000 at 40
                // percent gives 800,000.
                mResponseInfo.setReceiveBytes(mResponseInfo.getContentSize() * arg1 / 100L);
                if (mp.mPlayerState != PlayerState.DESTROYED)
                    mp.onBufferingUpdate(arg1);
                break;

            case 285212770:
                mResponseInfo.setContentSize(arg1);
                break;

            case 285212771:
                // arg2 carries the high 32 bits, arg1 the low 32 bits
                mp.mHttpBufferSize = BigInteger.valueOf(arg2 & 0xFFFFFFFFL).shiftLeft(32)
                        .or(BigInteger.valueOf(arg1 & 0xFFFFFFFFL));
                // Example: arg2 = 1 and arg1 = -1 give 4294967296 + 4294967295 = 8589934591; the
                // masks stop negative ints from sign-extending.
                Logger.i(TAG,"http buffer size = " + mp.mHttpBufferSize.toString());
                break;

            case 285212772:
                if (obj != null)
                    mResponseInfo.setContentType(obj.toString());
                break;

            case 285212773:
                mResponseInfo.setSendBytes(arg1);
                break;

            case 285278214:
                try {
                    // On a parse failure mMetadata keeps its earlier value and no info is posted.
                    mp.mMetadata = new JSONObject((String)obj);
                    Logger.i(TAG,"length = " + mp.mMetadata.length());
                    mp.onInfo(mp, 340, 0, obj);
                } catch (JSONException e) {
                    Logger.e(TAG,"JsonException when parsing metadata");
                }
                break;

            case 285343745:
                mResponseInfo.setFirstByteDone(arg1);
                // First packet time runs from connect success to the first byte.
                mResponseInfo.setFirstPacketTime(mResponseInfo.getFirstByteDone() - mResponseInfo.getConnectSuccess());
                break;

            case 285343747:
                mResponseInfo.setSslStart(arg1);
                break;

            case 285343749:
                mResponseInfo.setSslDone(arg1);
                mResponseInfo.setSslTime(mResponseInfo.getSslDone() - mResponseInfo.getSslStart());
                break;

            // hardware video decoding failed
            case 335544321:
                // onError answers -2003 by rebuilding the player for software decoding instead of
                // calling the error listener.
                mp.onError(-2003, obj);
                mp.setPlayerState(PlayerState.ERROR);
                break;

            case 353370113:
                // Reported once per prepareAsync as info 10002 with milliseconds since
                // mStartTimestampMs: prepare at 1000 and first audio at 1350 give 350.
                if (!mp.mIsFirstAudioRendered) {
                    mp.mIsFirstAudioRendered = true;
                    mp.onInfo(mp, 10002, (int)(System.currentTimeMillis() - mp.mStartTimestampMs), obj);
                }
                break;

            // audio format: arg1 sample rate, arg2 channels
            case 353370115:
                // Zero or negative values are ignored and leave the previous format and track.
                if (arg1 > 0 && arg2 > 0) {
                    mp.mAudioSampleRate = arg1;
                    mp.mAudioChannels = arg2;

                    // The second test runs only when openTrack returned 0, when the track exists;
                    // either failure posts error -4410.
                    if (mp.mAudioRender.openTrack(arg1, arg2) != 0 ||
                            mp.mAudioRender.getAudioTrack().getState() == AudioTrack.STATE_UNINITIALIZED) {
                        mp.onError(-4410, obj);
                    }
                }
                break;

            case 353370116:
                // Info 10005 also completes a pending seek and a pending buffering end in onInfo;
                // RECONNECTING becomes PLAYING_CACHE, anything else PLAYING.
                mp.onInfo(mp, 10005, arg1, obj);
                if (mp.mPlayerState == PlayerState.RECONNECTING) {
                    mp.setPlayerState(PlayerState.PLAYING_CACHE);
                } else {
                    mp.setPlayerState(PlayerState.PLAYING);
                }
                break;

            case 354418689:
                if (!mp.mIsFirstVideoRendered) {
                    mp.mIsFirstVideoRendered = true;
                    // Info 3 once per prepareAsync, in milliseconds since the last prepare or
                    // seek.
                    mp.onInfo(mp, 3, (int)(System.currentTimeMillis() - mp.mStartTimestampMs), obj);
                }
                break;

            // video size: arg1 width, arg2 height
            case 354418691:
                // Zero or negative sizes are ignored; otherwise the size is cached and
                // onVideoSizeChanged notifies the listener.
                if (arg1 > 0 && arg2 > 0) {
                    mp.mVideoWidth = arg1;
                    mp.mVideoHeight = arg2;
                    mp.onVideoSizeChanged(arg1, arg2);
                }
                break;

            case 354418692:
                mp.onInfo(mp, 10004, arg1, obj);
                if (mp.mPlayerState == PlayerState.RECONNECTING) {
                    mp.setPlayerState(PlayerState.PLAYING_CACHE);
                } else {
                    mp.setPlayerState(PlayerState.PLAYING);
                }
                break;

            case 354418693:
                mp.onInfo(mp, 10001, arg1, obj);
                break;

            case 369098753:
                mp.onPrepared();
                break;

            // open failed; -2147483632 marks a connection failure that may be retried
            case 369098754:
                // With no retries left, or any other error code, the open is final and the state
                // becomes ERROR.
                if (mp.mCurrentOpenRetryTimes <= 0 || arg1 != -2147483632) {
                    mp.mIsOpenConnectFailed = false;
                    mp.setPlayerState(PlayerState.ERROR);
                }
                // runPendingTasks(true) reads this flag to decide on a retry, and is posted to
                // make it while retries are left.
                if (arg1 == -2147483632) {
                    // Example with open-retry-times 2: the first two failures with the retryable
                    // code each post a retry and use one up; the third finds 0 left and ends in
                    // ERROR. A success restores the count in onPrepared.
                    mp.mIsOpenConnectFailed = true;
                    if (mp.mCurrentOpenRetryTimes > 0) {
                        mp.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mp.runPendingTasks(true);
                            }
                        });
                    }
                }
                // Error -2 is posted in every case, retried or not.
                mp.onError(-2, obj);
                break;

            case 369098757:
                // Only marks the native seek done; the seek-complete listener waits for the next
                // info 10005.
                mp.onSeekComplete();
                break;

            case 369098758:
                // Error -4 re-enables seeking, and onSeekFailed, posted after it, marks the seek
                // done as well.
                mp.setPlayerState(PlayerState.ERROR);
                mp.onError(-4, obj);
                mp.onSeekFailed();
                break;

            case 369098759:
                // arg1 0 ends playback with COMPLETED and the completion listener, 1 is reported
                // as info 1345, and other values are ignored.
                if (arg1 == 0) {
                    mp.setPlayerState(PlayerState.COMPLETED);
                    mp.onCompletion(mp);
                } else if (arg1 == 1) {
                    mp.onInfo(mp, 1345, 0, obj);
                }
                break;

            case 369098765:
                mp.setPlayerState(PlayerState.PAUSED);
                mp.onInfo(mp, 30008, 0, null);
                break;

            case 369098769:
                mp.onInfo(mp, 8088, arg1, obj);
                break;

            case 369098785:
                mp.onInfo(mp, 901, 0, obj);
                break;

            case 369098786:
                if (mp.mPlayerState != PlayerState.DESTROYED)
                    mp.onError(-5, obj);
                break;

            case 402653187:
                mp.onInfo(mp, 10003, arg1, obj);
                break;

            case 402653188:
                mp.mVideoFps = arg1;
                mp.onInfo(mp, 20002, arg1, obj);
                break;

            case 402653189:
                mp.mAudioFps = arg1;
                mp.onInfo(mp, 20004, arg1, obj);
                break;

            case 402653190:
                mp.mVideoBitrate = arg1;
                mp.onInfo(mp, 20001, arg1, obj);
                break;

            case 402653191:
                mp.mAudioBitrate = arg1;
                mp.onInfo(mp, 20003, arg1, obj);
                break;

            // buffering start
            case 402653206:
                mp.setPlayerState(PlayerState.BUFFERING);
                // The start time feeds the duration of the buffering-end event below.
                mp.mBufferingStartTime = System.currentTimeMillis();
                mp.onInfo(mp, 701, arg1, obj);
                break;

            // buffering end
            case 402653207:
                mp.setPlayerState(PlayerState.PLAYING);
                // onInfo drops 702 itself, so this duration is not delivered; the listener's 702
                // comes from the next info 10005 after a 701, with 0 extras.
                mp.onInfo(mp, 702, (int) (System.currentTimeMillis() - mp.mBufferingStartTime), obj);
                break;

            default:
                break;
        }
    }

    public String getResponseInfo() {
        // Needs the shared record, created by prepareAsync or the first engine event; before
        // either, the call throws NullPointerException.
        return mResponseInfo.toString();
    }

    /**
     * Static, so one record is shared by every player in the process and holds the latest open's
     * values.
     */
    private static ResponseInfo mResponseInfo;

    /**
     * Returns null for an Unknown, None or empty network type; otherwise the first entry of the
     * Wi-Fi info or of the phone info.
     */
    private String getNetworkName() {
        String networkName = null;
        String netType = Util.netType(mAppContext);
        if (!netType.equals("Unknown") &&
                !netType.equals("None") &&
                !netType.isEmpty()) {
            if(Util.netType(mAppContext).equals("WIFI")) {
                String[] wifiInfo = Util.getWifiInfo(mAppContext);
                networkName = wifiInfo[0];
            } else {
                String[] phoneInfo = Util.getPhoneInfo(mAppContext);
                networkName = phoneInfo[0];
            }
        }
        return networkName;
    }

    /**
     * A switch is a non-null extraInfo different from the last one seen; it records the new
     * network and signals the engine. The stored name is updated on every broadcast, even to null,
     * so a network arriving after a null is also treated as a switch.
     */
    private BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_NET.equals(intent.getAction())) {
                return;
            }
            String extraInfo = intent.getStringExtra("extraInfo");

            if (extraInfo != null && !extraInfo.equals(mNetworkName)) {
                Logger.i("QPlayer", "onNetworkChanged !");
                recordNetworkInfo();
                setParam(536870912, 0);
            }
            mNetworkName = extraInfo;
        }
    };

    /**
     * Sends the device id, the wrapper version "2.4.1", the app name and the app version to the
     * engine, each passed through Util.replaceNull first.
     */
    private void recordBasicInfo() {
        String deviceId = Util.replaceNull(Util.getDeviceId(mAppContext));
        String appName = Util.replaceNull(Util.appName(mAppContext));
        String appVersion = Util.replaceNull(Util.appVersion(mAppContext));

        setParam(553648131, deviceId);
        setParam(553648132, "2.4.1");
        setParam(553648130, appName);
        setParam(553648129, appVersion);
    }

    /**
     * On Wi-Fi the first two entries of the Wi-Fi info become BSSID and RSSI; on any other type
     * except None they become ISP and signal from the phone info. A missing or non-numeric signal
     * stays 0. Called from onPrepared and on each network switch.
     */
    private void recordNetworkInfo() {
        String net = Util.netType(mAppContext);
        String isp = null;
        String bssid = null;
        int rssi = 0;
        int phoneSignal = 0;

        boolean isWifi = net.equals("WIFI");
        boolean isNone = net.equals("None");

        if (isWifi) {
            String[] wifiInfo = Util.getWifiInfo(mAppContext);
            if (wifiInfo != null && wifiInfo.length >= 2) {
                bssid = wifiInfo[0];
                if (Util.isNumber(wifiInfo[1])) {
                    rssi = Integer.parseInt(wifiInfo[1]);
                }
            }
        } else if (!isNone) {
            String[] phoneInfo = Util.getPhoneInfo(mAppContext);
            if (phoneInfo != null && phoneInfo.length >= 2) {
                isp = phoneInfo[0];
                if (Util.isNumber(phoneInfo[1])) {
                    phoneSignal = Integer.parseInt(phoneInfo[1]);
                }
            }
        }

        setParam(536870913, Util.replaceNull(net));
        setParam(536870914, Util.replaceNull(isp));
        setParam(536870915, Util.replaceNull(bssid));
        setParam(536870916, rssi);
        setParam(536870917, phoneSignal);


        Logger.i(TAG,"network info: " + net + ", " + isp + ", " + bssid + ", " + rssi + ", " + phoneSignal);
    }

    /**
     * Native entry points; every one except nativeInit takes the handle nativeInit returns.
     */
    private native long nativeInit(Object weakThiz, String arch, int codeFormat,boolean enableAnal);

    private native int nativeGetParam(long nativeContext, int opt, int index, Object object);

    private native int nativeOpen(long nativeContext,  String path, int flags);

    private native int nativeUninit(long nativeContext);

    private native int nativeStop(long nativeContext);

    private native int nativePlay(long nativeContext);

    private native int nativePause(long nativeContext);

    private native long nativeGetDuration(long nativeContext);

    private native long nativeGetPos(long nativeContext);

    private native int nativeSetPos(long nativeContext, long pos);

    private native int nativeSetView(long nativeContext, Object object);

    private native int nativeSetParam(long nativeContext, int opt, int index, Object object);

    /**
     * Runs on the thread that delivered the event: sets PREPARED directly, restores the retry
     * count, records the network and reapplies volume and seek mode. Then, on the main thread, it
     * calls the prepared listener and replays the queued calls.
     */
    private void onPrepared() {

        mPlayerState = PlayerState.PREPARED;
        mIsOpenConnectFailed = false;
        mCurrentOpenRetryTimes = mOpenRetryTimes;

        recordNetworkInfo();

        // A time, not a percentage: prepare at 1000 and this event at 1800 give 800 ms.
        int percent = (int) (System.currentTimeMillis() - mStartTimestampMs);
        Logger.i(TAG,"onPrepared: " + percent + " ms");

        if (mVolume >= 0) {
            setParam(257, mVolume);
        }

        if (mSeekMode != -1) {
            setParam(285212705, mSeekMode);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
 
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(percent);
                }
                // run the tasks queued while preparing
                runPendingTasks(false);
            }
        });
    }
  
    /**
     * Posted to the main thread. Info 10005 finishes a pending seek and, after a 701, first
     * reports 702 with 0 extras; a 702 from the engine is never forwarded. Infos reach the
     * listener only while the player is not DESTROYED.
     */
    private void onInfo(final MediaPlayer mp, final int what, final int extra, final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (this) {

                    if (what == 10005 &&
                            !mIsReadyToSeek && mIsInnerSeekComplete) {
                        mIsReadyToSeek = true;
                        mIsInnerSeekComplete = false;
                        Logger.i(TAG,"seekcomplete");
                        if (mOnSeekCompleteListener != null) {
                            mOnSeekCompleteListener.onSeekComplete();
                        }
                    }

                    if (what == 701) {
                        mIsBufferringStart = true;
                    }

                    if (what == 702)
                        return;

                    if (what == 10005
                            && mIsBufferringStart && mOnInfoListener != null &&
                            mPlayerState != PlayerState.DESTROYED) {
                        Logger.i(TAG,"onInfo: " + what + ", " + extra + ", " + obj);
                        mIsBufferringStart = false;
                        mOnInfoListener.onInfo(702, 0, 0);
                    }

                    if (mOnInfoListener != null && mPlayerState != PlayerState.DESTROYED) {
                        Logger.i(TAG,"onInfo: " + what + ", " + extra + ", " + obj);
                        mOnInfoListener.onInfo(what, extra, obj);
                    }
                }
            }
        });
    }
  
    /**
     * Posted; skipped when there is no listener or the player is DESTROYED.
     */
    private void onCompletion(MediaPlayer mp){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            
                if (mOnCompletionListener != null && mPlayerState != PlayerState.DESTROYED) {
                mOnCompletionListener.onCompletion();
                }
            }
        });
    }

    /**
     * Posted to the main thread. -4 re-enables seeking and is then reported like any other code.
     * -2003 rebuilds the native player without the hardware flag, reapplies the stored options and
     * prepares again, unless the state is DESTROYED or COMPLETED, and it never reaches the error
     * listener.
     */
    private void onError(final int errorCode, final Object obj) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                Logger.e(TAG,"onError: " + errorCode);

                if (errorCode == -4) {
                    mIsReadyToSeek = true;
                    mIsInnerSeekComplete = false;
                }
                    if (errorCode == -2003){

                    Logger.i(TAG,"Hard Decode failed State: " + mPlayerState);

                    if (mPlayerState != PlayerState.DESTROYED &&
                       mPlayerState != PlayerState.COMPLETED ) {

                        Logger.i(TAG,"uninit player");
                        nativeUninit(mNativeContext);
                        Logger.i(TAG,"reinit player");
                        mNativeContext = nativeInit(new WeakReference<>(MediaPlayer.this), mApkPath, 0,mEnableAnal);
                        setAVOptions(mAVOptions);
                        prepareAsync();
                        Logger.i(TAG,"finish prepareAsync");
                    }
                    return;
                }

                if (mOnErrorListener != null && mPlayerState != PlayerState.DESTROYED) {
                      mOnErrorListener.onError(errorCode, obj);
                    }
            }
        });
    }

    /**
     * Logged on the calling thread; the listener runs on the main thread unless the player is
     * DESTROYED.
     */
    private void onBufferingUpdate(final int percent) {
        Logger.i(TAG,"onBufferingUpdate: " + percent);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            
                if (mOnBufferingUpdateListener != null && mPlayerState != PlayerState.DESTROYED) {
                    mOnBufferingUpdateListener.onBufferingUpdate(percent);
                }
            }
        });
    }

    private void onVideoSizeChanged(final int width, final int height) {
        Logger.i(TAG,"onVideoSizeChanged");
        // Sends a parameter with value 0 to the engine on the calling thread before the listener
        // is told.
        setParam(256, 0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
                }
            }
        });
    }

    private void onSeekComplete(){
      mHandler.post(new Runnable() {
          @Override
          public void run() {

              Logger.i(TAG,"onSeekComplete");
              // Checked by onInfo at the next info 10005 to finish the seek.
              mIsInnerSeekComplete = true;
          }
      });

    }

    private void onSeekFailed(){
       mHandler.post(new Runnable() {
            @Override
            public void run() {

                Logger.i(TAG,"onSeekFailed");
                // Marks the seek done like onSeekComplete; by then onError has already re-enabled
                // seeking.
                mIsInnerSeekComplete = true;
    }
    });

    }

    /**
     * Called on the engine thread, not posted.
     */
    private void onVideoFrameAvailable(byte[] data, int size, int width, int height, int format, long timestamp){
         // map the native color format to the listener's format id
         switch(format){
          case 0:
              format = 0;
              break;
          case 32:
              format = 2;
              break;
          default:
              format =-1;
              break;
        }
        if(mOnVideoFrameListener==null){return;}
        mOnVideoFrameListener.onVideoFrameAvailable(data, size, width, height, format, timestamp);
    }

    private void onAudioFrameAvailable(byte[] data, int size, int sampleRate, int channels, int datawidth, long timestamp){
        if(mOnAudioFrameListener==null){return;}
        mOnAudioFrameListener.onAudioFrameAvailable(data, size, sampleRate, channels, datawidth, timestamp);
    }

    private void onImageCaptured(byte[] data) {
        if (mOnImageCapturedListener == null) return;
        mOnImageCapturedListener.onImageCaptured(data);
    }

    /**
     * Owns at most one streaming 16-bit PCM AudioTrack: openTrack replaces any previous track,
     * writeData feeds it and closeTrack stops and frees it. mOffset is 250 when Bluetooth A2DP is
     * on at construction, else 0.
     */
    private class AudioRender {

        private MediaPlayer mPlayer;
        private AudioTrack mAudioTrack;
        private int mOffset = 0;

        AudioRender(Context context, MediaPlayer player) {
            mPlayer = player;
            mAudioTrack = null;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
                mOffset = 250;
            }
        }

        int openTrack(int sampleRate, int channelCount ) {
            if(mAudioTrack != null)
                closeTrack();

            // One channel opens mono; any other count opens stereo.
            int channelConfig = channelCount == 1? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            // use AudioFormat.ENCODING_PCM_16BIT by default
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            // Error results from getMinBufferSize return -1 before any track is created.
            if(minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                return -1;
            }

            // Twice the minimum, but at least 8192 bytes: a minimum of 3528 gives 7056, raised to
            // 8192.
            int bufferSize = minBufferSize * 2 >= 8192 ? minBufferSize*2 : 8192;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            // buffer latency in ms, flagged by the high bit
            int temp = bufferSize * 1000 / (sampleRate * channelCount);
            temp = 0x80000000 | temp;
            mPlayer.setParam(285212704, temp);


            // The track plays only if it initialized; 0 is returned either way, and the caller
            // checks STATE_UNINITIALIZED and posts the error.
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED ) {
                    mAudioTrack.play();
                }
             }
        return 0;
        }

        void writeData(byte[] data, long size){
             // Size is cast to int; nothing is written when there is no track or the size is not
             // positive.
             if(mAudioTrack != null && size > 0){
                  mAudioTrack.write(data,0,(int)size);
            }
        }

        void closeTrack(){
            if(mAudioTrack != null) {
                // The track is stopped, released and cleared only when its state is
                // STATE_INITIALIZED.
                if(mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED ) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        }

        AudioTrack getAudioTrack() {
            return mAudioTrack;
        }
    }

    /**
     * With isOpenRetryEnabled, a failed open with retries left uses one retry and reopens instead
     * of draining. Otherwise it drains the queue in order on the main thread and stops right after
     * a replayed prepareAsync, so the tasks behind it wait for that prepare's onPrepared.
     */
    private void runPendingTasks(boolean isOpenRetryEnabled) {
        if (isOpenRetryEnabled) {
            if (mIsOpenConnectFailed && mCurrentOpenRetryTimes > 0) {
                mCurrentOpenRetryTimes--;
                Logger.i(TAG,"reconnect on open failed, " + mCurrentOpenRetryTimes + " times left");
                // Replayed as a queued call is, so that it opens now instead of queueing behind
                // the PREPARING state the failed open left.
                mCurrentTask = new PlayerTask(null, "prepareAsync");
                prepareAsync();
                return;
            }
        }

        // Example: for the queue [start, prepareAsync, setVolume], start runs, prepareAsync runs
        // and returns here, and setVolume waits for the next onPrepared. A task that reaches
        // another public method with a different tag, such as prepareAsync's setSurface, queues
        // that call at the tail.
        while (!mPendingTasks.isEmpty()) {
            mIsRunningPendingTasks = true;
            mCurrentTask = mPendingTasks.poll();
            if (mCurrentTask == null) {
                continue;
            }
            mCurrentTask.runnable.run();
            if (mCurrentTask.tag.equals("prepareAsync")) {
                // break out when encountered prepareAsync task, continue run pending tasks in onPrepared callback function
                mIsRunningPendingTasks = false;
                return;
            }
        }
        mIsRunningPendingTasks = false;
    }

    /**
     * The task being replayed, or the retry marker from runPendingTasks; it stays set after the
     * drain with isInvoked true, so it no longer matches.
     */
    private PlayerTask mCurrentTask;

    /**
     * Decides whether a public call must be queued: the replay of the current task passes once,
     * and after that any call is queued while PREPARING or while the queue drains. Example: start
     * during PREPARING is queued; in the drain mCurrentTask is that task, so start's own check
     * returns false and it runs.
     */
    private boolean isPending(String tag) {
        if (mCurrentTask != null && mCurrentTask.tag.equals(tag)) {
            if(!mCurrentTask.isInvoked) {
                mCurrentTask.isInvoked = true;
                return false;
            }
        }

        Logger.i(TAG,"player state=: " + mPlayerState + ", isRunningPending=" + mIsRunningPendingTasks);
        return (mPlayerState == PlayerState.PREPARING || mIsRunningPendingTasks);
    }
}
