/*
 * Dialog for editing a preset name, configured through setters before it is shown; onCreate reads
 * them once to size the window, wire the buttons, show the title, fill the text field and embed an
 * optional view. The negative listener reports a cancel at most once: negativeListenerCalled is
 * set by either button and by back, and onStop, which also runs on dismiss, calls the listener
 * only if none of these happened and the buttons are shown. setNegativeButton must be called
 * beforehand, since the listener is invoked without a null check.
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
import android.widget.ProgressBar;
import android.widget.TextView;

class PresetDialog extends Dialog {

    private final Activity activity;
    private String ttl;
    private String msg;
    private View view;
    private boolean progressEnabled;

    private String pos;
    private String neg;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private boolean buttonless;

    private EditText name;
    private boolean negativeListenerCalled;


    PresetDialog(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    void setTitle(String t) {
        ttl = t;
    }

    /**
     * Must be set before showing: onCreate reads its length to put the cursor at the end.
     */
    void setName(String n) {
        msg = n;
    }

    /**
     * Reads the live text field, so it only works once onCreate has run.
     */
    String getName() {
        return name.getText().toString();
    }

    void setView(View v) {
        view = v;
    }

    void setButtonLess() {
        buttonless = true;
    }

    void setPositiveButton(String name, DialogInterface.OnClickListener listener) {
        pos = name;
        positiveListener = listener;
    }

    void setNegativeButton(String name, DialogInterface.OnClickListener listener) {
        neg = name;
        negativeListener = listener;
    }

    /**
     * Before showing, onCreate applies the flag; while showing, the bar is updated at once.
     */
    void setProgress() {
        progressEnabled = true;
        if (isShowing())
            setupProgressBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.preset_dialog);

        Button btn1, btn2;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // With an embedded view, the smaller screen side sets the width, so rotating does not
        // widen the dialog, and the dialog is made non-cancelable.
        if (view == null) {
            changeLayout(AppHelper.pxToDp(metrics.widthPixels));
        } else {
            changeLayout(AppHelper.pxToDp(Math.min(metrics.widthPixels, metrics.heightPixels)));
            setCancelable(false);
            getLayoutDimens();
        }

        btn1 = findViewById(R.id.btn_positive);
        if (pos == null) {
            btn1.setVisibility(View.GONE);
        } else {
            btn1.setText(pos);
            btn1.setOnClickListener(v -> {
                positiveListener.onClick(null, Dialog.BUTTON_POSITIVE);
                // Marks the dialog as answered so onStop, run by dismiss, does not also report a
                // negative click.
                negativeListenerCalled = true;
                dismiss();
            });
        }

        btn2 = findViewById(R.id.btn_negative);

        btn2.setText(neg);
        btn2.setOnClickListener(v -> {
            negativeListener.onClick(null, Dialog.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
            dismiss();
        });

        // A buttonless dialog hides the whole row, the negative button included.
        if (buttonless) {
            (findViewById(R.id.button_layout)).setVisibility(View.GONE);
        }

        TextView dialogTitle = findViewById(R.id.dialog_title);
        // A missing or empty title hides the title view.
        if (ttl == null || ttl.length() == 0) {
            dialogTitle.setVisibility(View.GONE);
        } else {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(ttl);
        }

        name = findViewById(R.id.dialog_text);

        name.setText(msg);
        name.requestFocus();
        name.setSelection(msg.length());

        setupProgressBar();
    }

    @Override
    public void onBackPressed() {
        if (!negativeListenerCalled) {
            negativeListener.onClick(null, Dialog.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A dismissal with no button answer counts as negative unless the dialog is buttonless;
        // back has already set the flag.
        if (!negativeListenerCalled && !buttonless)
            negativeListener.onClick(null, Dialog.BUTTON_NEGATIVE);
        // Detaches the embedded view so it can be added again on the next show, since an Android
        // view can have only one parent.
        if (view != null)
            ((LinearLayout) findViewById(R.id.view_layout)).removeAllViews();
    }

    void changeLayout(int width) {
        if (getWindow() != null) {
            // width is in dp; the window gets that width less 20 dp, fixed at 440 dp from 450 dp
            // up; e.g. 400 dp gives 380 dp and 600 dp gives 440 dp.
            int w = AppHelper.dpToPx(width) - AppHelper.dpToPx(20);

            WindowManager.LayoutParams wlp = getWindow().getAttributes();

            if (width >= 450) w = AppHelper.dpToPx(440);
            wlp.width = w;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(wlp);
        }
    }

    private void getLayoutDimens() {
        LinearLayout layout = findViewById(R.id.main_layout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, after the first layout, when the main layout width is known.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout viewLayout = findViewById(R.id.view_layout);
                ViewGroup.LayoutParams vlp = viewLayout.getLayoutParams();
                vlp.width = layout.getWidth();
                // The integer division comes first, giving a 4:3 frame rounded down; e.g. width
                // 1001 gives 250 * 3 = 750.
                vlp.height = vlp.width / 4 * 3;

                viewLayout.addView(view, vlp);
            }
        });
    }

    private void setupProgressBar() {
        // Needs the content view, so it is called only from onCreate or while the dialog is
        // showing.
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(progressEnabled ? View.VISIBLE : View.GONE);
    }
}
