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

// A ViewBinding implementation for R.layout.tv_ptz_settings_dialog layout.
public final class TvPtzSettingsDialogBinding implements ViewBinding {
  /**
   * Same object as mainLayout. bind() passes the cast root for both.
   */
  @NonNull
  private final LinearLayout rootView;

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
   * A switch that has two states: on or off.
   * <p>
   * SwitchCompat ID is R.id.horizontal_reverse
   */
  @NonNull
  public final androidx.appcompat.widget.SwitchCompat horizontalReverse;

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
   * EditText ID is R.id.speed
   */
  @NonNull
  public final EditText speed;

  /**
   * A switch that has two states: on or off.
   * <p>
   * SwitchCompat ID is R.id.vertical_reverse
   */
  @NonNull
  public final androidx.appcompat.widget.SwitchCompat verticalReverse;

  /**
   * A switch that has two states: on or off.
   * <p>
   * SwitchCompat ID is R.id.zoom_switch
   */
  @NonNull
  public final androidx.appcompat.widget.SwitchCompat zoomSwitch;

  /**
   * Only bind() calls this constructor. It stores references without checks and relies on bind()
   * having rejected every null.
   */
  private TvPtzSettingsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull android.widget.Button btnNegative, @NonNull android.widget.Button btnPositive,
      @NonNull LinearLayout buttonLayout, @NonNull TextView dialogTitle,
      @NonNull androidx.appcompat.widget.SwitchCompat horizontalReverse, @NonNull LinearLayout mainLayout,
      @NonNull EditText speed, @NonNull androidx.appcompat.widget.SwitchCompat verticalReverse,
      @NonNull androidx.appcompat.widget.SwitchCompat zoomSwitch) {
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

  @NonNull
  public static TvPtzSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPtzSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the inflater returns the dialog root itself. The parent only
    // provides layout params.
    View root = inflater.inflate(R.layout.tv_ptz_settings_dialog, parent, false);
    // Passing true with a null parent throws NullPointerException on the addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPtzSettingsDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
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

      // Lookups run in field-name order. If several views are missing, horizontal_reverse is
      // reported before speed or the later switches.
      id = R.id.horizontal_reverse;
      androidx.appcompat.widget.SwitchCompat horizontalReverse = ViewBindings.findChildViewById(rootView, id);
      if (horizontalReverse == null) {
        break missingId;
      }

      // The root is cast, not looked up. A root of another type throws ClassCastException after
      // the five lookups above have succeeded.
      LinearLayout mainLayout = (LinearLayout) rootView;

      // speed is bound as an EditText. Only the view type is enforced here, not the kind of text
      // it accepts.
      id = R.id.speed;
      EditText speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.vertical_reverse;
      androidx.appcompat.widget.SwitchCompat verticalReverse = ViewBindings.findChildViewById(rootView, id);
      if (verticalReverse == null) {
        break missingId;
      }

      id = R.id.zoom_switch;
      androidx.appcompat.widget.SwitchCompat zoomSwitch = ViewBindings.findChildViewById(rootView, id);
      if (zoomSwitch == null) {
        break missingId;
      }

      // All eight children are required, plus the root passed twice as rootView and mainLayout.
      return new TvPtzSettingsDialogBinding((LinearLayout) rootView, btnNegative, btnPositive,
          buttonLayout, dialogTitle, horizontalReverse, mainLayout, speed, verticalReverse,
          zoomSwitch);
    }
    // Reached only through a break, so id holds the failed lookup's constant.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
