package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

// A ViewBinding implementation for R.layout.tv_preset_tour_spot layout.
public final class TvPresetTourSpotBinding implements ViewBinding {
  /**
   * There is no separate field for the root. getRoot() is the only way to reach it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A button that has two states: checked or unchecked.
   * <p>
   * CheckBox ID is R.id.spot
   */
  @NonNull
  public final CheckBox spot;

  /**
   * An edit text capable of receiving text as an input.
   * <p>
   * EditText ID is R.id.stay_time
   */
  @NonNull
  public final EditText stayTime;

  private TvPresetTourSpotBinding(@NonNull LinearLayout rootView, @NonNull CheckBox spot,
      @NonNull EditText stayTime) {
    this.rootView = rootView;
    this.spot = spot;
    this.stayTime = stayTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvPresetTourSpotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvPresetTourSpotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tv_preset_tour_spot, parent, false);
    // Passing true with a null parent throws NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvPresetTourSpotBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    missingId: {
      // Both children are required. A row missing either the checkbox or the stay-time field
      // cannot be bound.
      id = R.id.spot;
      CheckBox spot = ViewBindings.findChildViewById(rootView, id);
      if (spot == null) {
        break missingId;
      }

      id = R.id.stay_time;
      EditText stayTime = ViewBindings.findChildViewById(rootView, id);
      if (stayTime == null) {
        break missingId;
      }

      // The root cast happens only here, after both lookups. A wrong root type therefore surfaces
      // after the ids are confirmed present.
      return new TvPresetTourSpotBinding((LinearLayout) rootView, spot, stayTime);
    }
    // id names whichever of the two lookups returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
