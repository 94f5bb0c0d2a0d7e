/*
 * Shows the saved streams as a TV grid and handles the actions the user starts from it: opening,
 * editing, moving, duplicating, deleting, rebooting a camera, and importing or exporting the
 * configuration. refresh() reloads streams and groups from LocalStorage into either a flat list or
 * a grouped list, where group headers span a whole row, and the inner adapter binds whichever list
 * is active. Requests that need another screen are sent to the parent fragment manager as a
 * "channel_op" result carrying an "opcode" string. Other screens call notify(), which only sets
 * flags; onResume() then acts on them. Move mode reorders the in-memory lists and writes the new
 * positions to storage only when the move is confirmed.
 */
package com.elsarel.streamshow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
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
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * TvStreamListFragment:
 * Main fragment displaying list of saved streams
 */
public class TvStreamListFragment extends Fragment {
    private static final String TAG = "==> TvStreamList";
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; onViewCreated
     * also passes them to the recycled view pool.
     */
    private static final int STREAM_TYPE = 0;
    private static final int GROUP_TYPE = 1;

    /**
     * Values stored in lastFocusedItem are kept below zero so they can never equal an adapter
     * position, which is zero or more; onResume tests for a negative value to restore focus to the
     * matching menu item.
     */
    private static final int NO_FOCUSED_ITEM = -1;
    private static final int MONITOR_MENU_ITEM = -2;
    private static final int ARCHIVE_MENU_ITEM = -3;
    private static final int GROUP_MENU_ITEM   = -4;
    private static final int ADD_MENU_ITEM     = -5;
    private static final int SETTINGS_MENU_ITEM = -6;

    /**
     * Static, so every instance of this fragment shares it; onViewCreated assigns it each time a
     * view is created.
     */
    private static LocalStorage storage;

    /**
     * Upper limit on stored streams: at this count the add, import and duplicate options are left
     * out and the streams menu item is hidden.
     */
    private final int MAX_STREAMS = 200;

    private Context mContext;

    private TextView text;
    private LinearLayout menu;
    private TextView streamsMenuItem;
    private TextView groupMenuItem;
    private TextView settingsMenuItem;
    private TextView monitorMenuItem;
    private TextView archiveMenuItem;

    private ItemListAdapter mAdapter;

    /**
     * Lists kept while the write permission request is pending, because the permission callback
     * receives only the grant result and reads the lists from these fields.
     */
    private List<StreamItem> backupStreamList;
    private List<GroupItem> backupGroupList;

    /**
     * Flat, ordered stream list; in group mode refresh rebuilds it in the same stream order as
     * groupModeList, without the headers.
     */
    private final List<StreamItem> itemList = new ArrayList<>();
    /**
     * Groups loaded from storage with noGroupItem inserted at index 0 by refresh; the name lookups
     * below search this list.
     */
    private final List<GroupItem> groupList = new ArrayList<>();
    /**
     * Mixed list used only in group mode: each GroupItem header is followed by its streams, and
     * adapter positions index into it.
     */
    private final List<Object> groupModeList = new ArrayList<>();

    private boolean groupMode;
    /**
     * moveMode is true while a stream is being moved; inMove alternates on focus changes so that
     * one lost and gained focus pair produces exactly one move.
     */
    private boolean moveMode;
    private boolean inMove;
    /**
     * Pseudo-group numbered -1, the group number of streams that belong to no group, so those
     * streams get their own section.
     */
    private GroupItem noGroupItem;

    private TvCommonDialog currentDialog;
    private TvCommonListDialog currentListDialog;
    private TvImportConfigDialog importDialog;

    /**
     * Starts true so that the first onResume loads the lists from storage.
     */
    private boolean needRefresh = true;
    private boolean needScroll;

    private RecyclerView recycler;
    private GridLayoutManager layoutManager;
    private ExportServer exportServer;
    /**
     * Holds either the import thread or the reboot thread; the import dialog's Cancel button
     * interrupts it.
     */
    private Thread currentThread;

    /**
     * Grid column count; the default 3 matches the default used when the "columns" preference is
     * read in onResume.
     */
    private int columns = 3;
    /**
     * Adapter position at which the current move started, used to put the item back when the move
     * is escaped.
     */
    private int moveStartPosition;
    private int focusedItem = NO_FOCUSED_ITEM;
    /**
     * Either an adapter position or one of the negative menu values; onResume restores menu focus
     * from it and onViewAttachedToWindow restores grid focus.
     */
    private int lastFocusedItem = 0;
    /**
     * -1 tells scroll() to go to the last stream; any other value scrolls to the top.
     */
    private int scrollPosition = 0;

    public TvStreamListFragment() {
        // The layout id given to Fragment makes the base class inflate it as this fragment's view.
        super(R.layout.tv_stream_list);
    }

    /**
     * import permission request callback
     */
    private final ActivityResultLauncher<String> requestImportPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // These launchers are field initializers, so they are registered while the
                // fragment is constructed, before it starts; registerForActivityResult requires
                // that.
                if (isGranted) {
                    importFromFile();
                }
                else {
                    Toast.makeText(getContext(), R.string.perm_required, Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * export permission request callback
     */
    private final ActivityResultLauncher<String> requestExportPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // Uses the lists that showExportToDialog saved before requesting the
                    // permission.
                    exportToFile(backupStreamList, backupGroupList);
                }
                else {
                    Toast.makeText(getContext(), R.string.perm_required, Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * file picker result handler
     */
    private ActivityResultLauncher<String[]> pickFile;
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, before the fragment starts; the picker is launched only from the
        // view's menus, so mContext has been set by onViewCreated by the time this callback runs.
        pickFile = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            // OpenDocument returns null when the user closes the picker without choosing a file.
            if (uri == null) return;

            // The whole document is read line by line into one string, with a newline after each
            // line, before it is parsed as JSON.
            try (final InputStream in = mContext.getContentResolver().openInputStream(uri);
                 final BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                StringBuilder json = new StringBuilder();
                for (String line; (line = r.readLine()) != null;) {
                    json.append(line).append('\n');
                }
                final List<StreamItem> streamList = new ArrayList<>();
                final List<GroupItem> groupList = new ArrayList<>();
                AppHelper.loadExportJson(json.toString(), streamList, groupList);

                // nums maps each group number found in the file to the number it ends up with
                // here. Example: the file has group "Yard" as number 5 and a local group "Yard" is
                // number 2, so nums gets 5→2 and the file's streams in group 5 are stored in group
                // 2.
                Map<Integer, Integer> nums = new HashMap<>();
                for (GroupItem group : groupList) {
                    int oldNum = group.getNum();
                    // Groups are matched by exact name against groupList as of the last refresh,
                    // which also holds noGroupItem; an unmatched group numbered -1 is not added
                    // but is still mapped -1→-1.
                    GroupItem exGroup = getGroupItem(group.getName());
                    if (exGroup == null) {
                        if (oldNum != -1) {
                            storage.addGroupItem(group);
                        }
                    }
                    else {
                        group.setNum(exGroup.getNum());
                    }
                    // Streams that referenced the old number are moved once, when stored below.
                    nums.put(oldNum, group.getNum());
                }
                for (StreamItem item : streamList) {
                    // Streams whose group number is not in nums keep their number unchanged.
                    if (nums.containsKey(item.getGroup())) item.setGroup(nums.get(item.getGroup()));
                    storage.addStreamItem(item);
                }
                final String message = String.format(Locale.getDefault(), getString(R.string.imported),
                        streamList.size(), groupList.size());

                importSuccess(message);
            }
            catch (Exception e) {
                // Any read, parse or storage failure ends in the generic failure toast; items
                // stored before the exception are not removed.
                importFailed();
            }
        });
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();

        // LocalStorage.getInstance is called each time a view is created, and the result goes into
        // the shared static field.
        storage = LocalStorage.getInstance(getContext());
        text = view.findViewById(R.id.text);
        text.setVisibility(View.GONE);
        menu = view.findViewById(R.id.menu);
        streamsMenuItem = view.findViewById(R.id.streams);
        // Each menu click records its negative value so that focus returns to the same menu item
        // when this screen resumes.
        streamsMenuItem.setOnClickListener((v) -> {
            lastFocusedItem = ADD_MENU_ITEM;
            showStreamMenuItemDialog();
        });
        groupMenuItem = view.findViewById(R.id.groups);
        // The groups, settings, monitor and archive items do nothing here except post their
        // opcode; whoever listens for "channel_op" results acts on it.
        groupMenuItem.setOnClickListener((v) -> {
            lastFocusedItem = GROUP_MENU_ITEM;
            Bundle result = new Bundle();
            result.putString("opcode", "groups");
            getParentFragmentManager().setFragmentResult("channel_op", result);
        });
        settingsMenuItem = view.findViewById(R.id.settings);
        settingsMenuItem.setOnClickListener((v) -> {
            lastFocusedItem = SETTINGS_MENU_ITEM;
            Bundle result = new Bundle();
            result.putString("opcode", "settings");
            getParentFragmentManager().setFragmentResult("channel_op", result);
        });
        monitorMenuItem = view.findViewById(R.id.monitor);
        monitorMenuItem.setOnClickListener((v) -> {
            lastFocusedItem = MONITOR_MENU_ITEM;
            Bundle result = new Bundle();
            result.putString("opcode", "monitor");
            getParentFragmentManager().setFragmentResult("channel_op", result);
        });
        archiveMenuItem = view.findViewById(R.id.archive);
        archiveMenuItem.setOnClickListener((v) -> {
            lastFocusedItem = ARCHIVE_MENU_ITEM;
            Bundle result = new Bundle();
            result.putString("opcode", "archive");
            getParentFragmentManager().setFragmentResult("channel_op", result);
        });

        mAdapter = new ItemListAdapter();
        layoutManager = new GridLayoutManager(mContext, columns);
        // In group mode a header spans every column, so it takes a whole row. Example with 3
        // columns: a header and 4 streams fill one row with the header, one row with three streams
        // and one row with a single stream, and the next header starts a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                if (groupMode && (groupModeList.get(position) instanceof GroupItem)) {
                    return columns;
                }
                else {
                    return 1;
                }
            }
        });
        recycler = view.findViewById(R.id.items);
        recycler.setLayoutManager(layoutManager);
        recycler.setHasFixedSize(true);
        recycler.setAdapter(mAdapter);
        // A pool size of zero for both view types means holders that leave the screen are
        // discarded, not reused, and new ones are inflated when needed.
        recycler.getRecycledViewPool().setMaxRecycledViews(STREAM_TYPE, 0);
        recycler.getRecycledViewPool().setMaxRecycledViews(GROUP_TYPE, 0);
        // Numbered -1, the group number that bindStreamItem treats as "no group" when it hides the
        // group label.
        noGroupItem = new GroupItem(-1, getString(R.string.no_group));
    }

    public void onResume()
    {
        super.onResume();

        // Only negative values are handled here; a saved stream position is refocused by
        // onViewAttachedToWindow when that item's view attaches.
        if (lastFocusedItem < 0) {
            if (lastFocusedItem == ADD_MENU_ITEM) {
                streamsMenuItem.requestFocus();
            }
            else if (lastFocusedItem == ARCHIVE_MENU_ITEM) {
                archiveMenuItem.requestFocus();
            }
            else if (lastFocusedItem == GROUP_MENU_ITEM) {
                groupMenuItem.requestFocus();
            }
            else if (lastFocusedItem == MONITOR_MENU_ITEM) {
                monitorMenuItem.requestFocus();
            }
            else if (lastFocusedItem == SETTINGS_MENU_ITEM) {
                settingsMenuItem.requestFocus();
            }
        }
        // The column count is kept as a string preference and parsed; when it changes, the span
        // count is updated and a refresh is forced so bindStreamItem recomputes the image sizes
        // for the new column width.
        if (columns != Integer.parseInt(AppHelper.loadSharedPref(mContext, "columns", "3"))) {
            columns = Integer.parseInt(AppHelper.loadSharedPref(mContext, "columns", "3"));
            layoutManager.setSpanCount(columns);
            needRefresh = true;
        }
        if (needRefresh) {
            // The flag is cleared before refresh() so that a notify() arriving later schedules a
            // new refresh.
            needRefresh = false;
            refresh();
        }
        // Runs after the refresh so that it scrolls the newly loaded list.
        if (needScroll) {
            scroll();
        }
    }

    public void onPause()
    {
        super.onPause();

        // Passing escape=true puts the moved item back at its start position; nothing from the
        // unfinished move is written to storage.
        if (moveMode) {
            setMoveMode(false, true);
        }

        // Only dialogs still showing are dismissed; the fields keep their references.
        if (importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if (currentListDialog != null && currentListDialog.isShowing()) {
            currentListDialog.dismiss();
        }
        // A focused stream's position overwrites lastFocusedItem; when no stream has focus, the
        // menu value set by the last menu click is kept.
        if (focusedItem >= 0) {
            lastFocusedItem = focusedItem;
        }
    }

    /**
     * Handle back key press
     *
     * @return true if handled here (dialog closed, move cancelled or focus moved to menu),
     * false if the system needs to handle it
     */
    boolean needBackButtonAction() {
        // Order matters: an open import dialog is closed first, then move mode is escaped, and
        // only after that does the key move focus.
        if (importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
            return true;
        }
        if (moveMode) {
            setMoveMode(false, true);
            return true;
        }
        // Returning false when a menu item already has focus lets the system handle the key.
        if (getActivity() != null) {
            View v = getActivity().getCurrentFocus();
            if (v == monitorMenuItem || v == archiveMenuItem || v == groupMenuItem ||
                v == streamsMenuItem || v == settingsMenuItem) {
                return false;
            }
        }
        // Otherwise focus jumps to the monitor menu item; focusedItem is reset and the grid
        // scrolls to the top when it is not empty.
        monitorMenuItem.requestFocus();
        if ((groupMode ? groupModeList : itemList).size() > 0) {
            focusedItem = NO_FOCUSED_ITEM;
            recycler.smoothScrollToPosition(0);
        }
        return true;
    }

    /**
     * Show / hide main menu
     *
     * @param on true - show menu
     */
    private void showMenu(boolean on) {
        if (on) {
            menu.setVisibility(View.VISIBLE);
        }
        else {
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * Popup dialog to add new stream, import or export streams
     */
    private void showStreamMenuItemDialog() {
        // options and optionImages are filled in step, and the clicked row index is looked up in
        // options. Example: with 200 streams only export and delete-all are listed, so row 0 means
        // export; with no streams only add and import are listed.
        final List<Integer> options = new ArrayList<>();
        final List<Integer> optionImages = new ArrayList<>();
        if (itemList.size() < MAX_STREAMS) {
            options.add(R.string.add_stream);
            optionImages.add(R.drawable.ic_add_tv);
            options.add(R.string.import_config);
            optionImages.add(R.drawable.ic_import);
        }
        if (!itemList.isEmpty()) {
            options.add(R.string.export_config);
            optionImages.add(R.drawable.ic_export);
            options.add(R.string.delete_all);
            optionImages.add(R.drawable.ic_delete);
        }
        // The listener matches on the string resource id rather than the row index, because which
        // rows exist depends on the counts above.
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (options.get(button) == R.string.add_stream) {
                Bundle result = new Bundle();
                result.putString("opcode", "add_stream");
                getParentFragmentManager().setFragmentResult("channel_op", result);
            }
            else if (options.get(button) == R.string.import_config) {
                showImportFromDialog();
            }
            else if (options.get(button) == R.string.export_config) {
                showExportToDialog(itemList, groupList);
            }
            else if (options.get(button) == R.string.delete_all) {
                showDeleteAllDialog();
            }
        };
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        dialog.setOnClickListener(listener);
        List<String> optionStrings = new ArrayList<>();
        for (int option: options) {
            optionStrings.add(getString(option));
        }
        dialog.setList(optionStrings, optionImages);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Show / hide center text and menu / move
     *
     * @param text null - hide, nonnull - show and set given text
     */
    private void showTip(String text) {
        // The menu is shown only when there is no tip, so move mode hides the menu and shows its
        // instruction text in its place.
        showMenu((text == null));
        this.text.setText((text == null) ? "" : text);
        this.text.setVisibility((text == null) ? View.GONE : View.VISIBLE);
    }

    /**
     * Delete all streams dialog
     */
    private void showDeleteAllDialog() {
        // One listener serves both buttons; only the positive button acts, and the negative button
        // just closes the dialog.
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // User pressed on "Delete"
                storage.deleteAllStreamItems();
                refresh();
            }
        };
        currentDialog = new TvCommonDialog(((Activity)mContext));
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(getString(R.string.all_streams_delete));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Delete all streams in group dialog
     *
     * @param groupItem - group to delete item from
     */
    private void showDeleteGroupDialog(GroupItem groupItem) {
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // User pressed on "Delete"
                List<StreamItem> groupDeletedItems = new ArrayList<>();
                // Queries one group by passing a single-element array of group numbers, then
                // deletes the returned streams one at a time by number.
                storage.getStreamGroupItems(groupDeletedItems, new int[] {groupItem.getNum()}, null);
                for (StreamItem item: groupDeletedItems) {
                    storage.deleteStreamItem(item.getNum());
                }
                refresh();
            }
        };
        currentDialog = new TvCommonDialog(((Activity)mContext));
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(getString(R.string.all_group_streams_delete));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Import from another device dialog
     */
    private void showImportFindDialog() {
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // The dialog is locked while the worker tries the ports; the runnable is given its
                // own thread so it can check for interruption.
                final String ip = importDialog.getIpAddress();
                importDialog.setEditMode(false);
                ImportConfigRunnable r = new ImportConfigRunnable(ip);
                // The assignment inside the call means the runnable's parent and currentThread are
                // the same thread object before it starts.
                r.setParent(currentThread = new Thread(r));
                currentThread.start();
            }
            else if (button == DialogInterface.BUTTON_NEGATIVE) {
                // While an import thread runs, Cancel interrupts it and re-enables editing with
                // the dialog left open; with no thread running, Cancel closes the dialog.
                importDialog.setEditMode(true);
                if (currentThread != null) {
                    currentThread.interrupt();
                    currentThread = null;
                }
                else {
                    importDialog.dismiss();
                }
            }
        };
        importDialog = new TvImportConfigDialog(((Activity)mContext));
        importDialog.setMessage(String.format(Locale.getDefault(), getString(R.string.import_dialog_text),
                getString(R.string.streams), getString(R.string.export_config), getString(R.string.import_text)));
        importDialog.setPositiveButton(getString(R.string.import_text), listener);
        importDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        importDialog.show();
    }


    /**
     * import failure notification
     */
    private void importFailed() {
        // Can be called from a background thread, so the UI work is posted to the UI thread;
        // nothing happens once the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (importDialog != null && importDialog.isShowing()) {
                    // Unlocks the import dialog so the user can edit the address and retry.
                    importDialog.setEditMode(true);
                }
                Toast.makeText(mContext, R.string.cannot_import, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * import success notification
     *
     * @param message - info message
     */
    private void importSuccess(String message) {
        if (getActivity() != null) {
            // Closes the import dialog, shows the counts in a dialog with only an OK button, and
            // refreshes so the imported items appear.
            getActivity().runOnUiThread(() -> {
                if (importDialog != null && importDialog.isShowing()) {
                    importDialog.dismiss();
                }
                currentDialog = new TvCommonDialog(((Activity)mContext));
                currentDialog.setTitle(getString(R.string.import_config));
                currentDialog.setMessage(message);
                currentDialog.setNegativeButton(getString(R.string.ok), null);
                currentDialog.show();
                refresh();
            });
        }
    }

    /**
     * Export to file helper
     *
     * @param itemList - stream list
     * @param groupList - streams group list
     */
    private void exportToFile(List<StreamItem> itemList, List<GroupItem> groupList) {
        String exportData = AppHelper.createExportJson(itemList, groupList);
        // A null result from createExportJson is reported as an internal error and nothing is
        // written.
        if (exportData == null) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The first name that does not exist yet in Downloads is used. Example: if
        // StreamShowBackup.json and StreamShowBackup_1.json exist, the loop writes
        // StreamShowBackup_2.json.
        File exportFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + "/StreamShowBackup.json");
        int index = 1;
        while (exportFile.exists()) {
            String fileName = String.format(Locale.getDefault(), "StreamShowBackup_%d.json", index);
            exportFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
            index++;
        }
        try (FileOutputStream fos = new FileOutputStream(exportFile)) {
            // String.getBytes() without an argument encodes with the platform default charset.
            byte[] bytes = exportData.getBytes();
            fos.write(bytes);
            fos.flush();
            final String message = String.format(Locale.getDefault(), getString(R.string.exported_to),
                    exportFile.getAbsolutePath());
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            Toast.makeText(mContext, R.string.cannot_export, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Export streams and groups to file / remote selection
     *
     * @param itemList - stream list
     * @param groupList - streams group list
     */
    private void showExportToDialog(List<StreamItem> itemList, List<GroupItem> groupList) {
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        DialogInterface.OnClickListener listener = (dialogInterface, button) -> {
            // Row 0 is "file" and row 1 is "another device", in the order passed to setList below.
            if (button == 0) {
                // The write permission is requested only from API 23 up to, but not including, API
                // 33; on other levels the file is written directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        backupStreamList = itemList;
                        backupGroupList = groupList;
                        requestExportPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                }
                exportToFile(itemList, groupList);
            }
            else if (button == 1) {
                showExportDialog(itemList, groupList);
            }
        };
        dialog.setTitle(getString(R.string.export_target));
        dialog.setList(Arrays.asList(getString(R.string.file), getString(R.string.another_device)),
                Arrays.asList(R.drawable.ic_folder_white, R.drawable.ic_launcher));
        dialog.setOnClickListener(listener);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Import from file / over network
     */
    private void showImportFromDialog() {
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (button == 0) {
                // The read permission is checked only in the same API range as for export; on
                // other levels the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        try {
                            requestImportPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                            return;
                        }
                        catch (Exception e) {
                            // Permission request failed - open the file picker anyway
                        }
                    }
                }
                importFromFile();
            }
            else if (button == 1) {
                showImportFindDialog();
            }
        };
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        dialog.setTitle(getString(R.string.import_target));
        dialog.setList(Arrays.asList(getString(R.string.file), getString(R.string.another_device)),
                Arrays.asList(R.drawable.ic_folder_white, R.drawable.ic_launcher));
        dialog.setOnClickListener(listener);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Import from file helper
     */
    private void importFromFile() {
        try {
            // Limits the picker to JSON documents; the chosen file is handled by the pickFile
            // callback registered in onCreate.
            final String[] mimeTypes = {"application/json"};
            pickFile.launch(mimeTypes);
        }
        catch (Exception e) {
            Log.d(TAG, "importFromFile " + e);
            Toast.makeText(mContext, R.string.cannot_import, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Export to remote device
     *
     * @param itemList - stream list
     * @param groupList - streams group list
     */
    private void showExportDialog(final List<StreamItem> itemList, List<GroupItem> groupList) {
        // Without a local address the other device has nothing to connect to, so the export stops
        // here; otherwise the addresses are shown in the dialog for the user to enter on the other
        // device.
        String ipAddresses = AppHelper.getIpAddresses();
        if (ipAddresses.isEmpty()) {
            Toast.makeText(mContext, R.string.no_local_network, Toast.LENGTH_LONG).show();
            return;
        }
        final String exportData = AppHelper.createExportJson(itemList, groupList);
        if (exportData == null) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Steps run in order: check the network, build the JSON, then start the server; any
        // failure stops before the dialog opens.
        if (!startExportServices(exportData)) {
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                // User pressed on "Cancel"
                stopExportServices();
            }
        };
        currentDialog = new TvCommonDialog(((Activity)mContext));
        currentDialog.setTitle(getString(R.string.export_config));
        currentDialog.setMessage(String.format(Locale.getDefault(),
                getString(R.string.about_to_export), itemList.size(), groupList.size(),
                getString(R.string.streams), getString(R.string.import_config), ipAddresses));
        // The dialog shows progress with only a Cancel button, and the server keeps serving until
        // the user presses it.
        currentDialog.setProgress();
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Stop exporting service
     */
    private void stopExportServices() {
        // exportServer is set by startExportServices, and this is reached only from the dialog
        // opened after a successful start.
        exportServer.stop();
    }

    /**
     * Start exporting service on the first available reserved port
     *
     * @param exportData - stream and group data to export
     * @return true on success
     */
    private boolean startExportServices(String exportData) {
        // Tries the reserved ports in order and keeps the first ExportServer whose constructor
        // does not throw; for example, if the first port throws, the second is tried.
        // ImportConfigRunnable walks the same list, so both devices try the same ports.
        for (int port: AppHelper.reservedPorts) {
            try {
                exportServer = new ExportServer(mContext, port, exportData);
                return true;
            }
            catch (Exception e) {
                exportServer = null;
            }
        }
        return false;
    }

    /**
     * Load streams and groups from the storage and update
     * all visible entities
     */
    private void refresh() {
        // Grouping is on only when the preference reads "yes", ignoring case.
        groupMode = AppHelper.loadSharedPref(mContext, "grouped_list", "no")
                .equalsIgnoreCase("yes");
        storage.getGroupItems(groupList);
        // The pseudo-group goes first, so streams without a group form the first section.
        groupList.add(0, noGroupItem);
        storage.getStreamItems(itemList);
        streamsMenuItem.setVisibility((itemList.size() < MAX_STREAMS)
                ? View.VISIBLE : View.GONE);
        // Each group whose query returns streams adds its header followed by those streams, and
        // the streams are also appended to itemList. Example: with groups [no group, A, B], stream
        // s2 ungrouped and s1 in A, the result is [no-group header, s2, A header, s1], itemList is
        // [s2, s1], and B gets no header.
        if (groupMode) {
            groupModeList.clear();
            // With no streams at all, groupModeList stays empty and itemList stays empty.
            if (!itemList.isEmpty()) {
                itemList.clear();
                final List<StreamItem> streamList = new ArrayList<>();
                for (GroupItem iterator: groupList) {
                    storage.getStreamGroupItems(streamList, new int[] {iterator.getNum()}, null);
                    if (!streamList.isEmpty()) {
                        groupModeList.add(iterator);
                        groupModeList.addAll(streamList);
                        itemList.addAll(streamList);
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Toggle move stream position mode
     *
     * @param on - Yes / No
     * @param escape - true if called is escape key pressed
     */
    private void setMoveMode(boolean on, boolean escape) {
        // Reads the holder of the grid's focused child, so a stream must have focus when this
        // runs; the popup requests focus on the pressed item before the move option can be chosen.
        ItemListAdapter.ViewHolder focusedVH = (ItemListAdapter.ViewHolder)
                recycler.getChildViewHolder(recycler.getFocusedChild());
        if (escape) {
            // Escaping first moves the focused item back to where the move started.
            moveItem(focusedVH.getAdapterPosition(), moveStartPosition);
        }
        moveMode = !moveMode;
        // inMove starts equal to moveMode, so the first focus change during a move is read as the
        // item losing focus.
        inMove = moveMode;
        showMenu(!moveMode);
        showTip((moveMode) ? getString(R.string.move_stream_text) : null);
        // Red border while moving, white when leaving move mode.
        focusedVH.border.setCardBackgroundColor(Color.parseColor((moveMode) ? "#FF0000" : "#FFFFFF"));
        if (moveMode) {
            moveStartPosition = focusedVH.getAdapterPosition();
        }
        else {
            // Only a confirmed move is written to storage: group positions in group mode, flat
            // positions otherwise; an escaped move writes nothing.
            if (!escape) {
                if (groupMode) {
                    for (Object iterator: groupModeList) {
                        if (iterator instanceof StreamItem) {
                            StreamItem item = (StreamItem)iterator;
                            storage.updateStreamItemGroupPosition(item);
                        }
                    }
                }
                else {
                    for (StreamItem iterator: itemList) {
                        storage.updateStreamItemPosition(iterator);
                    }
                }
            }
        }
        // Headers are unfocusable during a move so D-pad focus travels only between streams; only
        // headers currently on screen are found here, and bindGroupItem applies the same setting
        // to headers bound later.
        if (groupMode) {
            for (int i = 0; i < groupModeList.size(); i++) {
                if (groupModeList.get(i) instanceof GroupItem) {
                    ItemListAdapter.ViewHolder vh = (ItemListAdapter.ViewHolder)
                            recycler.findViewHolderForAdapterPosition(i);
                    setFocusable(vh, !moveMode);
                }
            }
        }
    }

    /**
     * Add / remove focus to / from group item
     *
     * @param holder ViewHolder reference
     * @param focusable - Yes / No
     */
    private void setFocusable(ItemListAdapter.ViewHolder holder, boolean focusable) {
        if (holder == null) {
            return;
        }
        holder.name.setFocusable(focusable);
        holder.name.setFocusableInTouchMode(focusable);
    }

    /**
     * Calculate stream position with the stream group
     *
     * @param position - position within mixed stream/group list
     * @return - position within stream group
     */
    private int getPositionWithinGroup(int position) {
        // Counts streams from the nearest header above. Example: for [G1, a, b, G2, c], position 2
        // returns 1 and position 4 returns 0; a position on a header gives no early return, and
        // the loop returns the final count.
        int realPos = 0;
        for (int i = 0; i < groupModeList.size(); i++) {
            if (groupModeList.get(i) instanceof GroupItem) {
                realPos = -1;
            }
            else if (i == position) {
                return realPos;
            }
            realPos++;
        }
        return realPos;
    }

    /**
     * Move stream to another position
     *
     * @param from - currently slot position
     * @param to - target slot position
     */
    private void moveItem(int from, int to) {
        if (groupMode) {
            // Both casts assume both positions hold streams; when they belong to different groups,
            // the move is ignored.
            StreamItem fromItem = (StreamItem)groupModeList.get(from);
            StreamItem toItem = (StreamItem)groupModeList.get(to);
            if (fromItem.getGroup() != toItem.getGroup()) {
                return;
            }
        }
        StreamItem item;
        // Moves by adjacent swaps, shifting the items in between by one; after each swap both
        // swapped items get their new index. Example in flat mode: moving 1 to 3 in [a,b,c,d]
        // gives [a,c,d,b] with c=1, d=2, b=3.
        if (from < to) {
            for (int i = from; i < to; i++) {
                if (groupMode) {
                    Collections.swap(groupModeList, i, i + 1);
                    item = (StreamItem)groupModeList.get(i);
                    item.setGroupPos(getPositionWithinGroup(i));
                    item = (StreamItem)groupModeList.get(i + 1);
                    item.setGroupPos(getPositionWithinGroup(i + 1));
                }
                else {
                    Collections.swap(itemList, i, i + 1);
                    itemList.get(i).setPos(i);
                    itemList.get(i + 1).setPos(i + 1);
                }
            }
        }
        else {
            for (int i = from; i > to; i--) {
                if (groupMode) {
                    Collections.swap(groupModeList, i, i - 1);
                    item = (StreamItem)groupModeList.get(i);
                    item.setGroupPos(getPositionWithinGroup(i));
                    item = (StreamItem)groupModeList.get(i - 1);
                    item.setGroupPos(getPositionWithinGroup(i - 1));
                }
                else {
                    Collections.swap(itemList, i, i - 1);
                    itemList.get(i).setPos(i);
                    itemList.get(i - 1).setPos(i - 1);
                }
            }
        }
        // One notifyItemMoved matches the net effect of the swaps; storage is updated later by
        // setMoveMode.
        mAdapter.notifyItemMoved(from, to);
    }

    /**
     * Reboot device dialog
     *
     * @param pos - stream position in the stream list
     */
    private void showRebootDialog(int pos) {
        // pos indexes whichever list is active.
        final StreamItem item = (groupMode)
                ? (StreamItem)groupModeList.get(pos)
                : itemList.get(pos);
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // User confirmed the reboot
                currentThread = new Thread(() -> {
                    String message = null;
                    Camera cam = new Camera(item);
                    // There are three routes: native XM login, only when AppHelper.xmHasNative is
                    // set and otherwise a not-supported toast; XM through NetIP; and ONVIF, whose
                    // reboot call returns the message itself.
                    if (cam.isXmNative()) {
                        if (AppHelper.xmHasNative) {
                            XmEye xmEye = new XmEye(mContext);
                            if (xmEye.login(cam)) {
                                message = (xmEye.reboot() != null)
                                        ? mContext.getString(R.string.rebooting)
                                        : mContext.getString(R.string.operation_failed);
                                xmEye.logout(cam);
                            }
                        }
                        else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> Toast.makeText(mContext, R.string.ipc_proto_not_supported, Toast.LENGTH_LONG).show());
                            }
                        }
                    }
                    else {
                        if (cam.isXm()) {
                            NetIP xm = new NetIP();
                            if (xm.login(cam)) {
                                message = (xm.reboot() != null)
                                        ? mContext.getString(R.string.rebooting)
                                        : mContext.getString(R.string.operation_failed);
                                xm.release();
                            }
                        }
                        else {
                            Onvif onvif = new Onvif();
                            if (onvif.parseProfile(cam)) {
                                message = onvif.reboot();
                                onvif.release();
                            }
                        }
                    }
                    // A null message, for example after a failed login, shows no toast.
                    if (message != null && getActivity() != null) {
                        final String finalMessage = message;
                        getActivity().runOnUiThread(() -> Toast.makeText(mContext, finalMessage, Toast.LENGTH_LONG).show());
                    }
                });
                currentThread.start();
            }
        };
        currentDialog = new TvCommonDialog(((Activity)mContext));
        currentDialog.setTitle(getString(R.string.reboot));
        currentDialog.setMessage(item.getName());
        currentDialog.setPositiveButton(getResources().getString(R.string.ok), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * GroupItem popup dialog
     *
     * @param groupItem GroupItem reference
     * @param position GroupItem position
     */
    private void showGroupPopupDialog(GroupItem groupItem, int position) {
        // Focus moves to the long-pressed header first, so the header holds focus while the dialog
        // is open.
        View view = layoutManager.findViewByPosition(position);
        if (view != null) {
            view.requestFocus();
        }
        final List<Integer> options = new ArrayList<>();
        final List<Integer> optionImages = new ArrayList<>();
        options.add(R.string.export_config);
        optionImages.add(R.drawable.ic_export);
        options.add(R.string.delete_group_streams);
        optionImages.add(R.drawable.ic_delete);
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            if (options.get(button) == R.string.export_config) {
                // Exports just this group and the streams that storage returns for it.
                List<GroupItem> groupList = new ArrayList<>();
                groupList.add(groupItem);
                List<StreamItem> itemList = new ArrayList<>();
                storage.getStreamGroupItems(itemList, new int[] {groupItem.getNum()}, null);
                showExportToDialog(itemList, groupList);
            }
            else if (options.get(button) == R.string.delete_group_streams) {
                showDeleteGroupDialog(groupItem);
            }
        };
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        dialog.setOnClickListener(listener);
        List<String> optionStrings = new ArrayList<>();
        for (int option: options) {
            optionStrings.add(getString(option));
        }
        dialog.setList(optionStrings, optionImages);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Get group name by group number
     *
     * @param num group number
     * @return group name
     */
    private String getGroupName(int num) {
        // Linear search; since groupList holds noGroupItem, -1 resolves to the no-group name, and
        // "" is returned only for a number with no group.
        for (GroupItem item: groupList) {
            if (item.getNum() == num) {
                return item.getName();
            }
        }
        return "";
    }

    /**
     * Get group by group number
     *
     * @param num group number
     * @return GroupItem object
     */
    private GroupItem getGroupItem(int num) {
        // Returns null when no loaded group has this number.
        for (GroupItem item: groupList) {
            if (item.getNum() == num) {
                return item;
            }
        }
        return null;
    }

    /**
     * Get group by group name
     *
     * @param name group name
     * @return GroupItem object
     */
    private GroupItem getGroupItem(String name) {
        // Exact, case-sensitive name match against the loaded groups, including noGroupItem.
        for (GroupItem item: groupList) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Notification from other screen
     *
     * @param notification - notification text
     */
    void notify(String notification) {
        // Only sets flags; the work happens at the next onResume. An "added" notice in flat mode
        // scrolls to the last stream, a "refresh" notice in group mode scrolls to the top, and
        // unknown strings are ignored.
        if ("added".equals(notification)) {
            needRefresh = true;
            if (!groupMode) {
                needScroll = true;
                scrollPosition = -1;
            }
        }
        else if ("edited".equals(notification)) {
            needRefresh = true;
        }
        else if ("refresh".equals(notification)) {
            needRefresh = true;
            if (groupMode) {
                needScroll = true;
                scrollPosition = 0;
            }
        }
    }

    /**
     * Scroll to end / beginning of the list
     */
    private void scroll() {
        try {
            // In the scroll-to-end case, lastFocusedItem is set so that the item at the target
            // position takes focus when its view attaches.
            if (scrollPosition == -1) {
                int position = itemList.size() - 1;
                recycler.smoothScrollToPosition(position);
                lastFocusedItem = position;
            } else {
                recycler.scrollToPosition(0);
            }
        }
        catch (Exception ignored) {}
        // The flag is cleared even when scrolling threw, so the scroll is not retried.
        needScroll = false;
    }

    /**
     * Adapter to list stream or group items in the main app's
     * grid recyclable view.
     * Handles item selection and moving.
     */
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
        // focus lost originator view&position for item moving
        private int focusLostPosition;
        /**
         * During move mode, the stream that last lost focus and its position; the next stream to
         * gain focus becomes the move target.
         */
        private View focusLostView;

        /**
         * One holder type serves both layouts; findViewById returns null for ids a layout lacks,
         * and group binding uses only name.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CardView border;
            CardView protoCard;
            TextView name;
            TextView group;
            ImageView image;
            ImageView monitor;
            ImageView protocol;
            LinearLayout itemLayout;

            ViewHolder(View itemView) {
                super(itemView);
                border = itemView.findViewById(R.id.border);
                protoCard = itemView.findViewById(R.id.protocol_card);
                name = itemView.findViewById(R.id.item_name);
                group = itemView.findViewById(R.id.group_name);
                image = itemView.findViewById(R.id.item_image);
                monitor = itemView.findViewById(R.id.monitor_image);
                protocol = itemView.findViewById(R.id.protocol);
                itemLayout = itemView.findViewById(R.id.item_layout);
            }
        }

        @NonNull
        @Override
        public ItemListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View currentView;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            currentView = (viewType == STREAM_TYPE)
                    ? inflater.inflate(R.layout.tv_stream_item, parent, false)
                    : inflater.inflate(R.layout.tv_group_list_item, parent, false);
            return new ItemListAdapter.ViewHolder(currentView);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ItemListAdapter.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Restores focus to the saved position as its view attaches, which covers items that
            // were off screen when focus was saved.
            int position = holder.getAdapterPosition();
            View v = layoutManager.findViewByPosition(position);
            if (v != null && position == lastFocusedItem) {
                v.requestFocus();
            }
        }

        @Override
        public void onBindViewHolder(final @NonNull ViewHolder holder, int position) {
            // In flat mode every position is a stream; in group mode the element's class decides.
            if (!groupMode || !(groupModeList.get(position) instanceof GroupItem)) {
                bindStreamItem(holder, position);
            }
            else {
                bindGroupItem(holder, position);
            }
        }

        /**
         * Setup GroupItem in the recyler
         *
         * @param holder ViewHolder
         * @param position GroupItem position
         */
        @SuppressLint("SetTextI18n")
        private void bindGroupItem(final @NonNull ViewHolder holder, int position) {
            GroupItem item = (GroupItem)groupModeList.get(position);
            holder.name.setText(item.getName());
            // The click records the header position so focus can return to it later.
            holder.name.setOnClickListener(v -> {
                lastFocusedItem = position;
                openGroup(item);
            });
            setFocusable(holder, !moveMode);
            // When a header gains focus while it is not visible on screen (its visible rectangle
            // is empty), the grid scrolls to bring it into view.
            holder.name.setOnFocusChangeListener((view, isFocused) -> {
                if (isFocused) {
                    Rect scrollBounds = new Rect();
                    holder.name.getGlobalVisibleRect(scrollBounds);
                    if (scrollBounds.isEmpty()) {
                        recycler.smoothScrollToPosition(position);
                    }
                }
            });
            holder.name.setOnLongClickListener(v -> {
                // Uses the holder's current adapter position, not the position captured at bind
                // time.
                showGroupPopupDialog(item, holder.getAdapterPosition());
                return true;
            });
        }

        /**
         * Setup StreamItem in the recyler
         *
         * @param holder ViewHolder
         * @param position StreamItem position
         */
        @SuppressLint("SetTextI18n")
        private void bindStreamItem(final @NonNull ViewHolder holder, int position) {
            final StreamItem item = (groupMode)
                    ? (StreamItem)groupModeList.get(position)
                    : itemList.get(position);
            // Cell width minus a 21dp margin, then a 16:9 height using integer division. Example:
            // width 1920px, 3 columns and a 42px margin give 598, and 598/16×9 = 37×9 = 333.
            int width = (recycler.getWidth() / columns) - AppHelper.dpToPx(21);
            int height = (width / 16) * 9;
            holder.image.getLayoutParams().width = width;
            holder.image.getLayoutParams().height = height;
            holder.image.setImageBitmap(item.getImage());
            holder.name.setText(item.getName());
            holder.group.setText(getGroupName(item.getGroup()));
            // INVISIBLE keeps the label's space for ungrouped streams, while the monitor icon uses
            // GONE.
            holder.group.setVisibility((item.getGroup() == -1) ? View.INVISIBLE : View.VISIBLE);
            holder.monitor.setVisibility((item.getMonitor()) ? View.VISIBLE : View.GONE);
            holder.itemLayout.setOnClickListener(v -> {
                // In move mode a click confirms the move, and escape=false makes setMoveMode save
                // the new positions.
                if (moveMode) {
                    setMoveMode(false, false);
                }
                else {
                    openStream(item);
                }
            });
            holder.itemLayout.setOnLongClickListener(v -> {
                showStreamPopupDialog(item, holder.getAdapterPosition());
                return true;
            });
            holder.itemLayout.setOnFocusChangeListener((view, isFocused) -> {
                // Tracks the focused stream; onPause copies it into lastFocusedItem.
                focusedItem = (isFocused) ? holder.getAdapterPosition() : NO_FOCUSED_ITEM;
                if (moveMode) {
                    if (isFocused) {
                        lastFocusedItem = holder.getAdapterPosition();
                        // When stream A loses focus, its view and position are recorded; when
                        // stream B then gains focus, A's item is moved to B's position and focus
                        // is put back on A's view, which now holds the moved item. inMove is
                        // cleared first, so that refocus only sets it again and does not start a
                        // second move.
                        if (inMove && focusLostView != null) {
                            inMove = false;
                            moveItem(focusLostPosition, holder.getAdapterPosition());
                            focusLostView.requestFocus();
                        }
                        else {
                            inMove = true;
                        }
                    }
                    else {
                        lastFocusedItem = NO_FOCUSED_ITEM;
                        focusLostPosition = holder.getAdapterPosition();
                        focusLostView = view;
                    }
                }
                else {
                    // Outside move mode there is no pending move source, and the border just shows
                    // focus: white when focused, black when not.
                    focusLostView = null;
                    holder.border.setCardBackgroundColor(Color.parseColor((isFocused) ? "#FFFFFF" : "#000000"));
                }
            });
            // The protocol badge is hidden when the stream has no xaddrs; otherwise the icon and
            // color come from the first of the four checks that matches.
            if (item.getXaddrs().isEmpty()) {
                holder.protoCard.setVisibility(View.GONE);
            }
            else {
                if (Camera.isOnvif(item)) {
                    holder.protocol.setImageResource(R.drawable.ic_onvif);
                    holder.protoCard.setCardBackgroundColor(getResources().getColor(R.color.gray_500));
                }
                else if (Camera.isXm(item)) {
                    holder.protocol.setImageResource(R.drawable.ic_xmeye);
                    holder.protoCard.setCardBackgroundColor(getResources().getColor(R.color.blue_500));
                }
                else if (Camera.isHikvision(item)) {
                    holder.protocol.setImageResource(R.drawable.ic_hikvision);
                    holder.protoCard.setCardBackgroundColor(getResources().getColor(R.color.gray_100));
                }
                else if (Camera.isEzviz(item)) {
                    holder.protocol.setImageResource(R.drawable.ic_ezviz);
                    holder.protoCard.setCardBackgroundColor(getResources().getColor(R.color.gray_100));
                }
                holder.protoCard.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (groupMode) {
                return (groupModeList.get(position) instanceof GroupItem) ? GROUP_TYPE : STREAM_TYPE;
            }
            else {
                return STREAM_TYPE;
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the active list, matching getItemViewType and onBindViewHolder.
            return (groupMode) ? groupModeList.size() : itemList.size();
        }

        /**
         * GroupItem selected - open the group
         *
         * @param item Group item
         */
        private void openGroup(GroupItem item) {
            // Only this group's stream numbers are sent to the viewer, which shows those on the
            // monitor; with none there is nothing to show, as for the monitor.
            List<StreamItem> currentGroupItems = new ArrayList<>();
            storage.getStreamGroupItems(currentGroupItems, new int[] {item.getNum()}, null);
            int[] itemNumbers = new int[currentGroupItems.size()];
            boolean onMonitor = false;
            for (int i = 0; i < currentGroupItems.size(); i++) {
                itemNumbers[i] = currentGroupItems.get(i).getNum();
                // onMonitor becomes true when any stream of the group is on the monitor.
                onMonitor |= currentGroupItems.get(i).getMonitor();
            }
            Bundle result = new Bundle();
            // Viewing goes ahead when the app is not limited or there are at most 3 streams;
            // otherwise a "purchase" opcode is posted.
            if (!AppHelper.isLimited(mContext) || itemList.size() <= 3) {
                if (!onMonitor) {
                    Toast.makeText(mContext, R.string.nothing_show_monitor, Toast.LENGTH_SHORT).show();
                    return;
                }
                result.putString("opcode", "view");
                result.putIntArray("nums", itemNumbers);
            }
            else {
                result.putString("opcode", "purchase");
            }
            getParentFragmentManager().setFragmentResult("channel_op", result);
        }

        /**
         * StreamItem selected - open the stream in full-screen
         *
         * @param item Stream item
         */
        private void openStream(StreamItem item) {
            // Sends every stream number in itemList order along with the index of the chosen one.
            // Example: numbers [7,3,9] and chosen stream 3 give position "1"; in group mode
            // itemList follows the grouped order set by refresh.
            int startNumber = 0;
            int[] itemNumbers = new int[itemList.size()];
            for (int i = 0; i < itemList.size(); i++) {
                itemNumbers[i] = itemList.get(i).getNum();
                if (itemList.get(i).getNum() == item.getNum()) {
                    startNumber = i;
                }
            }
            Bundle result = new Bundle();
            if (!AppHelper.isLimited(mContext) || itemList.size() <= 3) {
                result.putString("opcode", "view");
                result.putString("position", String.valueOf(startNumber));
                result.putIntArray("nums", itemNumbers);
            }
            else {
                result.putString("opcode", "purchase");
            }
            getParentFragmentManager().setFragmentResult("channel_op", result);
        }

        /**
         * Delete Stream confirm dialog
         *
         * @param item StreamItem object
         * @param position ViewHolder position of the stream
         */
        private void showDeleteDialog(StreamItem item, int position) {
            DialogInterface.OnClickListener listener = (dialog, button) -> {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // User pressed on "Delete"
                    storage.deleteStreamItem(item.getNum());
                    refresh();
                }
                else if (button == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel rebinds the item.
                    notifyItemChanged(position);
                }
            };
            currentDialog = new TvCommonDialog(((Activity)mContext));
            currentDialog.setTitle(getString(R.string.confirm_delete));
            currentDialog.setMessage(item.getName());
            currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
            currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
            currentDialog.show();
        }

        /**
         * StreamItem popup on long press
         *
         * @param item StreamItem object
         * @param position StreamItem position
         */
        private void showStreamPopupDialog(StreamItem item, int position) {
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                view.requestFocus();
            }
            final List<Integer> options = new ArrayList<>();
            final List<Integer> optionImages = new ArrayList<>();
            // The monitor image is added once and paired with whichever of the two monitor labels
            // is added next, so both lists stay in step.
            options.add(R.string.edit);
            optionImages.add(R.drawable.ic_edit);
            optionImages.add(R.drawable.ic_on_monitor_tv);
            if (item.getMonitor()) {
                options.add(R.string.remove_from_monitor);
            }
            else {
                options.add(R.string.show_on_monitor);
            }
            if (itemList.size() < MAX_STREAMS) {
                options.add(R.string.duplicate);
                optionImages.add(R.drawable.ic_copy_tv);
            }
            if (itemList.size() > 1) {
                options.add(R.string.move);
                optionImages.add(R.drawable.ic_move);
            }
            options.add(R.string.export_config);
            optionImages.add(R.drawable.ic_export);
            // Reboot is offered only for ONVIF and XM streams, the protocols that showRebootDialog
            // handles.
            if (Camera.isOnvif(item) || Camera.isXm(item)) {
                options.add(R.string.reboot);
                optionImages.add(R.drawable.ic_reboot);
            }
            options.add(R.string.delete);
            optionImages.add(R.drawable.ic_delete);
            DialogInterface.OnClickListener listener = (dialog, button) -> {
                if (options.get(button) == R.string.edit) {
                    Bundle result = new Bundle();
                    result.putString("opcode", "edit_stream");
                    result.putString("num", String.valueOf(item.getNum()));
                    getParentFragmentManager().setFragmentResult("channel_op", result);
                }
                else if (options.get(button) == R.string.export_config) {
                    // Exports this one stream together with its group when it has one.
                    List<StreamItem> itemList = new ArrayList<>();
                    itemList.add(item);
                    List<GroupItem> groupList = new ArrayList<>();
                    if (item.getGroup() != -1) {
                        groupList.add(getGroupItem(item.getGroup()));
                    }
                    if (itemList.isEmpty()) {
                        Toast.makeText(mContext, R.string.no_export_streams, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showExportToDialog(itemList, groupList);
                }
                else if (options.get(button) == R.string.delete) {
                    showDeleteDialog(item, position);
                }
                else if (options.get(button) == R.string.move) {
                    // Focus was requested on this item above, so setMoveMode finds it as the
                    // grid's focused child.
                    setMoveMode(!moveMode, false);
                }
                else if (options.get(button) == R.string.reboot) {
                    showRebootDialog(position);
                }
                else if (options.get(button) == R.string.show_on_monitor || options.get(button) == R.string.remove_from_monitor) {
                    // The flag is flipped, saved, and the item rebound so the monitor icon
                    // updates.
                    item.setMonitor(!item.getMonitor());
                    storage.updateStreamItemMonitor(item);
                    mAdapter.notifyItemChanged(position);
                }
                else if (options.get(button) == R.string.duplicate) {
                    StreamItem newItem = new StreamItem(item);
                    String newName = item.getName() + getString(R.string.add_copy);
                    // The copied name is cut to 30 characters; for example, a 35-character result
                    // keeps its first 30.
                    newItem.setName((newName.length() > 30) ? newName.substring(0, 30) : newName);
                    storage.addStreamItem(newItem);
                    refresh();
                    // Scrolls to the last stream right after the refresh.
                    scrollPosition = -1;
                    scroll();
                }
            };
            TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
            dialog.setOnClickListener(listener);
            List<String> optionStrings = new ArrayList<>();
            for (int option: options) {
                optionStrings.add(getString(option));
            }
            dialog.setList(optionStrings, optionImages);
            currentListDialog = dialog;
            dialog.show();
        }
    }

    // Fetches the exported config from another device, trying each reserved port
    private class ImportConfigRunnable implements Runnable {

        private final String ip;
        /**
         * The thread running this runnable; it is checked for interruption because the dialog's
         * Cancel button interrupts currentThread.
         */
        private Thread parent;

        ImportConfigRunnable(String ip) {
            this.ip = ip;
        }
        void setParent(Thread parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Each reserved port is tried in turn; a null response or any error other than an
            // interrupt moves on to the next port.
            for (int port: AppHelper.reservedPorts) {
                List<StreamItem> importStreams = new ArrayList<>();
                List<GroupItem> importGroups = new ArrayList<>();
                try {
                    // Interruption is checked before connecting and again after parsing, so a
                    // cancel before storing ends the run without writing anything.
                    if (parent.isInterrupted()) {
                        return;
                    }
                    HttpsConnection connection = new HttpsConnection(mContext);
                    // Locale.ROOT keeps the port digits in ASCII inside the URL.
                    String importData = connection.get(String.format(Locale.ROOT,
                            "https://%s:%d/get_config", ip, port));
                    if (importData == null) {
                        continue;
                    }
                    AppHelper.loadExportJson(importData, importStreams, importGroups);
                    if (parent.isInterrupted()) {
                        return;
                    }
                    // Maps group numbers the same way as the file import in onCreate.
                    Map<Integer, Integer> nums = new HashMap<>();
                    for (GroupItem group : importGroups) {
                        int oldNum = group.getNum();
                        GroupItem exGroup = getGroupItem(group.getName());
                        if (exGroup == null) {
                            if (oldNum != -1) {
                                storage.addGroupItem(group);
                            }
                        }
                        else {
                            group.setNum(exGroup.getNum());
                        }
                        nums.put(oldNum, group.getNum());
                    }
                    for (StreamItem item : importStreams) {
                        if (nums.containsKey(item.getGroup())) item.setGroup(nums.get(item.getGroup()));
                        storage.addStreamItem(item);
                    }
                    final String message = String.format(Locale.getDefault(), getString(R.string.imported),
                            importStreams.size(), importGroups.size());

                    importSuccess(message);
                    // A successful port ends the run; currentThread keeps its value here.
                    return;
                }
                catch (InterruptedException e) {
                    // An interrupt ends the run without any failure notice.
                    return;
                }
                catch (Exception ignored) {}
            }
            // Reached only when every port failed: the thread reference is cleared and
            // importFailed unlocks the dialog.
            currentThread = null;
            importFailed();
        }
    }
}
