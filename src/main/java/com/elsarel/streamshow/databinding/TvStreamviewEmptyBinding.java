/*
 * Inflates or wraps the tv_streamview_empty layout, whose root RelativeLayout is the only view it
 * exposes. bind performs no child lookups: it rejects a null root, casts it, and stores that one
 * object as both rootView and container, so any RelativeLayout is accepted whatever it contains.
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

public final class TvStreamviewEmptyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  private TvStreamviewEmptyBinding(@NonNull RelativeLayout rootView,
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
  public static TvStreamviewEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvStreamviewEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the new root, not parent, is returned; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.tv_streamview_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvStreamviewEmptyBinding bind(@NonNull View rootView) {
    // Casting null does not throw in Java, so without this check a null root would produce a
    // binding whose @NonNull fields hold null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RelativeLayout throws ClassCastException here.
    RelativeLayout container = (RelativeLayout) rootView;

    return new TvStreamviewEmptyBinding((RelativeLayout) rootView, container);
  }
}
