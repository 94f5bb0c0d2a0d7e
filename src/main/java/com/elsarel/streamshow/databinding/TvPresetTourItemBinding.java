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

// A ViewBinding implementation for R.layout.tv_preset_tour_item layout.
public final class TvPresetTourItemBinding implements ViewBinding {
  /**
   * Same object as item. Both come from casting the root in bind().
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * An image view.
   * <p>
   * ImageView ID is R.id.edit
   */
  @NonNull
  public final ImageView edit;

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
   * ImageView ID is R.id.pause
   */
  @NonNull
  public final ImageView pause;

  /**
   * An image view.
   * <p>
   * ImageView ID is R.id.play
   */
  @NonNull
  public final ImageView play;

  /**
   * An image view.
   * <p>
   * ImageView ID is R.id.remove
   */
  @NonNull
  public final ImageView remove;

  private TvPresetTourItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView edit,
      @NonNull LinearLayout item, @NonNull TextView name, @NonNull ImageView pause,
      @NonNull ImageView play, @NonNull ImageView remove) {
    this.rootView = rootView;
    this.edit = edit;
    this.item = item;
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
  public static TvPresetTourItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent params. When the item goes into a list container, prefer
    // the overload that takes the parent so the root's layout_* attributes apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPresetTourItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tv_preset_tour_item, parent, false);
    // Attaching after inflation keeps bind() working on the item root. Passing true with a null
    // parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPresetTourItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // edit comes first in field-name order, so it is checked before the root cast. A missing
      // edit is reported even when the root has the wrong type.
      id = R.id.edit;
      ImageView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      // The root is not looked up by id. It is cast, and a non-LinearLayout root throws
      // ClassCastException here.
      LinearLayout item = (LinearLayout) rootView;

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

      // The root is passed twice, as rootView and as item.
      return new TvPresetTourItemBinding((LinearLayout) rootView, edit, item, name, pause, play,
          remove);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
