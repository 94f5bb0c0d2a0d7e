/*
 * Shows a form for editing a camera preset tour: its name, autostart, repeat count and duration,
 * direction, and which presets it visits, in what order and for how long. The caller passes values
 * as strings, plus the tour options, presets, chosen spots and button listeners, before the dialog
 * is shown. onCreate hides each row whose option bounds are missing and inflates one row per
 * preset. Each row's checkbox and text watcher keep chosenSpots in step with the screen, and
 * updateSpots renumbers the labels after every change. The getters read the views, so they work
 * only after onCreate; durations keep a "PT" prefix that is stripped for display and added back
 * when read.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class TvPresetTourDialog extends Dialog {
    private final Activity activity;
    private View view;
    private EditText nameText, repeatTimes, repeatDuration;
    private SwitchCompat autostart, backward;
    /**
     * as and bw start as "false": parseBoolean("false") leaves autostart off, and "false" is not
     * "Backward", so the direction switch starts unchecked rather than hidden; a null bw hides
     * that switch.
     */
    private String pos, neg, name, as = "false", bw = "false", rt, rd;
    /**
     * negativeListenerCalled becomes true once a button or a back press has reported to its
     * listener, so onStop does not report a cancel again.
     */
    private boolean negativeListenerCalled, isOnvif;
    private DialogInterface.OnClickListener positiveListener, negativeListener;
    private CameraTourOptions options;
    private List<CameraPreset> presets;
    private List<CameraTourSpot> chosenSpots;
    /**
     * Holds one inflated row per preset, in the same order as presets, so updateSpots can pair
     * rows and presets by index.
     */
    private final List<View> views = new ArrayList<>();

    TvPresetTourDialog(Activity a) {
        super(a);
        activity = a;
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        pos = text;
        positiveListener = listener;
    }

    void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        neg = text;
        negativeListener = listener;
    }

    void setName(String value) {
        name = value;
    }

    /**
     * Reads the field, so it works only after onCreate; it returns the field's text even when the
     * name row is hidden.
     */
    String getName() {
        return nameText.getText().toString();
    }

    void setIsOnvif(boolean isOnvifVal) {
        isOnvif = isOnvifVal;
    }

    void setAutostart(String val) {
        as = val;
    }

    String getAutostart() {
        return String.valueOf(autostart.isChecked());
    }

    void setBackward(String val) {
        bw = val;
    }

    String getBackward() {
        // Returns the word that onCreate compares bw against, so the value round-trips: "Backward"
        // checks the switch again and "Forward" leaves it unchecked.
        return backward.isChecked() ? "Backward" : "Forward";
    }

    void setRepeatTimes(String val) {
        rt = val;
    }

    String getRepeatTimes() {
        String res = repeatTimes.getText().toString();

        // An empty field gives null, not an empty string.
        return res.isEmpty() ? null : res;
    }

    void setRepeatDuration(String val) {
        rd = val;
    }

    String getRepeatDuration() {
        String res = repeatDuration.getText().toString();

        // Adds back the two-character prefix that onCreate strips from rd and uppercases the rest,
        // so "10m" becomes "PT10M".
        return res.isEmpty() ? null :"PT" + res.toUpperCase();
    }

    void setTourOptions(CameraTourOptions val) {
        options = val;
    }

    void setPresets(List<CameraPreset> val) {
        presets = val;
    }

    void setChosenSpots(List<CameraTourSpot> val) {
        // Only the list is copied, so adding and removing spots leaves the caller's list alone;
        // the spot objects are shared, so stay-time edits reach them.
        chosenSpots = new ArrayList<>(val);
    }

    List<CameraTourSpot> getChosenSpots() {
        // Returns the working list in tour order, with the first spot to visit at index 0.
        return chosenSpots;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_preset_tour_dialog);

        Context ctx = getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        // With no view, the width follows the screen width; otherwise it follows the shorter
        // screen side, and the dialog cannot be cancelled.
        if (view == null) {
            changeLayout(AppHelper.pxToDp(outMetrics.widthPixels));
        }
        else {
            changeLayout(AppHelper.pxToDp(Math.min(outMetrics.widthPixels, outMetrics.heightPixels)));

            setCancelable(false);
        }

        nameText = findViewById(R.id.name);

        // A null name hides the name row.
        if (name == null) {
            LinearLayout name_layout = findViewById(R.id.name_layout);

            name_layout.setVisibility(View.GONE);
        }
        else {
            nameText.setText(name);
        }

        autostart = findViewById(R.id.autostart);

        // The autostart switch shows only when options.autostart is "true" in any case; anything
        // in as but "true" leaves it off.
        if (options.autostart == null || !options.autostart.equalsIgnoreCase("true")) {
            autostart.setVisibility(View.GONE);
        }
        else {
            autostart.setChecked(Boolean.parseBoolean(as));
        }

        LinearLayout repeat_times_layout = findViewById(R.id.repeat_times_layout),
                repeat_duration_layout = findViewById(R.id.repeat_duration_layout);

        repeatTimes = findViewById(R.id.repeat_times);

        if (rt != null) {
            repeatTimes.setText(rt);
        }

        repeatDuration = findViewById(R.id.repeat_duration);

        if (rd != null) {
            // rd carries a two-character prefix that is cut off for display, so "PT10M" shows
            // "10M"; an empty rd clears the field.
            repeatDuration.setText(rd.isEmpty() ? "" : rd.substring(2));
        }

        if (options.recurringDurationMin == null || options.recurringDurationMax == null) {
            repeat_duration_layout.setVisibility(View.GONE);
        }

        TextView repeat_times_text = findViewById(R.id.repeat_times_text),
                repeat_duration_text = findViewById(R.id.repeat_duration_text),
                stay_time_text = findViewById(R.id.stay_time_text);

        if (options.recurringTimeMin == null || options.recurringTimeMax == null) {
            repeat_times_layout.setVisibility(View.GONE);
        }
        else {
            // The bounds are parsed as ints only to print them: "1" and "10" give the label
            // followed by "(1 - 10)".
            int min = Integer.parseInt(options.recurringTimeMin),
                    max = Integer.parseInt(options.recurringTimeMax);

            repeat_times_text.setText(String.format(Locale.getDefault(), "%s (%d - %d)", ctx.getString(R.string.repeat_times), min, max));
        }

        if (options.recurringDurationMin == null || options.recurringDurationMax == null) {
            repeat_duration_layout.setVisibility(View.GONE);
        }
        else {
            // Duration bounds drop their first two characters, so "PT1M" and "PT1H" show as "(1M -
            // 1H)".
            String min = options.recurringDurationMin.substring(2),
                    max = options.recurringDurationMax.substring(2);

            repeat_duration_text.setText(String.format(Locale.getDefault(), "%s (%s - %s)", ctx.getString(R.string.repeat_duration), min, max));
        }

        if (options.stayTimeMin != null && options.stayTimeMax != null) {
            // A stay-time bound that starts with a digit is shown as given; any other bound loses
            // its first two characters, so "PT5S" shows "5S".
            String min = Character.isDigit(options.stayTimeMin.charAt(0)) ? options.stayTimeMin : options.stayTimeMin.substring(2),
                    max = Character.isDigit(options.stayTimeMax.charAt(0)) ? options.stayTimeMax : options.stayTimeMax.substring(2);

            stay_time_text.setText(String.format(Locale.getDefault(), "%s (%s - %s)", ctx.getString(R.string.stay_time), min, max));
        }

        backward = findViewById(R.id.backward);

        // The direction switch shows only with bw and both direction options set; bw of
        // "Backward", in any case, checks it.
        if (bw == null || options.forwardDirection == null || options.backwardDirection == null) {
            backward.setVisibility(View.GONE);
        }
        else {
            backward.setChecked(bw.equalsIgnoreCase("Backward"));
        }

        LinearLayout presets_title = findViewById(R.id.presets_title);

        // The title and the empty message are never shown together: an empty presets list shows
        // only the message.
        presets_title.setVisibility(presets.isEmpty() ? View.GONE : View.VISIBLE);

        TextView empty_presets = findViewById(R.id.empty_presets);

        empty_presets.setVisibility(presets.isEmpty() ? View.VISIBLE : View.GONE);

        LinearLayout presetList = findViewById(R.id.preset_list);

        for (CameraPreset preset : presets) {
            View preset_view = LayoutInflater.from(ctx).inflate(R.layout.tv_preset_tour_spot, null);
            CheckBox spot = preset_view.findViewById(R.id.spot);
            EditText stayTime = preset_view.findViewById(R.id.stay_time);

            String token = preset.token;
            // Null when this preset's token is not in chosenSpots; that decides the row's initial
            // check and its stay time.
            CameraTourSpot chosenSpot = getSpot(token);

            spot.setText(preset.name.isEmpty() ? " " : preset.name);
            // Set before the listener is attached, so restoring the state does not append a
            // duplicate spot.
            spot.setChecked(chosenSpot != null);

            spot.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    String stayTimeText = stayTime.getText().toString().toUpperCase();

                    // Appending keeps the tour order equal to the order in which presets are
                    // checked. The stay time is stored as the text watcher stores it ("PT4S").
                    chosenSpots.add(new CameraTourSpot(token, stayTimeText.isEmpty() ? null : isOnvif ? "PT" + stayTimeText : stayTimeText));
                }
                else {
                    // Removal goes by token; later spots move up one place, and updateSpots
                    // renumbers them.
                    CameraTourSpot chosenSpot1 = getSpot(token);

                    if (chosenSpot1 != null) {
                        chosenSpots.remove(chosenSpot1);
                    }
                }

                updateSpots();
            });

            // For ONVIF, the stored stay time loses its first two characters ("PT4S" shows "4S"),
            // and values under three characters show empty; other cameras show the stored text as
            // is.
            if (isOnvif) {
                stayTime.setText(
                        chosenSpot == null || chosenSpot.stayTime == null || chosenSpot.stayTime.length() < 3 ?
                                "" :
                                chosenSpot.stayTime.substring(2)
                );
            }
            else {
                stayTime.setText(
                        chosenSpot == null || chosenSpot.stayTime == null ?
                                "" :
                                chosenSpot.stayTime
                );
            }

            // Attached after the initial setText, so filling in the stored value does not pass
            // through the watcher.
            stayTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String stayTimeText = stayTime.getText().toString();

                    // For ONVIF, a non-empty entry gets the "PT" prefix, and the result is
                    // uppercased, so "4s" is stored as "PT4S".
                    if (!stayTimeText.isEmpty() && isOnvif) {
                        stayTimeText = "PT" + stayTimeText;
                    }

                    // Updates only a spot already chosen; text typed while the box is unchecked is
                    // read by the check listener when the box is checked.
                    CameraTourSpot chosenSpot1 = getSpot(token);
                    if (chosenSpot1 != null) {
                        chosenSpot1.stayTime = stayTimeText.toUpperCase();
                    }
                }
            });

            presetList.addView(preset_view);
            views.add(preset_view);
        }

        // Numbers the spots that start out chosen, now that every row exists.
        updateSpots();

        Button positive = findViewById(R.id.btn_positive);

        if (pos == null) {
            positive.setVisibility(View.GONE);
        }
        else {
            positive.setText(pos);
            positive.setOnClickListener(v -> {
                // No dialog is passed.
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
    }

    /**
     * Relabels every row: a chosen preset gets its 1-based place in chosenSpots, so the second
     * chosen preset named Door shows "(2) Door"; an empty name becomes a single space.
     */
    private void updateSpots() {
        for (int i = 0; i < presets.size(); i++) {
            View preset_view = views.get(i);
            CameraPreset preset = presets.get(i);
            CameraTourSpot chosenSpot = getSpot(preset.token);
            CheckBox spot = preset_view.findViewById(R.id.spot);

            if (chosenSpots.contains(chosenSpot)) {
                spot.setText(String.format(Locale.getDefault(), "(%d) %s", chosenSpots.indexOf(chosenSpot) + 1, preset.name.isEmpty() ? " " : preset.name));
            }
            else {
                spot.setText(preset.name.isEmpty() ? " " : preset.name);
            }
        }
    }

    /**
     * Searches chosenSpots by token, returning the first match or null.
     */
    private CameraTourSpot getSpot(String token) {
        for (CameraTourSpot spot : chosenSpots) {
            if (spot.token.equals(token)) {
                return spot;
            }
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        // Reports the cancel once, before the default handling runs.
        if (!negativeListenerCalled) {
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
     * Takes the width in dp: 450 dp or more gives a fixed 440 dp; less gives the width minus 20
     * dp, so 400 dp becomes 380 dp in pixels. Height wraps the content, and nothing happens before
     * a window exists.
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
