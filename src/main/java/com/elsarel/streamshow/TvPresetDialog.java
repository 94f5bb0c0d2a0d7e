/*
 * Dialog that edits a name in a text field, with an optional title, two buttons, and an optional
 * view supplied by the caller that is shown in a 4:3 area. The setters only store values that
 * onCreate applies, so they must be called before show. setName must receive non-null text,
 * because the cursor is placed at its end. Each button calls its listener and then dismisses. Back
 * and stop report a negative click unless one was already reported, and stop also detaches the
 * supplied view.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.TextView;

class TvPresetDialog extends Dialog {
    private final Activity activity;
    private String pos;
    private String neg;
    private String ttl;
    private String msg;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Set once a button or back has reported a click, so that onStop does not report a negative
     * click again.
     */
    private boolean negativeListenerCalled;
    private View view;
    private EditText name;
    /**
     * Hides the button row and keeps onStop from reporting a negative click.
     */
    private boolean buttonless;

    TvPresetDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    void setTitle(String title) {
        this.ttl = title;
    }

    void setName(String name) {
        this.msg = name;
    }

    /**
     * Reads the field that onCreate sets up, so it works only after the dialog has been created.
     */
    String getName() {
        return name.getText().toString();
    }

    void setView(View view) {
        this.view = view;
    }

    void setButtonLess() {
        this.buttonless = true;
    }

    void setPositiveButton(String pos, DialogInterface.OnClickListener listener) {
        this.pos = pos;
        this.positiveListener = listener;
    }

    void setNegativeButton(String neg, DialogInterface.OnClickListener listener) {
        this.neg = neg;
        this.negativeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_preset_dialog);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // With a supplied view, the width comes from the smaller side of the screen so the dialog
        // fits in either orientation. The dialog also becomes non-cancelable, and the view is
        // added after layout.
        if (view == null) {
            changeLayout(AppHelper.pxToDp(metrics.widthPixels));
        } else {
            changeLayout(AppHelper.pxToDp(Math.min(metrics.widthPixels, metrics.heightPixels)));
            setCancelable(false);
            getLayoutDimens();
        }

        Button button = findViewById(R.id.btn_positive);
        if (pos == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(pos);
            button.setOnClickListener(v -> {
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                // Marking the click as reported keeps the onStop that follows dismiss from also
                // calling the negative listener.
                negativeListenerCalled = true;
                dismiss();
            });
        }
        Button cancelButton = findViewById(R.id.btn_negative);
        // negativeListener is called by this button and by back, so it must be set even when the
        // button row is hidden.
        cancelButton.setText(neg);
        cancelButton.setOnClickListener(v -> {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
            dismiss();
        });
        if (buttonless) {
            LinearLayout layout = findViewById(R.id.button_layout);
            layout.setVisibility(View.GONE);
        }

        TextView title = findViewById(R.id.dialog_title);
        if (ttl == null || ttl.length() == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(ttl);
        }

        name = findViewById(R.id.dialog_text);
        name.setText(msg);
        name.requestFocus();
        // Puts the cursor after the existing text, which needs msg to be non-null.
        name.setSelection(msg.length());
    }

    @Override
    public void onBackPressed() {
        if (!negativeListenerCalled) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!negativeListenerCalled && !buttonless) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
        // Removing the supplied view lets it be attached to a parent again if the dialog is shown
        // once more.
        if (view != null) {
            LinearLayout layout = findViewById(R.id.view_layout);
            layout.removeAllViews();
        }
    }

    /**
     * width is the screen width in dp. At 450 dp or more the window is 440 dp wide. Otherwise it
     * is the screen width less 20 dp, so 360 dp gives 340 dp, converted to pixels.
     */
    void changeLayout(int width) {
        if (getWindow() == null) return;

        int margin = 10;
        int dp = AppHelper.dpToPx(width) - AppHelper.dpToPx(2 * margin);
        int maxWidth = 440;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (width >= 450) ? AppHelper.dpToPx(maxWidth) : dp;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    private void getLayoutDimens() {
        final LinearLayout mainLayout = findViewById(R.id.main_layout);
        ViewTreeObserver vto = mainLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the view is added only on the first layout, when mainLayout's
                // width is known.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout viewLayout = findViewById(R.id.view_layout);
                ViewGroup.LayoutParams lp = viewLayout.getLayoutParams();
                lp.width = mainLayout.getWidth();
                // The area spans the full dialog width at a 4:3 shape. Example: 600 px wide gives
                // 600 / 4 * 3 = 450 px high.
                lp.height = lp.width / 4 * 3;
                viewLayout.addView(view, lp);
            }
        });
    }
}
