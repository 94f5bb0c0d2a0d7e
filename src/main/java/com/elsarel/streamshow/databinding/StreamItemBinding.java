/*
 * Holds typed references to the views of one stream_item layout, whose root is a FrameLayout
 * holding cards, images and texts. inflate produces the tree and passes its root to bind, or
 * callers bind an existing root directly. bind resolves ten children by id in field order and
 * throws naming the first one that is absent. itemLayout is taken from the root itself instead of
 * a lookup. All fields are final, so a binding keeps pointing at the same views for its whole
 * life.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;
import com.google.android.material.card.MaterialCardView;

public final class StreamItemBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot. The same object is also held in itemLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final LinearLayout itemBgLayout;

  /**
   * Typed as MaterialCardView, unlike protocolCard, which is a plain CardView. The view with this
   * id in the layout must be of this type for bind's assignment to succeed.
   */
  @NonNull
  public final MaterialCardView itemCard;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final FrameLayout itemLayout;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemOptions;

  @NonNull
  public final ImageView monitorImage;

  @NonNull
  public final ImageView protocol;

  @NonNull
  public final CardView protocolCard;

  @NonNull
  public final TextView spacer;

  /**
   * Private, so instances come only from bind, after each of the ten looked-up children has passed
   * a null check and itemLayout has been taken from the root.
   */
  private StreamItemBinding(@NonNull FrameLayout rootView, @NonNull TextView groupName,
      @NonNull LinearLayout itemBgLayout, @NonNull MaterialCardView itemCard,
      @NonNull ImageView itemImage, @NonNull FrameLayout itemLayout, @NonNull TextView itemName,
      @NonNull TextView itemOptions, @NonNull ImageView monitorImage, @NonNull ImageView protocol,
      @NonNull CardView protocolCard, @NonNull TextView spacer) {
    this.rootView = rootView;
    this.groupName = groupName;
    this.itemBgLayout = itemBgLayout;
    this.itemCard = itemCard;
    this.itemImage = itemImage;
    this.itemLayout = itemLayout;
    this.itemName = itemName;
    this.itemOptions = itemOptions;
    this.monitorImage = monitorImage;
    this.protocol = protocol;
    this.protocolCard = protocolCard;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root gets no container layout params and stays detached.
   */
  @NonNull
  public static StreamItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, when given, only shapes the root's layout params here. Attaching happens in the
    // addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.stream_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Example: if monitor_image is absent, the break leaves id at R.id.monitor_image. protocol,
    // protocol_card and spacer are never looked up, and the message names monitor_image.
    missingId: {
      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.item_bg_layout;
      LinearLayout itemBgLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemBgLayout == null) {
        break missingId;
      }

      id = R.id.item_card;
      MaterialCardView itemCard = ViewBindings.findChildViewById(rootView, id);
      if (itemCard == null) {
        break missingId;
      }

      id = R.id.item_image;
      ImageView itemImage = ViewBindings.findChildViewById(rootView, id);
      if (itemImage == null) {
        break missingId;
      }

      // No null check is needed because the root itself is used. A root that is not a FrameLayout
      // throws ClassCastException here.
      FrameLayout itemLayout = (FrameLayout) rootView;

      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.item_options;
      TextView itemOptions = ViewBindings.findChildViewById(rootView, id);
      if (itemOptions == null) {
        break missingId;
      }

      id = R.id.monitor_image;
      ImageView monitorImage = ViewBindings.findChildViewById(rootView, id);
      if (monitorImage == null) {
        break missingId;
      }

      id = R.id.protocol;
      ImageView protocol = ViewBindings.findChildViewById(rootView, id);
      if (protocol == null) {
        break missingId;
      }

      id = R.id.protocol_card;
      CardView protocolCard = ViewBindings.findChildViewById(rootView, id);
      if (protocolCard == null) {
        break missingId;
      }

      id = R.id.spacer;
      TextView spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      return new StreamItemBinding((FrameLayout) rootView, groupName, itemBgLayout, itemCard,
          itemImage, itemLayout, itemName, itemOptions, monitorImage, protocol, protocolCard,
          spacer);
    }
    // Reached only through a break, so id names the failed lookup. getResourceName turns it into a
    // readable name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
