/*
 * Shows a camera through FunSDK: init registers this view as a result receiver, and the first
 * layout creates a GLSurfaceView to draw into. play() logs in and picks the channel on a
 * background thread, then on the main thread sets isPlaying and, one second later through message
 * 1, openVideo starts real-time play once layout, login and a free player handle coincide.
 * OnFunSDKResult turns SDK result codes into progress, restart, snapshot decoding and the one
 * bitmap callback. playSession lets stop() invalidate a login still in flight.
 */
package com.elsarel.streamshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.elsarel.streamshow.xm.SDK_ChannelNameConfigAll;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.video.opengl.GLSurfaceView20;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class StreamViewXm extends StreamView implements IFunSDKResult {
    /**
     * -1 while unregistered; play() does nothing while it is negative.
     */
    private int sdkHandle = -1;
    /**
     * 0 means no active player; openVideo and stop() rely on this.
     */
    private int playerHandle = 0;
    private int mChannel = 0;
    private boolean isLoggedIn;
    private boolean mInited;
    private Handler restartHandler;
    private GLSurfaceView mSurfaceView;
    /**
     * File awaiting a snapshot: getBitmap sets it, and the 5507 result or getBitmap's cleanup
     * clears it.
     */
    private String snapPath;
    private XmSDK.Resolution resolution;
    private Bitmap snapBitmap;
    private long snapBitmapTimestamp;
    private View audioView;
    private boolean isRecording;
    /**
     * Incremented by each play and stop; a login result is applied only if its captured value
     * still matches.
     */
    private int playSession;

    public StreamViewXm(Context context) {
        super(context);
        id = 0;
        callback = null;
        init();
    }

    public StreamViewXm(Context context, int id, StreamViewCallback callback) {
        super(context);
        this.id = id;
        this.callback = callback;
        init();
    }

    @Override
    public void init() {
        super.init();
        TAG = "streamshow ==> XmCam" + id;
        progressBar.setVisibility(View.VISIBLE);
        sdkHandle = FunSDK.RegUser(this);
    }

    /**
     * Message 1 opens the video only if playback has not been stopped in the meantime.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isPlaying) {
                openVideo();
            }
        }
    };

    @Override
    void play(String url) {
        this.url = url;
        if (sdkHandle < 0 || isPlaying) return;

        removeRestartHandler();

        text.setVisibility(GONE);
        snapBitmapTimestamp = System.currentTimeMillis() + 3000;
        // Captured so the posted callback can tell whether stop() or another play() happened
        // during login.
        final int session = ++playSession;

        new Thread(() -> {
            XmSDK sdk = XmSDK.getInstance();
            String ipPort = AppHelper.getIpPortFromUrl(url);
            isLoggedIn = sdk.login(ipPort, username, password);

            if (isLoggedIn) {
                try {
                    sdk.getConfigJson(ipPort, "SystemFunction", mChannel);
                    SDK_ChannelNameConfigAll channelName = sdk.getChannelName(ipPort);
                    if (channelName != null && channelName.nChnCount > 1) {
                        // '/' + ":" builds the string "/:", and the text two characters after it
                        // is parsed, so a URL ending in "/:2" selects channel 2 if the device has
                        // more than 2; parse failures are ignored.
                        int chn = Integer.parseInt(url.substring(url.lastIndexOf('/' + ":") + 2));
                        if (chn < channelName.nChnCount) {
                            mChannel = chn;
                        }
                    }
                } catch (Exception ignored) {}

                mHandler.post(() -> {
                    if (session == playSession) {
                        isPlaying = true;
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                });
            }
        }).start();
    }

    @Override
    void stop() {
        removeRestartHandler();
        snapPath = null;
        // Incremented before the isPlaying check, so a pending login is discarded even if
        // isPlaying was never set.
        playSession++;

        if (!isPlaying) return;
        isPlaying = false;

        if (playerHandle != 0) {
            // Recording is stopped before MediaStop and the flag reset, so record() cannot target
            // the dropped handle.
            if (isRecording) {
                FunSDK.MediaStopRecord(playerHandle, 0);
                isRecording = false;
            }
            FunSDK.MediaStop(playerHandle);
            playerHandle = 0;
        }

        if (!autoReconnect) {
            progressBar.setVisibility(GONE);
            text.setAlpha(0);
            text.setVisibility(VISIBLE);
            text.animate().alpha(1.0f).setDuration(1000).setListener(null);
        }

        if (callback != null) {
            callback.onStreamStop(id);
        }
    }

    @Override
    boolean record(String path) {
        Log.d(TAG, "record " + path + " playerHandle " + playerHandle + " isRecording " + isRecording);
        // A non-null path starts recording and null stops it; a start while recording, a stop
        // while idle, or no player returns false.
        if (playerHandle == 0 || (isRecording && path != null) || (!isRecording && path == null)) {
            return false;
        }

        int result;
        if (isRecording) {
            result = FunSDK.MediaStopRecord(playerHandle, 0);
        } else {
            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, hence +1; the file is
            // path/record-YYYY-MM-DD-HHhMMmSSs.mp4.
            @SuppressLint("DefaultLocale") String fileName = String.format(Locale.getDefault(),
                    "%s/record-%04d-%02d-%02d-%02dh%02dm%02ds.mp4", path,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            result = FunSDK.MediaStartRecord(playerHandle, fileName, 0);
        }

        // The recording flag flips only when the SDK returns 0.
        if (result == 0) {
            isRecording = !isRecording;
            return true;
        }
        return false;
    }

    @Override
    void setAudio(boolean hasAudio) {
        super.setAudio(hasAudio);
        if (isPlaying && playerHandle != 0) {
            FunSDK.MediaSetSound(playerHandle, hasAudio ? 100 : 0, 0);
        }
    }

    @Override
    void setZoomEnabled(boolean enabled) {
        super.setZoomEnabled(enabled);
        if (mSurfaceView != null) {
            setPivotX(getWidth() / 2f);
            setPivotY(getHeight() / 2f);
        }
    }

    @Override
    Bitmap getBitmap() {
        String path = null;
        try {
            path = File.createTempFile("snap", ".jpg", new File(getContext().getFilesDir().getAbsolutePath() + "/")).getAbsolutePath();
            snapPath = path;
            int result = FunSDK.MediaSnapImage(playerHandle, snapPath, 0);
            long startTime = System.currentTimeMillis();
            for (; result == 0; ) {
                Thread.sleep(200);
                if (System.currentTimeMillis() - startTime > 10000 || snapPath == null) {
                    result = 1;
                }
            }
        } catch (Exception ignored) {}
        if (path != null) {
            // Cleared on the main thread, where the result handler reads snapPath.
            final String snapFile = path;
            mHandler.post(() -> {
                if (snapFile.equals(snapPath)) {
                    snapPath = null;
                }
                new File(snapFile).delete();
            });
        }
        return snapBitmap;
    }

private void openVideo() {
    String ipPort = AppHelper.getIpPortFromUrl(url);
    // Opens only after the first layout, a successful login and with no player yet; a returned
    // handle of 0 leaves it retryable.
    if (mInited && isLoggedIn && playerHandle == 0) {
        playerHandle = FunSDK.MediaRealPlay(sdkHandle, ipPort, mChannel, streamQuality, mSurfaceView, 0);
        if (playerHandle == 0) {
            return;
        }
        FunSDK.MediaSetSound(playerHandle, hasAudio ? 100 : 0, 0);

    }
}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering sets sdkHandle to -1, so play() refuses to start afterwards.
        if (sdkHandle >= 0) {
            FunSDK.UnRegUser(sdkHandle);
            sdkHandle = -1;
        }
        mSurfaceView = null;
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first layout creates the surface, and resized layouts refit it when a resolution is
        // known; if play() already set isPlaying, video opens now.
        if (changed || !mInited) {
            if (mSurfaceView == null) {
                mSurfaceView = new GLSurfaceView20(mContext);
                addView(mSurfaceView, 0);
                mSurfaceView.requestLayout();
                mSurfaceView.setOnTouchListener(null);
            }
            if (changed && resolution != null) {
                fitSurface();
            }
            mInited = true;

            //on play
            if(isPlaying)
                openVideo();
        }
    }

    protected void setResolution(String resolution) {
        this.resolution = XmSDK.resolutionMap.get(resolution);
        if (mSurfaceView != null) {
            fitSurface();
        }
    }

    private void fitSurface() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        params.width = getWidth();
        params.height = getHeight();

        // Letterboxes the surface inside the view. Example: a 1000x800 view at 1920x1080 gives
        // height 562, width 1000; a 1000x500 view gives width 888, height 500.
        float ratio = (float) resolution.width / (float) resolution.height;
        int newHeight = (int) (params.width / ratio);
        if (newHeight > params.height) {
            params.width = (int) (params.height * ratio);
        } else {
            params.height = newHeight;
        }

        mSurfaceView.setLayoutParams(params);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent msgContent) {
        // Logs every result except the listed codes, which arrive routinely.
        switch (msg.what) {
            case 1:
            case 5103:
            case 5513:
            case 5541:
            case 5501:
            case 5502:
            case 5507:
            case 5508:
            case 5516:
            case 5517:
                break;
            default:
                Log.d(TAG, "StreamViewXm.what : " + msg.what);
                Log.d(TAG, "msg.arg1 : " + msg.arg1 + " [" + XmSDK.getErrorStr(mContext, msg.arg1) + "]");
                Log.d(TAG, "msg.arg2 : " + msg.arg2);
                if (msgContent != null) {
                    Log.d(TAG, "msgContent.sender : " + msgContent.sender);
                    Log.d(TAG, "msgContent.seq : " + msgContent.seq);
                    Log.d(TAG, "msgContent.str : " + msgContent.str);
                    Log.d(TAG, "msgContent.arg3 : " + msgContent.arg3);
                    Log.d(TAG, "msgContent.pData : " + Arrays.toString(msgContent.pData));
                }
        }

        // Acts on a subset of codes; every result returns 0.
        switch (msg.what) {
            case 5103:
            case 5513:
                if (autoReconnect) {
                    progressBar.setVisibility(VISIBLE);
                    restart();
                }
                else {
                    needPause = false;
                    progressBar.setVisibility(GONE);
                }
                break;
            case 5523:
            case 5516:
                progressBar.setVisibility(VISIBLE);
                break;
            case 5517:
                progressBar.setVisibility(GONE);
                break;
            case 5507:
                // Decodes the pending snapshot into snapBitmap and deletes the file; clearing
                // snapPath ends getBitmap's wait.
                if (snapPath != null) {
                    snapBitmap = BitmapFactory.decodeFile(snapPath);
                    new File(snapPath).delete();
                    snapPath = null;
                }
                break;
            case 5508:
                progressBar.setVisibility(GONE);
                // Fires onBitmapChanged once, after the 3 s delay set in play().
                if (callback != null && snapBitmapTimestamp != 0 && snapBitmapTimestamp < System.currentTimeMillis()) {
                    callback.onBitmapChanged(id);
                    snapBitmapTimestamp = 0;
                }
                break;
        }
        return 0;
    }
}
