/*
 * Shows one file of a recorded stream folder on TV and lets the remote play, pause, seek, zoom,
 * photograph, delete and step through the folder's files. onViewCreated fills fileList and builds
 * the views, and onResume calls setupViewLayout to put either the VLC stream view or the PhotoView
 * into viewLayout. Switching or closing while a video plays takes two steps: stopStream sets
 * stopPending, and onStreamStop later runs on the UI thread and either closes (closePending) or
 * shows the new file (startPending). currentPos indexes fileList throughout, and closeFragment
 * reports it back.
 */
package com.elsarel.streamshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TV screen showing one recorded video or photo of a stream's archive folder. Opened by the
 * "archive_view" opcode with "root", "stream" and "pos"; it closes by sending "archive" with the
 * folder and the current position, so the archive list refocuses the file last shown.
 */
public class TvArchiveViewFragment extends Fragment implements StreamViewCallback {
    /**
     * Slide-in direction for the next setupViewLayout, set by onStreamSwitch; it starts as none,
     * so the first file appears without animation.
     */
    private AppHelper.AnimationDir animationDir = AppHelper.AnimationDir.ANIMATION_NONE;
    private View mainLayout;
    private LinearLayout viewLayout;
    private LinearLayout buttons;
    private LinearLayout progressLayout;
    private ProgressBar progress;
    private TextView tooltip;
    private StreamViewVlc stream;
    private PhotoView photo;
    private ImageButton audioButton;
    private ImageButton photoButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton zoomButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private View lastFocusedView;
    private Context mContext;

    /**
     * Both come from the arguments, and fileList is only loaded when both are non-null.
     */
    private String streamRoot;
    private String streamFolder;
    /**
     * Filled by FragmentArchiveView.loadEntries and kept in the order it gives; currentPos indexes
     * into it and must stay below its size.
     */
    private final List<File> fileList = new ArrayList<>();
    private int currentPos;

    /**
     * Starts false, so each video starts muted until the audio button turns sound on;
     * setupViewLayout applies it to every new video.
     */
    private boolean audioOn;
    /**
     * While true, mainKeyListener sends keys to zoom and pan, and Back leaves zoom before doing
     * anything else.
     */
    private boolean zoomMode;
    /**
     * Set in onResume and cleared in onPause; a switch that finishes while it is false does not
     * start the next file.
     */
    private boolean fragmentVisible;
    /**
     * True between stopStream and the matching onStreamStop; onStreamStop ignores stops that
     * arrive while it is false.
     */
    private boolean stopPending;
    /**
     * A switch is waiting for the current video to stop; while it is set, further switches are
     * refused.
     */
    private boolean startPending;
    /**
     * Back asked to close while a video played; onStreamStop then closes.
     */
    private boolean closePending;
    /**
     * Once set, Back is swallowed so that no second close or stop starts.
     */
    private boolean isClosing;
    /**
     * Kept so that onPause can dismiss an open dialog.
     */
    private TvCommonDialog currentDialog;

    public TvArchiveViewFragment() {
        super(R.layout.tv_archive_view);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();

        // getInt gives 0 when "pos" is missing, so the first file is shown.
        if (getArguments() != null) {
            streamRoot = getArguments().getString("root");
            streamFolder = getArguments().getString("stream");
            currentPos = getArguments().getInt("pos");
        }
        if (streamRoot != null && streamFolder != null) {
            FragmentArchiveView.loadEntries(streamRoot + "/" + streamFolder, fileList);
        }
        // Nothing to show (bad arguments or the folder was emptied meanwhile): back to the archive.
        if (fileList.isEmpty()) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
            closeFragment();
            return;
        }
        // A position past the end, e.g. 5 with 3 files left, falls back to the first file.
        if (currentPos >= fileList.size()) {
            currentPos = 0;
        }

        mainLayout = view;
        // A click anywhere outside the buttons brings the button bar back.
        mainLayout.setOnClickListener(v -> setButtonsVisible(true));
        mainLayout.setOnKeyListener(mainKeyListener);
        viewLayout = view.findViewById(R.id.view_layout);
        buttons = view.findViewById(R.id.button_layout);
        progress = view.findViewById(R.id.progress);
        progressLayout = view.findViewById(R.id.progress_layout);
        progressLayout.setOnKeyListener(progressKeyListener);
        tooltip = view.findViewById(R.id.tooltip);
        tooltip.setVisibility(View.GONE);

        // The stream is created with id 0; the callbacks below ignore the id because this screen
        // has only one view.
        stream = new StreamViewVlc(mContext, 0, this);
        stream.setParentView(viewLayout);
        // The preference defaults to "yes": the picture then refits on rotation, otherwise its
        // ratio is not adjusted.
        if (AppHelper.loadSharedPref(mContext, "fit_video", "yes").equalsIgnoreCase("yes")) {
            stream.changeRatioOnRotation(true);
        } else {
            stream.adjustRatio(false);
        }
        photo = new PhotoView(mContext);

        audioButton = setupButton(view, R.id.audio_button, v -> {
            audioOn = !audioOn;
            setAudio();
        });
        photoButton = setupButton(view, R.id.photo_button, v -> takePhoto());
        // Play asks the stream for position 0, the start of the file, and swaps play for pause.
        playButton = setupButton(view, R.id.play_button, v -> {
            stream.setPosition(0);
            setPlaying(true);
        });
        pauseButton = setupButton(view, R.id.pause_button, v -> {
            stream.setPause();
            setPlaying(false);
        });
        zoomButton = setupButton(view, R.id.zoom_button, v -> {
            // The zoom button is remembered so that leaving zoom refocuses it; focus moves to
            // mainLayout so the D-pad keys reach mainKeyListener.
            lastFocusedView = zoomButton;
            buttons.setVisibility(View.GONE);
            zoomMode = true;
            stream.setTvMode(true);
            Toast.makeText(mContext, R.string.use_nav_buttons, Toast.LENGTH_SHORT).show();
            mainLayout.requestFocus();
        });
        setupButton(view, R.id.back_button, v -> needBackButtonAction());
        setupButton(view, R.id.delete_button, v -> showDeleteDialog());
        // Both go through onStreamSwitch, so they also wait for a playing video to stop.
        prevButton = setupButton(view, R.id.prev_button, v -> onStreamSwitch(0, false));
        nextButton = setupButton(view, R.id.next_button, v -> onStreamSwitch(0, true));
    }

    /**
     * Wraps each button so that a click records it as lastFocusedView before running its action,
     * and a long press shows its content description as a tooltip; every button given here needs a
     * content description.
     */
    private ImageButton setupButton(View view, int id, View.OnClickListener listener) {
        ImageButton button = view.findViewById(id);
        button.setOnClickListener(v -> {
            lastFocusedView = v;
            listener.onClick(v);
        });
        button.setOnLongClickListener(v -> {
            showTooltip(v.getContentDescription().toString());
            return true;
        });
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null stream means onViewCreated closed early, so there is nothing to show.
        if (stream == null) {
            return;
        }
        fragmentVisible = true;
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // While a video still plays or a stop is pending, onStreamStop decides what comes next.
        if (!stream.isPlaying() && !startPending && !closePending) {
            setupViewLayout();
        }
    }

    @Override
    public void onPause() {
        // A visible pause button means a video is running, so it is paused and play is offered
        // when the screen returns.
        super.onPause();
        if (stream == null) {
            return;
        }
        fragmentVisible = false;
        if (pauseButton.getVisibility() == View.VISIBLE) {
            stream.setPause();
            setPlaying(false);
        }
        // TvCommonDialog reports BUTTON_NEGATIVE on dismissal, which the delete listener ignores.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopStream leaves startPending and closePending untouched, so the later onStreamStop
        // only clears the stream's text.
        if (stream != null && stream.isPlaying() && !stopPending) {
            stopStream();
        }
    }

    /**
     * The type is decided by the name's case-sensitive ending alone: ".avi" and ".mp4" count as
     * video, and any other name is decoded as a photo.
     */
    private boolean isVideo() {
        String name = fileList.get(currentPos).getName();
        return name.endsWith(".avi") || name.endsWith(".mp4");
    }

    /**
     * Zoom mode: center zooms in and arrows pan (the left key passes SCROLL_RIGHT, as on the
     * stream view). Otherwise left and right switch files and center shows the buttons.
     */
    private final View.OnKeyListener mainKeyListener = (v, kc, e) -> {
        if (zoomMode) {
            // Only key-down acts in zoom mode, so each press zooms or pans once.
            if (e.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            AppHelper.ScrollDirection direction;
            switch (kc) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (isVideo()) {
                        stream.zoomIn(100);
                    } else {
                        photo.zoomIn(100);
                    }
                    // The scale is a percentage: 200 is shown as "x2".
                    showTooltip("x" + (isVideo() ? stream.scale : photo.scale) / 100);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT: direction = AppHelper.ScrollDirection.SCROLL_RIGHT; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: direction = AppHelper.ScrollDirection.SCROLL_LEFT; break;
                case KeyEvent.KEYCODE_DPAD_UP: direction = AppHelper.ScrollDirection.SCROLL_TOP; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: direction = AppHelper.ScrollDirection.SCROLL_BOTTOM; break;
                default: return false;
            }
            if (isVideo()) {
                // Each arrow press pans by 50 in the chosen direction.
                stream.scroll(direction, 50);
            } else {
                photo.scroll(direction, 50);
            }
            return true;
        }
        // Outside zoom, left and right switch on key-up; every other key returns false, so the
        // center key still reaches the focused view.
        if (e.getAction() == KeyEvent.ACTION_UP
                && (kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            onStreamSwitch(0, kc == KeyEvent.KEYCODE_DPAD_RIGHT);
            return true;
        }
        return false;
    };

    /** Left and right on the focused progress bar seek 5 % back or forward. */
    private final View.OnKeyListener progressKeyListener = (v, kc, e) -> {
        // Up and down are not consumed, so focus can still leave the bar.
        if (kc != KeyEvent.KEYCODE_DPAD_LEFT && kc != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            // Progress runs from 0 to 100, and the result is clamped to 0..1; at 40 right gives
            // 0.45, and at 2 left gives -0.03, which becomes 0.
            float step = (kc == KeyEvent.KEYCODE_DPAD_RIGHT) ? 0.05f : -0.05f;
            stream.setPosition(Math.max(0, Math.min(1, progress.getProgress() / 100f + step)));
        }
        // Key-up of left and right is consumed as well, so the default focus search does not move
        // focus off the bar.
        return true;
    };

    private void showTooltip(String text) {
        tooltip.setText(text);
        tooltip.setAlpha(1f);
        tooltip.setVisibility(View.VISIBLE);
        // Cancelling the running fade also reports its end; the cancelled flag keeps that
        // superseded fade from hiding the text just set.
        tooltip.animate().cancel();
        tooltip.animate().alpha(0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    tooltip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                super.onAnimationCancel(animation);
            }
        });
    }

    /**
     * Showing the bar also shows the current file name and puts focus on the last button used
     * while it is visible, otherwise on pause, or on the bar itself if pause is hidden; hiding the
     * bar hands focus back to mainLayout for the D-pad.
     */
    private void setButtonsVisible(boolean visible) {
        buttons.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            showTooltip(fileList.get(currentPos).getName());
            if (lastFocusedView != null && lastFocusedView.getVisibility() == View.VISIBLE) {
                lastFocusedView.requestFocus();
            } else {
                (pauseButton.getVisibility() == View.VISIBLE ? pauseButton : buttons).requestFocus();
            }
        } else {
            mainLayout.requestFocus();
        }
    }

    /**
     * Focus only follows the swap while the bar is shown, so a hidden bar never takes focus.
     */
    private void setPlaying(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (buttons.getVisibility() == View.VISIBLE) {
            (playing ? pauseButton : playButton).requestFocus();
        }
    }

    private void setAudio() {
        audioButton.setImageResource(audioOn ? R.drawable.ic_audio_on : R.drawable.ic_audio_off);
        stream.setAudio(audioOn);
    }

    private void takePhoto() {
        // The stream returns null when it has no frame to store.
        Bitmap bmp = stream.getBitmap();
        if (bmp == null) {
            showTooltip(getString(R.string.cannot_make_photo));
            return;
        }
        try {
            showTooltip(FragmentArchiveView.storePhoto(mContext, bmp, streamFolder));
            // The new photo joins the list; the file shown keeps its place.
            File current = fileList.get(currentPos);
            FragmentArchiveView.loadEntries(streamRoot + "/" + streamFolder, fileList);
            // indexOf gives -1 if the shown file has vanished meanwhile, which becomes 0, the
            // first file.
            currentPos = Math.max(0, fileList.indexOf(current));
        } catch (Exception e) {
            showTooltip(getString(R.string.cannot_store_photo));
        }
    }

    /** Shows the current file: a video plays in the VLC view, a photo in a PhotoView. */
    private void setupViewLayout() {
        // Weight 1 with MATCH_PARENT lets the shown view fill viewLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.gravity = Gravity.CENTER;
        File file = fileList.get(currentPos);
        boolean video = isVideo();
        viewLayout.removeAllViews();
        stream.setZoomEnabled(false);
        // Any earlier playback stops, even before a photo, without setting stopPending, so
        // onStreamStop ignores this stop.
        stream.stop();
        View shown = video ? stream : photo;
        viewLayout.addView(shown, params);
        audioButton.setVisibility(video ? View.VISIBLE : View.GONE);
        photoButton.setVisibility(video ? View.VISIBLE : View.GONE);
        progressLayout.setVisibility(video ? View.VISIBLE : View.GONE);
        // A new video starts playing, so pause is offered and play stays hidden.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(video ? View.VISIBLE : View.GONE);
        showSwitchButtons();
        if (video) {
            stream.setZoomEnabled(true);
            stream.setAutoReconnect(false);
            progress.setProgress(0);
            setAudio();
            stream.play("file://" + file.getAbsolutePath());
        } else {
            photo.showBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
        shown.clearAnimation();
        if (animationDir == AppHelper.AnimationDir.ANIMATION_RIGHT) {
            shown.startAnimation(AppHelper.inFromRightAnimation());
        } else if (animationDir == AppHelper.AnimationDir.ANIMATION_LEFT) {
            shown.startAnimation(AppHelper.inFromLeftAnimation());
        }
        // Reapplies the bar's current visibility so that the new file's name is shown and focus
        // lands on a button that still exists.
        setButtonsVisible(buttons.getVisibility() == View.VISIBLE);
    }

    private void showSwitchButtons() {
        // With a single file there is nothing to switch to, so both buttons hide.
        prevButton.setVisibility(fileList.size() > 1 ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(fileList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /** Only BUTTON_POSITIVE deletes: TvCommonDialog also reports BUTTON_NEGATIVE when it stops. */
    private void showDeleteDialog() {
        // A playing video is paused while the dialog is open.
        if (pauseButton.getVisibility() == View.VISIBLE) {
            stream.setPause();
            setPlaying(false);
        }
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
            // The position is captured first because onStreamSwitch changes currentPos.
            int pos = currentPos;
            if (!AppHelper.deleteRecursive(fileList.get(pos))) {
                Toast.makeText(mContext, R.string.failed_delete, Toast.LENGTH_SHORT).show();
            } else if (fileList.size() == 1) {
                currentPos = 0;
                closeFragment();
            } else {
                // Switch forward first, then drop the deleted file and keep the index on the
                // file now shown.
                onStreamSwitch(0, true);
                fileList.remove(pos);
                if (currentPos > pos) {
                    currentPos--;
                }
                showSwitchButtons();
            }
        };
        // The dialog needs an Activity, so the context is cast.
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(fileList.get(currentPos).getName());
        currentDialog.setPositiveButton(getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Always true, as TvActivity finishes the app otherwise. Order: leave zoom mode, hide the
     * buttons, stop a playing video (onStreamStop then closes), close.
     */
    boolean needBackButtonAction() {
        if (stream == null || isClosing) {
            return true;
        }
        // Leaving zoom resets both views to scale 100 (zoomOut 500), whichever one is shown, and
        // brings the bar back.
        if (zoomMode) {
            zoomMode = false;
            stream.setTvMode(false);
            stream.zoomOut(500);
            photo.zoomOut(500);
            setButtonsVisible(true);
        } else if (buttons.getVisibility() == View.VISIBLE) {
            setButtonsVisible(false);
        } else if (stream.isPlaying()) {
            // Further Back presses while a stop is on its way are swallowed without a second stop.
            if (!stopPending && !closePending) {
                closePending = true;
                stopStream();
            }
        } else {
            closeFragment();
        }
        return true;
    }

    private void stopStream() {
        // stopPending is set before stop() so that the onStreamStop it causes is acted on.
        stopPending = true;
        stream.setZoomEnabled(false);
        stream.setAutoReconnect(false);
        stream.stop();
    }

    private void closeFragment() {
        // The result goes through the parent fragment manager under "channel_op" with the opcode
        // "archive"; isClosing keeps later Back presses from sending it again.
        isClosing = true;
        Bundle result = new Bundle();
        result.putString("opcode", "archive");
        result.putString("stream", streamFolder);
        result.putInt("pos", currentPos);
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    @Override
    public boolean onStreamSwitch(int id, boolean forward) {
        // Refused with a single file, or while an earlier switch still waits for its stop.
        if (fileList.size() == 1 || startPending) {
            return false;
        }
        // Adding size-1 steps back without going negative; with 3 files, back from 0 gives (0+2)%3
        // = 2, and forward from 2 gives 3%3 = 0.
        currentPos = (currentPos + (forward ? 1 : fileList.size() - 1)) % fileList.size();
        animationDir = forward ? AppHelper.AnimationDir.ANIMATION_RIGHT : AppHelper.AnimationDir.ANIMATION_LEFT;
        // A playing video must stop first; onStreamStop then shows the next file.
        if (stream.isPlaying()) {
            startPending = true;
            stopStream();
        } else {
            setupViewLayout();
        }
        return true;
    }

    @Override
    public synchronized void onStreamStop(int id) {
        if (!stopPending || getActivity() == null) {
            return;
        }
        stopPending = false;
        getActivity().runOnUiThread(() -> {
            if (closePending) {
                closeFragment();
            } else if (startPending && fragmentVisible) {
                startPending = false;
                setupViewLayout();
            } else {
                startPending = false;
                stream.clearText();
            }
        });
    }

    @Override
    public void onPositionChanged(int id, int pos) {
        progress.setProgress(pos);
        // 100 marks the end of the file, so play is offered again.
        if (pos == 100) {
            setPlaying(false);
        }
    }

    @Override
    public void onStreamClick(int id) {
        setButtonsVisible(buttons.getVisibility() != View.VISIBLE);
    }

    @Override
    public void onBitmapChanged(int id) {
    }
}
