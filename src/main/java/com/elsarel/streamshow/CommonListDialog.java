/*
 * Shows a titled list of caller-supplied views in a dialog, with optional positive and negative
 * buttons. The window is sized from the activity's screen width. Callers set the title, rows, row
 * listener and buttons before the dialog is first shown, because onCreate reads them once to build
 * the content. Tapping a row reports that row's position, in the order addView was called, and
 * then dismisses the dialog; each button also dismisses it after calling its listener.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class CommonListDialog extends Dialog {
    /**
     * Kept so onCreate can read the screen metrics from the owning activity's window manager.
     */
    private final Activity activity;
    /**
     * Title text; when it is null, the title view is hidden.
     */
    private String msg;
    /**
     * Row listener; it may be null, in which case a row tap only dismisses the dialog.
     */
    private DialogInterface.OnClickListener listener;
    /**
     * Rows in display order; a row's index in this list is the "which" value passed to the row
     * listener.
     */
    private final List<View> viewList = new ArrayList<>();
    /**
     * Button labels; a null label hides that button, and when both are null the whole button bar
     * is hidden.
     */
    private String pos, neg;
    private DialogInterface.OnClickListener positiveListener, negativeListener;

    CommonListDialog(Activity context) {
        super(context);
        this.activity = context;
    }

    /**
     * This overloads Dialog's setTitle rather than overriding it. The text goes into the dialog's
     * own title view, because onCreate turns the window title off.
     */
    void setTitle(String msg) {
        this.msg = msg;
    }

    void addView(View v) {
        viewList.add(v);
    }

    /**
     * Returns the backing list itself, so changes made through it also change the rows that
     * onCreate builds.
     */
    List<View> getViews() {
        return viewList;
    }

    void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.pos = text;
        this.positiveListener = listener;
    }

    void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.neg = text;
        this.negativeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content has
        // been added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_dialog_list);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // changeLayout compares this converted width against 450 to choose between a fixed width
        // and a screen-relative width.
        changeLayout(AppHelper.pxToDp(displayMetrics.widthPixels));

        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setVisibility((msg != null ? View.VISIBLE : View.GONE));

        if (msg != null)
            dialogTitle.setText(msg);

        LinearLayout layout = findViewById(R.id.layout_view);
        for (int i = 0; i < viewList.size(); i++) {
            View v = viewList.get(i);
            layout.addView(v);
            int index = i;
            //on list option selected
            v.setOnClickListener(v1 -> {
                if (this.listener != null)
                    this.listener.onClick(null, index);
                dismiss();
            });
        }

        //set up button click listener
        Button positiveBtn = findViewById(R.id.btn_positive);
        if (pos == null) {
            positiveBtn.setVisibility(View.GONE);
        } else {
            positiveBtn.setText(pos);
            positiveBtn.setOnClickListener(v -> {
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            });
        }

        Button negativeBtn = findViewById(R.id.btn_negative);
        if (neg == null) {
            negativeBtn.setVisibility(View.GONE);
        } else {
            negativeBtn.setText(neg);
            negativeBtn.setOnClickListener(v -> {
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            });
        }

        // With neither label set, the empty button bar is removed from the layout as well.
        if (pos == null && neg == null)
            ((LinearLayout) findViewById(R.id.button_layout)).setVisibility(View.GONE);
    }

    /**
     * width is in the units AppHelper.dpToPx converts from. At 450 or more, the window gets
     * dpToPx(440); below that it gets dpToPx(width) minus dpToPx(20), so 360 gives dpToPx(360)
     * minus dpToPx(20). Height wraps the content. Nothing changes while the dialog has no window.
     */
    void changeLayout(int width) {
        if(getWindow() != null) {
            int ref = AppHelper.dpToPx(width) - AppHelper.dpToPx(20);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = (width >= 450 ? (AppHelper.dpToPx(440)) : ref);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }
}
