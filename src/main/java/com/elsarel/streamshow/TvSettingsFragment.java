/*
 * Builds a TV settings screen where each row shows a stored preference and opens a single-choice
 * list when clicked. Stored values are read and written through AppHelper under string keys. Each
 * row's label comes from a pair of parallel string arrays: one of display entries and one of
 * stored values. On API 23 and up, the start-on-boot row first needs the overlay permission; a
 * permission dialog sends the user to system settings, and the result callback reopens the list.
 * The last list dialog shown is kept so that pausing or pressing back can close it.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

public class TvSettingsFragment extends Fragment {
    private TextView streams;
    private TextView optimizeStreamsPerScreen;
    private TextView monitor;
    private TextView quality;
    private TextView debug;
    private TextView remote;
    private TextView columns;
    private TextView groups;
    private TextView fitVideo;
    private TextView startOnBoot;
    /**
     * Assigned in onViewCreated; the click listeners and the result callback use it, so they work
     * only after the view exists.
     */
    private Context mContext;
    /**
     * Replaced on every showListDialog call and never cleared, so callers check isShowing rather
     * than just null.
     */
    private TvCommonListDialog currentListDialog;
    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, as the AndroidX result API requires before the fragment is created.
     */
    ActivityResultLauncher<Intent> startActivityFloatingPermission =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Re-checks the permission on return from settings. If it was granted,
                            // the boot list opens straight away; otherwise a toast explains the
                            // requirement.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(mContext)) {
                                showListDialog(startOnBoot, getString(R.string.start_on_boot), "boot_start", R.array.yes_no_entries, R.array.yes_no_values,
                                        getEntryString(AppHelper.loadSharedPref(mContext, "boot_start", "no"), R.array.yes_no_entries, R.array.yes_no_values));
                            } else {
                                Toast.makeText(mContext, R.string.start_on_boot_perm, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
    /**
     * Passing the layout to the Fragment constructor lets Fragment inflate it, so onCreateView is
     * not overridden.
     */
    public TvSettingsFragment() {
        super(R.layout.tv_settings);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();

        streams = view.findViewById(R.id.streams);
        // Shows the raw stored value with no entry lookup, because this row uses the same array
        // for entries and values.
        streams.setText(AppHelper.loadSharedPref(mContext, "max_streams", "9"));
        LinearLayout streamsLayout = view.findViewById(R.id.streams_layout);
        streamsLayout.setOnClickListener(view1 ->
        {
            // The same array serves as entries and values, so the saved value equals the shown
            // text, and the raw pref is already a valid default entry.
            showListDialog(streams, getString(R.string.streams_per_screen), "max_streams", R.array.max_stream_entries, R.array.max_stream_entries,
                    AppHelper.loadSharedPref(mContext, "max_streams", "9"));
        });
        // Gives this first row focus so D-pad navigation starts at the top of the list.
        streamsLayout.requestFocus();

        optimizeStreamsPerScreen = view.findViewById(R.id.streams_per_screen);
        // Converts the stored value into its display label through the parallel arrays; the
        // default "yes" must appear in yes_no_values.
        optimizeStreamsPerScreen.setText(getEntryString(AppHelper.loadSharedPref(mContext, "optimize_max_streams", "yes"), R.array.yes_no_entries, R.array.yes_no_values));
        LinearLayout optimizeStreamsLayout = view.findViewById(R.id.opt_streams_layout);
        optimizeStreamsLayout.setOnClickListener(view1 ->
        {
            showListDialog(optimizeStreamsPerScreen, getString(R.string.optimize_streams_per_screen), "optimize_max_streams", R.array.yes_no_entries, R.array.yes_no_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "optimize_max_streams", "yes"), R.array.yes_no_entries, R.array.yes_no_values));
        });

        monitor = view.findViewById(R.id.monitor);
        monitor.setText(getEntryString(AppHelper.loadSharedPref(mContext, "start_monitor", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        LinearLayout monitorLayout = view.findViewById(R.id.monitor_layout);
        monitorLayout.setOnClickListener(view1 ->
        {
            showListDialog(monitor, getString(R.string.open_monitor_start), "start_monitor", R.array.yes_no_entries, R.array.yes_no_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "start_monitor", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        });

        quality = view.findViewById(R.id.quality);
        quality.setText(getEntryString(AppHelper.loadSharedPref(mContext, "default_quality", "low"), R.array.quality_entries, R.array.quality_values));
        LinearLayout qualityLayout = view.findViewById(R.id.quality_layout);
        qualityLayout.setOnClickListener(view1 ->
        {
            showListDialog(quality, getString(R.string.default_quality_title), "default_quality", R.array.quality_entries, R.array.quality_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "default_quality", "low"), R.array.quality_entries, R.array.quality_values));
        });

        debug = view.findViewById(R.id.debug);
        debug.setText(getEntryString(AppHelper.loadSharedPref(mContext, "show_debugtip", "noshow"), R.array.show_noshow_entries, R.array.show_noshow_values));
        LinearLayout debugLayout = view.findViewById(R.id.debug_layout);
        debugLayout.setOnClickListener(view1 ->
        {
            showListDialog(debug, getString(R.string.show_debugtip), "show_debugtip", R.array.show_noshow_entries, R.array.show_noshow_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "show_debugtip", "noshow"), R.array.show_noshow_entries, R.array.show_noshow_values));
        });

        remote = view.findViewById(R.id.remote);
        remote.setText(getEntryString(AppHelper.loadSharedPref(mContext, "remote_enabled", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        LinearLayout remoteLayout = view.findViewById(R.id.remote_layout);
        remoteLayout.setOnClickListener(view1 ->
        {
            showListDialog(remote, getString(R.string.remote_mode_proxy), "remote_enabled", R.array.yes_no_entries, R.array.yes_no_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "remote_enabled", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        });

        columns = view.findViewById(R.id.columns);
        // The columns array is both entries and values, so the lookup returns the stored value
        // unchanged.
        columns.setText(getEntryString(AppHelper.loadSharedPref(mContext, "columns", "3"), R.array.columns, R.array.columns));
        LinearLayout columnsLayout = view.findViewById(R.id.columns_layout);
        columnsLayout.setOnClickListener(view1 ->
        {
            showListDialog(columns, getString(R.string.row_items), "columns", R.array.columns, R.array.columns,
                    getEntryString(AppHelper.loadSharedPref(mContext, "columns", "3"), R.array.columns, R.array.columns));
        });

        groups = view.findViewById(R.id.groups_list);
        groups.setText(getEntryString(AppHelper.loadSharedPref(mContext, "grouped_list", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        LinearLayout groupsLayout = view.findViewById(R.id.groups_layout);
        groupsLayout.setOnClickListener(view1 ->
        {
            // The "channel_op" result with opcode "refresh_stream" is posted when the row is
            // clicked. That is before the user picks anything, and even if the dialog is closed
            // without a choice.
            Bundle result = new Bundle();
            result.putString("opcode", "refresh_stream");
            getParentFragmentManager().setFragmentResult("channel_op", result);
            showListDialog(groups, getString(R.string.grouped_list), "grouped_list", R.array.yes_no_entries, R.array.yes_no_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "grouped_list", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        });
        fitVideo = view.findViewById(R.id.fit_video);
        fitVideo.setText(getEntryString(AppHelper.loadSharedPref(mContext, "fit_video", "yes"), R.array.yes_no_entries, R.array.yes_no_values));
        LinearLayout fitVideoLayout = view.findViewById(R.id.fit_video_layout);
        fitVideoLayout.setOnClickListener(view1 ->
        {
            showListDialog(fitVideo, getString(R.string.fit_video), "fit_video", R.array.yes_no_entries, R.array.yes_no_values,
                    getEntryString(AppHelper.loadSharedPref(mContext, "fit_video", "yes"), R.array.yes_no_entries, R.array.yes_no_values));
        });

        startOnBoot = view.findViewById(R.id.boot_start);
        startOnBoot.setText(getEntryString(AppHelper.loadSharedPref(mContext, "boot_start", "no"), R.array.yes_no_entries, R.array.yes_no_values));
        LinearLayout startOnBootLayout = view.findViewById(R.id.boot_start_layout);
        startOnBootLayout.setOnClickListener(view1 ->
        {
            // Below API 23 there is no runtime overlay permission, and the short-circuit keeps
            // canDrawOverlays from being called there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mContext))
                showListDialog(startOnBoot, getString(R.string.start_on_boot), "boot_start", R.array.yes_no_entries, R.array.yes_no_values,
                        getEntryString(AppHelper.loadSharedPref(mContext, "boot_start", "no"), R.array.yes_no_entries, R.array.yes_no_values));
            else
            {
                showStartOnBootPermissionDialog();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open list when the fragment pauses, so the dialog does not outlive the visible
        // screen.
        if(currentListDialog != null && currentListDialog.isShowing())
            currentListDialog.dismiss();
    }

    /**
     * Returns true when a back press was used up by closing the open list, and false when no list
     * was showing.
     */
    boolean needBackButtonAction()
    {
        if (currentListDialog != null && currentListDialog.isShowing())
        {
            currentListDialog.dismiss();
            return true;
        }
        return false;
    }

    private String getEntryString(String val, int entries, int values)
    {
        // Finds the index of val in the values array and returns the entry at the same index. For
        // example, with values {"yes","no"}, "no" gives index 1 and so the second entry. If val is
        // missing, indexOf returns -1 and the access throws ArrayIndexOutOfBoundsException, so
        // every stored value must appear in its values array.
        return getResources().getStringArray(entries)[Arrays.asList(getResources().getStringArray(values)).indexOf(val)];
    }

    private void showListDialog(TextView location, String title, String pref, int entries_id, int values_id, String selected)
    {
        // Both arrays must be parallel and of equal length, because the same index picks the shown
        // entry and the saved value.
        String[] entries = getResources().getStringArray(entries_id);
        String[] values = getResources().getStringArray(values_id);

        TvCommonListDialog commonDialog = new TvCommonListDialog(getActivity());

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which >= 0) // only list item selections, not dialog buttons
            {
                // The row text and the preference change at once on selection; there is no confirm
                // step.
                location.setText(entries[which]);
                AppHelper.saveSharedPref(mContext, pref, values[which]);
            }
        };

        commonDialog.setTitle(title);
        commonDialog.setOnClickListener(listener);
        commonDialog.setList(Arrays.asList(entries), null);
        // Every caller passes a display entry here, not a stored value, either through
        // getEntryString or because entries equal values.
        commonDialog.setDefault(selected);
        // Kept so onPause and needBackButtonAction can close this dialog later.
        currentListDialog = commonDialog;
        commonDialog.show();
    }

    private void showStartOnBootPermissionDialog()
    {
        DialogInterface.OnClickListener actionClickListener = (dialog, id) -> {
            // The same listener serves both buttons, so the negative button only lets the dialog
            // close.
            if (id == DialogInterface.BUTTON_POSITIVE) {
                // The null branch cannot be reached from the row click, which opens this dialog
                // only on API 23 and up.
                Intent overlayPermissionIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                        new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) : null;

                try {
                    // Opens the system overlay settings; the outcome is handled by the launcher
                    // callback, which re-checks the permission.
                    startActivityFloatingPermission.launch(overlayPermissionIntent);

                } catch (Exception e) {
                    // If the settings screen cannot be launched, the user is told, and the boot
                    // list opens anyway after 300 ms so the preference can still be set.
                    Toast.makeText(mContext, R.string.grant_not_supported, Toast.LENGTH_LONG).show();
                    // A Handler with no arguments binds to the calling thread's looper, which here
                    // is the main thread running the dialog click.
                    new Handler().postDelayed(() ->
                    {
                        showListDialog(startOnBoot, getString(R.string.start_on_boot), "boot_start", R.array.yes_no_entries, R.array.yes_no_values,
                                getEntryString(AppHelper.loadSharedPref(mContext, "boot_start", "no"), R.array.yes_no_entries, R.array.yes_no_values));
                    }, 300);
                }
            }
        };

        // mContext is cast to Activity, which holds when the fragment is hosted directly by an
        // Activity.
        TvCommonDialog commonDialog = new TvCommonDialog((Activity) mContext);
        commonDialog.setTitle(getString(R.string.perm_required));
        commonDialog.setMessage(getString(R.string.start_on_boot_perm_req));
        commonDialog.setPositiveButton(getResources().getString(R.string.grant), actionClickListener);
        commonDialog.setNegativeButton(getResources().getString(R.string.cancel), actionClickListener);
        commonDialog.show();
    }


}
