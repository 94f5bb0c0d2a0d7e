/*
 * Wraps the tv_settings layout so callers reach its rows through typed fields instead of repeated
 * view lookups. Both inflate overloads build the view tree and pass its root to bind. bind can
 * also be called on a tree inflated elsewhere; it resolves every required child once and hands
 * them all to the private constructor. The object keeps no state beyond those references, and none
 * of them change after construction, so one instance stays tied to one view tree. A missing child
 * stops binding with an exception that names its resource id.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

/**
 * The constructor is private, so instances come only from bind, and every field refers to a view
 * found in the same tree.
 */
public final class TvSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView bootStart;

  @NonNull
  public final LinearLayout bootStartLayout;

  @NonNull
  public final TextView columns;

  @NonNull
  public final LinearLayout columnsLayout;

  @NonNull
  public final TextView debug;

  @NonNull
  public final LinearLayout debugLayout;

  @NonNull
  public final TextView fitVideo;

  @NonNull
  public final LinearLayout fitVideoLayout;

  @NonNull
  public final LinearLayout groupsLayout;

  @NonNull
  public final TextView groupsList;

  @NonNull
  public final TextView monitor;

  @NonNull
  public final LinearLayout monitorLayout;

  @NonNull
  public final LinearLayout optStreamsLayout;

  @NonNull
  public final TextView quality;

  @NonNull
  public final LinearLayout qualityLayout;

  @NonNull
  public final TextView remote;

  @NonNull
  public final LinearLayout remoteLayout;

  @NonNull
  public final TextView remoteText;

  @NonNull
  public final TextView streams;

  @NonNull
  public final LinearLayout streamsLayout;

  @NonNull
  public final TextView streamsPerScreen;

  @NonNull
  public final TextView title;

  /**
   * Argument order must match the call in bind. Many parameters share the TextView or LinearLayout
   * type, so swapping two of them would still compile and silently bind the wrong view.
   */
  private TvSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView bootStart,
      @NonNull LinearLayout bootStartLayout, @NonNull TextView columns,
      @NonNull LinearLayout columnsLayout, @NonNull TextView debug,
      @NonNull LinearLayout debugLayout, @NonNull TextView fitVideo,
      @NonNull LinearLayout fitVideoLayout, @NonNull LinearLayout groupsLayout,
      @NonNull TextView groupsList, @NonNull TextView monitor, @NonNull LinearLayout monitorLayout,
      @NonNull LinearLayout optStreamsLayout, @NonNull TextView quality,
      @NonNull LinearLayout qualityLayout, @NonNull TextView remote,
      @NonNull LinearLayout remoteLayout, @NonNull TextView remoteText, @NonNull TextView streams,
      @NonNull LinearLayout streamsLayout, @NonNull TextView streamsPerScreen,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.bootStart = bootStart;
    this.bootStartLayout = bootStartLayout;
    this.columns = columns;
    this.columnsLayout = columnsLayout;
    this.debug = debug;
    this.debugLayout = debugLayout;
    this.fitVideo = fitVideo;
    this.fitVideoLayout = fitVideoLayout;
    this.groupsLayout = groupsLayout;
    this.groupsList = groupsList;
    this.monitor = monitor;
    this.monitorLayout = monitorLayout;
    this.optStreamsLayout = optStreamsLayout;
    this.quality = quality;
    this.qualityLayout = qualityLayout;
    this.remote = remote;
    this.remoteLayout = remoteLayout;
    this.remoteText = remoteText;
    this.streams = streams;
    this.streamsLayout = streamsLayout;
    this.streamsPerScreen = streamsPerScreen;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that was passed to bind; the narrower return type spares callers
    // a cast.
    return rootView;
  }

  @NonNull
  public static TvSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere; the caller must place it in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, even when attachToParent is true. Attaching here would make
    // inflate return the parent instead of the layout root, and bind needs that root. The parent
    // still supplies layout parameters.
    View root = inflater.inflate(R.layout.tv_settings, parent, false);
    // Attachment is done by hand after inflation, so a true flag needs a non-null parent, because
    // addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in this fixed order, so when several views are absent the exception names the
    // first one. For example, if both debug and quality are missing, the message reports debug.
    missingId: {
      id = R.id.boot_start;
      // The found view is assigned to a typed variable, so a view under this id of an unrelated
      // class fails with ClassCastException rather than yielding null.
      TextView bootStart = ViewBindings.findChildViewById(rootView, id);
      if (bootStart == null) {
        break missingId;
      }

      id = R.id.boot_start_layout;
      LinearLayout bootStartLayout = ViewBindings.findChildViewById(rootView, id);
      if (bootStartLayout == null) {
        break missingId;
      }

      id = R.id.columns;
      TextView columns = ViewBindings.findChildViewById(rootView, id);
      if (columns == null) {
        break missingId;
      }

      id = R.id.columns_layout;
      LinearLayout columnsLayout = ViewBindings.findChildViewById(rootView, id);
      if (columnsLayout == null) {
        break missingId;
      }

      id = R.id.debug;
      TextView debug = ViewBindings.findChildViewById(rootView, id);
      if (debug == null) {
        break missingId;
      }

      id = R.id.debug_layout;
      LinearLayout debugLayout = ViewBindings.findChildViewById(rootView, id);
      if (debugLayout == null) {
        break missingId;
      }

      id = R.id.fit_video;
      TextView fitVideo = ViewBindings.findChildViewById(rootView, id);
      if (fitVideo == null) {
        break missingId;
      }

      id = R.id.fit_video_layout;
      LinearLayout fitVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (fitVideoLayout == null) {
        break missingId;
      }

      id = R.id.groups_layout;
      LinearLayout groupsLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupsLayout == null) {
        break missingId;
      }

      id = R.id.groups_list;
      TextView groupsList = ViewBindings.findChildViewById(rootView, id);
      if (groupsList == null) {
        break missingId;
      }

      id = R.id.monitor;
      TextView monitor = ViewBindings.findChildViewById(rootView, id);
      if (monitor == null) {
        break missingId;
      }

      id = R.id.monitor_layout;
      LinearLayout monitorLayout = ViewBindings.findChildViewById(rootView, id);
      if (monitorLayout == null) {
        break missingId;
      }

      id = R.id.opt_streams_layout;
      LinearLayout optStreamsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optStreamsLayout == null) {
        break missingId;
      }

      id = R.id.quality;
      TextView quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.quality_layout;
      LinearLayout qualityLayout = ViewBindings.findChildViewById(rootView, id);
      if (qualityLayout == null) {
        break missingId;
      }

      id = R.id.remote;
      TextView remote = ViewBindings.findChildViewById(rootView, id);
      if (remote == null) {
        break missingId;
      }

      id = R.id.remote_layout;
      LinearLayout remoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (remoteLayout == null) {
        break missingId;
      }

      id = R.id.remote_text;
      TextView remoteText = ViewBindings.findChildViewById(rootView, id);
      if (remoteText == null) {
        break missingId;
      }

      id = R.id.streams;
      TextView streams = ViewBindings.findChildViewById(rootView, id);
      if (streams == null) {
        break missingId;
      }

      id = R.id.streams_layout;
      LinearLayout streamsLayout = ViewBindings.findChildViewById(rootView, id);
      if (streamsLayout == null) {
        break missingId;
      }

      id = R.id.streams_per_screen;
      TextView streamsPerScreen = ViewBindings.findChildViewById(rootView, id);
      if (streamsPerScreen == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The cast still requires the supplied root to be
      // a ScrollView.
      return new TvSettingsBinding((ScrollView) rootView, bootStart, bootStartLayout, columns,
          columnsLayout, debug, debugLayout, fitVideo, fitVideoLayout, groupsLayout, groupsList,
          monitor, monitorLayout, optStreamsLayout, quality, qualityLayout, remote, remoteLayout,
          remoteText, streams, streamsLayout, streamsPerScreen, title);
    }
    // Converts the numeric id left by the break into its full resource name, so the message
    // identifies the layout entry rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No partially filled binding is ever returned: the method either yields all views or throws.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
