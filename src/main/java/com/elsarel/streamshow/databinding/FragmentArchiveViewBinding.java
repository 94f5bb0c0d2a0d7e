/*
 * Gives typed, non-null references to the views of the fragment_archive_view layout, so callers
 * need no repeated findViewById lookups. Either inflate overload inflates the layout and hands its
 * top view to bind. bind resolves each required child id in a fixed order and builds the holder
 * through the private constructor. Every field is final and set once, so an instance stays tied to
 * the view tree it was bound from, and a re-inflated tree needs a new bind call.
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

public final class FragmentArchiveViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton audioButton;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final RelativeLayout buttonLayout;

  @NonNull
  public final ImageButton deleteButton;

  /**
   * This is the same object as rootView. bind casts the root instead of searching for it, so both
   * fields name the layout's top RelativeLayout.
   */
  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final ImageButton photoButton;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final TextView tooltip;

  @NonNull
  public final LinearLayout viewLayout;

  private FragmentArchiveViewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton audioButton, @NonNull ImageButton backButton,
      @NonNull RelativeLayout buttonLayout, @NonNull ImageButton deleteButton,
      @NonNull RelativeLayout mainLayout, @NonNull ImageButton pauseButton,
      @NonNull ImageButton photoButton, @NonNull ImageButton playButton,
      @NonNull ProgressBar progress, @NonNull LinearLayout progressLayout,
      @NonNull ImageButton shareButton, @NonNull TextView tooltip,
      @NonNull LinearLayout viewLayout) {
    this.rootView = rootView;
    this.audioButton = audioButton;
    this.backButton = backButton;
    this.buttonLayout = buttonLayout;
    this.deleteButton = deleteButton;
    this.mainLayout = mainLayout;
    this.pauseButton = pauseButton;
    this.photoButton = photoButton;
    this.playButton = playButton;
    this.progress = progress;
    this.progressLayout = progressLayout;
    this.shareButton = shareButton;
    this.tooltip = tooltip;
    this.viewLayout = viewLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentArchiveViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params generated by a container. Use the
    // three-argument form when the container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentArchiveViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that its LayoutParams are generated, and attach is always false
    // here. Otherwise LayoutInflater would return the parent rather than the inflated view, and
    // bind needs the layout's own top view. Attaching is done by hand below, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_archive_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentArchiveViewBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each step stores its id before looking it up, and the first null breaks to
    // the error path with id still naming the missing view. For example, if delete_button is
    // absent, the first three lookups succeed, id stays R.id.delete_button, and every later lookup
    // is skipped.
    missingId: {
      id = R.id.audio_button;
      // findChildViewById searches only the views below rootView, never rootView itself, and
      // yields null rather than throwing when the id is absent.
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
      RelativeLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // Not looked up, because the root itself serves as the main layout. The cast throws
      // ClassCastException if the view given to bind is not a RelativeLayout.
      RelativeLayout mainLayout = (RelativeLayout) rootView;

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

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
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

      // Reached only after all twelve lookups found a view, so no field can be null.
      return new FragmentArchiveViewBinding((RelativeLayout) rootView, audioButton, backButton,
          buttonLayout, deleteButton, mainLayout, pauseButton, photoButton, playButton, progress,
          progressLayout, shareButton, tooltip, viewLayout);
    }
    // Turns the numeric id into its full resource name, in package:id/entry form, so the exception
    // message names the view. bind therefore never returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
