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

// A ViewBinding implementation for R.layout.tv_preset_item layout.
public final class TvPresetItemBinding implements ViewBinding {
  /**
   * Same object as item. Both come from casting the root in bind().
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A layout element.
   * <p>
   * Same view as the root.
   */
  @NonNull
  public final LinearLayout item;

  /**
   * A text view.
   * <p>
   * TextView ID is R.id.name
   */
  @NonNull
  public final TextView name;

  /**
   * An image view.
   * <p>
   * ImageView ID is R.id.remove
   */
  @NonNull
  public final ImageView remove;

  /**
   * An image view.
   * <p>
   * ImageView ID is R.id.rename
   */
  @NonNull
  public final ImageView rename;

  private TvPresetItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout item,
      @NonNull TextView name, @NonNull ImageView remove, @NonNull ImageView rename) {
    this.rootView = rootView;
    this.item = item;
    this.name = name;
    this.remove = remove;
    this.rename = rename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPresetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPresetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tv_preset_item, parent, false);
    // Attaching happens after inflation so that bind() receives the item root. Passing true with a
    // null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPresetItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // This cast runs before any lookup. A root of another type therefore fails with
      // ClassCastException instead of a missing-id error.
      LinearLayout item = (LinearLayout) rootView;

      id = R.id.name;
      // In this layout R.id.name must be a TextView. A view of an unrelated type under that id
      // fails the cast when assigned.
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.remove;
      ImageView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.rename;
      ImageView rename = ViewBindings.findChildViewById(rootView, id);
      if (rename == null) {
        break missingId;
      }

      return new TvPresetItemBinding((LinearLayout) rootView, item, name, remove, rename);
    }
    // Reached only through a break, with id set to the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
