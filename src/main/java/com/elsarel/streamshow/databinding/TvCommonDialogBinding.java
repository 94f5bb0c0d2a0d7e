/*
 * Binds the tv_common_dialog layout, a LinearLayout root with two Buttons, a button container,
 * dialog text and title, a ProgressBar and text and view containers. inflate creates the tree
 * detached, attaches it when requested and calls bind. bind resolves eight child IDs in a set
 * order, stopping at the first missing one to throw with its resource name. The root is also
 * exposed as mainLayout.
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

public final class TvCommonDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView dialogText;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout textLayout;

  @NonNull
  public final LinearLayout viewLayout;

  private TvCommonDialogBinding(@NonNull LinearLayout rootView, @NonNull Button btnNegative,
      @NonNull Button btnPositive, @NonNull LinearLayout buttonLayout,
      @NonNull TextView dialogText, @NonNull TextView dialogTitle, @NonNull LinearLayout mainLayout,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout textLayout,
      @NonNull LinearLayout viewLayout) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonLayout = buttonLayout;
    this.dialogText = dialogText;
    this.dialogTitle = dialogTitle;
    this.mainLayout = mainLayout;
    this.progressBar = progressBar;
    this.textLayout = textLayout;
    this.viewLayout = viewLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvCommonDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvCommonDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached means the explicit addView is the only attachment. A true attachToParent
    // with a null parent fails there.
    View root = inflater.inflate(R.layout.tv_common_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvCommonDialogBinding bind(@NonNull View rootView) {
    // The ID of the view being looked up is kept so a missing one can be reported.
    int id;
    // Every lookup that comes back null jumps past the constructor call to the shared error path
    // below the block.
    missingId: {
      id = R.id.btn_negative;
      // The generic return type is fixed by this declaration. A view with this ID that is not a
      // Button fails with ClassCastException rather than a missing-view report.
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

      id = R.id.dialog_text;
      TextView dialogText = ViewBindings.findChildViewById(rootView, id);
      if (dialogText == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // mainLayout is the root itself, so it needs no lookup. The cast fails if the root is not a
      // LinearLayout.
      LinearLayout main = (LinearLayout) rootView;

      // This ID is spelled progressBar, unlike the snake-case IDs around it. The layout must use
      // exactly that spelling for the lookup to succeed.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.text_layout;
      LinearLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      // view_layout is checked last, so it is reported only when all seven earlier views exist.
      id = R.id.view_layout;
      LinearLayout viewLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewLayout == null) {
        break missingId;
      }

      // The root is passed both as rootView and as mainLayout, so getRoot() and mainLayout refer
      // to one object.
      return new TvCommonDialogBinding((LinearLayout) rootView, btnNegative, btnPositive,
          buttonLayout, dialogText, dialogTitle, main, progressBar, textLayout, viewLayout);
    }
    // This gives a name such as "com.elsarel.streamshow:id/dialog_text" when that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
