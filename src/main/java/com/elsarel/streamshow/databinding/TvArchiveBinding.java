/*
 * Binds the tv_archive layout, a LinearLayout root holding a delete text, a RecyclerView, a menu,
 * a title and a view text. inflate creates the tree detached, optionally adds it to a parent and
 * calls bind. bind looks up the five child IDs in a fixed order and stops at the first one
 * missing. It then throws with that view's resource name. The root is also exposed as
 * streamListLayout.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class TvArchiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView delete;

  @NonNull
  public final RecyclerView itemsView;

  @NonNull
  public final LinearLayout menu;

  @NonNull
  public final LinearLayout streamListLayout;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView view;

  private TvArchiveBinding(@NonNull LinearLayout rootView, @NonNull TextView delete,
      @NonNull RecyclerView itemsView, @NonNull LinearLayout menu,
      @NonNull LinearLayout streamListLayout, @NonNull TextView title, @NonNull TextView view) {
    this.rootView = rootView;
    this.delete = delete;
    this.itemsView = itemsView;
    this.menu = menu;
    this.streamListLayout = streamListLayout;
    this.title = title;
    this.view = view;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvArchiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvArchiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the optional addView below is the only attachment.
    View root = inflater.inflate(R.layout.tv_archive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvArchiveBinding bind(@NonNull View rootView) {
    // The ID of the view being looked up is kept so a missing one can be reported.
    int id;
    // Any failed lookup breaks out of this labeled block past the return, so the constructor runs
    // only once every required view is found.
    missingId: {
      id = R.id.delete;
      // findChildViewById searches within rootView's descendants, so views nested inside menu or
      // other containers are still found.
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.items_view;
      RecyclerView itemsView = ViewBindings.findChildViewById(rootView, id);
      if (itemsView == null) {
        break missingId;
      }

      id = R.id.menu;
      LinearLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      // streamListLayout is the root itself, so it cannot be missing. A root that is not a
      // LinearLayout throws ClassCastException here instead.
      LinearLayout streamList = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Because lookups run in this order, a layout lacking both title and view reports only
      // title.
      id = R.id.view;
      TextView view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      return new TvArchiveBinding((LinearLayout) rootView, delete, itemsView, menu, streamList,
          title, view);
    }
    // This yields the full resource name, e.g. "com.elsarel.streamshow:id/title" when the
    // title view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, so callers that want to handle it must
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
