/*
 * Binds the dialog layout R.layout.group_dialog to typed fields. These include two
 * TextInputEditText inputs, three buttons and a ProgressBar. inflate creates the tree, optionally
 * adds it to a parent and passes it to bind. bind finds each required child by id in a fixed order
 * and either builds the binding or throws for the first one it cannot find.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;
import com.google.android.material.textfield.TextInputEditText;

public final class GroupDialogBinding implements ViewBinding {
  /**
   * This is the same object bind stores as mainLayout, because that field is the cast root rather
   * than a looked-up child.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputEditText proxy;

  @NonNull
  public final Button testButton;

  @NonNull
  public final LinearLayout viewLayout;

  /**
   * Arguments are matched by position. Four are Button and several are LinearLayout or
   * TextInputEditText, so a reordered list would still compile but would swap views between
   * fields.
   */
  private GroupDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnNegative,
      @NonNull Button btnPositive, @NonNull LinearLayout buttonLayout,
      @NonNull LinearLayout content, @NonNull TextView deviceName, @NonNull TextView dialogTitle,
      @NonNull LinearLayout mainLayout, @NonNull TextInputEditText name,
      @NonNull ProgressBar progressBar, @NonNull TextInputEditText proxy,
      @NonNull Button testButton, @NonNull LinearLayout viewLayout) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonLayout = buttonLayout;
    this.content = content;
    this.deviceName = deviceName;
    this.dialogTitle = dialogTitle;
    this.mainLayout = mainLayout;
    this.name = name;
    this.progressBar = progressBar;
    this.proxy = proxy;
    this.testButton = testButton;
    this.viewLayout = viewLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching; attaching, if requested, happens only through the
    // addView below. The parent is passed so the root can get layout params that suit the parent's
    // type.
    View root = inflater.inflate(R.layout.group_dialog, parent, false);
    // attachToParent set to true requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so a break leaves it naming the absent view. For example,
    // if btn_negative is found but btn_positive is not, id equals R.id.btn_positive at the throw,
    // and button_layout and every later id are never searched.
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

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The root is taken directly because the lookups search only its descendants. A root that is
      // not a LinearLayout fails here with ClassCastException.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.name;
      TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Unlike the other ids, this constant is camel case, and it must match the layout's id
      // exactly.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.proxy;
      TextInputEditText proxy = ViewBindings.findChildViewById(rootView, id);
      if (proxy == null) {
        break missingId;
      }

      id = R.id.test_button;
      Button testButton = ViewBindings.findChildViewById(rootView, id);
      if (testButton == null) {
        break missingId;
      }

      id = R.id.view_layout;
      LinearLayout viewLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewLayout == null) {
        break missingId;
      }

      // This is reached only when all 11 lookups found their views.
      return new GroupDialogBinding((LinearLayout) rootView, btnNegative, btnPositive, buttonLayout,
          content, deviceName, dialogTitle, mainLayout, name, progressBar, proxy, testButton,
          viewLayout);
    }
    // Yields the package:id/entry form, for example "com.elsarel.streamshow:id/proxy" when
    // proxy is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // This is reached only through a break. The exception is unchecked, so callers of inflate or
    // bind see it without any throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
