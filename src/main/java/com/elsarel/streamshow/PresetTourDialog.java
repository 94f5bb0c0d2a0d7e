/*
 * Builds a dialog for editing a camera preset tour. Callers hand in current values, tour options
 * and the preset list through setters before the dialog is shown, onCreate binds them to the
 * widgets, and after a button click the caller reads the edited values back through getters. The
 * getters read live widgets, so they work only after onCreate has run. Each preset gets a row with
 * a check box and a stay-time field: checking a box appends a CameraTourSpot to chosenSpots, and
 * the list order is the tour order, shown as a numbered prefix on each label. The negative
 * listener runs on Back or when the dialog stops, unless a button click has already reported a
 * result.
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

class PresetTourDialog extends Dialog {
    private String name;
    private boolean isOnvif;

    /**
     * Parsed with Boolean.parseBoolean in onCreate, so any text other than a case-insensitive
     * "true" leaves the switch unchecked.
     */
    private String autostartValue = "false";
    private SwitchCompat autostart;
    /**
     * Compared case-insensitively with "Backward" in onCreate; null hides the direction switch.
     */
    private String backwardValue = "false";
    private SwitchCompat backward;
    private String repeatTimesValue;
    private EditText repeatTimes;
    /**
     * Expected to carry a two-character prefix such as "PT", which onCreate strips before display
     * and getRepeatDuration adds back.
     */
    private String repeatDurationValue;
    private EditText repeatDuration;
    private CameraTourOptions options;
    /**
     * Ordered selection where list position is tour position; it must be set before onCreate,
     * which reads it for every preset row.
     */
    private List<CameraTourSpot> chosenSpots;
    private List<CameraPreset> presets;
    private String positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private String negativeText;
    private DialogInterface.OnClickListener negativeListener;

    private final Activity activity;
    /**
     * One row per preset, added in the same order as presets, so updateSpots can pair views.get(i)
     * with presets.get(i).
     */
    private final List<View> views = new ArrayList<>();
    private View view;
    /**
     * Set once a button or Back has reported a result, so onStop does not report a cancel again.
     */
    private boolean negativeListenerCalled;
    private EditText nameText;

    PresetTourDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
    }

    void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the text field rather than the name passed in; when no name was set the row is hidden
     * and the field is never filled from a name.
     */
    String getName() {
        return nameText.getText().toString();
    }

    void setIsOnvif(boolean value) {
        isOnvif = value;
    }

    void setAutostart(String value) {
        autostartValue = value;
    }

    /**
     * Returns "true" or "false" from the live switch, the same form setAutostart accepts.
     */
    String getAutostart() {
        return String.valueOf(autostart.isChecked());
    }

    void setBackward(String value) {
        backwardValue = value;
    }

    /**
     * Maps the switch state to the direction words that setBackward recognises.
     */
    String getBackward() {
        if (backward.isChecked())
            return "Backward";
        return "Forward";
    }

    void setRepeatTimes(String times) {
        repeatTimesValue = times;
    }

    /**
     * Empty text gives null; the value is not checked against the min-max range shown in the
     * label.
     */
    String getRepeatTimes() {
        String value = repeatTimes.getText().toString();
        if (value.isEmpty())
            return null;
        return value;
    }

    void setRepeatDuration(String duration) {
        repeatDurationValue = duration;
    }

    /**
     * Upper-cases and adds the "PT" prefix, so typing "30s" yields "PT30S"; an empty field gives
     * null.
     */
    String getRepeatDuration() {
        String value = repeatDuration.getText().toString().toUpperCase();
        if (value.isEmpty())
            return null;
        return "PT" + value;
    }

    void setTourOptions(CameraTourOptions options) {
        this.options = options;
    }

    void setPresets(List<CameraPreset> presets) {
        this.presets = presets;
    }

    void setChosenSpots(List<CameraTourSpot> list) {
        // Works on a copy, so checking and unchecking rows changes only this dialog's list, which
        // getChosenSpots returns.
        this.chosenSpots = new ArrayList<>(list);
    }

    List<CameraTourSpot> getChosenSpots() {
        return chosenSpots;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preset_tour_dialog);
        Context context = getContext();

        Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Without an embedded view the dialog is sized from the screen width; with one it is sized
        // from the shorter screen side and cannot be cancelled.
        if (view == null) {
            changeLayout(AppHelper.pxToDp(dm.widthPixels));
        } else {
            changeLayout(AppHelper.pxToDp(Math.min(dm.widthPixels, dm.heightPixels)));
            setCancelable(false);
        }

        nameText = findViewById(R.id.name);
        if (name == null) {
            LinearLayout nameLayout = findViewById(R.id.name_layout);
            nameLayout.setVisibility(View.GONE);
        } else
            nameText.setText(name);

        autostart = findViewById(R.id.autostart);
        // The switch appears only when the options report autostart as "true", and only then takes
        // the stored value.
        if (options.autostart == null || !options.autostart.equalsIgnoreCase("true"))
            autostart.setVisibility(View.GONE);
        else
            autostart.setChecked(Boolean.parseBoolean(autostartValue));

        LinearLayout repeatTimesLayout = findViewById(R.id.repeat_times_layout);
        LinearLayout repeatDurationLayout = findViewById(R.id.repeat_duration_layout);
        repeatTimes = findViewById(R.id.repeat_times);
        if (repeatTimesValue != null) {
            repeatTimes.setText(repeatTimesValue);
        }
        repeatDuration = findViewById(R.id.repeat_duration);
        if (repeatDurationValue != null)
            repeatDuration.setText(repeatDurationValue.isEmpty() ? "" : repeatDurationValue.substring(2));

        if (options.recurringDurationMin == null || options.recurringDurationMax == null)
            repeatDurationLayout.setVisibility(View.GONE);
        TextView repeatTimesText = findViewById(R.id.repeat_times_text);
        TextView repeatDurationText = findViewById(R.id.repeat_duration_text);
        TextView stayTimeText = findViewById(R.id.stay_time_text);
        if (options.recurringTimeMin != null && options.recurringTimeMax != null) {
            // Integer.parseInt throws on non-numeric bounds; with min 1 and max 10 the label ends
            // in "(1 - 10)".
            int min = Integer.parseInt(options.recurringTimeMin);
            int max = Integer.parseInt(options.recurringTimeMax);
            repeatTimesText.setText(String.format(Locale.getDefault(), "%s (%d - %d)", context.getString(R.string.repeat_times), min, max));
        } else
            repeatTimesLayout.setVisibility(View.GONE);
        if (options.recurringDurationMin != null && options.recurringDurationMax != null) {
            // Drops the first two characters of each bound, so "PT10S" and "PT1H" show as "(10S -
            // 1H)".
            String min = options.recurringDurationMin.substring(2);
            String max = options.recurringDurationMax.substring(2);
            repeatDurationText.setText(String.format(Locale.getDefault(), "%s (%s - %s)", context.getString(R.string.repeat_duration), min, max));
        } else
            repeatDurationLayout.setVisibility(View.GONE);
        if (options.stayTimeMin != null && options.stayTimeMax != null) {
            // A bound starting with a digit is shown as is, e.g. "5", while "PT5S" becomes "5S".
            // If either bound is null the label keeps its layout text and the row stays visible.
            String min = Character.isDigit(options.stayTimeMin.charAt(0)) ? options.stayTimeMin : options.stayTimeMin.substring(2);
            String max = Character.isDigit(options.stayTimeMax.charAt(0)) ? options.stayTimeMax : options.stayTimeMax.substring(2);
            stayTimeText.setText(String.format(Locale.getDefault(), "%s (%s - %s)", context.getString(R.string.stay_time), min, max));
        }
        backward = findViewById(R.id.backward);
        // Shown only when the options list both directions and a starting value was given; checked
        // means "Backward" in any letter case.
        if (backwardValue == null || options.forwardDirection == null || options.backwardDirection == null)
            backward.setVisibility(View.GONE);
        else
            backward.setChecked(backwardValue.equalsIgnoreCase("Backward"));

        LinearLayout presetsTitle = findViewById(R.id.presets_title);
        // With no presets the title is hidden and the empty message is shown instead.
        presetsTitle.setVisibility(presets.isEmpty() ? View.GONE : View.VISIBLE);
        TextView emptyPresets = findViewById(R.id.empty_presets);
        emptyPresets.setVisibility(presets.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout presetList = findViewById(R.id.preset_list);
        for (final CameraPreset preset : presets) {
            // Inflated without a parent; presetList.addView attaches it, and views keeps it at its
            // preset's index.
            View presetView = LayoutInflater.from(context).inflate(R.layout.preset_tour_spot, null);
            CheckBox spot = presetView.findViewById(R.id.spot);
            final EditText stayTime = presetView.findViewById(R.id.stay_time);
            final String token = preset.token;
            final CameraTourSpot alreadyChosenSpot = getSpot(token);
            spot.setText(preset.name.isEmpty() ? " " : preset.name);
            if (alreadyChosenSpot != null)
                spot.setChecked(true);
            else
                spot.setChecked(false);

            // Checking appends to the end of chosenSpots, so the order of checking sets the tour
            // order; unchecking removes the spot and later spots move up one number.
            spot.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    String date = stayTime.getText().toString().toUpperCase();
                    // Takes the stay time typed so far, stored as the text watcher stores it (for
                    // ONVIF "4s" as "PT4S"). Empty text becomes null.
                    chosenSpots.add(new CameraTourSpot(token, date.isEmpty() ? null : isOnvif ? "PT" + date : date));
                } else {
                    CameraTourSpot spot1 = getSpot(token);
                    if (spot1 != null)
                        chosenSpots.remove(spot1);
                }
                updateSpots();
            });

            // Set before the watcher is added, so the initial text is not written back. For ONVIF
            // "PT4S" shows as "4S" and values shorter than three characters show empty.
            if (isOnvif)
                stayTime.setText(alreadyChosenSpot == null || alreadyChosenSpot.stayTime == null || alreadyChosenSpot.stayTime.length() < 3 ? "" : alreadyChosenSpot.stayTime.substring(2));
            else
                stayTime.setText(alreadyChosenSpot == null || alreadyChosenSpot.stayTime == null ? "" : alreadyChosenSpot.stayTime);

            stayTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Updates only a spot that is already chosen; an unchecked row keeps its text
                    // until checking reads it. Empty text is stored here as "", whereas checking
                    // stores null.
                    String timeValue = stayTime.getText().toString();
                    if (!timeValue.isEmpty() && isOnvif) {
                        timeValue = "PT" + timeValue;
                    }
                    CameraTourSpot alreadyChosenSpot = getSpot(token);
                    if (alreadyChosenSpot != null)
                        alreadyChosenSpot.stayTime = timeValue.toUpperCase();
                }
            });
            presetList.addView(presetView);
            views.add(presetView);
        }
        // Numbers rows for spots that were chosen before the dialog opened.
        updateSpots();

        Button positiveBtn = findViewById(R.id.btn_positive);
        if (positiveText == null)
            positiveBtn.setVisibility(View.GONE);
        else {
            positiveBtn.setText(positiveText);
            // Sets the flag before dismiss so the onStop that follows does not also report a
            // cancel.
            positiveBtn.setOnClickListener(v -> {
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                negativeListenerCalled = true;
                dismiss();
            });
        }

        Button negativeBtn = findViewById(R.id.btn_negative);
        // Unlike the positive button, this one is always shown.
        negativeBtn.setText(negativeText);
        negativeBtn.setOnClickListener(v -> {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
            dismiss();
        });
    }

    private void updateSpots() {
        // Rewrites every row label: a chosen preset gets its 1-based position in chosenSpots, so
        // the second one checked reads "(2) " plus its name.
        for (int i = 0; i < presets.size(); i++) {
            final View presetView = views.get(i);
            CameraPreset preset = presets.get(i);
            CameraTourSpot alreadyChosenSpot = getSpot(preset.token);
            CheckBox spot = presetView.findViewById(R.id.spot);
            if (chosenSpots.contains(alreadyChosenSpot))
                spot.setText(String.format(Locale.getDefault(), "(%d) %s", chosenSpots.indexOf(alreadyChosenSpot) + 1, preset.name.isEmpty() ? " " : preset.name));
            else
                spot.setText(preset.name.isEmpty() ? " " : preset.name);
        }
    }

    /**
     * Linear search by token that returns the first match or null, so duplicate tokens always
     * resolve to the first entry.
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
        // Reports a cancel only if no button has already reported.
        if (!negativeListenerCalled) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            negativeListenerCalled = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop with no earlier button or Back report counts as a cancel.
        if (!negativeListenerCalled)
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        if (view != null) {
            // Detaches the embedded view, since a view can have only one parent when it is added
            // again.
            LinearLayout layout = findViewById(R.id.view_layout);
            layout.removeAllViews();
        }
    }

    void changeLayout(int width) {
        if (getWindow() != null) {
            int padding = AppHelper.dpToPx(20);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Widths of 450 or more give a fixed dpToPx(440); narrower ones give dpToPx(width)
            // minus dpToPx(20), e.g. 360 gives dpToPx(360) minus dpToPx(20).
            params.width = width >= 450 ? AppHelper.dpToPx(440) : AppHelper.dpToPx(width) - padding;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    private void getLayoutDimens() {
        final LinearLayout layout = findViewById(R.id.main_layout);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself on the first layout pass so the view is added only once.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout mediaViewLayout = findViewById(R.id.view_layout);
                ViewGroup.LayoutParams params = mediaViewLayout.getLayoutParams();
                params.width = layout.getWidth();
                // Gives a 4:3 box with integer division first, so widths of 1000 and 1003 both
                // give a height of 750.
                params.height = params.width / 4 * 3;
                mediaViewLayout.addView(view, params);
            }
        });
    }
}
