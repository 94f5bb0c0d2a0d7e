/*
 * Builds a dialog from values set before it is shown and applied once in onCreate. setMessage and
 * setProgress also update the layout when the dialog is already showing. changeLayout sets the
 * window width from the screen. In view mode the view is attached only after the first layout pass
 * gives the available width. The negative listener stands for cancelling: the negative button, the
 * back key or, as a fallback, onStop delivers it. negativeListenerCalled stops a second delivery
 * from the button or back key and keeps onStop from adding one after another result.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
    Shows either a title and message, or an embedded view sized to the dialog width
    with a height of width / 4 * 3
*/
class CommonDialog extends Dialog {

    private final Activity activity;
    private String ttl;
    private String msg;
    private String pos;
    private String neg;
    /**
     * Set once the negative listener has run from the button or the back key, or once the
     * positive button was pressed, so no negative result follows; onStop checks it but never sets it.
     */
    private boolean negativeListenerCalled;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private View view;
    private boolean buttonless;
    private boolean progressEnabled;

    /**
     * The no-title feature must be requested before onCreate sets the content view.
     */
    CommonDialog(Activity a) {
        super(a);
        activity = a;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    void setTitle(String ttl) {
        this.ttl = ttl;
    }

    void setMessage(String msg) {
        this.msg = msg;
        if (isShowing()) {
            ((TextView)findViewById(R.id.dialog_text)).setText(this.msg);
        }
    }

    void setView(View view) {
        this.view = view;
    }

    void setButtonLess() {
        buttonless = true;
    }

    void setPositiveButton(String pos, DialogInterface.OnClickListener listener) {
        this.pos = pos;
        this.positiveListener = listener;
    }

    void setNegativeButton(String neg, DialogInterface.OnClickListener listener) {
        this.neg = neg;
        this.negativeListener = listener;
    }

    void setProgress() {
        this.progressEnabled = true;
        if (isShowing()) {
            setupProgressBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Text mode sizes to the screen width. View mode uses the shorter side, so the width is
        // the same in either orientation, and the dialog cannot be cancelled.
        if (view == null) {
            changeLayout(AppHelper.pxToDp(dm.widthPixels));
        } else {
            changeLayout(AppHelper.pxToDp(Math.min(dm.widthPixels, dm.heightPixels)));
            setCancelable(false);
        }

        Button btn_pos = findViewById(R.id.btn_positive);
        if (pos == null) {
            btn_pos.setVisibility(View.GONE);
        } else {
            btn_pos.setText(pos);
            // positiveListener is called without a null check, so it must be supplied with the
            // positive text. Setting the flag before dismiss keeps onStop from also reporting a
            // negative result.
            btn_pos.setOnClickListener(view -> {
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                negativeListenerCalled = true;
                dismiss();
            });
        }
        Button btn_neg = findViewById(R.id.btn_negative);
        // The negative button shows even without text unless buttonless hides the whole button
        // row.
        btn_neg.setText(neg);
        btn_neg.setOnClickListener(view -> {
            if (!negativeListenerCalled) {
                if (negativeListener != null) {
                    negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                }
                negativeListenerCalled = true;
                dismiss();
            }
        });
        if (buttonless) {
            LinearLayout button_layout = findViewById(R.id.button_layout);
            button_layout.setVisibility(View.GONE);
        }

        TextView dialog_title = findViewById(R.id.dialog_title);
        if (ttl == null || ttl.length() == 0) {
            dialog_title.setVisibility(View.GONE);
        } else {
            dialog_title.setVisibility(View.VISIBLE);
            dialog_title.setText(ttl);
        }
        TextView dialog_text = findViewById(R.id.dialog_text);

        if (view == null) {
            LinearLayout view_layout = findViewById(R.id.view_layout);
            view_layout.setVisibility(View.GONE);
            dialog_text.setText(msg);
        } else {
            LinearLayout title_layout = findViewById(R.id.title_layout);
            title_layout.setVisibility(View.GONE);
            LinearLayout text_layout = findViewById(R.id.text_bottom);
            text_layout.setVisibility(View.GONE);
            dialog_text.setVisibility(View.GONE);
            getLayoutDimens();
        }
        setupProgressBar();
    }

    public void onBackPressed() {
        if (!negativeListenerCalled) {
            if (negativeListener != null) {
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            negativeListenerCalled = true;
        }
        // In view mode the dialog is not cancelable, so this call leaves it open after the
        // negative listener has run.
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers dismissals that went through neither button nor the back key, such as an outside
        // touch or an outside dismiss() call. Buttonless dialogs never report here. The flag is
        // never reset, so later shows of the same instance stay silent here.
        if (!negativeListenerCalled && !buttonless) {
            if (negativeListener != null) {
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
        }
        // Detaches the embedded view so it has no parent on a later show, since addView rejects a
        // child that already has one.
        if (view != null) {
            LinearLayout view_layout = findViewById(R.id.view_layout);
            view_layout.removeAllViews();
        }
    }

    /**
     * At 450 or more the window takes dpToPx(440); otherwise it takes dpToPx(width) minus
     * dpToPx(20). Example: 360 gives dpToPx(360) - dpToPx(20). A null window leaves the size
     * unchanged.
     */
    void changeLayout(int width) {
        if (getWindow() != null) {
            int new_width;
            int max_width = AppHelper.dpToPx(440);
            int pad = AppHelper.dpToPx(20);
            if (width >= 450) {
                new_width = max_width;
            } else {
                new_width = AppHelper.dpToPx(width) - pad;
            }
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = new_width;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);
        }
    }

    private void getLayoutDimens() {
        final LinearLayout main_layout = findViewById(R.id.main_layout);
        main_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the view is added only once although global layout fires
                // repeatedly.
                main_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout view_layout = findViewById(R.id.view_layout);
                ViewGroup.LayoutParams lp = view_layout.getLayoutParams();
                lp.width = main_layout.getWidth();
                int imgWidth = lp.width;
                // Integer division runs before the multiply: width 1001 gives 250 * 3 = 750.
                lp.height = imgWidth / 4 * 3;
                view_layout.addView(view, lp);
            }
        });
    }

    /**
     * No setter clears progressEnabled, so once set the bar stays visible on every later onCreate.
     */
    private void setupProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        int visibility = (progressEnabled) ? View.VISIBLE : View.GONE;
        progressBar.setVisibility(visibility);
    }
}
