/*
 * Binds the fragment_proxy layout, rooted at a ScrollView, to a holder of eighteen typed view
 * references: four ImageViews, six LinearLayouts, two SwitchCompats and six TextViews. Either
 * inflate overload inflates the layout and delegates to bind. bind resolves each id in field order
 * and stops at the first one it cannot find. The private constructor is reached only from bind, so
 * an instance exists only when every listed view was found.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * Every field is final and set once, so a holder stays bound to the tree it came from. A
 * re-inflated layout needs a fresh bind.
 */
public final class FragmentProxyBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView howitworksCollapse;

  @NonNull
  public final LinearLayout howitworksDetails;

  @NonNull
  public final LinearLayout howitworksLayout;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView proxymodeCollapse;

  @NonNull
  public final LinearLayout proxymodeDetails;

  @NonNull
  public final SwitchCompat proxymodeEnable;

  @NonNull
  public final TextView proxymodeHelp;

  @NonNull
  public final LinearLayout proxymodeLayout;

  @NonNull
  public final TextView proxymodeStats;

  @NonNull
  public final TextView proxymodeText;

  @NonNull
  public final LinearLayout remotemodeDetails;

  @NonNull
  public final LinearLayout remotemodeLayout;

  @NonNull
  public final ImageView testmodeCollapse;

  @NonNull
  public final SwitchCompat testmodeEnable;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  private FragmentProxyBinding(@NonNull ScrollView rootView,
      @NonNull ImageView howitworksCollapse, @NonNull LinearLayout howitworksDetails,
      @NonNull LinearLayout howitworksLayout, @NonNull ImageView imageView3,
      @NonNull ImageView proxymodeCollapse, @NonNull LinearLayout proxymodeDetails,
      @NonNull SwitchCompat proxymodeEnable, @NonNull TextView proxymodeHelp,
      @NonNull LinearLayout proxymodeLayout, @NonNull TextView proxymodeStats,
      @NonNull TextView proxymodeText, @NonNull LinearLayout remotemodeDetails,
      @NonNull LinearLayout remotemodeLayout, @NonNull ImageView testmodeCollapse,
      @NonNull SwitchCompat testmodeEnable, @NonNull TextView textView, @NonNull TextView textView2,
      @NonNull TextView textView3) {
    this.rootView = rootView;
    this.howitworksCollapse = howitworksCollapse;
    this.howitworksDetails = howitworksDetails;
    this.howitworksLayout = howitworksLayout;
    this.imageView3 = imageView3;
    this.proxymodeCollapse = proxymodeCollapse;
    this.proxymodeDetails = proxymodeDetails;
    this.proxymodeEnable = proxymodeEnable;
    this.proxymodeHelp = proxymodeHelp;
    this.proxymodeLayout = proxymodeLayout;
    this.proxymodeStats = proxymodeStats;
    this.proxymodeText = proxymodeText;
    this.remotemodeDetails = remotemodeDetails;
    this.remotemodeLayout = remotemodeLayout;
    this.testmodeCollapse = testmodeCollapse;
    this.testmodeEnable = testmodeEnable;
    this.textView = textView;
    this.textView2 = textView2;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProxyBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation, so the root receives no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProxyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the inflater returns the layout's own top view, which bind
    // requires, rather than the parent. A true attachToParent with a null parent cannot reach
    // addView successfully.
    View root = inflater.inflate(R.layout.fragment_proxy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProxyBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: id is updated before every lookup, and a null result breaks to the error path
    // with id naming the first missing view. For example, if proxymode_enable is absent, the six
    // earlier lookups succeed, id remains R.id.proxymode_enable, and the eleven later lookups
    // never run.
    missingId: {
      id = R.id.howitworks_collapse;
      // findChildViewById searches only descendants of rootView, not rootView itself, and returns
      // null on a miss instead of throwing.
      ImageView howitworksCollapse = ViewBindings.findChildViewById(rootView, id);
      if (howitworksCollapse == null) {
        break missingId;
      }

      id = R.id.howitworks_details;
      LinearLayout howitworksDetails = ViewBindings.findChildViewById(rootView, id);
      if (howitworksDetails == null) {
        break missingId;
      }

      id = R.id.howitworks_layout;
      LinearLayout howitworksLayout = ViewBindings.findChildViewById(rootView, id);
      if (howitworksLayout == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.proxymode_collapse;
      ImageView proxymodeCollapse = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeCollapse == null) {
        break missingId;
      }

      id = R.id.proxymode_details;
      LinearLayout proxymodeDetails = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeDetails == null) {
        break missingId;
      }

      id = R.id.proxymode_enable;
      // The result is assigned to a SwitchCompat, so a view with this id of another class makes
      // bind throw ClassCastException rather than break to the error path.
      SwitchCompat proxymodeEnable = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeEnable == null) {
        break missingId;
      }

      id = R.id.proxymode_help;
      TextView proxymodeHelp = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeHelp == null) {
        break missingId;
      }

      id = R.id.proxymode_layout;
      LinearLayout proxymodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeLayout == null) {
        break missingId;
      }

      id = R.id.proxymode_stats;
      TextView proxymodeStats = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeStats == null) {
        break missingId;
      }

      id = R.id.proxymode_text;
      TextView proxymodeText = ViewBindings.findChildViewById(rootView, id);
      if (proxymodeText == null) {
        break missingId;
      }

      id = R.id.remotemode_details;
      LinearLayout remotemodeDetails = ViewBindings.findChildViewById(rootView, id);
      if (remotemodeDetails == null) {
        break missingId;
      }

      id = R.id.remotemode_layout;
      LinearLayout remotemodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (remotemodeLayout == null) {
        break missingId;
      }

      id = R.id.testmode_collapse;
      ImageView testmodeCollapse = ViewBindings.findChildViewById(rootView, id);
      if (testmodeCollapse == null) {
        break missingId;
      }

      id = R.id.testmode_enable;
      SwitchCompat testmodeEnable = ViewBindings.findChildViewById(rootView, id);
      if (testmodeEnable == null) {
        break missingId;
      }

      id = R.id.textView;
      // These generic ids are required like every other id, so removing such a view from the
      // layout makes bind throw even if nothing uses the field.
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded. The root cast throws ClassCastException
      // if bind was given a view that is not a ScrollView.
      return new FragmentProxyBinding((ScrollView) rootView, howitworksCollapse, howitworksDetails,
          howitworksLayout, imageView3, proxymodeCollapse, proxymodeDetails, proxymodeEnable,
          proxymodeHelp, proxymodeLayout, proxymodeStats, proxymodeText, remotemodeDetails,
          remotemodeLayout, testmodeCollapse, testmodeEnable, textView, textView2, textView3);
    }
    // Converts the remaining id into its package:id/entry resource name for the message. bind
    // signals any missing view with this exception and never returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
