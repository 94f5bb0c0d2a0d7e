/*
 * Gives typed access to the stream list screen, whose root is a LinearLayout. It holds a search
 * row with its text field and close icon, plus a RecyclerView of items. inflate inflates the
 * layout and passes its root to bind. bind finds the four children in order and either builds the
 * holder or throws, naming the first missing one.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class FragmentStreamListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView findClose;

  @NonNull
  public final LinearLayout findLayout;

  @NonNull
  public final EditText findString;

  @NonNull
  public final RecyclerView presetItemsView;

  /**
   * Private, so only bind, after all four lookups succeed, can create an instance.
   */
  private FragmentStreamListBinding(@NonNull LinearLayout rootView, @NonNull ImageView findClose,
      @NonNull LinearLayout findLayout, @NonNull EditText findString,
      @NonNull RecyclerView presetItemsView) {
    this.rootView = rootView;
    this.findClose = findClose;
    this.findLayout = findLayout;
    this.findString = findString;
    this.presetItemsView = presetItemsView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStreamListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStreamListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root afterwards, so bind gets the layout's own root even when
    // a parent is given.
    View root = inflater.inflate(R.layout.fragment_stream_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStreamListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its ID so the exception below can name it.
    int id;
    // Checks run find_close, find_layout, find_string, then preset_items_view. If several are
    // missing, the earliest one is reported.
    missingId: {
      id = R.id.find_close;
      ImageView findClose = ViewBindings.findChildViewById(rootView, id);
      if (findClose == null) {
        break missingId;
      }

      id = R.id.find_layout;
      LinearLayout findLayout = ViewBindings.findChildViewById(rootView, id);
      if (findLayout == null) {
        break missingId;
      }

      id = R.id.find_string;
      EditText findString = ViewBindings.findChildViewById(rootView, id);
      if (findString == null) {
        break missingId;
      }

      id = R.id.preset_items_view;
      RecyclerView presetItemsView = ViewBindings.findChildViewById(rootView, id);
      if (presetItemsView == null) {
        break missingId;
      }

      // rootView must itself be a LinearLayout, or this cast throws after the children are found.
      return new FragmentStreamListBinding((LinearLayout) rootView, findClose, findLayout,
          findString, presetItemsView);
    }
    // The resource name of the failed ID goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
