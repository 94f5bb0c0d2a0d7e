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

// A ViewBinding implementation for R.layout.tv_preset_dialog layout.
public final class TvPresetDialogBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind() passes the same LinearLayout as mainLayout, so both fields
   * refer to one view.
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
   * An edit text capable of receiving text as an input.
   * <p>
   * EditText ID is R.id.dialog_text
   */
  @NonNull
  public final EditText dialogText;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.dialog_title
   */
  @NonNull
  public final TextView dialogTitle;

  /**
   * A layout element used as a container to align elements.
   * <p>
   * Same view as the root.
   */
  @NonNull
  public final LinearLayout mainLayout;

  private TvPresetDialogBinding(@NonNull LinearLayout rootView, @NonNull android.widget.Button btnNegative,
      @NonNull android.widget.Button btnPositive, @NonNull LinearLayout buttonLayout,
      @NonNull EditText dialogText, @NonNull TextView dialogTitle,
      @NonNull LinearLayout mainLayout) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonLayout = buttonLayout;
    this.dialogText = dialogText;
    this.dialogTitle = dialogTitle;
    this.mainLayout = mainLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPresetDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_* attributes have no container to resolve against, and
    // the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPresetDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach off, so that inflate returns the layout's root rather than the
    // parent. bind() needs that root. The parent only supplies layout params, and attaching is
    // done below.
    View root = inflater.inflate(R.layout.tv_preset_dialog, parent, false);
    // Passing true with a null parent throws NullPointerException on the addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPresetDialogBinding bind(@NonNull View rootView) {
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

      id = R.id.dialog_text;
      EditText dialogText = ViewBindings.findChildViewById(rootView, id);
      if (dialogText == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The root has no id lookup and is cast directly. A root that is not a LinearLayout throws
      // ClassCastException, but only after the five children above were all found.
      LinearLayout mainLayout = (LinearLayout) rootView;

      return new TvPresetDialogBinding((LinearLayout) rootView, btnNegative, btnPositive,
          buttonLayout, dialogText, dialogTitle, mainLayout);
    }
    // id still holds the constant whose lookup failed, so the message names that view's resource
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
