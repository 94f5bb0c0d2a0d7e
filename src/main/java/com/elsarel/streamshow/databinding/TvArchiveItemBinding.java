/*
 * Binds one tv_archive_item row. Its LinearLayout root is exposed as mainLayout and holds a
 * divider, an icon, a name text, a select image and a size text. bind fetches the five child views
 * by ID in turn and abandons at the first absent one, naming its resource in the exception.
 * inflate builds the row detached, adds it to a parent if requested, then binds it.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class TvArchiveItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View divider2;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView select;

  @NonNull
  public final TextView size;

  private TvArchiveItemBinding(@NonNull LinearLayout rootView, @NonNull View divider2,
      @NonNull ImageView icon, @NonNull LinearLayout mainLayout, @NonNull TextView name,
      @NonNull ImageView select, @NonNull TextView size) {
    this.rootView = rootView;
    this.divider2 = divider2;
    this.icon = icon;
    this.mainLayout = mainLayout;
    this.name = name;
    this.select = select;
    this.size = size;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvArchiveItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvArchiveItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated detached. The addView below adds it to parent only when attachToParent
    // is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.tv_archive_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvArchiveItemBinding bind(@NonNull View rootView) {
    // The ID of the view being looked up is kept so a missing one can be reported.
    int id;
    missingId: {
      // divider2 is typed as a plain View, so a view of any class with this ID satisfies the
      // lookup.
      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.icon;
      // The ImageView type comes from the assignment. A view with this ID of another class fails
      // with ClassCastException rather than taking the missing-view path.
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // mainLayout is the root itself rather than a child, so no lookup or missing-ID check
      // applies to it.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.select;
      ImageView select = ViewBindings.findChildViewById(rootView, id);
      if (select == null) {
        break missingId;
      }

      // size is checked last, so it is reported only when the four earlier views are all present.
      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      return new TvArchiveItemBinding((LinearLayout) rootView, divider2, icon, main, name, select,
          size);
    }
    // This gives a name such as "com.elsarel.streamshow:id/size" when the size view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown NullPointerException carries the first missing ID in lookup order, not a list of
    // all missing ones.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
