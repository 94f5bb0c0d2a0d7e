/*
 * Binds one row of the preset_tour_item layout: a name text and four image views for edit, pause,
 * play and remove. A row comes from inflate, which passes the inflated root to bind, or from bind
 * called directly on an existing view. bind resolves each child by id and fails fast on the first
 * one that is absent.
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

public final class PresetTourItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView edit;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView pause;

  @NonNull
  public final ImageView play;

  @NonNull
  public final ImageView remove;

  /**
   * Private, so every instance comes from bind with all five children already checked for null.
   */
  private PresetTourItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView edit,
      @NonNull TextView name, @NonNull ImageView pause, @NonNull ImageView play,
      @NonNull ImageView remove) {
    this.rootView = rootView;
    this.edit = edit;
    this.name = name;
    this.pause = pause;
    this.play = play;
    this.remove = remove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresetTourItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresetTourItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards. With attachToParent true the parent must be
    // non-null. With a null parent and false, the root has no container layout params.
    View root = inflater.inflate(R.layout.preset_tour_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresetTourItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The order of the lookups decides which id is reported. With both pause and play absent, only
    // pause is named, because the break happens there.
    missingId: {
      id = R.id.edit;
      ImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.pause;
      ImageView pause = ViewBindings.findChildViewById(rootView, id);
      if (pause == null) {
        break missingId;
      }

      id = R.id.play;
      ImageView play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.remove;
      ImageView remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      return new PresetTourItemBinding((LinearLayout) rootView, edit, name, pause, play, remove);
    }
    // getResourceName resolves id through the root's own resources, so the message shows the
    // resource name rather than the integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
