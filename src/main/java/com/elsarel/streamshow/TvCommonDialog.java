/*
 * A full-screen-styled dialog with an optional title, either a text message or a caller-supplied
 * view, up to two buttons, and an optional progress bar. Callers store the settings through the
 * setters before `show()`, and `onCreate` applies them to the `tv_common_dialog` layout. The
 * message and progress setters also update a dialog that is already showing. The negative listener
 * is called once from the negative button, the back key, or the dialog stopping;
 * `negativeListenerCalled` keeps the first two from being followed by the stop call.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class TvCommonDialog extends Dialog {
    private final Activity activity;
    private String title;
    private String message;
    private View view;
    private String positive;
    private String negative;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private boolean negativeListenerCalled;
    private boolean buttonless;
    private boolean progressEnabled;

    TvCommonDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Must be requested before content is set, which is why it is done in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setMessage(String message) {
        this.message = message;
        if (isShowing()) {
            ((TextView) findViewById(R.id.dialog_text)).setText(this.message);
        }
    }

    void setView(View view) {
        this.view = view;
    }

    void setButtonLess() {
        buttonless = true;
    }

    void setPositiveButton(String positive, OnClickListener handler) {
        this.positive = positive;
        positiveListener = handler;
        // Before the dialog is shown the button is not found and this does nothing; `onCreate`
        // calls it again once the layout exists.
        setPositiveButton();
    }

    void setNegativeButton(String negative, OnClickListener handler) {
        this.negative = negative;
        negativeListener = handler;
        setNegativeButton();
    }

    void setProgress() {
        progressEnabled = true;
        if (isShowing()) {
            setupProgressBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_common_dialog);

        Display d = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        // A text dialog is sized from the screen width; a dialog with a custom view is sized from
        // the shorter screen side and cannot be cancelled.
        if (view == null) {
            changeLayout(AppHelper.pxToDp(dm.widthPixels));
        } else {
            changeLayout(AppHelper.pxToDp(Math.min(dm.widthPixels, dm.heightPixels)));
            setCancelable(false);
        }

        setPositiveButton();
        // The negative button is set up last, so when both buttons exist it is the one left
        // holding focus.
        setNegativeButton();
        if (buttonless) {
            ((LinearLayout) findViewById(R.id.button_layout)).setVisibility(View.GONE);
        }

        TextView titleView = findViewById(R.id.dialog_title);

        if (title == null || title.length() == 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        TextView messageView = findViewById(R.id.dialog_text);
        if (view == null) {
            ((LinearLayout) findViewById(R.id.view_layout)).setVisibility(View.GONE);
            messageView.setText(message);
        } else {
            ((LinearLayout) findViewById(R.id.text_layout)).setVisibility(View.GONE);
            getLayoutDimens();
        }

        setupProgressBar();
    }

    private void setPositiveButton() {
        Button button = findViewById(R.id.btn_positive);
        if (button == null) return;
        if (positive == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(positive);
        button.setOnClickListener(v -> {
            // The listener gets a null dialog; callers can rely only on the `which` value.
            positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            dismiss();
        });
        button.requestFocus();
    }

    private void setNegativeButton() {
        Button button = findViewById(R.id.btn_negative);
        if (button == null) return;
        if (negative == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(negative);
        button.setOnClickListener(v -> {
            if (negativeListener != null) {
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                // The flag is set only when a listener exists, so the stop path has nothing to
                // repeat in either case.
                negativeListenerCalled = true;
            }
            dismiss();
        });
        button.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // The negative listener runs at most once, whether the dialog is closed by back, by the
        // negative button or by stopping.
        if (!negativeListenerCalled && negativeListener != null) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping without an explicit negative action also counts as a cancel, except for
        // buttonless dialogs. This includes a stop after the positive button.
        if (!negativeListenerCalled && !buttonless && negativeListener != null) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
        if (view != null) {
            ((LinearLayout) findViewById(R.id.view_layout)).removeAllViews();
        }
    }

    private void getLayoutDimens() {
        final LinearLayout layout = findViewById(R.id.main_layout);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, after the first layout, when the dialog's real width is known.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout viewLayout = findViewById(R.id.view_layout);
                ViewGroup.LayoutParams params = viewLayout.getLayoutParams();
                params.width = layout.getWidth();
                // Height is a 16:9 frame plus 5 dp, using integer division. For example, a width
                // of 960 px gives 960/16*9 = 540 px plus 5 dp.
                params.height = params.width / 16 * 9 + AppHelper.dpToPx(5);
                viewLayout.addView(view, params);
            }
        });
    }

    /**
     * `newWidth` is in dp. At 550 dp or more the window is fixed at 540 dp wide; below that it is
     * the width minus 20 dp, so 400 dp gives 380 dp. The height wraps its content.
     */
    void changeLayout(int newWidth) {
        if (getWindow() != null) {
            int width = AppHelper.dpToPx(newWidth) - AppHelper.dpToPx(20);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = newWidth >= 550 ? AppHelper.dpToPx(540) : width;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(lp);
        }
    }

    private void setupProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // The white multiply filter tints the spinner's drawable; it is visible only after
        // `setProgress`.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(progressEnabled ? View.VISIBLE : View.GONE);
    }
}
