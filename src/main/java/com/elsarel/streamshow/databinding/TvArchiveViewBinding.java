/*
 * Binds the tv_archive_view layout, a RelativeLayout root containing fourteen required children.
 * The children are eight ImageButtons, four LinearLayout-typed containers (including the progress
 * and view layouts), a ProgressBar and a tooltip text. inflate builds the tree detached,
 * optionally adds it to a parent, and passes it to bind. bind resolves the children one by one in
 * a fixed order. The first absent ID is turned into an exception naming it. The root also serves
 * as mainLayout.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class TvArchiveViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field is final and set once by the constructor from bind, so a binding never
   * points at a different view later.
   */
  @NonNull
  public final ImageButton audioButton;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final ImageButton photoButton;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final ImageButton prevButton;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final TextView tooltip;

  @NonNull
  public final LinearLayout viewLayout;

  @NonNull
  public final ImageButton zoomButton;

  private TvArchiveViewBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton audioButton,
      @NonNull ImageButton backButton, @NonNull LinearLayout buttonLayout,
      @NonNull ImageButton deleteButton, @NonNull RelativeLayout mainLayout,
      @NonNull ImageButton nextButton, @NonNull ImageButton pauseButton,
      @NonNull ImageButton photoButton, @NonNull ImageButton playButton,
      @NonNull ImageButton prevButton, @NonNull ProgressBar progress,
      @NonNull LinearLayout progressLayout, @NonNull TextView tooltip,
      @NonNull LinearLayout viewLayout, @NonNull ImageButton zoomButton) {
    this.rootView = rootView;
    this.audioButton = audioButton;
    this.backButton = backButton;
    this.buttonLayout = buttonLayout;
    this.deleteButton = deleteButton;
    this.mainLayout = mainLayout;
    this.nextButton = nextButton;
    this.pauseButton = pauseButton;
    this.photoButton = photoButton;
    this.playButton = playButton;
    this.prevButton = prevButton;
    this.progress = progress;
    this.progressLayout = progressLayout;
    this.tooltip = tooltip;
    this.viewLayout = viewLayout;
    this.zoomButton = zoomButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvArchiveViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvArchiveViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated without attaching so that attaching is decided solely by attachToParent
    // below.
    View root = inflater.inflate(R.layout.tv_archive_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvArchiveViewBinding bind(@NonNull View rootView) {
    // The ID of the view being looked up is kept so a missing one can be reported.
    int id;
    // The labeled block gives all fourteen lookups one shared exit to the error path. Reaching the
    // return means every field has a non-null view.
    missingId: {
      id = R.id.audio_button;
      // findChildViewById walks the root's children, so buttons nested inside button_layout or
      // other containers are still found.
      ImageButton audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      // The lookup order follows the sequence of IDs in this method. If back_button and
      // zoom_button are both absent, back_button is the one reported.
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

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // The root is cast once into view, which later fills both rootView and mainLayout. A
      // non-RelativeLayout root throws ClassCastException here, after the first four lookups have
      // passed.
      RelativeLayout view = (RelativeLayout) rootView;

      id = R.id.next_button;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pause_button;
      ImageButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.photo_button;
      ImageButton photoButton = ViewBindings.findChildViewById(rootView, id);
      if (photoButton == null) {
        break missingId;
      }

      id = R.id.play_button;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.prev_button;
      ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.progress;
      // The declared variable types drive the generic lookup. An ID bound to a different widget
      // class throws ClassCastException instead of taking the missing-ID path.
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.tooltip;
      TextView tooltip = ViewBindings.findChildViewById(rootView, id);
      if (tooltip == null) {
        break missingId;
      }

      id = R.id.view_layout;
      LinearLayout viewLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewLayout == null) {
        break missingId;
      }

      // zoom_button is checked last, so a layout lacking only it still pays for all earlier
      // lookups before failing.
      id = R.id.zoom_button;
      ImageButton zoomButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomButton == null) {
        break missingId;
      }

      // view is passed twice, as rootView and as mainLayout, so getRoot() and mainLayout return
      // the same object. The remaining arguments follow the constructor's parameter order exactly.
      return new TvArchiveViewBinding(view, audioButton, backButton, buttonLayout, deleteButton,
          view, nextButton, pauseButton, photoButton, playButton, prevButton, progress,
          progressLayout, tooltip, viewLayout, zoomButton);
    }
    // This gives a full resource name, e.g. "com.elsarel.streamshow:id/zoom_button" if the
    // zoom button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID is reported. Fixing it may expose the next missing one on the
    // following bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
