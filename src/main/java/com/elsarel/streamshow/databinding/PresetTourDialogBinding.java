/*
 * Holds typed references to the views of the preset_tour_dialog layout, so callers reach each
 * child widget without repeated id lookups. An inflate method inflates the layout and hands its
 * root to bind, or a caller passes an already inflated root straight to bind. bind looks up each
 * required child by id, stops at the first one that is absent and throws an exception naming it.
 * Otherwise it builds the binding through the private constructor. Every field is final and never
 * reassigned, so one binding keeps pointing at the same views for the life of its view tree.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class PresetTourDialogBinding implements ViewBinding {
  /**
   * Root of the view tree, returned by getRoot. bind casts it to LinearLayout without a check, so
   * a layout with another root type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat autostart;

  @NonNull
  public final SwitchCompat backward;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView emptyPresets;

  /**
   * Same object as rootView. bind assigns the cast root here instead of looking it up, so this
   * view can never be the missing one.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final EditText name;

  @NonNull
  public final LinearLayout nameLayout;

  @NonNull
  public final LinearLayout presetList;

  @NonNull
  public final LinearLayout presetsTitle;

  @NonNull
  public final EditText repeatDuration;

  @NonNull
  public final LinearLayout repeatDurationLayout;

  @NonNull
  public final TextView repeatDurationText;

  @NonNull
  public final EditText repeatTimes;

  @NonNull
  public final LinearLayout repeatTimesLayout;

  @NonNull
  public final TextView repeatTimesText;

  @NonNull
  public final TextView stayTimeText;

  /**
   * Private, so a binding comes only from bind, which has already checked every argument for null.
   */
  private PresetTourDialogBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat autostart,
      @NonNull SwitchCompat backward, @NonNull Button btnNegative, @NonNull Button btnPositive,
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

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is not attached and gets no layout params from a container.
   * The caller must supply them when adding the root somewhere.
   */
  @NonNull
  public static PresetTourDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresetTourDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when a parent is given, so the parent only supplies layout
    // params. Attaching is done by the addView below, which means attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.preset_tour_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and returns only when all of them are found. The
   * labelled block lets each miss jump to the single throw below, with id still holding the failed
   * lookup.
   */
  @NonNull
  public static PresetTourDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Example: if R.id.name is absent, id holds R.id.name at the break, every lookup after it is
    // skipped, and the message names that resource.
    missingId: {
      id = R.id.autostart;
      SwitchCompat autostart = ViewBindings.findChildViewById(rootView, id);
      if (autostart == null) {
        break missingId;
      }

      id = R.id.backward;
      SwitchCompat backward = ViewBindings.findChildViewById(rootView, id);
      if (backward == null) {
        break missingId;
      }

      id = R.id.btn_negative;
      Button btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btn_positive;
      Button btnPositive = ViewBindings.findChildViewById(rootView, id);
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

      // The root itself serves as mainLayout, so no lookup or null check is needed. The cast
      // throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout mainLayout = (LinearLayout) rootView;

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

      // Reached only when every lookup succeeded. The root is cast again for the rootView field,
      // so rootView and mainLayout refer to the same view.
      return new PresetTourDialogBinding((LinearLayout) rootView, autostart, backward, btnNegative,
          btnPositive, buttonLayout, dialogTitle, emptyPresets, mainLayout, name, nameLayout,
          presetList, presetsTitle, repeatDuration, repeatDurationLayout, repeatDurationText,
          repeatTimes, repeatTimesLayout, repeatTimesText, stayTimeText);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message shows
    // a readable identifier rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
