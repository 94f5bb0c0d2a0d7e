/*
 * Wraps the streamview_empty layout, whose root is a RelativeLayout, in a typed handle. The handle
 * can come from inflating the layout or from an existing view built from it. Both inflate
 * overloads end in bind. The binding keeps only the root and nothing else.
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

public final class StreamviewEmptyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  private StreamviewEmptyBinding(@NonNull RelativeLayout rootView,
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
  public static StreamviewEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamviewEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach the root, so it is added to parent below only when asked.
    // With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.streamview_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamviewEmptyBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself serves as container, so container and getRoot() hand out the same object. A
    // root that is not a RelativeLayout throws ClassCastException here.
    RelativeLayout container = (RelativeLayout) rootView;

    return new StreamviewEmptyBinding((RelativeLayout) rootView, container);
  }
}
