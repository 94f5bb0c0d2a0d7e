/*
 * Browses the app's archive folder under the shared DCIM directory in two levels. The top level
 * lists subfolders, and opening one lists its .avi, .mp4 and .jpg files. The shared fields isRoot,
 * currentRoot and itemList decide what loadEntries shows, and the adapter, back handling and
 * permission callback set them before calling it. Long presses enter a selection mode used by the
 * delete and share actions, and the grid or list choice is stored in shared preferences. The
 * parent hears about back-button state, closing and file viewing through fragment results on the
 * "channel_op" key.
 */
package com.elsarel.streamshow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import androidx.core.content.FileProvider;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentArchive extends Fragment {
    private Context mContext;
    private OnFragmentInteractionListener mListener;
    private RecyclerView itemsView;
    private ItemListAdapter mAdapter;
    private Menu menu;
    private final List<ArchiveItem> itemList = new ArrayList<>();
    /**
     * True while the top-level folder list is shown. Callers set it before calling loadEntries,
     * which uses it to filter entries and to build the title.
     */
    private boolean isRoot;
    /**
     * The folder that was last loaded; it stays null until a load or a valid stream argument sets
     * it.
     */
    private File currentRoot;
    private File root;
    /**
     * True while at least one item is selected; it is recomputed from itemList after each toggle
     * or delete.
     */
    private boolean selectMode;
    private String title;
    /**
     * These are positions, not ids: showMenu and the menu provider call getItem(index), so they
     * must match the item order in menu_archive.
     */
    static final int MENU_DELETE_ID = 0, MENU_SHARE_ID = 1, MENU_VIEW_ID = 2;
    /**
     * Kept so onStop can dismiss a delete confirmation that is still on screen.
     */
    private CommonDialog currentDialog;

    public FragmentArchive() {
        super(R.layout.fragment_archive);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();

        root = getRootDir();
        // This fails only when the folder is still missing even though storage may be written:
        // below Android 6, on Android 13 and up, or with the permission already granted. While the
        // permission request is pending, a missing folder is tolerated and setup continues.
        if(!root.exists() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_SHORT).show();
            closeFragment();
            return;
        }

        // Created before any load; loadEntries does nothing while this is still null.
        mAdapter = new ItemListAdapter();

        itemsView = view.findViewById(R.id.preset_items_view);
        itemsView.setHasFixedSize(true);
        // Two columns in grid mode and one in list mode; the menu toggle later changes only the
        // span count.
        itemsView.setLayoutManager(new GridLayoutManager(mContext, getGridViewMode() ? 2 : 1));
        itemsView.setAdapter(mAdapter);
        // The adapter never overrides getItemViewType, so type 0 covers every row. With that pool
        // capped at zero, holders dropped on notifyDataSetChanged are discarded, and
        // onCreateViewHolder inflates them again with the layout for the current mode.
        itemsView.getRecycledViewPool().setMaxRecycledViews(0, 0); //do not recycle item views

        String path = null;
        if(getArguments() != null)
            path = getArguments().getString("stream");
        // The stream argument names a subfolder of root. If it exists, the fragment opens inside
        // it with isRoot left false; otherwise it falls back to the folder list.
        if(path != null) {
            File stream = new File(root.getAbsolutePath() + "/" + path);
            if(stream.exists())
                currentRoot = stream;
            else isRoot = true;
        } else isRoot = true;

        //request permission for Android 6 to 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any selection is dropped each time the fragment returns to the foreground.
        if(selectMode)
            cancelSelectMode();

        //skip loading while the permission is not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return;

        //load archive contents if allowed
        if(isRoot)
            loadEntries(root);
        else loadEntries(currentRoot);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the listener, this cast throws. The error toast is
            // then shown, and the menu provider is never added.
            mListener = (OnFragmentInteractionListener) context;
            if(getActivity() != null)
                getActivity().addMenuProvider(menuProvider);
        } catch (Exception e) {
            Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removes the provider added in onAttach, so the activity stops calling into a detached
        // fragment.
        if(getActivity() != null)
            getActivity().removeMenuProvider(menuProvider);
    }

    /**
     * Registered as a field initializer, so registration happens before the fragment starts, as
     * the Activity Result API requires. On grant it loads the chosen stream folder, or the folder
     * list when none was set; on denial it empties the list.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if(isGranted) {
            if(currentRoot == null) { //no stream folder selected yet
                // root is resolved again so that its mkdirs runs now that write access has been
                // granted.
                root = getRootDir();
                isRoot = true;
                currentRoot = root;
            }
            loadEntries(currentRoot);
        } else { //no permission granted
            // Clears the rows so nothing from an earlier load stays visible without access.
            itemList.clear();
            mAdapter.notifyDataSetChanged();
            Toast.makeText(getContext(), R.string.cannot_access_archive, Toast.LENGTH_SHORT).show();
        }
    });

    private File getRootDir() {
        // Resolves DCIM/<app name>. The mkdirs result is ignored, so callers check exists()
        // themselves.
        File saveLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_name));
        saveLocation.mkdirs(); //create directory if it is not created yet
        return saveLocation;
    }

    /**
     * Returns true when the back press was consumed, either by leaving selection mode or by going
     * from a stream folder back to the folder list. It returns false at the plain folder list so
     * the caller handles the press.
     */
    boolean needBackButtonAction() {
        if (selectMode) {
            cancelSelectMode();
            return true;
        } else if (!isRoot && root != null) {
            isRoot = true;
            loadEntries(root);
            return true;
        } return false;
    }

    private void showMenu() {
        if (menu != null) {
            // Delete shows whenever something is selected. Share shows only inside a stream
            // folder, because the top level holds folders and the share action only sends .avi,
            // .mp4 and .jpg files.
            menu.getItem(MENU_DELETE_ID).setVisible(selectMode);
            if(isRoot)
                menu.getItem(MENU_SHARE_ID).setVisible(false);
            else menu.getItem(MENU_SHARE_ID).setVisible(selectMode);
            // The view icon shows the mode the toggle will switch to, so grid mode shows the list
            // icon.
            if(getGridViewMode())
                menu.getItem(MENU_VIEW_ID).setIcon(R.drawable.ic_list_view);
            else menu.getItem(MENU_VIEW_ID).setIcon(R.drawable.ic_grid_view);
        }
    }

    private void cancelSelectMode() {
        selectMode = false;
        for (ArchiveItem c : itemList) {
            c.selected = false;
        }
        showMenu();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Recorder files are renamed first so the listing sees their new names. Entries are sorted by
     * path, then filtered: directories only at the top level, and only names ending in .avi, .mp4
     * or .jpg (case-sensitive) inside a folder. Returns early on a null folder or before
     * onViewCreated has built the adapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadEntries(@Nullable File dir) {
        if(dir == null || mAdapter == null)
            return;
        renameVideoFiles(dir);
        // Loading the folder list also sets currentRoot to root, so a later onResume reloads
        // whichever level was last shown.
        currentRoot = dir;
        itemList.clear();

        File[] files = dir.listFiles();
        if(files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (isRoot) {
                    if (file.isDirectory())
                        itemList.add(new ArchiveItem(file));
                } else {
                    if (!file.isDirectory() && (file.getName().endsWith(".avi") || file.getName().endsWith(".mp4") || file.getName().endsWith(".jpg")))
                        itemList.add(new ArchiveItem(file));
                }
            }
        }
        mAdapter.notifyDataSetChanged();

        // Empty for the folder list; otherwise the folder name, which is also sent as "stream" in
        // archive_view results.
        title = isRoot ? "" : dir.getName();
        if(mListener != null)
            mListener.onFragmentTitleChanged(title, "", -1);

        // Tells the parent to show its back button only inside a stream folder.
        Bundle result = new Bundle();
        result.putString("opcode", "back_button");
        result.putBoolean("on", !isRoot);
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    //renames the files in a folder that contain 'vlc-record' in their name
    protected void renameVideoFiles(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File inFile : files) {
                if (inFile.getName().contains("vlc-record")) {
                    // replaceAll changes every occurrence of vlc-record in the name, not only the
                    // first.
                    String fname = inFile.getName().replaceAll("vlc-record", "record");
                    /*
                     * keep the name up to the fifth group of dashes and
                     * replace the trailing dash with the .avi extension
                     */
                    Pattern pattern = Pattern.compile("(?:.*?(-)+){5}");
                    // For example, "vlc-record-a-b-c-d-e.mp4" first becomes
                    // "record-a-b-c-d-e.mp4". The match is then "record-a-b-c-d-", and swapping
                    // its trailing dash gives "record-a-b-c-d.avi". With fewer than five dash
                    // groups there is no match, the name is kept, and the rename targets the same
                    // name.
                    Matcher matcher = pattern.matcher(fname);
                    String newName = fname;
                    if (matcher.find())
                        newName = matcher.group(0);
                    if (newName != null) {
                        newName = newName.replaceAll("-$", "\\.avi");
                        inFile.renameTo(new File(f, newName));
                    }
                }
            }
        }
    }

    /**
     * Divides by 1024 at each step and moves to the next unit only when the value is strictly
     * above 1024. So 3,145,728 bytes gives 3072 KB and then "3 MB", while exactly 1,048,576 bytes
     * stays "1024 KB". Larger sizes stay in GB, and at most one decimal is kept.
     */
    public static String getReadableFileSize(long s) {
        DecimalFormat format = new DecimalFormat("###.#");
        String type = " KB";
        float size = s / (float) 1024;
        if (size > 1024) {
            size = size / (float) 1024;
            if (size > 1024) {
                size = size / (float) 1024;
                type = " GB";
            } else type = " MB";
        }

        return format.format(size) + type;
    }

    /**
     * Reports the "closed" opcode to the parent through the shared result key.
     */
    private void closeFragment() {
        Bundle result = new Bundle();
        result.putString("opcode", "closed");
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    private void showDeleteDialog() {
        int n = 0;
        for(ArchiveItem i : itemList) if(i.selected) n++;

        // Both buttons share this listener, and only the positive one deletes. An item whose
        // deletion fails stays in the list and stays selected, so selection mode continues for it.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                ArrayList<ArchiveItem> toRemove = new ArrayList<>();
                for(ArchiveItem i : itemList) {
                    if(i.selected) {
                        if(AppHelper.deleteRecursive(i.file)) {
                            toRemove.add(i);
                        } else {
                            Toast.makeText(mContext, getString(R.string.failed_delete) + " " + i.file.getName(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                itemList.removeAll(toRemove);
                selectMode = hasSelectedItems();
                mAdapter.notifyDataSetChanged();
                showMenu();
            }
        };

        // mContext came from getContext() in onViewCreated and must be the hosting Activity for
        // this cast to hold.
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.confirm_delete));
        // The message depends on the level: folders at the top level, files inside a stream.
        currentDialog.setMessage(getString(isRoot ? R.string.del_folders : R.string.del_files));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    private boolean hasSelectedItems() {
        for (ArchiveItem item : itemList) {
            if (item.selected)
                return true;
        }
        return false;
    }

    MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu m, @NonNull MenuInflater inflater) {
            // Stored so showMenu can update items later; until this runs, showMenu does nothing.
            menu = m;
            inflater.inflate(R.menu.menu_archive, menu);
            showMenu();
            // These run after showMenu and override the visibility it set from selectMode.
            menu.getItem(MENU_DELETE_ID).setVisible(false);
            menu.getItem(MENU_SHARE_ID).setVisible(false);
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if(itemId == R.id.action_delete) {
                showDeleteDialog();
            } else if(itemId == R.id.action_view) {
                if(itemsView != null) {
                    // The preference is written and then read back. apply updates the in-memory
                    // value at once, so getGridViewMode already returns the new mode on the next
                    // lines.
                    setGridViewMode(!getGridViewMode());
                    menu.getItem(MENU_VIEW_ID).setIcon(getGridViewMode() ? R.drawable.ic_list_view : R.drawable.ic_grid_view);
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) itemsView.getLayoutManager();
                    if(gridLayoutManager != null) {
                        gridLayoutManager.setSpanCount(getGridViewMode() ? 2 : 1);
                    }
                    // Rebinding all rows with the recycled pool disabled makes onCreateViewHolder
                    // inflate the layout for the new mode.
                    mAdapter.notifyDataSetChanged();
                }
            } else if(itemId == R.id.action_share) {
                // Selected media files become content URIs under the package name + ".provider"
                // FileProvider authority; any other names are skipped.
                ArrayList<Uri> images = new ArrayList<>(), movies = new ArrayList<>();
                for (ArchiveItem item : itemList) {
                    if(item.selected) {
                        if(item.file.getName().endsWith(".avi") || item.file.getName().endsWith(".mp4")) {
                            movies.add(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", item.file));
                        } else if (item.file.getName().endsWith(".jpg")) {
                            images.add(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", item.file));
                        }
                    }
                }

                Intent shareIntent = new Intent();
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                //set the intent type from the kinds of selected media
                if(images.size() > 0 && movies.size() > 0) {
                    // A mix of images and videos falls back to a wildcard type.
                    shareIntent.setType("*/*");
                } else if (images.size() > 0) {
                    shareIntent.setType("image/*");
                } else if (movies.size() > 0) {
                    shareIntent.setType("video/*");
                }

                //set action type
                if(images.size() + movies.size() == 1) {
                    images.addAll(movies);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, images.get(0));
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_files)));
                } else if (images.size() + movies.size() > 1) {
                    images.addAll(movies);
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_files)));
                }
            }
            // Every item id is reported as handled.
            return true;
        }
    };

    /**
     * Selection lives on the item rather than on the view holder, so it survives rebinding and
     * recreated holders.
     */
    private static class ArchiveItem {
        boolean selected;
        File file;

        ArchiveItem(File s) {
            file = s;
        }
    }

    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon, select;
            TextView name, size;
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

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(getGridViewMode() ? R.layout.archive_item_grid : R.layout.archive_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Click listeners are set again on every bind and capture this item and its position.
            ArchiveItem item = itemList.get(position);
            holder.name.setText(item.file.getName());
            holder.select.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            if(item.file.isDirectory()) {
                // A folder's size counts only the files directly inside it.
                holder.size.setText(getReadableFileSize(getDirSize(item.file)));
                holder.icon.setImageResource(R.drawable.ic_folder);
                holder.layout.setOnClickListener(v -> {
                    if(selectMode)
                        selectItem(item, holder.select);
                    else {
                        // Opening a folder switches to stream level before loading, so loadEntries
                        // filters for media files.
                        isRoot = false;
                        loadEntries(item.file);
                    }
                });
            } else {
                holder.size.setText(getReadableFileSize(item.file.length()));
                if(item.file.getName().endsWith(".avi") || item.file.getName().endsWith(".mp4")) {
                    holder.icon.setImageResource(R.drawable.ic_file_video);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_file_photo);
                }
                holder.layout.setOnClickListener(v -> {
                    if(selectMode)
                        selectItem(item, holder.select);
                    else {
                        // pos is the item's index in the sorted, filtered file list of the folder
                        // sent as stream, under the root path.
                        Bundle result = new Bundle();
                        result.putString("opcode", "archive_view");
                        result.putString("root", root.getAbsolutePath());
                        result.putString("stream", title);
                        result.putInt("pos", position);
                        getParentFragmentManager().setFragmentResult("channel_op", result);
                    }
                });
            }

            // A long press toggles selection in either mode, and that is how selection mode
            // starts.
            holder.layout.setOnLongClickListener(v -> {
                selectItem(item, holder.select);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * Not recursive: subfolders add nothing, and a non-directory or unreadable folder gives 0.
         */
        private long getDirSize(File dir) {
            long size = 0;
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if(files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            size += file.length();
                        }
                    }
                }
            }
            return size;
        }

        private void selectItem(ArchiveItem item, View selectView) {
            // selectMode is recomputed from all items, so clearing the last selection leaves the
            // mode. Only the check mark view is updated here, without a rebind.
            item.selected = !item.selected;
            selectMode = hasSelectedItems();
            selectView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            showMenu();
        }
    }

    void setGridViewMode(boolean on) {
        // Stored under "grid_view" in the "Prefs" file; false, the default, means the
        // single-column list.
        SharedPreferences preferences = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("grid_view", on);
        editor.apply();
    }

    boolean getGridViewMode() {
        SharedPreferences preferences = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return preferences.getBoolean("grid_view", false);
    }
}
