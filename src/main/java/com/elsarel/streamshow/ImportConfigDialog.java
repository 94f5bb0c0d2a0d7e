/*
 * Dialog showing a message and an IP address field. It works either as a waiting view, with the
 * progress bar shown and the field locked, or as an address editor, and setEditMode switches
 * between the two. Callers set the message and button listeners before show(), and onCreate
 * applies them. The positive button starts hidden and appears when the field holds a dotted IPv4
 * address or when edit mode is entered. Neither button closes the dialog itself, while the back
 * press and onStop report a negative result.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

class ImportConfigDialog extends Dialog {

    private final Activity activity;
    private String pos;
    private DialogInterface.OnClickListener positiveListener;
    private String neg;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Set once the back press has reported a cancel, so that onStop does not report it again.
     */
    private boolean negativeListenerCalled;
    private String message;

    ImportConfigDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.pos = text;
        this.positiveListener = listener;
    }

    void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.neg = text;
        this.negativeListener = listener;
    }

    /**
     * Works on the views directly, so it must be called after onCreate. Entering edit mode shows
     * the positive button whatever the field holds, and the next edit applies the IPv4 check
     * again.
     */
    void setEditMode(boolean edit) {
        ((ProgressBar)findViewById(R.id.progressBar)).setVisibility(edit ? View.GONE: View.VISIBLE);
        ((Button)findViewById(R.id.btn_positive)).setVisibility(edit ? View.VISIBLE: View.GONE);
        EditText ipAddress = findViewById(R.id.ip_address);
        if (edit) {
            ipAddress.setEnabled(true);
            ipAddress.requestFocus();
        }
        else ipAddress.setEnabled(false);
    }

    void setMessage(String msg) {
        this.message = msg;
    }

    String getIpAddress() {
        return ((EditText)findViewById(R.id.ip_address)).getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.import_config_dialog);
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Sized from the screen width alone at creation time, so the width differs between
        // portrait and landscape.
        int firstDimension = AppHelper.pxToDp(displayMetrics.widthPixels);
        changeLayout(firstDimension);
        ((TextView)findViewById(R.id.text)).setText(message);
        final Button pos = findViewById(R.id.btn_positive);
        if (this.pos == null) pos.setVisibility(View.GONE);
        else {
            pos.setText(this.pos);
            // Hidden even when a label is set; the text watcher or setEditMode reveals it.
            pos.setVisibility(View.GONE);
            // The listener receives null as the dialog, and the dialog stays open.
            pos.setOnClickListener(view -> positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE));
        }
        Button neg = findViewById(R.id.btn_negative);
        neg.setText(this.neg);
        neg.setOnClickListener(view -> negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        ((EditText)findViewById(R.id.ip_address)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                pos.setVisibility(
                        s.toString().matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")
                                ? View.VISIBLE : View.GONE
                );
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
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
        // Reports a cancel whenever the dialog stops without an earlier back press, including
        // after a button click.
        if (!negativeListenerCalled)
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Width is size dp less a 20 dp margin, fixed at 440 dp when size is 450 or more; height wraps
     * the content.
     */
    void changeLayout(int size) {
        if (getWindow() == null) return;
        int margin = AppHelper.dpToPx(20);
        int width = AppHelper.dpToPx(size) - margin;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (size >= 450) width = AppHelper.dpToPx(440);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }

}
