/*
 * Binds the tv_stream_add layout, a form whose children mix text fields, buttons and SwitchCompat
 * toggles, to typed fields. The inflate overloads create the tree and pass its root to bind. bind
 * finds all 28 named children in a fixed sequence and hands them to the private constructor. If a
 * child is absent, the block is left early and the id recorded in the shared local becomes the
 * exception message. The object then only holds these references; it keeps no state of its own and
 * changes nothing in the views.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

/**
 * The only way to obtain an instance is bind, because the constructor is private. Every public
 * field is therefore set, final and non-null for the life of the object.
 */
public final class TvStreamAddBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchCompat audio;

  @NonNull
  public final TextView brand;

  @NonNull
  public final TextView channel;

  @NonNull
  public final LinearLayout channelLayout;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView find;

  @NonNull
  public final TextView highQualityUrl;

  @NonNull
  public final Button highTestButton;

  @NonNull
  public final TextView ipAddress;

  @NonNull
  public final Button load;

  @NonNull
  public final TextView lowQualityUrl;

  @NonNull
  public final Button lowTestButton;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout menu;

  @NonNull
  public final LinearLayout onvifLayout;

  @NonNull
  public final TextView password;

  /**
   * bind requires the view under password_layout to be a TextView or a subclass of it, because the
   * field and the lookup use that type.
   */
  @NonNull
  public final TextView passwordLayout;

  @NonNull
  public final TextView port;

  @NonNull
  public final TextView protocol;

  @NonNull
  public final LinearLayout protocolLayout;

  @NonNull
  public final SwitchCompat rtspTcp;

  @NonNull
  public final TextView save;

  @NonNull
  public final Button showHidePassword;

  @NonNull
  public final SwitchCompat showOnMonitor;

  @NonNull
  public final TextView streamGroup;

  @NonNull
  public final TextView streamName;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView username;

  /**
   * Takes 29 views in the exact order bind passes them. Several adjacent parameters share a type,
   * for example password and passwordLayout, so a reordering would compile yet bind the wrong
   * widgets.
   */
  private TvStreamAddBinding(@NonNull ScrollView rootView, @NonNull SwitchCompat audio,
      @NonNull TextView brand, @NonNull TextView channel, @NonNull LinearLayout channelLayout,
      @NonNull TextView delete, @NonNull TextView find, @NonNull TextView highQualityUrl,
      @NonNull Button highTestButton, @NonNull TextView ipAddress, @NonNull Button load,
      @NonNull TextView lowQualityUrl, @NonNull Button lowTestButton,
      @NonNull LinearLayout mainLayout, @NonNull LinearLayout menu,
      @NonNull LinearLayout onvifLayout, @NonNull TextView password,
      @NonNull TextView passwordLayout, @NonNull TextView port, @NonNull TextView protocol,
      @NonNull LinearLayout protocolLayout, @NonNull SwitchCompat rtspTcp, @NonNull TextView save,
      @NonNull Button showHidePassword, @NonNull SwitchCompat showOnMonitor,
      @NonNull TextView streamGroup, @NonNull TextView streamName, @NonNull TextView title,
      @NonNull TextView username) {
    this.rootView = rootView;
    this.audio = audio;
    this.brand = brand;
    this.channel = channel;
    this.channelLayout = channelLayout;
    this.delete = delete;
    this.find = find;
    this.highQualityUrl = highQualityUrl;
    this.highTestButton = highTestButton;
    this.ipAddress = ipAddress;
    this.load = load;
    this.lowQualityUrl = lowQualityUrl;
    this.lowTestButton = lowTestButton;
    this.mainLayout = mainLayout;
    this.menu = menu;
    this.onvifLayout = onvifLayout;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.port = port;
    this.protocol = protocol;
    this.protocolLayout = protocolLayout;
    this.rtspTcp = rtspTcp;
    this.save = save;
    this.showHidePassword = showHidePassword;
    this.showOnMonitor = showOnMonitor;
    this.streamGroup = streamGroup;
    this.streamName = streamName;
    this.title = title;
    this.username = username;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root that bind received, already typed as ScrollView.
    return rootView;
  }

  @NonNull
  public static TvStreamAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root carries no container layout
    // parameters until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvStreamAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always detached so that inflate returns the form's own root rather than the
    // parent, which bind needs. The parent, when given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.tv_stream_add, parent, false);
    // A true flag with a null parent reaches addView on null, so callers must supply a parent
    // whenever they ask for attachment.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvStreamAddBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The labelled block lets each failed lookup jump straight to the error path, with id already
    // holding the resource that was not found. Checks run top to bottom, so if both load and port
    // are missing, load is reported.
    missingId: {
      id = R.id.audio;
      // The generic lookup returns whatever view carries this id, and the assignment to
      // SwitchCompat checks its class at runtime.
      SwitchCompat audio = ViewBindings.findChildViewById(rootView, id);
      if (audio == null) {
        break missingId;
      }

      id = R.id.brand;
      TextView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.channel;
      TextView channel = ViewBindings.findChildViewById(rootView, id);
      if (channel == null) {
        break missingId;
      }

      id = R.id.channel_layout;
      LinearLayout channelLayout = ViewBindings.findChildViewById(rootView, id);
      if (channelLayout == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.find;
      TextView find = ViewBindings.findChildViewById(rootView, id);
      if (find == null) {
        break missingId;
      }

      id = R.id.high_quality_url;
      TextView highQualityUrl = ViewBindings.findChildViewById(rootView, id);
      if (highQualityUrl == null) {
        break missingId;
      }

      id = R.id.high_test_button;
      Button highTestButton = ViewBindings.findChildViewById(rootView, id);
      if (highTestButton == null) {
        break missingId;
      }

      id = R.id.ip_address;
      TextView ipAddress = ViewBindings.findChildViewById(rootView, id);
      if (ipAddress == null) {
        break missingId;
      }

      id = R.id.load;
      Button load = ViewBindings.findChildViewById(rootView, id);
      if (load == null) {
        break missingId;
      }

      id = R.id.low_quality_url;
      TextView lowQualityUrl = ViewBindings.findChildViewById(rootView, id);
      if (lowQualityUrl == null) {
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

      id = R.id.menu;
      LinearLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.onvif_layout;
      LinearLayout onvifLayout = ViewBindings.findChildViewById(rootView, id);
      if (onvifLayout == null) {
        break missingId;
      }

      id = R.id.password;
      TextView password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextView passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.port;
      TextView port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.protocol;
      TextView protocol = ViewBindings.findChildViewById(rootView, id);
      if (protocol == null) {
        break missingId;
      }

      id = R.id.protocol_layout;
      LinearLayout protocolLayout = ViewBindings.findChildViewById(rootView, id);
      if (protocolLayout == null) {
        break missingId;
      }

      id = R.id.rtsp_tcp;
      SwitchCompat rtspTcp = ViewBindings.findChildViewById(rootView, id);
      if (rtspTcp == null) {
        break missingId;
      }

      id = R.id.save;
      TextView save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.show_hide_password;
      Button showHidePassword = ViewBindings.findChildViewById(rootView, id);
      if (showHidePassword == null) {
        break missingId;
      }

      id = R.id.show_on_monitor;
      SwitchCompat showOnMonitor = ViewBindings.findChildViewById(rootView, id);
      if (showOnMonitor == null) {
        break missingId;
      }

      id = R.id.stream_group;
      TextView streamGroup = ViewBindings.findChildViewById(rootView, id);
      if (streamGroup == null) {
        break missingId;
      }

      id = R.id.stream_name;
      TextView streamName = ViewBindings.findChildViewById(rootView, id);
      if (streamName == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Runs only when all lookups succeeded; the ScrollView cast is the last check and throws
      // ClassCastException if the root is of another class.
      return new TvStreamAddBinding((ScrollView) rootView, audio, brand, channel, channelLayout,
          delete, find, highQualityUrl, highTestButton, ipAddress, load, lowQualityUrl,
          lowTestButton, mainLayout, menu, onvifLayout, password, passwordLayout, port, protocol,
          protocolLayout, rtspTcp, save, showHidePassword, showOnMonitor, streamGroup, streamName,
          title, username);
    }
    // Resolves the id saved before the break into its resource name, so the failure message points
    // at the exact layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Binding is all or nothing: no instance is created when any required view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
