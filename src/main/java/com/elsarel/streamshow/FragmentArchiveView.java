/*
 * Shows the videos and snapshots of one stream folder full screen, one file at a time, with
 * buttons to play, pause, toggle audio, take a snapshot, share and delete. onViewCreated loads the
 * sorted file list, and setupViewLayout puts either the StreamViewVlc player or the PhotoView for
 * the entry at currentPos into viewLayout. Switch requests arriving through onStreamSwitch move
 * that index with wrap-around. Stopping the player completes later, so stopStream only sets
 * stopPending, and onStreamStop does the follow-up work (showing the next file or closing) as
 * steered by startPending and closePending. Sizing waits for a global layout pass, and the parent
 * is reached only through fragment results on the "channel_op" key.
 */
package com.elsarel.streamshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentArchiveView extends Fragment implements StreamViewCallback {
    /**
     * Direction of the last switch; setupViewLayout uses it to slide the new view in from the
     * right or left, and it stays ANIMATION_NONE until the first switch.
     */
    private AppHelper.AnimationDir animationDir = AppHelper.AnimationDir.ANIMATION_NONE;
    private RelativeLayout buttons;
    private RelativeLayout mainLayout;
    private LinearLayout viewLayout;
    private LinearLayout progressLayout;
    private ProgressBar progress;
    private TextView tooltip;
    private StreamViewVlc stream;
    private PhotoView photo;
    private ImageButton audioButton;
    private ImageButton photoButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton backButton;
    private Context mContext;
    private FragmentActivity mActivity;

    private OnFragmentInteractionListener mListener;

    private String streamRoot;
    private String streamFolder;
    /**
     * Playable entries of the folder in sorted order; it is final and only refilled in place by
     * loadEntries, so every index into it must be kept in range by currentPos.
     */
    private final List<File> fileList = new ArrayList<>();
    /**
     * Index into fileList of the shown entry; onStreamSwitch wraps it so it stays between 0 and
     * size - 1.
     */
    private int currentPos;

    private boolean areButtonsVisible;
    private boolean fragmentVisible;
    /**
     * Set by stopStream and cleared in onStreamStop, so a second stop is not issued while one is
     * in progress.
     */
    private boolean stopPending;
    /**
     * A switch that must wait for the player to stop; onStreamStop runs setupViewLayout for it.
     */
    private boolean startPending;
    /**
     * A back press that must wait for the player to stop; onStreamStop then closes via
     * isClosing().
     */
    private boolean closePending;
    private boolean isClosing;
    private boolean isFullscreen;
    /**
     * Time of the last finger down, used to tell a short tap from a longer press.
     */
    private long touchTimestamp;
    /**
     * Kept across file switches, so the audio choice carries over to the next video.
     */
    private FragmentStreamView.AudioState audioState = FragmentStreamView.AudioState.AUDIO_OFF;
    /**
     * Held so onPause can dismiss an open delete dialog.
     */
    private CommonDialog currentDialog;

    public FragmentArchiveView() { super(R.layout.fragment_archive_view); }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();
        mActivity = getActivity();

        // With no arguments the list stays empty and nothing is loaded.
        if(getArguments() != null)
        {
            streamRoot = getArguments().getString("root");
            streamFolder = getArguments().getString("stream");
            int pos = getArguments().getInt("pos");
            // Both strings are needed to build the folder path; without them the fragment asks to
            // be closed and returns before any view is bound, which is why onResume checks for a
            // null player.
            if(streamRoot == null || streamFolder == null)
            {
                Toast.makeText(getContext(), R.string.internal_error,
                        Toast.LENGTH_LONG).show();
                closeFragment();
                return;
            }
            loadEntries(streamRoot + "/" + streamFolder, fileList);
            if(fileList.isEmpty())
            {
                closeFragment();
                return;
            }
            // An out-of-range position falls back to the first file, e.g. pos 5 with 3 files gives
            // 0.
            currentPos = (pos >= fileList.size()) ? 0 : pos;
        }

        mainLayout = view.findViewById(R.id.main_layout);
        viewLayout = view.findViewById(R.id.view_layout);
        buttons = view.findViewById(R.id.button_layout);

        progress = view.findViewById(R.id.progress);
        progress.getIndeterminateDrawable().setColorFilter(0x40448E44, PorterDuff.Mode.SRC_IN);
        progressLayout = view.findViewById(R.id.progress_layout);

        stream = new StreamViewVlc(mContext, 0, this);
        stream.setParentView(viewLayout);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // "yes" is also the default when the preference was never set.
        if(sp.getString("fit_video", "yes").equals("yes"))
            stream.changeRatioOnRotation(true);
        else
            stream.adjustRatio(false);

        photo = new PhotoView(mContext, viewLayout, this);

        mainLayout.setOnTouchListener(mainOnTouchListener);

        tooltip = view.findViewById(R.id.tooltip);
        tooltip.setVisibility(View.GONE);
        showTooltip(fileList.get(currentPos).getName());

        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(backButtonListener);
        backButton.setOnLongClickListener(buttonLongClickListener);
        backButton.setVisibility(View.GONE);

        audioButton = view.findViewById(R.id.audio_button);
        audioButton.setOnClickListener(audioButtonListener);
        audioButton.setOnLongClickListener(buttonLongClickListener);

        photoButton = view.findViewById(R.id.photo_button);
        photoButton.setOnClickListener(photoButtonListener);
        photoButton.setOnLongClickListener(buttonLongClickListener);
        photoButton.setVisibility(View.GONE);

        playButton = view.findViewById(R.id.play_button);
        playButton.setOnClickListener(playButtonListener);
        playButton.setOnLongClickListener(buttonLongClickListener);

        pauseButton = view.findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(pauseButtonListener);
        pauseButton.setOnLongClickListener(buttonLongClickListener);

        shareButton = view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(shareButtonListener);
        shareButton.setOnLongClickListener(buttonLongClickListener);

        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteButtonListener);
        deleteButton.setOnLongClickListener(buttonLongClickListener);

        // Reacting only to a real bounds change keeps the resize done in setStreamViewSize from
        // re-running the sizing once the size has settled.
        viewLayout.addOnLayoutChangeListener((v, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
            if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                getLayoutDimens();
        });

        setButtonsVisible(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getLayoutDimens();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener; if it does not, the
            // cast fails, a toast is shown and mListener stays null, which setupViewLayout checks
            // before use.
            mListener = (OnFragmentInteractionListener)context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume()
    {
        // A fragment that closed itself in onViewCreated, as for a folder with no files left,
        // has no player.
        if(stream == null)
        {
            super.onResume();
            return;
        }
        fragmentVisible = true;
        setFullscreen(true);
        // Builds the view for the current file only when nothing is playing and no switch or close
        // is waiting on a stop, so returning to the fragment does not restart a running video.
        if(!stream.isPlaying() && !startPending && !closePending)
            setupViewLayout();
        getLayoutDimens();
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(isFullscreen)
            setFullscreen(false);
        // stopPending guards against stopping twice when a stop is already in flight.
        if(stream != null && stream.isPlaying() && !stopPending)
            stopStream();
    }

    @Override
    public void onPause()
    {
        // Cleared first so a later onStreamStop does not start the next file while the fragment is
        // hidden.
        fragmentVisible = false;
        // A visible pause button means the video is playing in the UI's view, so it is paused and
        // the buttons swapped to match.
        if(pauseButton.getVisibility() == View.VISIBLE)
        {
            stream.setPause();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
        if(currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        super.onPause();
    }

    private void showTooltip(String text)
    {
        tooltip.setText(text);
        tooltip.setAlpha(1f);
        tooltip.setVisibility(View.VISIBLE);
        // Cancelling the previous fade fires onAnimationCancel on its own listener, which sets
        // that listener's flag; its onAnimationEnd, which still follows, then returns early
        // instead of hiding the new text.
        tooltip.animate().cancel();
        // Starts fully visible and fades to transparent over 5 seconds, then hides.
        tooltip.animate().alpha(0f).setDuration(5000)
                .setListener(new AnimatorListenerAdapter()
                {
                    boolean animationCancelled = false;
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if(animationCancelled)
                            return;
                        tooltip.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        animationCancelled = true;
                        super.onAnimationCancel(animation);
                    }
                });
    }

    View.OnTouchListener mainOnTouchListener = (v, event) ->
    {
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only a release within 200 ms of the last finger down toggles the buttons, e.g. a
                // 150 ms tap toggles them while a 600 ms press does nothing; every handled event
                // returns true so the rest of the gesture keeps arriving.
                if(System.currentTimeMillis() - touchTimestamp < 200)
                    setButtonsVisible(!areButtonsVisible);
                return true;
            case MotionEvent.ACTION_DOWN:
                touchTimestamp = System.currentTimeMillis();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchTimestamp = System.currentTimeMillis();
                return true;
        }
        return false;
    };

    View.OnTouchListener progressTouchListener = (v, event) -> {
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // Seek to the touched fraction of the progress bar width
                float newPos = event.getX() / (v.getRight() - v.getLeft());
                stream.setPosition(newPos);
                break;
        }
        return true;
    };

    View.OnLongClickListener buttonLongClickListener = v ->
    {
        showTooltip(v.getContentDescription().toString());
        return true;
    };

    View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Playback is resumed through setPosition(0), the same call the progress bar uses to
            // seek, and the buttons are swapped to match.
            stream.setPosition(0);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener pauseButtonListener = v ->
    {
        stream.setPause();
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    };

    View.OnClickListener deleteButtonListener = v ->
    {
        // Pauses a playing video before asking, so it does not run behind the dialog.
        if(pauseButton.getVisibility() == View.VISIBLE)
        {
            stream.setPause();
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
        showDeleteDialog();
    };

    View.OnClickListener shareButtonListener = v -> {
        Intent shareIntent = new Intent();
        File fSource = fileList.get(currentPos);
        // Only the ".jpg" suffix picks the image type; the other loaded suffixes, ".avi" and
        // ".mp4", are shared as video.
        if(fSource.getName().endsWith(".jpg"))
            shareIntent.setType("image/*");
        else
            shareIntent.setType("video/*");
        shareIntent.setAction(Intent.ACTION_SEND);
        // The content URI from FileProvider, with authority "<package name>.provider", is readable
        // by the receiving app only through this grant.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri cUri = FileProvider.getUriForFile(
                mContext, mContext.getPackageName() + ".provider", fSource);
        shareIntent.putExtra(Intent.EXTRA_STREAM, cUri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_files)));
    };

    View.OnClickListener backButtonListener = v -> closeFragment();

    View.OnClickListener photoButtonListener = v -> {
        // A null frame means no snapshot can be taken, and a tooltip says so.
        Bitmap bmp = stream.getBitmap();
        if(bmp != null)
        {
            try
            {
                // The tooltip shows the stored file name; normalizeList then reloads the folder
                // and keeps the current file selected by name.
                showTooltip(storePhoto(mContext, bmp, streamFolder));
                normalizeList();
            }
            catch (Exception e)
            {
                showTooltip(getString(R.string.cannot_store_photo));
            }
        }
        else
            showTooltip(getString(R.string.cannot_make_photo));
    };

    /**
     * Stores bmp as JPEG in DCIM/<app name>/<streamFolder> and returns the file name.
     */
    static String storePhoto(Context context, Bitmap bmp, String streamFolder) throws Exception
    {
        // The name is the folder name, an underscore, a local timestamp with second resolution and
        // ".jpg", so two snapshots in the same second share a name.
        String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                Locale.getDefault()).format(new Date());
        String fullName = streamFolder + "_" + ts + ".jpg";
        File fDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + "/" + context.getString(R.string.app_name),
                streamFolder);
        // Creates the DCIM/<app name>/<streamFolder> tree if absent; its result is not checked, so
        // a failure shows up when the output stream is opened.
        fDir.mkdirs();
        File fPhoto = new File(fDir.getAbsolutePath() + "/" + fullName);
        // A file with the same name, from the same second, is removed and replaced.
        if(fPhoto.exists())
            fPhoto.delete();

        // try-with-resources closes the stream even if compression throws; any exception reaches
        // the caller, which shows an error tooltip.
        try (FileOutputStream out = new FileOutputStream(fPhoto)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        }
        return fullName;
    }

    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if(isGranted)
                    Toast.makeText(getContext(), R.string.can_make_photo_video, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), R.string.cannot_make_photo_video, Toast.LENGTH_SHORT).show();
            });

    private void setButtonParams()
    {
        boolean lowHeightScreen;
        File fSource = fileList.get(currentPos);
        int buttonCount;
        // Videos show six buttons and photos three, so the row width needed depends on the file
        // type.
        if(fSource.getName().endsWith(".avi") || fSource.getName().endsWith(".mp4"))
            buttonCount = 6;
        else
            buttonCount = 3;
        // A row needs 80 dp per button; e.g. six buttons need 480 dp, so on a layout narrower than
        // that in pixels the row is split in two.
        lowHeightScreen = (buttonCount * AppHelper.dpToPx(80) > mainLayout.getWidth());

        RelativeLayout.LayoutParams paramsPhoto = (RelativeLayout.LayoutParams) photoButton.getLayoutParams();
        RelativeLayout.LayoutParams paramsShare = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
        RelativeLayout.LayoutParams paramsDelete = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
        if(lowHeightScreen)
        {
            // Split layout: photo, share and delete go on a second row below the back button, and
            // passing 0 to addRule clears the right-of anchor.
            paramsPhoto.addRule(RelativeLayout.BELOW, R.id.back_button);
            paramsPhoto.addRule(RelativeLayout.RIGHT_OF, 0);
            paramsShare.addRule(RelativeLayout.BELOW, R.id.back_button);
            paramsDelete.addRule(RelativeLayout.BELOW, R.id.back_button);
        }
        else
        {
            // Single row: photo sits right of the pause button and the below rules are cleared
            // with 0.
            paramsPhoto.addRule(RelativeLayout.BELOW, 0);
            paramsPhoto.addRule(RelativeLayout.RIGHT_OF, R.id.pause_button);
            paramsShare.addRule(RelativeLayout.BELOW, 0);
            paramsDelete.addRule(RelativeLayout.BELOW, 0);
        }
        // Setting the params again makes the layout apply the changed rules.
        photoButton.setLayoutParams(paramsPhoto);
        shareButton.setLayoutParams(paramsShare);
        deleteButton.setLayoutParams(paramsDelete);
    }

    private void normalizeList()
    {
        // Remembered before the reload because loadEntries clears the list.
        File fSource = fileList.get(currentPos);
        loadEntries(streamRoot + "/" + streamFolder, fileList);
        for(int i = 0; i < fileList.size(); i++)
        {
            // Matching is by file name only; if the file is no longer found, currentPos keeps its
            // old value.
            if(fileList.get(i).getName().equals(fSource.getName()))
            {
                currentPos = i;
                break;
            }
        }
    }

    private void setAudioButtonAndState()
    {
        if(audioState == FragmentStreamView.AudioState.AUDIO_OFF)
            audioButton.setImageResource(R.drawable.ic_audio_off);
        else if(audioState == FragmentStreamView.AudioState.AUDIO_ON)
            audioButton.setImageResource(R.drawable.ic_audio_on);
        // Applies the state to the player as well as to the icon, so callers only need to change
        // audioState.
        stream.setAudio(audioState == FragmentStreamView.AudioState.AUDIO_ON);
    }

    View.OnClickListener audioButtonListener = v -> {
        if(audioState == FragmentStreamView.AudioState.AUDIO_OFF) // Audio off -> Audio on
            audioState = FragmentStreamView.AudioState.AUDIO_ON;
        else
            audioState = FragmentStreamView.AudioState.AUDIO_OFF;
        setAudioButtonAndState();
    };

    private void getLayoutDimens()
    {
        // Sizing needs measured views, so nothing is done while the fragment is not resumed.
        if(!fragmentVisible)
            return;
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot: the listener removes itself, so each call sizes once after the next
                // layout pass, when mainLayout has its width and height.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setButtonParams();
                setStreamViewSize();
            }
        });
    }

    void setStreamViewSize() {
        // Skips resizing while a close is waiting on the player to stop.
        if(closePending)
            return;
        ViewGroup.LayoutParams params;
        params = viewLayout.getLayoutParams();
        int rlWidth = mainLayout.getWidth();
        int rlHeight = mainLayout.getHeight();
        params.width = rlWidth;
        // Fits 4:3 in portrait and 16:9 in landscape to the layout width, then shrinks to the
        // height if needed; e.g. portrait width 1080 gives height 810, and if the layout is only
        // 700 high the size becomes 933 by 700.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Divides before multiplying, so the height is rounded down to a multiple of 3; width
            // 1000 gives 750.
            params.height = (params.width / 4) * 3;
            if (params.height > rlHeight) {
                params.height = rlHeight;
                params.width = (params.height * 4) / 3;
            }
        } else {
            params.height = (params.width / 16) * 9;
            if (params.height > rlHeight) {
                params.height = rlHeight;
                params.width = (params.height * 16) / 9;
            }
        }
        viewLayout.setLayoutParams(params);
    }

    private void setupViewLayout()
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        File fSource = fileList.get(currentPos);
        // Clears the previous view and stops the player before the new entry is set up, whatever
        // its type.
        viewLayout.removeAllViews();
        stream.setZoomEnabled(false);
        stream.stop();
        // The same suffix test as setButtonParams decides between the player and the photo path.
        if(fSource.getName().endsWith(".avi") || fSource.getName().endsWith(".mp4"))
        {
            if(mListener != null)
                mListener.onFragmentTitleChanged(fSource.getName(), "", -1);
            viewLayout.addView(stream, layoutParams);
            photoButton.setVisibility(View.VISIBLE);
            photoButton.setEnabled(true);
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setEnabled(true);
            stream.setZoomEnabled(true);
            stream.setParentView(viewLayout);
            stream.setAutoReconnect(false);
            stream.changeRatioOnRotation(true);
            setAudioButtonAndState();

            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            progressLayout.setOnTouchListener(progressTouchListener);
            playButton.setVisibility(View.GONE);
            playButton.setEnabled(true);
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setEnabled(true);
            stream.setAudio(audioState == FragmentStreamView.AudioState.AUDIO_ON);
            stream.play("file://" + fSource.getAbsolutePath());
            // Cancels any running slide so a quick series of switches does not stack animations.
            if(stream.getAnimation() != null)
                stream.getAnimation().cancel();
            stream.clearAnimation();
            if(animationDir == AppHelper.AnimationDir.ANIMATION_RIGHT)
                stream.startAnimation(AppHelper.inFromRightAnimation());
            else if(animationDir == AppHelper.AnimationDir.ANIMATION_LEFT)
                stream.startAnimation(AppHelper.inFromLeftAnimation());
        }
        else
        {
            progressLayout.setOnTouchListener(null);
            progress.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            viewLayout.addView(photo, layoutParams);
            // The image is decoded from disk on this thread and passed to PhotoView.
            Bitmap b = BitmapFactory.decodeFile(fSource.getAbsolutePath());
            photo.showBitmap(b);
            if(photo.getAnimation() != null)
                photo.getAnimation().cancel();
            photo.clearAnimation();
            if(animationDir == AppHelper.AnimationDir.ANIMATION_RIGHT)
                photo.startAnimation(AppHelper.inFromRightAnimation());
            else if(animationDir == AppHelper.AnimationDir.ANIMATION_LEFT)
                photo.startAnimation(AppHelper.inFromLeftAnimation());
        }
        // Re-enables buttons that stopStream or onStreamSwitch turned off.
        backButton.setEnabled(true);
        shareButton.setEnabled(true);
        deleteButton.setEnabled(true);
        showTooltip(fileList.get(currentPos).getName());
        // Runs now because the button count changes with the file type; getLayoutDimens also runs
        // it after layout.
        setButtonParams();
    }

    private void showDeleteDialog()
    {
        DialogInterface.OnClickListener listener = (dialog, id) -> {
            switch(id)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Deletes the current entry; on success with a single file left the fragment
                    // closes.
                    if(AppHelper.deleteRecursive(fileList.get(currentPos)))
                    {
                        int pos = currentPos;
                        if(fileList.size() == 1)  // I'm lonely
                            closeFragment();
                        else
                        {
                            // Moves forward first, so currentPos already points past the deleted
                            // entry; after the removal it is stepped back one, e.g. deleting b
                            // from a, b, c goes to c at index 2, then to index 1, still c;
                            // deleting c wraps to 0 and stays 0.
                            onStreamSwitch(0, true);
                            fileList.remove(pos);
                            if(currentPos > 0)
                                currentPos--;
                        }
                    }
                    else
                        Toast.makeText(mContext, getString(R.string.failed_delete), Toast.LENGTH_SHORT).show();
                // The positive case has no break, so fullscreen is restored after either button.
                case DialogInterface.BUTTON_NEGATIVE:
                    setFullscreen(true);
                    break;
            }
        };
        // The context is cast to Activity for the dialog, so it must be the hosting activity.
        currentDialog = new CommonDialog((Activity)mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.confirm_delete));
        String text = fileList.get(currentPos).getName();
        currentDialog.setMessage(text);
        currentDialog.setPositiveButton(getResources().getString(R.string.delete),
                listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    private void setFullscreen(boolean fullscreen)
    {
        ActionBar appBar = ((AppCompatActivity)mActivity).getSupportActionBar();
        isFullscreen = fullscreen;

        // The parent is told of the mode change through a fragment result on "channel_op".
        Bundle result = new Bundle();
        result.putString("opcode", "fullscreen");
        result.putBoolean("on", fullscreen);
        getParentFragmentManager().setFragmentResult("channel_op", result);

        if (fullscreen)
        {
            // Immersive sticky mode hides the status and navigation bars until a swipe shows them
            // briefly, and the screen is kept on while viewing.
            mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(appBar != null)
                appBar.hide();
            // The back button is shown only in fullscreen, where the app bar with its own up
            // action is hidden.
            backButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(0);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(appBar != null)
                appBar.show();
            backButton.setVisibility(View.GONE);
        }
        // Entering or leaving fullscreen changes the space available, so sizing is redone.
        getLayoutDimens();
    }

    private void setButtonsVisible(boolean visible)
    {
        areButtonsVisible = visible;
        buttons.setVisibility((areButtonsVisible) ? View.VISIBLE : View.GONE);
        // Showing the buttons also shows the file name again.
        if(visible)
            showTooltip(fileList.get(currentPos).getName());
    }

    boolean needBackButtonAction()
    {
        // With playback running, the first back press only flags a close and stops the player;
        // onStreamSwitch and onStreamStop finish the close later.
        if(stream.isPlaying())
        {
            if(!stopPending && !closePending)
            {
                closePending = true;
                stopStream();
                return true;
            }
            // Further presses during that wait are swallowed; if only a switch stop is pending,
            // the fragment closes at once.
            if(isClosing || closePending)
                return true;
        }
        // Always reports the press as handled.
        closeFragment();
        return true;
    }

    private void stopStream()
    {
        // All buttons stay disabled until the stop completes, so no new action races the stop.
        backButton.setEnabled(false);
        audioButton.setEnabled(false);
        playButton.setEnabled(false);
        pauseButton.setEnabled(false);
        photoButton.setEnabled(false);
        shareButton.setEnabled(false);
        deleteButton.setEnabled(false);
        stopPending = true;
        stream.setZoomEnabled(false);
        stream.setAutoReconnect(false);
        stream.stop();
    }

    static void loadEntries(String path, List<File> fileList)
    {
        // The list is cleared first, so a missing folder leaves it empty.
        fileList.clear();
        File fDir = new File(path);
        if(!fDir.exists())
            return;
        File[] files = fDir.listFiles();
        if(files != null)
        {
            // Sorting File objects orders them by path, so files in one folder come out in name
            // order.
            Arrays.sort(files);
            for(File f: files)
            {
                // Keeps only regular files whose names end in ".avi", ".mp4" or ".jpg"; the suffix
                // test is case-sensitive.
                if(!f.isDirectory() && (f.getName().endsWith(".avi") ||
                        f.getName().endsWith(".mp4") || f.getName().endsWith(".jpg")))
                    fileList.add(f);
            }
        }
    }

    private void closeFragment()
    {
        // The fragment does not remove itself; it posts the "archive" opcode with the folder name
        // on "channel_op".
        Bundle result = new Bundle();
        result.putString("opcode", "archive");
        result.putString("stream", streamFolder);
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    private boolean isClosing()
    {
        // Turns a pending close into an actual close once the player has stopped, setting
        // isClosing so needBackButtonAction keeps swallowing back presses.
        if(closePending)
        {
            isClosing = true;
            closeFragment();
            return true;
        }
        return false;
    }

    @Override
    public void onBitmapChanged(final int stream)
    {

    }

    @Override
    public void onStreamClick(int stream)
    {
        // A tap on the player toggles the buttons like a tap on the layout.
        setButtonsVisible(!areButtonsVisible);
    }

    @Override
    public boolean onStreamSwitch(int stream, boolean forward)
    {
        // A single file has nothing to switch to, and a switch already waiting on a stop is not
        // stacked; false tells the caller nothing moved.
        if(fileList.size() == 1 || startPending)
            return false; // No need to set animation direction, no animation happens
        audioButton.setEnabled(false);
        photoButton.setEnabled(false);
        playButton.setEnabled(false);
        pauseButton.setEnabled(false);
        if(forward)
        {
            currentPos++;
            animationDir = AppHelper.AnimationDir.ANIMATION_RIGHT;
        }
        else
        {
            currentPos--;
            animationDir = AppHelper.AnimationDir.ANIMATION_LEFT;
        }
        // Wraps at both ends, e.g. with 3 files forward from index 2 gives 0 and backward from 0
        // gives 2.
        if(currentPos < 0)
            currentPos = fileList.size() - 1;
        if(currentPos == fileList.size())
            currentPos = 0;
        // A playing video must stop first; the new file is set up in onStreamStop.
        if(this.stream.isPlaying())
        {
            startPending = true;
            stopStream();
        }
        else
            setupViewLayout();
        return true;
    }

    @Override
    public synchronized void onStreamStop(int stream)
    {
        // Only stops that stopStream started are handled.
        if(stopPending)
        {
            stopPending = false;
            // The result can arrive off the UI thread, so the follow-up is posted to it.
            mActivity.runOnUiThread(() -> {
                // A pending close wins over a pending switch; a switch is only set up while the
                // fragment is visible.
                if(!isClosing() && fragmentVisible)
                {
                    if(startPending)
                    {
                        startPending = false;
                        setupViewLayout();
                        return;
                    }
                }
                this.stream.clearText();
                // A switch that could not be set up is dropped here, so onResume later builds the
                // current file instead.
                startPending = false;
            });
        }
    }

    @Override
    public void onPositionChanged(int stream, int pos)
    {
        // Animated progress updates need API level 24 (N) or higher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            progress.setProgress(pos, true);
        else
            progress.setProgress(pos);
        // A position of 100 is treated as the end, so the play button returns.
        if(pos == 100)
        {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }
}
