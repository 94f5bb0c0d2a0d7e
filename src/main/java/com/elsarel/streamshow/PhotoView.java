/*
 * Shows a bitmap and turns touches on a host view into zoom, pan, tap and stream-switch gestures.
 * Touch events reach onTouch once showBitmap registers it on the parent view, and onTouch feeds
 * scroll, zoomIn and zoomOut, which change scale, the scroll offset and the pivot. The field
 * touchDistance is shared: during a one-finger drag it sums the movement that tells taps from
 * drags, and during a pinch it holds the last finger span. Zoom is kept in scale as a percentage
 * from 100 to 500, and panning a zoomed image moves the scale pivot.
 */
package com.elsarel.streamshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView implements View.OnTouchListener {

    private String TAG;
    private final Context mContext;
    private final StreamViewCallback callback;

    private int touchDistance;
    /**
     * (-1, -1) means no anchor yet; the next one-finger move only records its position.
     */
    private Point touchPoint = new Point(-1, -1);
    /**
     * Zoom in percent: 100 is unscaled and 500 the upper clamp; the view scale is scale/100.
     */
    protected int scale = 100;

    /**
     * Swipe tracking for stream switching: the last horizontal direction and the distance run in
     * each direction, all reset on each finger down.
     */
    private AppHelper.ScrollDirection switchCbDirection = AppHelper.ScrollDirection.SCROLL_NONE;
    private int switchCbDistanceLeft;
    private int switchCbDistanceRight;
    /**
     * Time of the last finger down, compared on release against the 200 ms tap and 500 ms swipe
     * windows.
     */
    private long timestamp1;
    private View parentView;

    public PhotoView(Context context) {
        super(context);
        mContext = context;

        // Without a parent view no touch listener is ever attached, so this view reports no
        // gestures.
        callback = null;
        initView();
    }

    public PhotoView(Context context, View v, StreamViewCallback callback) {
        super(context);
        mContext = context;
        parentView = v;
        this.callback = callback;

        initView();
    }

    private void initView() {
        TAG = "streamshow ==> photo";
    }

    void showBitmap(Bitmap bitmap) {
        // Touches are taken from the parent rather than this view, so gestures work over the whole
        // host area.
        if (parentView != null)  {
            parentView.setOnTouchListener(this);
        }
        setImageBitmap(bitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change drops any zoom and pan, since the pivot and scale were set for the old
        // size.
        scale = 100;
        setScaleX(1f);
        setScaleY(1f);
        setPivotX((float)getWidth()/2);
        setPivotY((float)getHeight()/2);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean event_handled = false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                long timestamp2 = System.currentTimeMillis();

                // Snaps back any horizontal swipe offset applied by scroll.
                setScrollX(0);
                if (callback != null) {
                    boolean event_consumed = false;
                    // A swipe switches stream only when unzoomed, within 500 ms of the last down
                    // and after more than 200 px in one direction; e.g. down at 0 ms, 250 px left,
                    // up at 300 ms gives onStreamSwitch(0, true).
                    if (getScaleX()==1 && timestamp2-timestamp1<500) {
                        if (switchCbDirection==AppHelper.ScrollDirection.SCROLL_LEFT && switchCbDistanceLeft>200) {
                            callback.onStreamSwitch(0, true);
                            event_consumed = true;
                        } else if (switchCbDirection==AppHelper.ScrollDirection.SCROLL_RIGHT && switchCbDistanceRight>200) {
                            callback.onStreamSwitch(0, false);
                            event_consumed = true;
                        }
                    }
                    // A tap is a single-pointer release under 200 ms with no movement past the 2
                    // px border, and only when no swipe was reported.
                    if (!event_consumed && event.getPointerCount()==1 && touchDistance==0 && timestamp2-timestamp1<200) {
                        callback.onStreamClick(0);
                    }
                }
                // Reset only when the last finger lifts; on a pointer-up the count still includes
                // the lifting finger.
                if (event.getPointerCount()==1) touchDistance = 0;
                event_handled = true;
                // Drops the anchor so the next drag starts from its own first move.
                touchPoint = new Point(-1, -1);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                switchCbDirection = AppHelper.ScrollDirection.SCROLL_NONE;
                switchCbDistanceLeft = switchCbDistanceRight = 0;
                timestamp1 = System.currentTimeMillis();
                // A new finger starts a new measurement, so a pinch takes its own baseline span.
                touchDistance = 0;
                setScrollX(0);
                event_handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount()==1) {
                    // The first move of a drag only sets the anchor, so no scroll is applied for
                    // it.
                    if (touchPoint.x==-1) {
                        touchPoint.x = (int) event.getX();
                        touchPoint.y = (int) event.getY();
                        event_handled = true;
                        break;
                    }
                    // Moves of 2 px or less on an axis are ignored and that axis keeps its anchor,
                    // so small jitter accumulates until it crosses the border.
                    int border = 2;
                    if (event.getX()>touchPoint.x+border) {
                        scroll(AppHelper.ScrollDirection.SCROLL_RIGHT, (int) Math.abs(event.getX()-touchPoint.x));
                        touchDistance += (int) Math.abs(event.getX()-touchPoint.x);
                        touchPoint.x = (int) event.getX();
                    } else if (event.getX()<touchPoint.x-border) {
                        scroll(AppHelper.ScrollDirection.SCROLL_LEFT, (int) Math.abs(event.getX()-touchPoint.x));
                        touchDistance += (int) Math.abs(event.getX()-touchPoint.x);
                        touchPoint.x = (int) event.getX();
                    }
                    // A finger moving down maps to SCROLL_TOP and one moving up maps to
                    // SCROLL_BOTTOM.
                    if (event.getY()>touchPoint.y+border) {
                        scroll(AppHelper.ScrollDirection.SCROLL_TOP, (int) Math.abs(event.getY()-touchPoint.y));
                        touchDistance += (int) Math.abs(event.getY()-touchPoint.y);
                        touchPoint.y = (int) event.getY();
                    } else if (event.getY()<touchPoint.y-border) {
                        scroll(AppHelper.ScrollDirection.SCROLL_BOTTOM, (int) Math.abs(event.getY()-touchPoint.y));
                        touchDistance += (int) Math.abs(event.getY()-touchPoint.y);
                        touchPoint.y = (int) event.getY();
                    }
                }
                if (event.getPointerCount()==2) {
                    int scrollDiff;
                    // The span is |dx| + |dy| between the two fingers; the first move after a
                    // finger down only sets this baseline.
                    if (touchDistance==0) {
                        touchDistance = Math.abs((int) (event.getX(0)-event.getX(1)));
                        touchDistance+= Math.abs((int) (event.getY(0)-event.getY(1)));
                    } else {
                        int distance = Math.abs((int) (event.getX(0)-event.getX(1)));
                        distance+= Math.abs((int) (event.getY(0)-event.getY(1)));

                        // Changes over 2 px zoom by the pixel difference, taken as scale
                        // percentage points; e.g. baseline 300 and span 340 give zoomIn(40), so
                        // scale goes from 100 to 140, a factor of 1.4.
                        if (distance>touchDistance+2) {
                            scrollDiff = distance - touchDistance;
                            zoomIn(scrollDiff);

                            touchDistance = distance;
                        } else if (touchDistance-2>distance) {
                            scrollDiff = touchDistance - distance;
                            zoomOut(scrollDiff);

                            touchDistance = distance;
                        }
                    }
                }
                event_handled = true;
                break;
            default:
                // Every other action, cancel included, is reported as handled.
                event_handled = true;
                break;
        }
        return event_handled;
    }

    void zoomIn(int distance) {
        // No change at the 500 cap; otherwise the sum is clamped, e.g. 480 plus 50 becomes 500, a
        // factor of 5.0.
        if (scale < 500) {
            scale += distance;
            if (scale > 500)
                scale = 500;
            setScaleX((float) scale / 100);
            setScaleY((float) scale / 100);
        }
    }

    void zoomOut(int distance) {
        if (scale > 100) {
            scale -= distance;
            if (scale < 100)
                scale = 100;
            setScaleX((float) scale / 100);
            setScaleY((float) scale / 100);
        }
        // Back at 100 the pivot is re-centred, so any pan offset from the zoomed state is gone.
        if (scale == 100) {
            setPivotX((float)getWidth()/2);
            setPivotY((float)getHeight()/2);
        }
    }

    void scroll(AppHelper.ScrollDirection direction, int distance) {
        Rect visibleRect = new Rect();
        // Unzoomed horizontal drags with a callback move the content through scrollX and count
        // towards a swipe, and each step zeroes the opposite counter, so reversing restarts that
        // count.
        if (getScaleX()==1 && callback!=null && (direction==AppHelper.ScrollDirection.SCROLL_LEFT || direction==AppHelper.ScrollDirection.SCROLL_RIGHT)) {
            if (direction==AppHelper.ScrollDirection.SCROLL_LEFT) {
                setScrollX(getScrollX()+distance);
                switchCbDistanceLeft += distance;
                switchCbDistanceRight = 0;
            } else {
                setScrollX(getScrollX()-distance);
                switchCbDistanceRight += distance;
                switchCbDistanceLeft = 0;
            }
            switchCbDirection = direction;
            return;
        }
        // Otherwise the view pans by moving the pivot, limited by the visible rectangle of the
        // scaled view in local coordinates.
        getLocalVisibleRect(visibleRect);

        int x, y;
        switch (direction) {
            case SCROLL_RIGHT:
                if (visibleRect.left>0) {
                    // The step is twice the finger distance, capped by the room left, then divided
                    // by scale/100 to get pivot units; e.g. distance 10, scale 200 and left 50
                    // give min(20, 50) = 20, then 20*100/200 = 10.
                    x = Math.min(distance*2, visibleRect.left);
                    x = Math.round(((float)x*100)/scale);
                    setPivotX(getPivotX()-x);
                }
                break;
            case SCROLL_LEFT:
                // The room on this side is the scaled width minus the visible right edge; there is
                // no pan when it is zero or less.
                int resizedWidth = getWidth()*scale/100;
                resizedWidth = resizedWidth - visibleRect.right;
                if (resizedWidth>0) {
                    x = Math.min(distance * 2, resizedWidth);
                    x = Math.round(((float) x * 100) / scale);
                    setPivotX(getPivotX()+x);
                }
                break;
            case SCROLL_TOP:
                if (visibleRect.top>0) {
                    y = Math.min(distance*2, visibleRect.top);
                    y = Math.round(((float)y*100)/scale);
                    setPivotY(getPivotY()-y);
                }
                break;
            case SCROLL_BOTTOM:
                int resizedHeight = getHeight()*scale/100;
                resizedHeight = resizedHeight - visibleRect.bottom;
                if (resizedHeight>0) {
                    y = Math.min(distance*2, resizedHeight);
                    y = Math.round(((float)y*100)/scale);
                    setPivotY(getPivotY()+y);
                }
                break;
        }
    }
}
