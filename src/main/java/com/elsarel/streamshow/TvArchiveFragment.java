/*
 * Shows a browsable archive of recordings kept in a folder named after the app under the public
 * DCIM directory, on a one- or two-column grid. The root level lists stream folders, and opening
 * one lists its .avi, .mp4 and .jpg files, with `isRoot` and `currentRoot` tracking which level is
 * shown. Long-pressing a row enters select mode, and the delete menu item then removes the
 * selected entries after a confirmation dialog. Opening a file or giving up on storage access is
 * reported to the parent through the "channel_op" fragment result. Before Android 13, the
 * write-storage permission must be granted before `initViews` runs.
 */
package com.elsarel.streamshow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvArchiveFragment extends Fragment {
    /**
     * One row of the list; `selected` is the row's select-mode check state and is cleared by
     * `cancelSelectMode`.
     */
    private static class ArchiveItem {
        File file;
        boolean selected;

        ArchiveItem(File file) {
            this.file = file;
        }
    }

    private final List<ArchiveItem> itemList = new ArrayList<>();
    private Context mContext;
    private ItemListAdapter mAdapter;
    private TextView titleText;
    private TextView deleteMenuItem;
    private TextView changeViewMenuItem;
    private RecyclerView itemsView;
    private GridLayoutManager layoutManager;
    private File root;
    private File currentRoot;
    private String title;
    private boolean isRoot;
    private boolean selectMode;
    private TvCommonDialog currentDialog;
    /**
     * Row index passed in the "pos" argument, used to restore focus inside a stream folder; it
     * stays -1 when there are no arguments.
     */
    private int pos = -1;
    private View lastFocusedView;
    /**
     * Adapter positions that get focus when their row is attached, one for stream folders and one
     * for files.
     */
    private int lastFocusedItem = -1;
    private int lastFocusedRoot = -1;

    /**
     * Registered at construction because activity-result launchers must be registered before the
     * fragment is created; a denial posts the close result to the parent.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    initViews();
                } else {
                    Toast.makeText(getContext(), R.string.cannot_access_archive, Toast.LENGTH_SHORT).show();
                    closeFragment();
                }
            });

    public TvArchiveFragment() {
        super(R.layout.tv_archive);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        titleText = view.findViewById(R.id.title);
        deleteMenuItem = view.findViewById(R.id.delete);
        changeViewMenuItem = view.findViewById(R.id.view);
        itemsView = view.findViewById(R.id.items_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only Android 6 to 12 need the runtime write-storage permission here, so 13 and later
            // skip straight to `initViews`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // If do not have write external storage permission, open runtime permission dialog
                changeViewMenuItem.setVisibility(View.GONE);
                // The menu stays hidden until `initViews` runs after a grant.
                deleteMenuItem.setVisibility(View.GONE);
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        initViews();
    }

    private void initViews() {
        // A missing root means `mkdirs` failed, so the fragment asks the parent to close it
        // instead of showing an empty list.
        root = getRootDir();
        if (!root.exists()) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
            closeFragment();
            return;
        }

        deleteMenuItem.setOnClickListener(v -> showDeleteDialog());
        changeViewMenuItem.setOnClickListener(v -> {
            if (itemsView != null) {
                // Flips the stored preference first, so the span count read back below is the new
                // one: 2 columns for grid mode, 1 for list mode.
                setGridViewMode(!getGridViewMode());

                GridLayoutManager gl = (GridLayoutManager) itemsView.getLayoutManager();
                if (gl != null) {
                    gl.setSpanCount(getGridViewMode() ? 2 : 1);
                }

                refreshAdapter();
            }
        });

        // set focus to first top menu item
        lastFocusedView = changeViewMenuItem;
        // Initialize items view
        mAdapter = new ItemListAdapter();
        layoutManager = new GridLayoutManager(mContext, getGridViewMode() ? 2 : 1);
        itemsView.setHasFixedSize(true);
        itemsView.setLayoutManager(layoutManager);
        itemsView.setAdapter(mAdapter);
        // The pool keeps no view-type-0 holders, so rows that scroll away are dropped and new ones
        // are inflated rather than reused.
        itemsView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        String directory = null;
        if (getArguments() != null) {
            // A "stream" argument opens that folder directly. This is how the fragment comes back
            // after an "archive_view" result, together with "pos" for the row to refocus.
            directory = getArguments().getString("stream");
            pos = getArguments().getInt("pos");
        }
        if (directory != null) {
            File streamDir = new File(root.getAbsolutePath() + "/" + directory);
            if (streamDir.exists()) {
                currentRoot = streamDir;
            } else {
                // An unknown folder falls back to the root listing; `currentRoot` stays null until
                // `loadEntries` sets it.
                isRoot = true;
            }
        } else {
            isRoot = true;
        }

        // and show correct items in menu
        showMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Selection never survives a pause and resume.
        if (selectMode) {
            cancelSelectMode();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No listing is loaded until the permission is granted, and `mAdapter` is still null
            // here in that case.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // If do not have write external storage permission
                return;
            }
        }

        if (isRoot) {
            // Reloading on every resume picks up files renamed, recorded or deleted while the
            // fragment was hidden.
            loadEntries(root);
        } else {
            loadEntries(currentRoot);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the delete confirmation so it does not outlive the visible fragment.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    @NonNull
    private File getRootDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_name));
        // The result of `mkdirs` is ignored here; `initViews` checks `exists()` instead.
        file.mkdirs();
        return file;
    }

    @SuppressLint("NotifyDataSetChanged")
    boolean needBackButtonAction() {
        if (selectMode) {
            cancelSelectMode();
            return true;
        }
        if (!isRoot) {
            if (root != null) {
                isRoot = true;
                loadEntries(root);
                return true;
            }
        }

        return false;
    }

    private void showMenu() {
        // The delete item is shown only while at least one row is selected.
        deleteMenuItem.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        changeViewMenuItem.setVisibility(View.VISIBLE);

        // Gives focus back to the view saved in `lastFocusedView` once, then clears it so later
        // calls leave focus alone.
        if (lastFocusedView != null) {
            lastFocusedView.requestFocus();
            lastFocusedView = null;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void cancelSelectMode() {
        selectMode = false;
        for (ArchiveItem item : itemList) {
            item.selected = false;
        }
        showMenu();
        refreshAdapter();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadEntries(File file) {
        if (file == null || mAdapter == null) return;
        // Rename files if need
        renameVideoFiles(file);

        currentRoot = file;
        itemList.clear();

        File[] entries = file.listFiles();
        if (entries != null) {
            // `File` sorts by path, so entries appear in alphabetical name order.
            Arrays.sort(entries);
            for (File f : entries) {
                if (isRoot) {
                    if (f.isDirectory()) {
                        itemList.add(new ArchiveItem(f));
                    }
                } else {
                    if (!f.isDirectory()) {
                        if (f.getName().endsWith(".avi") || f.getName().endsWith(".mp4") || f.getName().endsWith(".jpg")) {
                            itemList.add(new ArchiveItem(f));
                        }
                    }
                }
            }
        }

        if (itemList.isEmpty()) {
            // With nothing to focus in the list, focus goes to the change-view menu item.
            changeViewMenuItem.requestFocus();
        } else {
            // At the root, row 0 is chosen only the first time; later it keeps the folder last
            // opened.
            if (isRoot && lastFocusedRoot < 0) {
                lastFocusedRoot = 0;
            } else if (!isRoot) {
                // Inside a folder, the "pos" argument is used when it is in range, otherwise row
                // 0. For example, pos 7 with 5 files gives 0.
                if (pos >= 0) {
                    if (itemList.size() > pos) {
                        lastFocusedItem = pos;
                    } else {
                        lastFocusedItem = 0;
                    }
                } else {
                    lastFocusedItem = 0;
                }
            }
        }

        refreshAdapter();
        // `title` doubles as the stream name sent in the "archive_view" result.
        title = isRoot ? "" : currentRoot.getName();
        if (isRoot) {
            titleText.setText(getString(R.string.archive));
        } else {
            titleText.setText(String.format(Locale.getDefault(), "%s - %s", getString(R.string.archive), title));
        }
    }

    /**
     * Rename *vlc-record* files to "record" naming, cut after the fifth dash group and ending in .avi
     */
    protected void renameVideoFiles(File dir) {
        File[] videoFiles = dir.listFiles();
        if (videoFiles != null) {
            for (File curFile : videoFiles) {
                // Worked example: "vlc-record-a-b-c-d-e.mp4" becomes "record-a-b-c-d-e.mp4". The
                // lazy regex then matches five dash-ended groups, "record-", "a-", "b-", "c-" and
                // "d-", giving "record-a-b-c-d-". The trailing dash is replaced to make
                // "record-a-b-c-d.avi".
                if (curFile.getName().contains("vlc-record")) {
                    String initialPath = curFile.getName().replaceAll("vlc-record", "record");
                    String newPath = initialPath;
                    Matcher matcher = Pattern.compile("(?:.*?(-)+){5}").matcher(initialPath);
                    // With fewer than five dash groups there is no match, and the name is kept
                    // apart from the "record" replacement and a trailing-dash swap.
                    if (matcher.find()) {
                        newPath = matcher.group(0);
                    }
                    if (newPath != null) {
                        newPath = newPath.replaceAll("-$", "\\.avi");
                        // The boolean result of `renameTo` is not checked; a failed rename leaves
                        // the old name in place.
                        curFile.renameTo(new File(dir, newPath));
                    }
                }
            }
        }
    }

    /**
     * Divides by 1024 at each step while the value is above 1024. For example, 1,572,864 bytes
     * gives 1536 KB and then "1.5 MB". Any size up to 1024 bytes keeps value 0 and shows "0 KB".
     * The pattern drops a trailing ".0", so 1025 bytes shows "1 KB".
     */
    public static String getReadableFileSize(long size) {
        final DecimalFormat dec = new DecimalFormat("###.#");
        float value = 0;
        String suffix = " KB";

        if (size > 1024) {
            value = ((float) size / 1024F);
            if (value > 1024) {
                value = value / 1024F;
                if (value > 1024) {
                    value = value / 1024F;
                    suffix = " GB";
                } else suffix = " MB";
            }
        }
        return dec.format(value) + suffix;
    }

    /**
     * The parent listens on "channel_op"; the "closed" opcode asks it to remove this fragment.
     */
    private void closeFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("opcode", "closed");
        getParentFragmentManager().setFragmentResult("channel_op", bundle);
    }

    private void showDeleteDialog() {
        boolean dialogShown = false;
        for (ArchiveItem item : itemList) {
            if (item.selected) {
                dialogShown = true;
                break;
            }
        }

        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Deleted items are collected first and removed after the loop, so `itemList` is
                // not changed while it is being iterated.
                List<ArchiveItem> toRemove = new ArrayList<>();
                for (ArchiveItem item : itemList) {
                    if (item.selected) {
                        // Items that fail to delete stay in the list and stay selected, so select
                        // mode and the delete item remain while any remain.
                        if (AppHelper.deleteRecursive(item.file)) {
                            toRemove.add(item);
                        } else {
                            Toast.makeText(mContext, getString(R.string.failed_delete) + " " + item.file.getName(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Remove deleted items
                itemList.removeAll(toRemove);
                selectMode = hasSelectedItems();
                refreshAdapter();
                showMenu();
            }
        };

        // The same listener is given to both buttons and acts only on BUTTON_POSITIVE, so a
        // cancel, or the dialog's negative call when it stops, changes nothing. The cast assumes
        // the fragment's context is an Activity.
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.confirm_delete));
        currentDialog.setMessage(getString(isRoot ? R.string.del_folders : R.string.del_files));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), positiveListener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), positiveListener);
        currentDialog.show();
    }

    private void refreshAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    private boolean hasSelectedItems() {
        for (ArchiveItem item : itemList) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    void setGridViewMode(boolean mode) {
        // The view mode is shared app-wide in the "Prefs" file under "grid_view", and defaults to
        // list mode (false).
        SharedPreferences prefs = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("grid_view", mode);
        editor.apply();
    }

    boolean getGridViewMode() {
        SharedPreferences prefs = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("grid_view", false);
    }

    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(mContext).inflate(R.layout.tv_archive_item, parent, false);
            return new ViewHolder(item);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Moves focus to the remembered row as soon as it is attached, so the D-pad focus
            // returns to where the user was.
            int adapterPosition = holder.getAdapterPosition();
            View view = layoutManager.findViewByPosition(adapterPosition);
            if (view != null) {
                if (isRoot && adapterPosition == lastFocusedRoot) {
                    view.requestFocus();
                } else if (!isRoot && adapterPosition == lastFocusedItem) {
                    view.requestFocus();
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // `position` is captured by the click lambdas below. The whole list is refreshed with
            // `notifyDataSetChanged` after every change, so the captured value stays in step with
            // `itemList`.
            final ArchiveItem item = itemList.get(position);

            holder.name.setText(item.file.getName());
            holder.select.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            if (item.file.isDirectory()) {
                // The folder size counts only the files directly inside it (see `getDirSize`).
                holder.size.setText(getReadableFileSize(getDirSize(item.file)));
                holder.icon.setImageResource(R.drawable.ic_folder);

                holder.layout.setOnClickListener(v -> {
                    if (selectMode) {
                        selectItem(item, holder.select);
                    } else {
                        // Remembers the opened folder's row so focus returns to it after going
                        // back to the root.
                        lastFocusedRoot = position;
                        isRoot = false;
                        loadEntries(item.file);
                    }
                });
            } else {
                holder.size.setText(getReadableFileSize(item.file.length()));
                if (item.file.getName().endsWith(".avi") || item.file.getName().endsWith(".mp4")) {
                    holder.icon.setImageResource(R.drawable.ic_file_video);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_file_photo);
                }

                holder.layout.setOnClickListener(v -> {
                    if (selectMode) {
                        selectItem(item, holder.select);
                    } else {
                        // The parent receives the root path, the folder name and the row index,
                        // and can reopen this fragment at the same folder and row with the
                        // "stream" and "pos" arguments.
                        lastFocusedItem = position;
                        Bundle bundle = new Bundle();
                        bundle.putString("opcode", "archive_view");
                        bundle.putString("root", root.getAbsolutePath());
                        bundle.putString("stream", title);
                        bundle.putInt("pos", position);
                        getParentFragmentManager().setFragmentResult("channel_op", bundle);
                    }
                });
            }

            // A long press always toggles the row, and the first selection turns on select mode;
            // after that, single clicks also toggle.
            holder.layout.setOnLongClickListener(v -> {
                selectItem(item, holder.select);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            ImageView select;
            TextView name;
            TextView size;
            LinearLayout layout;

            ViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.icon);
                select = v.findViewById(R.id.select);
                name = v.findViewById(R.id.name);
                size = v.findViewById(R.id.size);
                layout = v.findViewById(R.id.main_layout);
            }
        }

        /**
         * Adds up the lengths of plain files at the top level of the folder and skips subfolders.
         * It returns 0 for a non-directory or when the folder cannot be listed.
         */
        private long getDirSize(File dir) {
            long size = 0;
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            size += file.length();
                        }
                    }
                }
            }
            return size;
        }

        private void selectItem(ArchiveItem item, View view) {
            item.selected = !item.selected;
            // Select mode is recomputed over the whole list, so clearing the last checked row ends
            // it.
            selectMode = hasSelectedItems();
            // The check icon is updated directly on the bound view instead of rebinding the row.
            view.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            showMenu();
        }
    }
}
