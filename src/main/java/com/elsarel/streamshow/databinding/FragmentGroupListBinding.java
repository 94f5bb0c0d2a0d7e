/*
 * Binds the fragment_group_list layout, whose top view is a CoordinatorLayout, to a holder with
 * one required RecyclerView reference. Both inflate overloads inflate the layout and pass its top
 * view to bind. bind looks the list up by id and either constructs the holder or throws with the
 * resource name of the missing id.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class FragmentGroupListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView presetItemsView;

  private FragmentGroupListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView presetItemsView) {
    this.rootView = rootView;
    this.presetItemsView = presetItemsView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false, so the returned view is the layout root rather than the parent.
    // Attaching happens afterwards, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_group_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.preset_items_view;
      // The search covers only the views below rootView, so the list must be a descendant of the
      // root and cannot be the root itself.
      RecyclerView presetItemsView = ViewBindings.findChildViewById(rootView, id);
      if (presetItemsView == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind receives a view that is not a
      // CoordinatorLayout.
      return new FragmentGroupListBinding((CoordinatorLayout) rootView, presetItemsView);
    }
    // The name comes from the id left by the failed lookup, which here can only be
    // preset_items_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
