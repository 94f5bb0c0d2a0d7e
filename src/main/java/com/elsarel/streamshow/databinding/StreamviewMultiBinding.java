/*
 * Gives typed access to the streamview_multi layout, whose root is a RelativeLayout. inflate
 * builds the view tree and, if asked, adds it to a parent. It then hands the root to bind, which
 * checks it for null and casts it. No lookups of child views are made.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elsarel.streamshow.R;

public final class StreamviewMultiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  private StreamviewMultiBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StreamviewMultiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamviewMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView call below, so the tree is never attached twice. Passing
    // true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.streamview_multi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamviewMultiBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // container is just the root under a second name, so both fields refer to one view. A root of
    // another layout type fails this cast.
    RelativeLayout container = (RelativeLayout) rootView;

    return new StreamviewMultiBinding((RelativeLayout) rootView, container);
  }
}
