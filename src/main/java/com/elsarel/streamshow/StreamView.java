/*
 * Abstract base for a stream player view; subclasses complete it by implementing play, stop,
 * record and getBitmap. init builds the overlay children (progress spinner, audio indicator and
 * status text) and must run before isVideoShowing, setAudio or setFailText, because those use the
 * children. Touches arrive through the parent view's listener. Single-finger moves either slide
 * the view sideways to request a stream switch or, when zoomed, pan by moving the pivot.
 * Two-finger moves pinch-zoom between 100 and 500 percent. restart stops playback and replays url
 * after 1.5 seconds, and isPlaying counts that pending replay as playing.
 */
package com.elsarel.streamshow;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/* Base view for stream playback */
public abstract class StreamView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Used by init to create the overlay child views and to inflate the audio layout.
     */
    protected final Context mContext;
    // callback interface for stream events
    protected StreamViewCallback callback;
    // view ID passed to callbacks
    protected int id;
    // all StreamView's parent, all touches delivered here
    protected View parentView;
    /**
     * Its visibility doubles as the loading state: isVideoShowing treats a GONE spinner as video
     * being shown.
     */
    protected ProgressBar progressBar;
    // for displaying status and error messages
    protected TextView text;
    // indicates if audio is enabled
    protected boolean hasAudio;
    // view to show audio status
    private View audioView;
    // indicates that video is playing
    protected boolean isPlaying;
    protected boolean needPause;
    /**
     * When true, scroll never starts a stream switch, so horizontal moves always go to pivot
     * panning.
     */
    protected boolean isTv;

    /**
     * Non-null only while a replay scheduled by restart is pending; isPlaying reports true during
     * that gap.
     */
    private Handler restartHandler;
    protected String url;
    protected String TAG;
    protected String username;
    protected String password;
    // resize video frame on layout changes
    protected boolean changeRatio;
    /**
     * Starts true, unlike changeRatio, which starts false.
     */
    protected boolean adjustRatio = true;
    // auto reconnect on stream end
    protected boolean autoReconnect;
    /**
     * Gates zooming and panning, and also decides in setParentView whether touches are delivered
     * at all.
     */
    protected boolean zoomEnabled;
    // default zoom level
    protected int scale = 100;
    // touch points to calculate offset on move event
    protected Point touchPoint = new Point(-1, -1);
    // touch points to calculate zoom on scale event
    protected int touchDistance;
    // handle app pause events
    protected boolean onPause;
    // quality of the stream to use
    protected int streamQuality = LOW_QUALITY;
    // used to detect taps and swipes
    protected long timestampPress;
    // current scroll direction
    protected AppHelper.ScrollDirection switchCbDirection = AppHelper.ScrollDirection.SCROLL_NONE;
    // distance to switch cb when scrolling left
    protected int switchCbDistanceLeft;
    // distance to switch cb when scrolling right
    protected int switchCbDistanceRight;

    /**
     * Values stored in streamQuality; setHighQualityStream(true) selects HIGH_QUALITY (0), and the
     * default is LOW_QUALITY (1).
     */
    static final protected int HIGH_QUALITY = 0;
    static final protected int LOW_QUALITY = 1;

    abstract Bitmap getBitmap();

    abstract void play(String url);

    abstract void stop();

    abstract boolean record(String filePath);

    /**
     * Does not call init; a subclass must call it before any method that uses the overlay
     * children.
     */
    StreamView(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * The touch listener is attached only if zoomEnabled is already true at this call, and it is
     * cleared otherwise. Because init calls setZoomEnabled(false) and setZoomEnabled never touches
     * the listener, zoom must be enabled before the parent is set.
     */
    void setParentView(View parentView) {
        this.parentView = parentView;
        if (this.parentView != null)
            this.parentView.setOnTouchListener(zoomEnabled ? this : null);
    }

    /**
     * Children are added as spinner, audio indicator, then text, so the status text is drawn above
     * the others. All three start hidden, and the text is preset to the closing-wait string. Zoom
     * is reset to 1x and auto reconnect is turned on.
     */
    protected void init() {
        setBackgroundColor(Color.BLACK);

        setZoomEnabled(false);

        autoReconnect = true;

        progressBar = new ProgressBar(mContext);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);

        text = new TextView(mContext);
        text.setTextColor(Color.WHITE);
        text.setText(R.string.wait_closing);
        text.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        text.setVisibility(GONE);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressBar, params);

        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        audioView = LayoutInflater.from(mContext).inflate(R.layout.stream_audio_layout, null);
        audioView.setVisibility(GONE);
        addView(audioView, params);

        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(text, params);
    }

    /**
     * Also true while a restart is waiting to replay, so callers do not treat that pause as
     * stopped.
     */
    boolean isPlaying() {
        return isPlaying || restartHandler != null;
    }

    void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * The indicator is shown only when audio is enabled during playback: it appears fully opaque
     * and fades out over 2000 ms, then is hidden. Any running fade is cancelled first. Each
     * listener has its own cancelled flag, so a cancelled fade's end callback does not hide the
     * indicator the new fade is showing.
     */
    void setAudio(boolean set) {
        hasAudio = set;
        if (set && isPlaying) {
            audioView.setAlpha(1.0f);
            audioView.setVisibility(VISIBLE);
            audioView.animate().cancel();
            audioView.animate().alpha(0.0f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                boolean cancelled = false;

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    if (!cancelled)
                        audioView.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                    cancelled = true;
                    super.onAnimationCancel(animation);
                }
            });
        }
    }

    /**
     * Resets the zoom to 100 percent either way; the pivot is left where panning put it.
     */
    void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        scale = 100;
        setScaleX(1.0f);
        setScaleY(1.0f);
    }

    void setHighQualityStream(boolean set) {
        streamQuality = set ? HIGH_QUALITY : LOW_QUALITY;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    void setFailText(String text) {
        this.text.setText(text);
        this.text.setVisibility(VISIBLE);
    }

    void clearText() {
        this.text.setVisibility(GONE);
    }

    void changeRatioOnRotation(boolean enable) {
        changeRatio = enable;
    }

    void adjustRatio(boolean enable) {
        adjustRatio = enable;
    }

    void setAutoReconnect(boolean enable) {
        autoReconnect = enable;
    }

    /**
     * Requires init to have run; zoomIn and zoomOut do nothing while the spinner is visible.
     */
    boolean isVideoShowing() {
        return progressBar.getVisibility() == GONE;
    }

    /**
     * Consumes every event by returning true. Lifting a finger decides between a stream switch, a
     * tap and a snap-back; pressing resets switch tracking; moving pans with one finger or
     * pinch-zooms with two.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int diff_x;
        int diff_y;
        int distanceNew;
        boolean callbackResult = false;

        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // A switch needs an unzoomed view, a gesture under 500 ms, and more than 200 px
                // accumulated in one direction. A left scroll asks for onStreamSwitch(id, true).
                long timestampRelease = System.currentTimeMillis();
                if (callback != null) {
                    if (getScaleX() == 1. && (timestampRelease - timestampPress) < 500) {
                        // switch cb on left scroll
                        if (switchCbDirection == AppHelper.ScrollDirection.SCROLL_LEFT && switchCbDistanceLeft > 200) {
                            callbackResult = callback.onStreamSwitch(id, true);
                        }
                        // switch cb on right scroll
                        else if (switchCbDirection == AppHelper.ScrollDirection.SCROLL_RIGHT && switchCbDistanceRight > 200) {
                            callbackResult = callback.onStreamSwitch(id, false);
                        }
                    }
                    // If no switch was accepted, the view slides back. A single-pointer release
                    // under 200 ms with no accumulated movement counts as a click. An accepted
                    // switch scrolls by a full width so the view moves out of sight.
                    if (!callbackResult) {
                        setScrollX(0);
                        if (event.getPointerCount() == 1 && touchDistance == 0 && (timestampRelease - timestampPress) < 200)
                            callback.onStreamClick(id);
                    } else
                        setScrollX(getWidth());
                }
                // A pinch spread is kept while one of two fingers lifts, and cleared only when the
                // last finger leaves.
                if (event.getPointerCount() == 1)
                    touchDistance = 0;
                // Forces the next single-finger move to set a new baseline instead of jumping from
                // the old one.
                touchPoint = new Point(-1, -1);
                break;
            // A second finger going down also restarts the timer and switch tracking.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                switchCbDirection = AppHelper.ScrollDirection.SCROLL_NONE;
                switchCbDistanceRight = 0;
                switchCbDistanceLeft = 0;
                timestampPress = System.currentTimeMillis();
                setScrollX(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // The first move only records the baseline and leaves the switch, so no scroll
                    // happens for it.
                    if (touchPoint.x == -1) {
                        // first move, set initial coordinates
                        touchPoint.x = (int)event.getX();
                        touchPoint.y = (int)event.getY();
                        break;
                    }
                    // Movements of 2 px or less are ignored and the baseline stays, so slow drags
                    // still add up. Example: baseline x=100, finger at 110 gives diff 10, scroll
                    // right by 10, touchDistance +10, new baseline 110.
                    if (event.getX() > (touchPoint.x + 2)) {
                        diff_x = (int)Math.abs(event.getX() - touchPoint.x);
                        scroll(AppHelper.ScrollDirection.SCROLL_RIGHT, diff_x);
                        touchDistance += diff_x;
                        touchPoint.x = (int)event.getX();
                    } else if (event.getX() < (touchPoint.x - 2)) {
                        diff_x = (int)Math.abs(event.getX() - touchPoint.x);
                        scroll(AppHelper.ScrollDirection.SCROLL_LEFT, diff_x);
                        touchDistance += diff_x;
                        touchPoint.x = (int)event.getX();
                    }
                    // A finger moving down is passed as SCROLL_TOP and a finger moving up as
                    // SCROLL_BOTTOM.
                    if (event.getY() > (touchPoint.y + 2)) {
                        diff_y = (int)Math.abs(event.getY() - touchPoint.y);
                        scroll(AppHelper.ScrollDirection.SCROLL_TOP, diff_y);
                        touchDistance += diff_y;
                        touchPoint.y = (int)event.getY();
                    } else if (event.getY() < (touchPoint.y - 2)) {
                        diff_y = (int)Math.abs(event.getY() - touchPoint.y);
                        scroll(AppHelper.ScrollDirection.SCROLL_BOTTOM, diff_y);
                        touchDistance += diff_y;
                        touchPoint.y = (int)event.getY();
                    }
                }
                // The finger spread is measured as |dx|+|dy|. While touchDistance is 0, the
                // current spread becomes the baseline and nothing zooms.
                if (event.getPointerCount() == 2) {
                    if (touchDistance == 0) {
                        // initial zooming
                        diff_x = Math.abs((int) (event.getX(0) - event.getX(1)));
                        diff_y = Math.abs((int) (event.getY(0) - event.getY(1)));
                        touchDistance = diff_x + diff_y;
                    } else {
                        diff_x = Math.abs((int) (event.getX(0) - event.getX(1)));
                        diff_y = Math.abs((int) (event.getY(0) - event.getY(1)));
                        // zoom in or out by the change of distance
                        distanceNew = diff_x + diff_y;
                        // The change beyond a 2 px dead zone is added to or taken from the percent
                        // scale. Example: baseline 300, new spread 340 gives zoomIn(40), so scale
                        // 100 becomes 140 (1.4x).
                        if (distanceNew > (touchDistance + 2)) {
                            zoomIn(distanceNew - touchDistance);
                            touchDistance = distanceNew;
                        } else if ((touchDistance - 2) > distanceNew) {
                            zoomOut(touchDistance - distanceNew);
                            touchDistance = distanceNew;
                        }
                    }
                }
        }
        return true;
    }

    /**
     * scale is in percent and capped at 500. Example: 480 plus 40 gives 520, clamped to 500, so
     * the view is scaled 5.0x. Nothing happens when scale is already at 500.
     */
    void zoomIn(int pos) {
        if (zoomEnabled && isVideoShowing()) {
            if (scale < 500) {
                scale += pos;
                if (scale > 500)
                    scale = 500;
                setScaleX((float) scale / 100);
                setScaleY((float) scale / 100);
            }
        }
    }

    /**
     * Floors scale at 100. Once back at 100, the pivot is re-centred so the next zoom-in starts
     * from the middle rather than from the panned pivot.
     */
    void zoomOut(int pos) {
        if (zoomEnabled && isVideoShowing()) {
            if (scale > 100) {
                scale -= pos;
                if (scale < 100)
                    scale = 100;
                setScaleX((float) scale / 100);
                setScaleY((float) scale / 100);
            }
            // Also runs when the scale was already 100, so zooming out at 1x always re-centres.
            if (scale == 100) {
                setPivotX(getWidth() / 2.0f);
                setPivotY(getHeight() / 2.0f);
            }
        }
    }

    /**
     * Does nothing unless zoom is enabled. An unzoomed, non-TV view with a callback turns
     * horizontal moves into a sideways slide that previews a stream switch. Every other case pans
     * by moving the pivot against the visible rectangle.
     */
    void scroll(AppHelper.ScrollDirection direction, int step) {
        Rect r = new Rect();

        if (!zoomEnabled)
            return;
        else if (!isTv && getScaleX() == 1 && callback != null &&
                (direction == AppHelper.ScrollDirection.SCROLL_LEFT || direction == AppHelper.ScrollDirection.SCROLL_RIGHT)) {
            // Distance builds up only in the current direction; a reversal zeroes the other side's
            // total, so a switch needs one unbroken swipe.
            if (direction == AppHelper.ScrollDirection.SCROLL_LEFT) {
                setScrollX(getScrollX() + step);
                switchCbDistanceLeft += step;
                switchCbDistanceRight = 0;
            } else {
                setScrollX(getScrollX() - step);
                switchCbDistanceRight += step;
                switchCbDistanceLeft = 0;
            }
            switchCbDirection = direction;
            return;
        }

        // Each pan step moves the pivot by twice the finger step, capped by the hidden extent on
        // that side and converted back by 100/scale. Example: step 10, scale 200 and 300 px still
        // hidden gives min(20, 300) × 100 / 200 = 10.
        getLocalVisibleRect(r);
        switch (direction) {
            case SCROLL_BOTTOM: {
                int coordinate = getHeight() * scale / 100 - r.bottom;
                if (coordinate > 0) {
                    int res = Math.round(Math.min(2 * step, (float) coordinate) * 100 / scale);
                    setPivotY(getPivotY() + res);
                }
                break;
            }
            case SCROLL_LEFT: {
                int coordinate = getWidth() * scale / 100 - r.right;
                if (coordinate > 0) {
                    int res = Math.round(Math.min(2 * step, (float) coordinate) * 100 / scale);
                    setPivotX(getPivotX() + res);
                }
                break;
            }
            case SCROLL_RIGHT:
                if (r.left > 0) {
                    int res = Math.round(Math.min(2 * step, (float) r.left) * 100 / scale);
                    setPivotX(getPivotX() - res);
                }
                break;
            case SCROLL_TOP:
                if (r.top > 0) {
                    int res = Math.round(Math.min(2 * step, (float) r.top) * 100 / scale);
                    setPivotY(getPivotY() - res);
                }
                break;
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one. The replay uses url as it is when the delay ends, 1500 ms later.
     */
    protected void restart() {
        stop();
        restartHandler = new Handler();
        restartHandler.postDelayed(restartRunnable, 1500);
    }

    /**
     * Clears the handler before calling play, so isPlaying reflects only the real playback state
     * from then on.
     */
    private final Runnable restartRunnable = new Runnable() {
        public void run() {
            restartHandler.removeCallbacks(restartRunnable);
            restartHandler = null;
            play(url);
        }
    };

    /**
     * Cancels a pending replay, and notifies onStreamStop only if a replay was actually pending.
     */
    protected void removeRestartHandler() {
        if (restartHandler != null) {
            restartHandler.removeCallbacks(restartRunnable);
            restartHandler = null;
            if (callback != null)
                callback.onStreamStop(id);
        }
    }

    /**
     * Turns on TV mode, which stops scroll from starting stream switches.
     */
    void setTvMode(boolean set) {
        isTv = set;
    }
}
