/*
 * Holds typed references to the views of the ptz_settings_dialog layout: three switches, a speed
 * text field, a title, and a pair of buttons inside a button row. inflate produces the view tree
 * and passes its root to bind. bind looks up each child by id in a fixed order, then either builds
 * the binding through the private constructor or throws naming the first id it could not find.
 * mainLayout is taken from the root itself rather than looked up, so it and getRoot return the
 * same view.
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

public final class PtzSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final SwitchCompat horizontalReverse;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final EditText speed;

  @NonNull
  public final SwitchCompat verticalReverse;

  @NonNull
  public final SwitchCompat zoomSwitch;

  /**
   * Private, so instances come only from bind, after every argument has passed a null check.
   */
  private PtzSettingsDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnNegative,
      @NonNull Button btnPositive, @NonNull LinearLayout buttonLayout,
      @NonNull TextView dialogTitle, @NonNull SwitchCompat horizontalReverse,
      @NonNull LinearLayout mainLayout, @NonNull EditText speed, @NonNull SwitchCompat verticalReverse,
      @NonNull SwitchCompat zoomSwitch) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonLayout = buttonLayout;
    this.dialogTitle = dialogTitle;
    this.horizontalReverse = horizontalReverse;
    this.mainLayout = mainLayout;
    this.speed = speed;
    this.verticalReverse = verticalReverse;
    this.zoomSwitch = zoomSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no container layout params and is not attached.
   */
  @NonNull
  public static PtzSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PtzSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and attaches manually afterwards. The parent must be non-null
    // when attachToParent is true, since addView is called on it directly.
    View root = inflater.inflate(R.layout.ptz_settings_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PtzSettingsDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Example: if horizontal_reverse is missing, the break leaves id at R.id.horizontal_reverse.
    // speed and the later switches are never looked up, and the exception names that id.
    missingId: {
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

      id = R.id.horizontal_reverse;
      SwitchCompat horizontalReverse = ViewBindings.findChildViewById(rootView, id);
      if (horizontalReverse == null) {
        break missingId;
      }

      // This cast runs before the remaining lookups. A root that is not a LinearLayout throws
      // ClassCastException here rather than the missing-view exception.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.speed;
      EditText speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.vertical_reverse;
      SwitchCompat verticalReverse = ViewBindings.findChildViewById(rootView, id);
      if (verticalReverse == null) {
        break missingId;
      }

      id = R.id.zoom_switch;
      SwitchCompat zoomSwitch = ViewBindings.findChildViewById(rootView, id);
      if (zoomSwitch == null) {
        break missingId;
      }

      return new PtzSettingsDialogBinding((LinearLayout) rootView, btnNegative, btnPositive,
          buttonLayout, dialogTitle, horizontalReverse, mainLayout, speed, verticalReverse,
          zoomSwitch);
    }
    // Reached only through a break, so id always names the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
