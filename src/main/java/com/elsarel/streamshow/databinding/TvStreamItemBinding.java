/*
 * Binds the tv_stream_item layout, one entry view with a name, group, images and two cards, to
 * typed fields. inflate creates the tree and passes its root to bind. bind looks up the children
 * in order, aborting with the first missing id, and then builds the object through the private
 * constructor. Unlike the other children, itemLayout is not looked up: it is the root view itself.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class TvStreamItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView border;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final ImageView itemImage;

  /**
   * Holds the same object as rootView, because bind assigns it from the root instead of searching
   * for it.
   */
  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final ImageView monitorImage;

  @NonNull
  public final ImageView protocol;

  @NonNull
  public final CardView protocolCard;

  private TvStreamItemBinding(@NonNull LinearLayout rootView, @NonNull CardView border,
      @NonNull TextView groupName, @NonNull ImageView itemImage, @NonNull LinearLayout itemLayout,
      @NonNull TextView itemName, @NonNull ImageView monitorImage, @NonNull ImageView protocol,
      @NonNull CardView protocolCard) {
    this.rootView = rootView;
    this.border = border;
    this.groupName = groupName;
    this.itemImage = itemImage;
    this.itemLayout = itemLayout;
    this.itemName = itemName;
    this.monitorImage = monitorImage;
    this.protocol = protocol;
    this.protocolCard = protocolCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvStreamItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvStreamItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the result is the item's own root; attaching here would return the
    // parent, which bind cannot cast to LinearLayout.
    View root = inflater.inflate(R.layout.tv_stream_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvStreamItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks run in the order shown, so the error names the first missing id. For example, if both
    // group_name and protocol are absent, group_name is reported.
    missingId: {
      id = R.id.border;
      CardView border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.item_image;
      ImageView itemImage = ViewBindings.findChildViewById(rootView, id);
      if (itemImage == null) {
        break missingId;
      }

      // Taken from the root by a cast, with no lookup and no null check. A root that is not a
      // LinearLayout therefore fails here with ClassCastException, before the remaining children
      // are checked.
      LinearLayout itemLayout = (LinearLayout) rootView;

      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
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

      // The root is passed twice, once as rootView and once as itemLayout, so both fields point at
      // one view.
      return new TvStreamItemBinding((LinearLayout) rootView, border, groupName, itemImage,
          itemLayout, itemName, monitorImage, protocol, protocolCard);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
