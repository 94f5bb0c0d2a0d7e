/*
 * Provides a typed handle on the streamview_single layout. The handle's only view is its
 * RelativeLayout root, which is exposed both by getRoot() and as container. inflate creates the
 * tree detached, adds it to the parent when attachToParent is set, and then calls bind.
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

public final class StreamviewSingleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  private StreamviewSingleBinding(@NonNull RelativeLayout rootView,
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
  public static StreamviewSingleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamviewSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent supply layout parameters. The view is
    // only added by the explicit addView that follows.
    View root = inflater.inflate(R.layout.streamview_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamviewSingleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here: container is the root cast to RelativeLayout, so this cast is
    // the one check besides the null test.
    RelativeLayout container = (RelativeLayout) rootView;

    return new StreamviewSingleBinding((RelativeLayout) rootView, container);
  }
}
