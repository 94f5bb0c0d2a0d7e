/*
 * Shows a form of pan-tilt-zoom settings: a speed from 1 to 100 and switches for zoom and for
 * horizontal and vertical reverse. The caller sets values as strings and sets button listeners
 * before showing the dialog. onCreate fills the views from those values. The getters read the
 * views back, so they work only after onCreate, typically inside the positive listener. The
 * negative listener is reported once for the negative button or a back press, and again from
 * onStop if nothing reported first.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

class TvPtzSettingsDialog extends Dialog {
    private final Activity activity;
    private View view;
    private SwitchCompat zoom, horizontal_reverse, vertical_reverse;
    private EditText speed;
    /**
     * Values are kept as strings until onCreate applies them to the views.
     */
    private String pos, neg, sp, zm, hor_rev, ver_rev;
    private boolean negativeListenerCalled;
    /**
     * Replaces a speed that is out of range, empty or zero.
     */
    private final int DEFAULT_SPEED = 50;
    private DialogInterface.OnClickListener positiveListener, negativeListener;

    TvPtzSettingsDialog(Activity a) {
        super(a);

        activity = a;
        // Used when setSpeed is never called.
        sp = String.valueOf(DEFAULT_SPEED);
        zm = "false";
        hor_rev = "false";
        ver_rev = "false";
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        pos = text;
        positiveListener = listener;
    }

    void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        neg = text;
        negativeListener = listener;
    }

    void setSpeed(String val) {
        // parseInt throws on text that is not a number; a value outside 1 to 100 becomes the
        // default, so "150" gives "50" while "100" is kept.
        int speed_val = Integer.parseInt(val);

        if (speed_val < 1 || speed_val > 100) {
            sp = String.valueOf(DEFAULT_SPEED);
        } 
        else {
            sp = val;
        }
    }

    String getSpeed() {
        // Reads the field, so it works only after onCreate.
        String text = speed.getEditableText().toString();

        // An empty field falls back to the default speed
        if (text.isEmpty()) {
            return String.valueOf(DEFAULT_SPEED);
        }

        int res = Integer.parseInt(text);

        // Zero becomes the default, so "0" returns "50"; other numbers come back as parsed, so
        // "07" returns "7".
        return String.valueOf(res == 0 ? DEFAULT_SPEED : res);
    }

    void setShowZoom(String val) {
        zm = val;
    }

    String getShowZoom() {
        return String.valueOf(zoom.isChecked());
    }

    void setHorizontalReverse(String val) {
        hor_rev = val;
    }

    String getHorizontalReverse() {
        return String.valueOf(horizontal_reverse.isChecked());
    }

    void setVerticalReverse(String val) {
        ver_rev = val;
    }

    String getVerticalReverse() {
        return String.valueOf(vertical_reverse.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_ptz_settings_dialog);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        if (view == null) {
            changeLayout(AppHelper.pxToDp(outMetrics.widthPixels));
        }
        else {
            changeLayout(AppHelper.pxToDp(Math.min(outMetrics.widthPixels, outMetrics.heightPixels)));

            setCancelable(false);
        }

        Button positive = findViewById(R.id.btn_positive);

        if (pos == null) {
            positive.setVisibility(View.GONE);
        }
        else {
            positive.setText(pos);
            positive.setOnClickListener(v -> {
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                // Set so that the onStop following dismiss does not also report a cancel.
                negativeListenerCalled = true;
                dismiss();
            });
        }

        Button negative = findViewById(R.id.btn_negative);

        negative.setText(neg);
        negative.setOnClickListener(v -> {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
            dismiss();
        });
        // Puts the initial focus on the negative button.
        negative.requestFocus();
        speed = findViewById(R.id.speed);
        // The filter, built with bounds 1 and 100, is set before the stored speed is written into
        // the field.
        speed.setFilters(new InputFilter[] { new AppHelper.InputFilterMinMax("1", "100") });
        speed.setText(sp);
        zoom = findViewById(R.id.zoom_switch);
        zoom.setChecked(Boolean.parseBoolean(zm));
        // Hidden, but still set from zm, so getShowZoom returns the value passed in.
        zoom.setVisibility(View.GONE);
        horizontal_reverse = findViewById(R.id.horizontal_reverse);
        horizontal_reverse.setChecked(Boolean.parseBoolean(hor_rev));
        vertical_reverse = findViewById(R.id.vertical_reverse);
        vertical_reverse.setChecked(Boolean.parseBoolean(ver_rev));
    }

    @Override
    public void onBackPressed() {
        if (!negativeListenerCalled) {
            // Reports the cancel once, before the default handling runs.
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }

        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports a cancel when the dialog stops without a button or back press having reported.
        if (!negativeListenerCalled) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }

        if (view != null) {
            LinearLayout container = findViewById(R.id.view_layout);

            container.removeAllViews();
        }
    }

    /**
     * Takes the width in dp: 450 dp or more gives a fixed 440 dp, and less gives the width minus
     * 20 dp. Height wraps the content, and nothing happens before a window exists.
     */
    void changeLayout(int width) {
        if (getWindow() == null) {
            return;
        }

        int total_width = AppHelper.dpToPx(width) - AppHelper.dpToPx(20);
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.width = width >= 450 ? AppHelper.dpToPx(440) : total_width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }

    private void getLayoutDimens() {
        final LinearLayout layout = findViewById(R.id.main_layout);

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout view_layout = findViewById(R.id.view_layout);
                ViewGroup.LayoutParams layoutParams = view_layout.getLayoutParams();
                layoutParams.width = layout.getWidth();
                layoutParams.height = layoutParams.width / 4 * 3;
                view_layout.addView(view, layoutParams);
            }
        });
    }
}
