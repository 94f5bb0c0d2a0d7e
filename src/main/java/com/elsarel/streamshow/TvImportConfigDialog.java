/*
 * Dialog that collects an IPv4 address and prefills the one last saved under
 * "pref_import_address". The positive button stays hidden until the text matches a dotted-quad
 * pattern. setEditMode swaps the editable field for a progress bar while work runs. Button labels,
 * listeners and the message must be set before show, because onCreate reads them. Back and stop
 * report a negative click to the caller.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

class TvImportConfigDialog extends Dialog {
    private final Activity activity;
    private String pos;
    private String neg;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Set once back has reported a negative click, so that onStop does not report it again.
     */
    private boolean negativeListenerCalled;
    private String text;

    TvImportConfigDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    void setPositiveButton(String pos, DialogInterface.OnClickListener listener) {
        this.pos = pos;
        this.positiveListener = listener;
    }

    void setNegativeButton(String neg, DialogInterface.OnClickListener listener) {
        this.neg = neg;
        this.negativeListener = listener;
    }

    /**
     * true shows the enabled field and the positive button, with focus in the field. false hides
     * the button, disables the field and shows the progress bar. Usable only after onCreate,
     * because it looks the views up in the content view.
     */
    void setEditMode(boolean pageEditMode) {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(pageEditMode ? View.GONE : View.VISIBLE);

        Button positiveButton = findViewById(R.id.btn_positive);
        positiveButton.setVisibility(pageEditMode ? View.VISIBLE : View.GONE);
        EditText editText = findViewById(R.id.ip_address);
        if (pageEditMode) {
            editText.setEnabled(true);
            editText.requestFocus();
        } else {
            editText.setEnabled(false);
        }
    }

    void setMessage(String message) {
        this.text = message;
    }

    /**
     * Also stores the entered text so the next dialog can prefill it.
     */
    String getIpAddress() {
        String ipAddress = ((EditText) findViewById(R.id.ip_address)).getText().toString();
        AppHelper.saveSharedPref(getContext(), "pref_import_address", ipAddress);
        return ipAddress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_import_config_dialog);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The window width is sized from the screen width in dp, as changeLayout describes.
        changeLayout(AppHelper.pxToDp(metrics.widthPixels));

        TextView msg = findViewById(R.id.text);
        msg.setText(text);

        Button positiveButton = findViewById(R.id.btn_positive);
        if (pos == null) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(pos);
            // Hidden at first. It appears only for a valid address, either prefilled below or
            // typed.
            positiveButton.setVisibility(View.GONE);
            positiveButton.setOnClickListener(v -> positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE));
        }

        Button negativeButton = findViewById(R.id.btn_negative);
        negativeButton.setText(neg);
        negativeButton.setOnClickListener(v -> negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE));

        EditText input = findViewById(R.id.ip_address);
        String lastIpAddress = AppHelper.loadSharedPref(getContext(), "pref_import_address", "");
        if (lastIpAddress.matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")) {
            input.setText(lastIpAddress);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.requestFocus();
        } else {
            negativeButton.requestFocus();
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked again after every edit with the same pattern, so the positive button
                // shows only while the text is a valid address.
                positiveButton.setVisibility(s.toString().matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$") ?
                        View.VISIBLE : View.GONE);
            }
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
        // Reports a negative click when the dialog stops and back has not already done so.
        if (!negativeListenerCalled) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * width is the screen width in dp. At 450 dp or more the window is 440 dp wide. Below that it
     * is the screen width less 10 dp on each side, so 400 dp gives 380 dp. Both results are
     * converted to pixels.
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
}
