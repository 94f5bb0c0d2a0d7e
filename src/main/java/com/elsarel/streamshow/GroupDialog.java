/*
 * Dialog for editing a group's name and proxy address, with a button that tests the proxy by
 * querying it over HTTPS on a background thread. Callers set the title, initial texts and button
 * listeners before show(). onCreate copies them into the layout and wires the text watchers, and
 * getName and getProxy read the fields back afterwards. The negativeListenerCalled flag is shared
 * by the buttons, the back press and onStop, so a close already handled by a button or back press
 * is not reported again from onStop. testThread marks the current test, so only that test's result
 * reaches the screen.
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
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Locale;

import org.json.JSONObject;

class GroupDialog extends Dialog {

    private final Activity activity;
    private String pos;
    private DialogInterface.OnClickListener positiveListener;
    private String neg;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Set once a close path has been handled, so onStop skips the negative listener; the positive
     * click keeps it set only if its listener closed the dialog.
     */
    private boolean negativeListenerCalled;
    /**
     * Controls the progress bar, and also switches the negative button between cancelling a test
     * and closing.
     */
    private boolean progressEnabled;
    private String ttl;
    /**
     * Initial text for the name field, read only in onCreate; afterwards the field itself holds
     * the value.
     */
    String name = "";
    String proxyName = "";
    private TextInputEditText proxyView;
    private Button testButton;
    /**
     * The test whose result may still be shown; it is replaced or nulled on the UI thread so that
     * older runs are discarded.
     */
    private Thread testThread;
    /**
     * Address copied from the proxy field when a test starts; the worker reads it once.
     */
    private volatile String testAddress;

    GroupDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    void setTitle(String text) {
        this.ttl = text;
    }

    void setName(String text) {
        this.name = text;
    }

    void setProxy(String text) {
        this.proxyName = text;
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
     * Views exist only once the dialog is showing, so before that the flag is just stored and
     * onCreate applies it.
     */
    void setProgress(boolean enable) {
        this.progressEnabled = enable;
        if (isShowing()) setupProgressBar();
    }

    /**
     * Reads the live field, so it returns the user's edits; it needs the content view that
     * onCreate sets.
     */
    String getName() {
        return ((TextInputEditText)findViewById(R.id.name)).getEditableText().toString();
    }

    String getProxy() {
        return ((TextInputEditText)findViewById(R.id.proxy)).getEditableText().toString();
    }

    private void setDeviceName(String name) {
        ((TextView)findViewById(R.id.device_name)).setText(name == null ? "" : name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_dialog);
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels, displayHeight = displayMetrics.heightPixels;
        // Using the shorter screen side gives the same width in portrait and landscape.
        int firstDimension = AppHelper.pxToDp(Math.min(displayWidth, displayHeight));
        changeLayout(firstDimension);
        setCancelable(true);
        TextInputEditText nameView = findViewById(R.id.name);
        nameView.setText(name);
        proxyView = findViewById(R.id.proxy);
        proxyView.setText(proxyName);
        final Button pos = findViewById(R.id.btn_positive);
        if (this.pos == null) pos.setVisibility(View.GONE);
        else {
            // An empty name hides the positive button; the name watcher below shows it again once
            // text is typed.
            if (name.isEmpty()) pos.setVisibility(View.GONE);
            pos.setText(this.pos);
            pos.setOnClickListener(view -> {
                // Set before the listener runs so that, if the listener dismisses the dialog,
                // onStop does not also report a negative result; if the dialog is still showing
                // afterwards, the flag is cleared again.
                negativeListenerCalled = true;
                positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                if (isShowing()) negativeListenerCalled = false;
            });
        }
        final Button neg = findViewById(R.id.btn_negative);
        neg.setText(this.neg);
        neg.setOnClickListener(view -> {
            // While a test runs, this button cancels it instead of closing. Nulling testThread
            // makes the worker's late result be ignored, and both fields are enabled again.
            if (progressEnabled) {
                progressEnabled = false;
                setupProgressBar();
                if (testThread != null)
                    testThread.interrupt();
                testThread = null;
                proxyView.setEnabled(true);
                testButton.setEnabled(true);
            } else {
                // The listener receives null, not this dialog, and the flag then stops onStop from
                // repeating the call.
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                negativeListenerCalled = true;
                dismiss();
            }
        });
        setupTitle();
        setupProgressBar();
        nameView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) pos.setVisibility(View.GONE);
                else pos.setVisibility(View.VISIBLE);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        testButton = findViewById(R.id.test_button);
        testButton.setEnabled(
                proxyView.getEditableText().toString()
                        .matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")
        );
        testButton.setOnClickListener(testButtonListener);
        // The same pattern is checked again after every edit of the proxy text.
        proxyView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                testButton.setEnabled(
                        proxyView.getEditableText().toString()
                                .matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")
                );
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    View.OnClickListener testButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The proxy field stays disabled during the test so the result matches its text. The
            // worker uses the text copied here.
            proxyView.setEnabled(false);
            testButton.setEnabled(false);
            // Showing progress also turns the negative button into a cancel button.
            progressEnabled = true;
            setupProgressBar();
            setDeviceName("");
            // An earlier test is interrupted, and its result is also dropped because testThread is
            // replaced below.
            if (testThread != null)
                testThread.interrupt();
            testAddress = proxyView.getEditableText().toString();
            testThread = new Thread(openRemoteProxy);
            testThread.start();
        }
    };

    /**
     * Tries each reserved port in order until one answers /get_device with JSON holding a name,
     * then posts the outcome to the UI thread. Interruption is checked only between ports. A
     * failed request or a parse error moves on to the next port, and an empty result shows the
     * failure text.
     */
    private final Runnable openRemoteProxy = new Runnable() {
        @Override
        public void run() {
            final Thread self = Thread.currentThread();
            // A local copy, so that a newer test writing testAddress cannot change the address
            // this run uses.
            final String address = testAddress;
            String ret = "";
            for (int port : AppHelper.reservedPorts) {
                if (self.isInterrupted()) break;
                try {
                    String response = (new HttpsConnection(getContext())).get(
                            String.format(Locale.ROOT,
                                    "https://%s:%d/get_device",
                                    address,
                                    port)
                    );
                    if (response != null) {
                        JSONObject jobj = new JSONObject(response);
                        ret = jobj.getString("name");
                        break;
                    }
                } catch (Exception ignored) { }
            }
            String finalRet = ret;
            activity.runOnUiThread(() -> {
                // A newer test or a cancel has replaced testThread, so this result is stale and is
                // discarded without touching the views.
                if (testThread != self) return;
                // A reply of {"name":"Cam"} shows the proxy label, a colon and Cam.
                if (finalRet.isEmpty())
                    setDeviceName(activity.getString(R.string.proxy_connection_failed));
                else
                    setDeviceName(
                            String.format(
                                    "%s: %s",
                                    activity.getString(R.string.proxy),
                                    finalRet
                            )
                    );
                progressEnabled = false;
                setupProgressBar();
                proxyView.setEnabled(true);
                testButton.setEnabled(true);
            });
        }
    };

    @Override
    public void onBackPressed() {
        // Reports the cancel once, and the flag stops onStop from reporting it a second time as
        // the dialog closes.
        if (!negativeListenerCalled) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Covers closes that went through neither a button nor the back press; a running test is
        // interrupted in every case.
        if (!negativeListenerCalled)
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        if (testThread != null)
            testThread.interrupt();
    }

    /**
     * Width is the given size in dp minus a 20 dp margin, fixed at 440 dp from 450 dp up. For
     * example, 360 gives the pixels of 360 dp less those of 20 dp, while 600 gives 440 dp in
     * pixels. Height wraps the content.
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

    private void setupProgressBar() {
        // INVISIBLE rather than GONE keeps the bar's space reserved, so showing it does not shift
        // the layout.
        findViewById(R.id.progressBar).setVisibility(progressEnabled ? View.VISIBLE: View.INVISIBLE);
    }

    private void setupTitle() {
        TextView title = findViewById(R.id.dialog_title);
        // A null or empty title removes the title view from the layout.
        if (ttl == null || ttl.isEmpty()) title.setVisibility(View.GONE);
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(ttl);
        }
    }

}
