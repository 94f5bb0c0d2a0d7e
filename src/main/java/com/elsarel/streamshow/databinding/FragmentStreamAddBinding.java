/*
 * Gives typed access to the child views of the stream-add screen, whose root is a ScrollView, so
 * callers avoid repeated ID lookups. Instances come from inflate, which inflates the layout and
 * passes its root to bind. bind finds each required child by ID in a fixed order. It then either
 * builds the holder or throws an exception naming the first child it could not find. Every field
 * is final and set once, so an instance always describes a single inflated view tree, and getRoot
 * hands that tree back for display.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentStreamAddBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it already typed as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchCompat audio;

  @NonNull
  public final TextInputEditText brand;

  @NonNull
  public final TextInputEditText channel;

  /**
   * Each TextInputLayout wrapper is held apart from the edit field inside it, and bind looks it up
   * by its own ID.
   */
  @NonNull
  public final TextInputLayout channelLayout;

  @NonNull
  public final TextInputEditText highQualityUrl;

  @NonNull
  public final TextInputLayout highQualityUrlLayout;

  @NonNull
  public final Button highTestButton;

  @NonNull
  public final TextInputEditText ipAddress;

  @NonNull
  public final TextInputLayout ipAddressLayout;

  @NonNull
  public final Button load;

  @NonNull
  public final TextInputEditText lowQualityUrl;

  @NonNull
  public final TextInputLayout lowQualityUrlLayout;

  @NonNull
  public final Button lowTestButton;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout onvifLayout;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextInputEditText port;

  @NonNull
  public final TextInputLayout portLayout;

  @NonNull
  public final TextInputEditText protocol;

  @NonNull
  public final TextInputLayout protocolLayout;

  @NonNull
  public final SwitchCompat rtspTcp;

  @NonNull
  public final SwitchCompat showOnMonitor;

  @NonNull
  public final TextInputEditText streamGroup;

  @NonNull
  public final TextInputEditText streamName;

  @NonNull
  public final TextInputEditText username;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private FragmentStreamAddBinding(@NonNull ScrollView rootView, @NonNull SwitchCompat audio,
      @NonNull TextInputEditText brand, @NonNull TextInputEditText channel,
      @NonNull TextInputLayout channelLayout, @NonNull TextInputEditText highQualityUrl,
      @NonNull TextInputLayout highQualityUrlLayout, @NonNull Button highTestButton,
      @NonNull TextInputEditText ipAddress, @NonNull TextInputLayout ipAddressLayout,
      @NonNull Button load, @NonNull TextInputEditText lowQualityUrl,
      @NonNull TextInputLayout lowQualityUrlLayout, @NonNull Button lowTestButton,
      @NonNull LinearLayout mainLayout, @NonNull LinearLayout onvifLayout,
      @NonNull TextInputEditText password, @NonNull TextInputLayout passwordLayout,
      @NonNull TextInputEditText port, @NonNull TextInputLayout portLayout,
      @NonNull TextInputEditText protocol, @NonNull TextInputLayout protocolLayout,
      @NonNull SwitchCompat rtspTcp, @NonNull SwitchCompat showOnMonitor,
      @NonNull TextInputEditText streamGroup, @NonNull TextInputEditText streamName,
      @NonNull TextInputEditText username) {
    this.rootView = rootView;
    this.audio = audio;
    this.brand = brand;
    this.channel = channel;
    this.channelLayout = channelLayout;
    this.highQualityUrl = highQualityUrl;
    this.highQualityUrlLayout = highQualityUrlLayout;
    this.highTestButton = highTestButton;
    this.ipAddress = ipAddress;
    this.ipAddressLayout = ipAddressLayout;
    this.load = load;
    this.lowQualityUrl = lowQualityUrl;
    this.lowQualityUrlLayout = lowQualityUrlLayout;
    this.lowTestButton = lowTestButton;
    this.mainLayout = mainLayout;
    this.onvifLayout = onvifLayout;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.port = port;
    this.portLayout = portLayout;
    this.protocol = protocol;
    this.protocolLayout = protocolLayout;
    this.rtspTcp = rtspTcp;
    this.showOnMonitor = showOnMonitor;
    this.streamGroup = streamGroup;
    this.streamName = streamName;
    this.username = username;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStreamAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's own layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStreamAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching. LayoutInflater returns the parent rather than the new
    // root when it attaches, so bind would receive the wrong view.
    View root = inflater.inflate(R.layout.fragment_stream_add, parent, false);
    // A caller passing true must also pass a non-null parent, because the view is added to it
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStreamAddBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out
    // with its ID so the exception below can name it.
    int id;
    // The only exit from this block that does not throw is the return at its end. Falling out of
    // it means a lookup failed, and id still holds that view's ID.
    missingId: {
      // The order of lookups sets which ID the exception reports. For example, if both brand and
      // port are absent, brand is reported because it is checked first.
      id = R.id.audio;
      // findChildViewById searches the views below rootView and returns null when none carries the
      // ID.
      SwitchCompat audio = ViewBindings.findChildViewById(rootView, id);
      if (audio == null) {
        break missingId;
      }

      id = R.id.brand;
      TextInputEditText brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.channel;
      TextInputEditText channel = ViewBindings.findChildViewById(rootView, id);
      if (channel == null) {
        break missingId;
      }

      id = R.id.channel_layout;
      TextInputLayout channelLayout = ViewBindings.findChildViewById(rootView, id);
      if (channelLayout == null) {
        break missingId;
      }

      id = R.id.high_quality_url;
      TextInputEditText highQualityUrl = ViewBindings.findChildViewById(rootView, id);
      if (highQualityUrl == null) {
        break missingId;
      }

      id = R.id.high_quality_url_layout;
      TextInputLayout highQualityUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (highQualityUrlLayout == null) {
        break missingId;
      }

      id = R.id.high_test_button;
      Button highTestButton = ViewBindings.findChildViewById(rootView, id);
      if (highTestButton == null) {
        break missingId;
      }

      id = R.id.ip_address;
      TextInputEditText ipAddress = ViewBindings.findChildViewById(rootView, id);
      if (ipAddress == null) {
        break missingId;
      }

      id = R.id.ip_address_layout;
      TextInputLayout ipAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (ipAddressLayout == null) {
        break missingId;
      }

      id = R.id.load;
      Button load = ViewBindings.findChildViewById(rootView, id);
      if (load == null) {
        break missingId;
      }

      id = R.id.low_quality_url;
      TextInputEditText lowQualityUrl = ViewBindings.findChildViewById(rootView, id);
      if (lowQualityUrl == null) {
        break missingId;
      }

      id = R.id.low_quality_url_layout;
      TextInputLayout lowQualityUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (lowQualityUrlLayout == null) {
        break missingId;
      }

      id = R.id.low_test_button;
      Button lowTestButton = ViewBindings.findChildViewById(rootView, id);
      if (lowTestButton == null) {
        break missingId;
      }

      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.onvif_layout;
      LinearLayout onvifLayout = ViewBindings.findChildViewById(rootView, id);
      if (onvifLayout == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.port;
      TextInputEditText port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.port_layout;
      TextInputLayout portLayout = ViewBindings.findChildViewById(rootView, id);
      if (portLayout == null) {
        break missingId;
      }

      id = R.id.protocol;
      TextInputEditText protocol = ViewBindings.findChildViewById(rootView, id);
      if (protocol == null) {
        break missingId;
      }

      id = R.id.protocol_layout;
      TextInputLayout protocolLayout = ViewBindings.findChildViewById(rootView, id);
      if (protocolLayout == null) {
        break missingId;
      }

      id = R.id.rtsp_tcp;
      SwitchCompat rtspTcp = ViewBindings.findChildViewById(rootView, id);
      if (rtspTcp == null) {
        break missingId;
      }

      id = R.id.show_on_monitor;
      SwitchCompat showOnMonitor = ViewBindings.findChildViewById(rootView, id);
      if (showOnMonitor == null) {
        break missingId;
      }

      id = R.id.stream_group;
      TextInputEditText streamGroup = ViewBindings.findChildViewById(rootView, id);
      if (streamGroup == null) {
        break missingId;
      }

      id = R.id.stream_name;
      TextInputEditText streamName = ViewBindings.findChildViewById(rootView, id);
      if (streamName == null) {
        break missingId;
      }

      id = R.id.username;
      TextInputEditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The cast needs rootView itself to be a ScrollView. Any other root type throws
      // ClassCastException here, after every child has been found.
      return new FragmentStreamAddBinding((ScrollView) rootView, audio, brand, channel,
          channelLayout, highQualityUrl, highQualityUrlLayout, highTestButton, ipAddress,
          ipAddressLayout, load, lowQualityUrl, lowQualityUrlLayout, lowTestButton, mainLayout,
          onvifLayout, password, passwordLayout, port, portLayout, protocol, protocolLayout,
          rtspTcp, showOnMonitor, streamGroup, streamName, username);
    }
    // getResourceName turns the numeric ID into its package:type/name form, for example ending in
    // id/channel_layout when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a holder with some fields left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
