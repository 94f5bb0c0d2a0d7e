/*
 * Plays a stream URL through LibVLC and renders it into a TextureView that play() rebuilds on
 * every call. play() creates a fresh LibVLC and MediaPlayer and sets up the media, but playback
 * starts only once onSurfaceTextureAvailable marks the surface ready and attaches the video
 * output. videoListener turns player events into position reports, a deferred seek-and-pause, a
 * single bitmap notification, and a restart when autoReconnect is set. stop() clears both player
 * fields and tears the objects down on a background thread, reporting onStreamStop afterwards.
 */
package com.elsarel.streamshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

@SuppressLint("ViewConstructor")
public class StreamViewVlc extends StreamView implements TextureView.SurfaceTextureListener {

    private TextureView textureView;
    /**
     * Set true only in onSurfaceTextureAvailable while playing, and false on init and stop; it
     * gates surface attachment, resize handling, pivot updates and getBitmap.
     */
    private boolean isSurfaceReady;
    /**
     * Earliest wall-clock time in ms for the one bitmap-change callback; play() sets it 3000 ms
     * ahead, and it is zeroed after firing so it fires at most once per play.
     */
    private long snapBitmapTimestamp;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    /**
     * Read only inside play(), so a change takes effect at the next play.
     */
    private boolean rtspTcp;

    /**
     * Seek target saved when setPosition has to replay a stopped stream; the Vout event applies it
     * once video output exists, then resets it to 0.
     */
    private float newPosition;

    /**
     * Used without an id or callback: id is 0 and no events are reported.
     */
    public StreamViewVlc(Context context) {
        super(context);
        id = 0;
        callback = null;
        init();
    }

    public StreamViewVlc(Context context, int id, StreamViewCallback callback) {
        super(context);
        this.id = id;
        this.callback = callback;
        init();
    }

    @Override
    public void init() {
        super.init();
        TAG = "streamshow ==> VlcCam" + id;
        isSurfaceReady = false;
    }

    public void setRtspTcp(boolean rtspTcp){
        this.rtspTcp = rtspTcp;
    }


    @Override
    void play(String url) {
        this.url = url;
        // url is stored before this guard, so a call while playing only changes the address that
        // setPosition uses for replay.
        if (isPlaying) { //play once
            return;
        }

        newPosition = 0;

        removeRestartHandler();
        text.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);

        isPlaying = true;
        // Lets the first PositionChanged event at least 3 s from now trigger onBitmapChanged.
        snapBitmapTimestamp = System.currentTimeMillis() + 3000;

        // A new TextureView is needed each play so onSurfaceTextureAvailable fires again and
        // attaches the new player; index 0 places it under the existing children.
        if (null != textureView) {
            removeView(textureView);
        }
        textureView = new TextureView(mContext);
        textureView.setSurfaceTextureListener(this);
        textureView.setOpaque(false);
        addView(textureView, 0);

        final ArrayList<String> args = new ArrayList<>();
        String allArguments = "--rtsp-timeout=0";
        String frameArguments = "--rtsp-frame-buffer-size=500000";
        String rtpTimeout = "--rtp-timeout=5";
        String tcpTimeout = "--ipv4-timeout=5000";

        // These options go to the LibVLC constructor, so they apply to every media this instance
        // opens.
        args.add(allArguments);
        args.add(frameArguments);
        args.add(rtpTimeout);
        args.add(tcpTimeout);

        // A fresh LibVLC and player per play; both are released by the thread started in stop().
        libVlc = new LibVLC(mContext,args);
        mediaPlayer = new MediaPlayer(libVlc);

        Media media = new Media(libVlc, Uri.parse(url));
        // Enables hardware decoding without forcing it.
        media.setHWDecoderEnabled(true, false);

        // when requested, RTSP is carried over TCP only
        media.addOption(":network-caching=600");
        if (rtspTcp) {
            media.addOption(":rtsp-tcp");
        }

        // The media is only loaded here; playback begins in onSurfaceTextureAvailable once the new
        // TextureView has a surface.
        mediaPlayer.setMedia(media);
        mediaPlayer.setEventListener(videoListener);
        adjustAspectRatio();
        mediaPlayer.setVolume(hasAudio ? 100 : 0);

        // Drops this method's reference; the player keeps using the media it was given by
        // setMedia.
        media.release();
    }

    @Override
    boolean record (String path) {
        // Returns false when there is no player or it is not currently playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.record(path);
            return true;
        }
        return false;
    }

    @Override
    void stop() {

        // The restart handler is cleared before the early return, so a pending restart is
        // cancelled even when nothing is playing.
        boolean stopped = isPlaying;

        removeRestartHandler();
        if (!stopped) {
            return;
        }

        isPlaying = false;
        isSurfaceReady = false;

        // With autoReconnect the TextureView and progress bar stay in place; otherwise the view is
        // removed and the text fades from alpha 0 to 1 over 1000 ms.
        if (!autoReconnect) {
            if (textureView != null) {
                removeView(textureView);
                textureView = null;
            }

            progressBar.setVisibility(GONE);
            text.setAlpha(0);
            text.setVisibility(VISIBLE);
            text.animate().alpha(1.0f).setDuration(1000).setListener(null);
        }

        // Stopping and releasing the player can block, so the work runs off the calling thread,
        // on this play's player and LibVLC: the fields are cleared now, so a later play() keeps
        // its own. onStreamStop is called only after both objects have been released.
        final MediaPlayer mediaPlayer = this.mediaPlayer;
        final LibVLC libVlc = this.libVlc;
        this.mediaPlayer = null;
        this.libVlc = null;
        new Thread(() -> {
            if (mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.detachViews();

                // Release MediaPlayer; if it times out, forget about it
                Thread release = new Thread(mediaPlayer::release);
                release.start();

                try {
                    release.join(10000);
                } catch (Exception ignore) {
                }

                if (release.isAlive()) {
                    release.interrupt();
                }
            }

            // Release libVlc object
            libVlc.release();

            if (callback != null) {
                callback.onStreamStop(id);
            }
        }).start();
    }

    /**
     * With onPause, a positive position seeks, resumes, and sets needPause so the Playing event
     * pauses again; position 0 clears onPause and resumes. A playing stream just seeks. A stopped
     * one replays url and stores the position for the Vout event. Example: paused, position 0.5 →
     * seek to 0.5, play, then Playing pauses and reports 50.
     */
    void setPosition(float position) {
        if (mediaPlayer != null) {
            if (onPause) {
                if (position > 0){
                    mediaPlayer.setPosition(position);
                    needPause = true;
                }
                else
                    onPause = false;
                mediaPlayer.play();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.setPosition(position);
            }
            // re-start VLC for replaying
            else {
                newPosition = position;
                mediaPlayer.play(Uri.parse(url));
            }
        }
    }

    void setPause() {
        if (mediaPlayer != null) {
            // Marks the pause so the next setPosition takes the resume branch.
            onPause = true;
            mediaPlayer.pause();

        }
    }

    @Override
    void setAudio(boolean hasAudio) {
        super.setAudio(hasAudio);
        // Any exception from the player is ignored; the base setAudio has already run.
        try {
            if (mediaPlayer != null)
                mediaPlayer.setVolume(hasAudio ? 100 : 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    void setZoomEnabled(boolean enabled) {
        super.setZoomEnabled(enabled);
        // Pivots are centred only after the surface exists, so zooming scales about the view's
        // middle.
        if (isSurfaceReady) {
            setPivotX(getWidth() / 2f);
            setPivotY(getHeight() / 2f);
        }
    }

    private void adjustAspectRatio() {
        if (!adjustRatio) {
            return;
        }

        // Portrait, or changeRatio off, gives 4:3; 16:9 is used only in landscape with changeRatio
        // on.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !changeRatio) {
            mediaPlayer.setAspectRatio("4:3");
        }
        else {
            mediaPlayer.setAspectRatio("16:9");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Resize is forwarded only when a surface is attached; exceptions are ignored.
        if (isSurfaceReady) {
            try {
                final IVLCVout vlcVout = mediaPlayer.getVLCVout();
                vlcVout.setWindowSize(w, h);
                adjustAspectRatio();
                setZoomEnabled(zoomEnabled);
            } catch (Exception ignored) {}
        }
    }

    private void attachViewSurface() {
        if (!isSurfaceReady) {
            return;
        }

        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        // Scale 0 lets VLC fit the video to the window size set below.
        mediaPlayer.setScale(0);

        // Detaching first drops any earlier view before this play's TextureView is attached.
        vlcVout.detachViews();
        vlcVout.setVideoView(textureView);
        vlcVout.setWindowSize(textureView.getWidth(), textureView.getHeight());
        vlcVout.attachViews();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight() / 2f);

        // A surface that arrives after stop() is left unused, and play starts only if media was
        // set.
        if (isPlaying) {
            isSurfaceReady = true;
            attachViewSurface();
            if (mediaPlayer.hasMedia()) {
                mediaPlayer.play();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves the SurfaceTexture unreleased by the TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    @Override
    Bitmap getBitmap() {
        // Samples the diagonal pixels (i,i) up to half the width and height, ignoring alpha, and
        // returns the bitmap at the first non-black one; otherwise null. Example: 640x480 checks
        // (0,0) to (239,239).
        if (isSurfaceReady) {
            Bitmap bitmap = textureView.getBitmap();
            // check for non-black pixel-s
            for (int i = 0; bitmap != null && i < bitmap.getWidth() / 2 && i < bitmap.getHeight() / 2; i++) {
                // ignore alpha
                if ((bitmap.getPixel(i, i) & 0x00ffffff) != 0) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    private final MediaPlayer.EventListener videoListener = new MediaPlayer.EventListener() {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    // Set by setPosition or the Vout event: the player is paused right after it
                    // starts, and the position is reported as a percentage, so 0.734 becomes 73,
                    // capped at 100.
                    if (needPause) {
                        if(mediaPlayer != null) {
                            mediaPlayer.pause();
                            if (callback != null) {
                                int position = (int) (mediaPlayer.getPosition() * 100);
                                if (position > 100) {
                                    position = 100;
                                }
                                    callback.onPositionChanged(id, position);
                            }
                        }
                        needPause = false;
                    }
                    break;
                case MediaPlayer.Event.TimeChanged:
                    try {
                        if (callback != null) {
                            if (mediaPlayer != null) {
                                // Same percentage conversion as the pause case, capped at 100;
                                // exceptions are ignored.
                                int position = (int) (mediaPlayer.getPosition() * 100);
                                if (position > 100) {
                                    position = 100;
                                }
                                callback.onPositionChanged(id, position);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case MediaPlayer.Event.Vout:
                    // First video output: the progress bar is hidden, volume is reapplied, and any
                    // deferred seek from setPosition is done, with a pause to follow.
                    progressBar.setVisibility(GONE);
                    if(mediaPlayer != null) {
                        mediaPlayer.setVolume(hasAudio ? 100 : 0);
                        if (newPosition > 0) {
                            mediaPlayer.setPosition(newPosition);
                            needPause = true;
                            newPosition = 0;
                        }
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    if (callback != null) {
                        // A stop is reported as 100 percent before the restart or reset.
                        callback.onPositionChanged(id, 100);
                    }
                    if (autoReconnect) {
                        progressBar.setVisibility(VISIBLE);
                        restart();
                    }
                    else {
                        needPause = false;
                        newPosition = 0;
                        progressBar.setVisibility(GONE);
                    }
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Fires onBitmapChanged once: progress hidden, surface ready, and the 3 s
                    // delay set in play() elapsed.
                    if (callback != null && progressBar.getVisibility() == GONE && isSurfaceReady && snapBitmapTimestamp != 0 && snapBitmapTimestamp < System.currentTimeMillis()) {
                        callback.onBitmapChanged(id);
                        snapBitmapTimestamp = 0;
                    }
                    break;
            }
        }
    };
}
