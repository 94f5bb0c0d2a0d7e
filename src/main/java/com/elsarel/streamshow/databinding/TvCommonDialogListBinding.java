/*
 * Binds the tv_common_dialog_list layout, a LinearLayout root with two Buttons, a button
 * container, a title text and a RecyclerView. inflate builds the tree detached, adds it to the
 * parent only when asked, then calls bind. bind looks up the five child IDs in a fixed order. The
 * first one not found ends the lookup with an exception carrying its resource name. Unlike the
 * plain dialog binding, no field aliases the root.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class TvCommonDialogListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The fields are final and assigned once in the constructor, so a binding stays tied to the
   * views found when bind ran.
   */
  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final RecyclerView recycler;

  private TvCommonDialogListBinding(@NonNull LinearLayout rootView, @NonNull Button btnNegative,
      @NonNull Button btnPositive, @NonNull LinearLayout buttonLayout,
      @NonNull TextView dialogTitle, @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonLayout = buttonLayout;
    this.dialogTitle = dialogTitle;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvCommonDialogListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvCommonDialogListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, leaving attachment to the explicit addView below.
    View root = inflater.inflate(R.layout.tv_common_dialog_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvCommonDialogListBinding bind(@NonNull View rootView) {
    // The ID of the view being looked up is kept so a missing one can be reported.
    int id;
    // The labeled block gives the five lookups one exit to the error path. Only a full set of
    // views reaches the return.
    missingId: {
      id = R.id.btn_negative;
      // findChildViewById searches the root's descendants, so the buttons can sit inside
      // button_layout and still be found.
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

      // recycler is looked up last, so a layout missing both dialog_title and recycler reports
      // dialog_title.
      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      // The root's cast to LinearLayout happens here, after all lookups succeed, so a wrongly
      // typed root surfaces only once every child is present.
      return new TvCommonDialogListBinding((LinearLayout) rootView, btnNegative, btnPositive,
          buttonLayout, dialogTitle, recycler);
    }
    // This gives a name such as "com.elsarel.streamshow:id/recycler" when the list view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as NullPointerException, so callers handling a missing view must catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
