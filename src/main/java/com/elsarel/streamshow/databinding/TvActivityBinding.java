/*
 * Binds the tv_activity layout, whose root is a FrameLayout. That root is returned by getRoot()
 * and also exposed as mainLayout. inflate creates the view detached, attaches it to the parent
 * only on request, then passes it to bind.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elsarel.streamshow.R;

public final class TvActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mainLayout;

  private TvActivityBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout mainLayout) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is kept detached here. The addView below is the only place it joins parent, which
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.tv_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvActivityBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // mainLayout is the root itself, not a child found by ID. The cast throws ClassCastException
    // if the root is not a FrameLayout.
    FrameLayout mainLayout = (FrameLayout) rootView;

    return new TvActivityBinding((FrameLayout) rootView, mainLayout);
  }
}
