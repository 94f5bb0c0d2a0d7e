/*
 * Collects typed references to the views of the stream-view layout so callers can reach each one
 * through a field instead of repeated id lookups. Both inflate methods build the tree from
 * R.layout.fragment_stream_view, optionally add it to a parent, then pass the root to bind. bind
 * can also be called alone to wrap a tree that was inflated elsewhere. bind looks up each required
 * child by id in a fixed order and then either hands all results to the private constructor or
 * stops at the first absent child and throws. The finished object only stores these references and
 * has no other state.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

/**
 * Every field is final and set once in the constructor, so a binding always points at the tree it
 * was built from; inflating the layout again gives a new binding with new views, while the old
 * fields keep pointing at the old ones.
 */
public final class FragmentStreamViewBinding implements ViewBinding {
  /**
   * The top of the inflated tree, returned by getRoot; bind passes this same object as fullLayout
   * too, so the two fields name one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addPreset;

  @NonNull
  public final ImageView addTour;

  @NonNull
  public final ImageButton audioButton;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final RelativeLayout cameraLayout;

  @NonNull
  public final ImageView closePreset;

  @NonNull
  public final ImageView closePresetTour;

  @NonNull
  public final TextView debugtip;

  /**
   * This is the only field not found by id: bind casts the root itself into it, so it is identical
   * to rootView.
   */
  @NonNull
  public final LinearLayout fullLayout;

  @NonNull
  public final LinearLayout mainButtonLayout;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ImageButton monitorButton;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton photoButton;

  @NonNull
  public final RecyclerView presetItemsView;

  @NonNull
  public final LinearLayout presetLayout;

  @NonNull
  public final TextView presetTitle;

  @NonNull
  public final TextView presetTourTitle;

  @NonNull
  public final ImageButton prevButton;

  @NonNull
  public final ImageButton ptzBackButton;

  @NonNull
  public final ImageButton ptzButton;

  @NonNull
  public final LinearLayout ptzButtonBottomLayout;

  @NonNull
  public final LinearLayout ptzButtonLayout;

  @NonNull
  public final ImageButton ptzDown;

  @NonNull
  public final ImageButton ptzDownLeft;

  @NonNull
  public final ImageButton ptzDownRight;

  @NonNull
  public final ImageButton ptzLeft;

  @NonNull
  public final ImageButton ptzPresetButton;

  @NonNull
  public final ImageButton ptzRight;

  @NonNull
  public final ImageButton ptzSettingsButton;

  @NonNull
  public final ImageButton ptzTourButton;

  @NonNull
  public final ImageButton ptzUp;

  @NonNull
  public final ImageButton ptzUpLeft;

  @NonNull
  public final ImageButton ptzUpRight;

  @NonNull
  public final LinearLayout ptzZoom;

  @NonNull
  public final ImageButton ptzZoomIn;

  @NonNull
  public final ImageButton ptzZoomOut;

  @NonNull
  public final ImageButton qualityButton;

  @NonNull
  public final TextView recordTime;

  @NonNull
  public final TextView streamName;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView tooltip;

  @NonNull
  public final RecyclerView tourItemsView;

  @NonNull
  public final LinearLayout tourLayout;

  @NonNull
  public final ImageButton videoButton;

  private FragmentStreamViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView addPreset,
      @NonNull ImageView addTour, @NonNull ImageButton audioButton,
      @NonNull ImageButton backButton, @NonNull LinearLayout buttonLayout,
      @NonNull RelativeLayout cameraLayout, @NonNull ImageView closePreset,
      @NonNull ImageView closePresetTour, @NonNull TextView debugtip, @NonNull LinearLayout fullLayout,
      @NonNull LinearLayout mainButtonLayout, @NonNull RelativeLayout mainLayout,
      @NonNull ImageButton monitorButton, @NonNull ImageButton nextButton,
      @NonNull ImageButton photoButton, @NonNull RecyclerView presetItemsView,
      @NonNull LinearLayout presetLayout, @NonNull TextView presetTitle,
      @NonNull TextView presetTourTitle, @NonNull ImageButton prevButton,
      @NonNull ImageButton ptzBackButton, @NonNull ImageButton ptzButton,
      @NonNull LinearLayout ptzButtonBottomLayout, @NonNull LinearLayout ptzButtonLayout,
      @NonNull ImageButton ptzDown, @NonNull ImageButton ptzDownLeft,
      @NonNull ImageButton ptzDownRight, @NonNull ImageButton ptzLeft,
      @NonNull ImageButton ptzPresetButton, @NonNull ImageButton ptzRight,
      @NonNull ImageButton ptzSettingsButton, @NonNull ImageButton ptzTourButton,
      @NonNull ImageButton ptzUp, @NonNull ImageButton ptzUpLeft, @NonNull ImageButton ptzUpRight,
      @NonNull LinearLayout ptzZoom, @NonNull ImageButton ptzZoomIn,
      @NonNull ImageButton ptzZoomOut, @NonNull ImageButton qualityButton,
      @NonNull TextView recordTime, @NonNull TextView streamName, @NonNull TextView text,
      @NonNull TextView tooltip, @NonNull RecyclerView tourItemsView,
      @NonNull LinearLayout tourLayout, @NonNull ImageButton videoButton) {
    this.rootView = rootView;
    this.addPreset = addPreset;
    this.addTour = addTour;
    this.audioButton = audioButton;
    this.backButton = backButton;
    this.buttonLayout = buttonLayout;
    this.cameraLayout = cameraLayout;
    this.closePreset = closePreset;
    this.closePresetTour = closePresetTour;
    this.debugtip = debugtip;
    this.fullLayout = fullLayout;
    this.mainButtonLayout = mainButtonLayout;
    this.mainLayout = mainLayout;
    this.monitorButton = monitorButton;
    this.nextButton = nextButton;
    this.photoButton = photoButton;
    this.presetItemsView = presetItemsView;
    this.presetLayout = presetLayout;
    this.presetTitle = presetTitle;
    this.presetTourTitle = presetTourTitle;
    this.prevButton = prevButton;
    this.ptzBackButton = ptzBackButton;
    this.ptzButton = ptzButton;
    this.ptzButtonBottomLayout = ptzButtonBottomLayout;
    this.ptzButtonLayout = ptzButtonLayout;
    this.ptzDown = ptzDown;
    this.ptzDownLeft = ptzDownLeft;
    this.ptzDownRight = ptzDownRight;
    this.ptzLeft = ptzLeft;
    this.ptzPresetButton = ptzPresetButton;
    this.ptzRight = ptzRight;
    this.ptzSettingsButton = ptzSettingsButton;
    this.ptzTourButton = ptzTourButton;
    this.ptzUp = ptzUp;
    this.ptzUpLeft = ptzUpLeft;
    this.ptzUpRight = ptzUpRight;
    this.ptzZoom = ptzZoom;
    this.ptzZoomIn = ptzZoomIn;
    this.ptzZoomOut = ptzZoomOut;
    this.qualityButton = qualityButton;
    this.recordTime = recordTime;
    this.streamName = streamName;
    this.text = text;
    this.tooltip = tooltip;
    this.tourItemsView = tourItemsView;
    this.tourLayout = tourLayout;
    this.videoButton = videoButton;
  }

  /**
   * The return type is narrowed from View to LinearLayout, which the ViewBinding interface allows
   * through a covariant override.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the root gets no
   * layout params from any container.
   */
  @NonNull
  public static FragmentStreamViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStreamViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, even when attachToParent is true. The parent is still passed so
    // the inflater can build layout params for the root that suit the parent's type.
    View root = inflater.inflate(R.layout.fragment_stream_view, parent, false);
    // A true attachToParent needs a non-null parent, because addView is then called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root has already been added to parent at this point, so if bind throws for a missing
    // child, the root stays attached.
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, since it is cast twice below. Each lookup's result is
   * assigned to a declared view type, so a view that exists with the expected id but the wrong
   * class fails with ClassCastException instead of reaching the NullPointerException path.
   */
  @NonNull
  public static FragmentStreamViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from anywhere in this block skips the return and falls through to the throw below.
    // id is set before each lookup, so after a break it holds the id that was not found. For
    // example, if add_preset, add_add_tour and audio_button are found but back_button is not, the
    // break leaves id equal to R.id.back_button. The lookups after it, from button_layout on, are
    // never run, so only the first absent view in this order is reported.
    missingId: {
      id = R.id.add_preset;
      // findChildViewById searches the descendants of rootView and skips rootView itself, which is
      // why the root is never fetched this way.
      ImageView addPreset = ViewBindings.findChildViewById(rootView, id);
      if (addPreset == null) {
        break missingId;
      }

      id = R.id.add_tour;
      ImageView addTour = ViewBindings.findChildViewById(rootView, id);
      if (addTour == null) {
        break missingId;
      }

      id = R.id.audio_button;
      ImageButton audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.camera_layout;
      RelativeLayout cameraLayout = ViewBindings.findChildViewById(rootView, id);
      if (cameraLayout == null) {
        break missingId;
      }

      id = R.id.close_preset;
      ImageView closePreset = ViewBindings.findChildViewById(rootView, id);
      if (closePreset == null) {
        break missingId;
      }

      id = R.id.close_preset_tour;
      ImageView closePresetTour = ViewBindings.findChildViewById(rootView, id);
      if (closePresetTour == null) {
        break missingId;
      }

      id = R.id.debugtip;
      TextView debugtip = ViewBindings.findChildViewById(rootView, id);
      if (debugtip == null) {
        break missingId;
      }

      // There is no lookup and no null check here, because the root always exists. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout. id still holds
      // R.id.debugtip, which is harmless because no break comes before id is set again.
      LinearLayout fullLayout = (LinearLayout) rootView;

      id = R.id.main_button_layout;
      LinearLayout mainButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainButtonLayout == null) {
        break missingId;
      }

      id = R.id.main_layout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.monitor_button;
      ImageButton monitorButton = ViewBindings.findChildViewById(rootView, id);
      if (monitorButton == null) {
        break missingId;
      }

      id = R.id.next_button;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.photo_button;
      ImageButton photoButton = ViewBindings.findChildViewById(rootView, id);
      if (photoButton == null) {
        break missingId;
      }

      // The RecyclerView is only found here. Its adapter and layout manager are not set in this
      // file.
      id = R.id.preset_items_view;
      RecyclerView presetItemsView = ViewBindings.findChildViewById(rootView, id);
      if (presetItemsView == null) {
        break missingId;
      }

      id = R.id.preset_layout;
      LinearLayout presetLayout = ViewBindings.findChildViewById(rootView, id);
      if (presetLayout == null) {
        break missingId;
      }

      id = R.id.preset_title;
      TextView presetTitle = ViewBindings.findChildViewById(rootView, id);
      if (presetTitle == null) {
        break missingId;
      }

      id = R.id.preset_tour_title;
      TextView presetTourTitle = ViewBindings.findChildViewById(rootView, id);
      if (presetTourTitle == null) {
        break missingId;
      }

      id = R.id.prev_button;
      ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.ptz_back_button;
      ImageButton ptzBackButton = ViewBindings.findChildViewById(rootView, id);
      if (ptzBackButton == null) {
        break missingId;
      }

      id = R.id.ptz_button;
      ImageButton ptzButton = ViewBindings.findChildViewById(rootView, id);
      if (ptzButton == null) {
        break missingId;
      }

      id = R.id.ptz_button_bottom_layout;
      LinearLayout ptzButtonBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (ptzButtonBottomLayout == null) {
        break missingId;
      }

      id = R.id.ptz_button_layout;
      LinearLayout ptzButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (ptzButtonLayout == null) {
        break missingId;
      }

      id = R.id.ptz_down;
      ImageButton ptzDown = ViewBindings.findChildViewById(rootView, id);
      if (ptzDown == null) {
        break missingId;
      }

      id = R.id.ptz_down_left;
      ImageButton ptzDownLeft = ViewBindings.findChildViewById(rootView, id);
      if (ptzDownLeft == null) {
        break missingId;
      }

      id = R.id.ptz_down_right;
      ImageButton ptzDownRight = ViewBindings.findChildViewById(rootView, id);
      if (ptzDownRight == null) {
        break missingId;
      }

      id = R.id.ptz_left;
      ImageButton ptzLeft = ViewBindings.findChildViewById(rootView, id);
      if (ptzLeft == null) {
        break missingId;
      }

      id = R.id.ptz_preset_button;
      ImageButton ptzPresetButton = ViewBindings.findChildViewById(rootView, id);
      if (ptzPresetButton == null) {
        break missingId;
      }

      id = R.id.ptz_right;
      ImageButton ptzRight = ViewBindings.findChildViewById(rootView, id);
      if (ptzRight == null) {
        break missingId;
      }

      id = R.id.ptz_settings_button;
      ImageButton ptzSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (ptzSettingsButton == null) {
        break missingId;
      }

      id = R.id.ptz_tour_button;
      ImageButton ptzTourButton = ViewBindings.findChildViewById(rootView, id);
      if (ptzTourButton == null) {
        break missingId;
      }

      id = R.id.ptz_up;
      ImageButton ptzUp = ViewBindings.findChildViewById(rootView, id);
      if (ptzUp == null) {
        break missingId;
      }

      id = R.id.ptz_up_left;
      ImageButton ptzUpLeft = ViewBindings.findChildViewById(rootView, id);
      if (ptzUpLeft == null) {
        break missingId;
      }

      id = R.id.ptz_up_right;
      ImageButton ptzUpRight = ViewBindings.findChildViewById(rootView, id);
      if (ptzUpRight == null) {
        break missingId;
      }

      id = R.id.ptz_zoom;
      LinearLayout ptzZoom = ViewBindings.findChildViewById(rootView, id);
      if (ptzZoom == null) {
        break missingId;
      }

      id = R.id.ptz_zoom_in;
      ImageButton ptzZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (ptzZoomIn == null) {
        break missingId;
      }

      id = R.id.ptz_zoom_out;
      ImageButton ptzZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (ptzZoomOut == null) {
        break missingId;
      }

      id = R.id.quality_button;
      ImageButton qualityButton = ViewBindings.findChildViewById(rootView, id);
      if (qualityButton == null) {
        break missingId;
      }

      id = R.id.record_time;
      TextView recordTime = ViewBindings.findChildViewById(rootView, id);
      if (recordTime == null) {
        break missingId;
      }

      id = R.id.stream_name;
      TextView streamName = ViewBindings.findChildViewById(rootView, id);
      if (streamName == null) {
        break missingId;
      }

      // The id constant is literally text, so a layout id with that name must remain for this
      // lookup to succeed.
      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.tooltip;
      TextView tooltip = ViewBindings.findChildViewById(rootView, id);
      if (tooltip == null) {
        break missingId;
      }

      id = R.id.tour_items_view;
      RecyclerView tourItemsView = ViewBindings.findChildViewById(rootView, id);
      if (tourItemsView == null) {
        break missingId;
      }

      id = R.id.tour_layout;
      LinearLayout tourLayout = ViewBindings.findChildViewById(rootView, id);
      if (tourLayout == null) {
        break missingId;
      }

      // Passing this check means all 45 id lookups found their views, so the return below is
      // reached.
      id = R.id.video_button;
      ImageButton videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      // rootView is cast again for the first argument; it is the same object already passed as
      // fullLayout.
      return new FragmentStreamViewBinding((LinearLayout) rootView, addPreset, addTour, audioButton,
          backButton, buttonLayout, cameraLayout, closePreset, closePresetTour, debugtip,
          fullLayout, mainButtonLayout, mainLayout, monitorButton, nextButton, photoButton,
          presetItemsView, presetLayout, presetTitle, presetTourTitle, prevButton, ptzBackButton,
          ptzButton, ptzButtonBottomLayout, ptzButtonLayout, ptzDown, ptzDownLeft, ptzDownRight,
          ptzLeft, ptzPresetButton, ptzRight, ptzSettingsButton, ptzTourButton, ptzUp, ptzUpLeft,
          ptzUpRight, ptzZoom, ptzZoomIn, ptzZoomOut, qualityButton, recordTime, streamName, text,
          tooltip, tourItemsView, tourLayout, videoButton);
    }
    // getResourceName gives the full package:type/entry form. For a missing add_tour that is
    // "com.elsarel.streamshow:id/add_tour". It throws Resources.NotFoundException if id is
    // not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // This throw is reached only through a break from the block above. The label missingId and the
    // String missingId share a name without conflict, because Java keeps statement labels apart
    // from variables. NullPointerException is unchecked, so inflate and bind declare no throws
    // clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
