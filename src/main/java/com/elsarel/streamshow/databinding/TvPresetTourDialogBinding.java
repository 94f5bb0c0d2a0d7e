package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

// A ViewBinding implementation for R.layout.tv_preset_tour_dialog layout.
public final class TvPresetTourDialogBinding implements ViewBinding {
  /**
   * Same object as mainLayout. bind() passes the cast root for both.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A switch that has two states: on or off.
   * <p>
   * SwitchCompat ID is R.id.autostart
   */
  @NonNull
  public final androidx.appcompat.widget.SwitchCompat autostart;

  /**
   * A switch that has two states: on or off.
   * <p>
   * SwitchCompat ID is R.id.backward
   */
  @NonNull
  public final androidx.appcompat.widget.SwitchCompat backward;

  /**
   * A button.
   * <p>
   * Button ID is R.id.btn_negative
   */
  @NonNull
  public final android.widget.Button btnNegative;

  /**
   * A button.
   * <p>
   * Button ID is R.id.btn_positive
   */
  @NonNull
  public final android.widget.Button btnPositive;

  /**
   * A layout element used as a container to align elements.
   * <p>
   * LinearLayout ID is R.id.button_layout
   */
  @NonNull
  public final LinearLayout buttonLayout;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.dialog_title
   */
  @NonNull
  public final TextView dialogTitle;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.empty_presets
   */
  @NonNull
  public final TextView emptyPresets;

  /**
   * A layout element used as a container to align elements.
   * <p>
   * Same view as the root.
   */
  @NonNull
  public final LinearLayout mainLayout;

  /**
   * An edit text capable of receiving text as an input.
   * <p>
   * EditText ID is R.id.name
   */
  @NonNull
  public final EditText name;

  /**
   * A layout element.
   * <p>
   * LinearLayout ID is R.id.name_layout
   */
  @NonNull
  public final LinearLayout nameLayout;

  /**
   * A layout element used as a container to align elements.
   * <p>
   * LinearLayout ID is R.id.preset_list
   */
  @NonNull
  public final LinearLayout presetList;

  /**
   * A layout element.
   * <p>
   * LinearLayout ID is R.id.presets_title
   */
  @NonNull
  public final LinearLayout presetsTitle;

  /**
   * An edit text capable of receiving text as an input.
   * <p>
   * EditText ID is R.id.repeat_duration
   */
  @NonNull
  public final EditText repeatDuration;

  /**
   * A layout element.
   * <p>
   * LinearLayout ID is R.id.repeat_duration_layout
   */
  @NonNull
  public final LinearLayout repeatDurationLayout;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.repeat_duration_text
   */
  @NonNull
  public final TextView repeatDurationText;

  /**
   * An edit text capable of receiving text as an input.
   * <p>
   * EditText ID is R.id.repeat_times
   */
  @NonNull
  public final EditText repeatTimes;

  /**
   * A layout element.
   * <p>
   * LinearLayout ID is R.id.repeat_times_layout
   */
  @NonNull
  public final LinearLayout repeatTimesLayout;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.repeat_times_text
   */
  @NonNull
  public final TextView repeatTimesText;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.stay_time_text
   */
  @NonNull
  public final TextView stayTimeText;

  /**
   * Only bind() calls this constructor. It stores the references without checks, so every argument
   * is non-null only because bind() broke out on each null.
   */
  private TvPresetTourDialogBinding(@NonNull LinearLayout rootView,
      @NonNull androidx.appcompat.widget.SwitchCompat autostart, @NonNull androidx.appcompat.widget.SwitchCompat backward,
      @NonNull android.widget.Button btnNegative, @NonNull android.widget.Button btnPositive,
      @NonNull LinearLayout buttonLayout, @NonNull TextView dialogTitle,
      @NonNull TextView emptyPresets, @NonNull LinearLayout mainLayout, @NonNull EditText name,
      @NonNull LinearLayout nameLayout, @NonNull LinearLayout presetList,
      @NonNull LinearLayout presetsTitle, @NonNull EditText repeatDuration,
      @NonNull LinearLayout repeatDurationLayout, @NonNull TextView repeatDurationText,
      @NonNull EditText repeatTimes, @NonNull LinearLayout repeatTimesLayout,
      @NonNull TextView repeatTimesText, @NonNull TextView stayTimeText) {
    this.rootView = rootView;
    this.autostart = autostart;
    this.backward = backward;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonLayout = buttonLayout;
    this.dialogTitle = dialogTitle;
    this.emptyPresets = emptyPresets;
    this.mainLayout = mainLayout;
    this.name = name;
    this.nameLayout = nameLayout;
    this.presetList = presetList;
    this.presetsTitle = presetsTitle;
    this.repeatDuration = repeatDuration;
    this.repeatDurationLayout = repeatDurationLayout;
    this.repeatDurationText = repeatDurationText;
    this.repeatTimes = repeatTimes;
    this.repeatTimesLayout = repeatTimesLayout;
    this.repeatTimesText = repeatTimesText;
    this.stayTimeText = stayTimeText;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers get the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPresetTourDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent layout params. The caller must add it somewhere,
    // for example as a dialog's content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPresetTourDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so that the inflater returns this layout's root, not the parent,
    // which bind() would reject.
    View root = inflater.inflate(R.layout.tv_preset_tour_dialog, parent, false);
    // Passing true with a null parent throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPresetTourDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // Lookups follow field-name order. With several views absent, the one reported is the
      // alphabetically first, starting here with autostart.
      id = R.id.autostart;
      androidx.appcompat.widget.SwitchCompat autostart = ViewBindings.findChildViewById(rootView, id);
      if (autostart == null) {
        break missingId;
      }

      id = R.id.backward;
      androidx.appcompat.widget.SwitchCompat backward = ViewBindings.findChildViewById(rootView, id);
      if (backward == null) {
        break missingId;
      }

      id = R.id.btn_negative;
      android.widget.Button btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btn_positive;
      android.widget.Button btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.empty_presets;
      TextView emptyPresets = ViewBindings.findChildViewById(rootView, id);
      if (emptyPresets == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a LinearLayout fails with
      // ClassCastException only once the seven lookups before it have succeeded.
      LinearLayout mainLayout = (LinearLayout) rootView;

      // Here R.id.name is bound as an EditText, while the item layouts bind the same id as a
      // TextView. Each layout is checked only against the type declared in its own binding.
      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_layout;
      LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      // Only the container is bound. Any children added to it at runtime are not tracked by this
      // binding.
      id = R.id.preset_list;
      LinearLayout presetList = ViewBindings.findChildViewById(rootView, id);
      if (presetList == null) {
        break missingId;
      }

      id = R.id.presets_title;
      LinearLayout presetsTitle = ViewBindings.findChildViewById(rootView, id);
      if (presetsTitle == null) {
        break missingId;
      }

      id = R.id.repeat_duration;
      EditText repeatDuration = ViewBindings.findChildViewById(rootView, id);
      if (repeatDuration == null) {
        break missingId;
      }

      id = R.id.repeat_duration_layout;
      LinearLayout repeatDurationLayout = ViewBindings.findChildViewById(rootView, id);
      if (repeatDurationLayout == null) {
        break missingId;
      }

      id = R.id.repeat_duration_text;
      TextView repeatDurationText = ViewBindings.findChildViewById(rootView, id);
      if (repeatDurationText == null) {
        break missingId;
      }

      id = R.id.repeat_times;
      EditText repeatTimes = ViewBindings.findChildViewById(rootView, id);
      if (repeatTimes == null) {
        break missingId;
      }

      id = R.id.repeat_times_layout;
      LinearLayout repeatTimesLayout = ViewBindings.findChildViewById(rootView, id);
      if (repeatTimesLayout == null) {
        break missingId;
      }

      id = R.id.repeat_times_text;
      TextView repeatTimesText = ViewBindings.findChildViewById(rootView, id);
      if (repeatTimesText == null) {
        break missingId;
      }

      id = R.id.stay_time_text;
      TextView stayTimeText = ViewBindings.findChildViewById(rootView, id);
      if (stayTimeText == null) {
        break missingId;
      }

      // All eighteen looked-up views are required. No optional view exists, so a layout variant
      // lacking any one of them, such as empty_presets, cannot be bound.
      return new TvPresetTourDialogBinding((LinearLayout) rootView, autostart, backward, btnNegative,
          btnPositive, buttonLayout, dialogTitle, emptyPresets, mainLayout, name, nameLayout,
          presetList, presetsTitle, repeatDuration, repeatDurationLayout, repeatDurationText,
          repeatTimes, repeatTimesLayout, repeatTimesText, stayTimeText);
    }
    // id holds the constant of the failed lookup. The message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
