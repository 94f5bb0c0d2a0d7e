/*
 * Gives typed access to one spot row of the preset_tour_spot layout: a checkbox and an editable
 * stay time. inflate builds the row and bind resolves both children by id. If one is absent, bind
 * throws with that id's name instead of returning a partial binding.
 */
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

public final class PresetTourSpotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox spot;

  @NonNull
  public final EditText stayTime;

  private PresetTourSpotBinding(@NonNull LinearLayout rootView, @NonNull CheckBox spot,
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
  public static PresetTourSpotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresetTourSpotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent passed here only shapes the root's layout params. The root is attached by addView
    // when attachToParent is true, so that case needs a non-null parent.
    View root = inflater.inflate(R.layout.preset_tour_spot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresetTourSpotBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // spot is checked before stayTime, so a row missing both reports spot.
    missingId: {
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

      // This cast has no check and requires the layout root to be a LinearLayout.
      return new PresetTourSpotBinding((LinearLayout) rootView, spot, stayTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
