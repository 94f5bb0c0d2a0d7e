/*
 * Binds the stream_audio_layout layout and exposes one image button for audio. inflate creates the
 * view, and bind finds the button by id, throwing with its resource name if it is absent.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class StreamAudioLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton audioButton;

  private StreamAudioLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton audioButton) {
    this.rootView = rootView;
    this.audioButton = audioButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StreamAudioLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamAudioLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches only when attachToParent is true, which then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.stream_audio_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamAudioLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // With a single required child, any missing-view exception from bind names audio_button.
    missingId: {
      id = R.id.audio_button;
      ImageButton audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this unchecked cast to succeed.
      return new StreamAudioLayoutBinding((LinearLayout) rootView, audioButton);
    }
    // getResourceName converts the integer id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
