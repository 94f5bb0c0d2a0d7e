/*
 * Shows a single-line or multi-line text input dialog whose limits, input type and initial text
 * are set through setters before show(). It reports through one listener: BUTTON_POSITIVE when
 * Enter is released, and BUTTON_NEGATIVE on back or when the dialog stops without an earlier
 * report. The negativeListenerCalled flag marks that a result has already been reported, so onStop
 * does not add a second one. Callers read the entered text with getText inside the callback.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Compatible with Android TV, displays an EditText on a dialog
 */

class TvEditTextDialog extends Dialog {

    private final Activity activity;
    private String text;
    /**
     * negativeListenerCalled is also set after a positive report; it means a result has already
     * been delivered, not that the negative case occurred.
     */
    private boolean isPassword, isDigit, isDot, negativeListenerCalled;
    /**
     * Both values default to 0. Unless setMaxLength is called, LengthFilter(0) rejects all typed
     * input.
     */
    private int lines, length;
    private EditText editText;
    private DialogInterface.OnClickListener listener;

    TvEditTextDialog(Activity context) {
        super(context);
        activity = context;
    }

    void setIsPassword(boolean value) {
        isPassword = value;
    }

    void setIsDigit(boolean value) {
        isDigit = value;
    }

    void setIsDot(boolean value) {
        isDot = value;
    }

    void setMaxLength(int value) {
        length = value;
    }

    void setMaxLines(int value) {
        lines = value;
    }

    void setText(String value) {
        text = value;
    }

    String getText() {
        // Returns null until onCreate has inflated the EditText.
        return editText == null ? null : editText.getText().toString();
    }

    void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_edittext_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        InputFilter[] filter = new InputFilter[]{new InputFilter.LengthFilter(length)};
        editText = findViewById(R.id.text);
        editText.setFilters(filter);
        editText.setMaxLines(lines);
        editText.setText(text);

        // Password mode takes precedence over digit mode, and isDot only has an effect in digit
        // mode. There, the DigitsKeyListener replaces the number key listener so that a dot can be
        // typed.
        if (isPassword) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (isDigit) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (isDot) {
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            }
        }

        editText.setOnKeyListener((v, keycode, event) -> {
            // Only the key-up of Enter counts, so one press reports once. listener is called
            // without a null check here, so it must be set before the user can press Enter.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                negativeListenerCalled = true;
            }
            // Returning false lets the EditText still handle the key itself.
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        if (listener != null) {
            listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }
        super.onBackPressed();
    }

    /**
     * Any stop not preceded by a back press or an Enter confirmation also reports BUTTON_NEGATIVE.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!negativeListenerCalled && listener != null)
            listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }
}
