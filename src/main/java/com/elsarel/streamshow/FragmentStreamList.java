/*
 * Shows the stored streams in a list that the user can search, filter by group, reorder by drag,
 * delete, import, export, share and open, and can instead replace them with a list loaded from a
 * configured URL. Most paths end in refresh(). It first has getGroups() reload groupList and the
 * saved group selection, which sets groupMode. It then has storage refill itemList for the current
 * group and find state, and the adapter redraws from that list. Requests for the host (add, edit,
 * view, toolbar) are posted as "channel_op" fragment results carrying an "opcode" string. Device
 * import, URL loading and reboot run on background threads held in currentThread; their Cancel
 * buttons interrupt that thread, and results come back through runOnUiThread. All three import
 * paths renumber incoming groups to local ones by name before the streams are stored.
 */
package com.elsarel.streamshow;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class FragmentStreamList extends Fragment {
    /**
     * Static, so every instance shares the one set by the latest onViewCreated. The background
     * runnables also read it, off the UI thread.
     */
    private static LocalStorage storage;
    /**
     * Checked against itemList.size(), which in find or group mode holds only the rows currently
     * shown, not every stored stream.
     */
    private final int MAX_STREAMS = 200;
    /**
     * Refilled in place by storage on each refresh(). The adapter and getCurrentStreams() hand out
     * this same object, and its order is the on-screen order that dragging changes.
     */
    private final List<StreamItem> itemList = new ArrayList<>();
    /**
     * Refilled by getGroups(). The selected flag on each GroupItem marks the groups that filter
     * the list in group mode.
     */
    private final List<GroupItem> groupList = new ArrayList<>();
    private ItemListAdapter mAdapter;
    private OnFragmentInteractionListener mListener;
    private Context mContext;
    private Menu menu;
    /**
     * Most recent background thread. Cancel buttons interrupt it, and the runnables set it back to
     * null when they fail.
     */
    private Thread currentThread;
    /**
     * Most recent CommonDialog. onPause dismisses it and onConfigurationChanged re-lays it out.
     * LoadConfigRunnable checks whether it is still showing to decide whether to finish the load
     * on screen.
     */
    private CommonDialog currentDialog;
    private CommonListDialog currentListDialog;
    private ImportConfigDialog importDialog;
    private PopupMenu popup;
    /**
     * Held only while the storage permission request is open, so that the permission callback can
     * export the same lists the user picked.
     */
    private List<StreamItem> backupStreamList;
    private List<GroupItem> backupGroupList;
    private RecyclerView itemsView;
    private ItemTouchHelper touchHelper;
    private ExportServer exportServer;
    /**
     * Registered in onCreate. Its callback reads the chosen JSON document and merges it into
     * storage.
     */
    private ActivityResultLauncher<String[]> pickFile;
    public FragmentStreamList() {
        // Passing the layout id lets the Fragment base class inflate the view, so onViewCreated
        // only has to bind it.
        super(R.layout.fragment_stream_list);
    }
    /**
     * Registered in a field initializer, which runs while the fragment is constructed and so
     * before it is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> requestExportPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // Exports the lists that showExportToDialog stored just before it launched
                    // this request.
                    exportToFile(backupStreamList, backupGroupList);
                } else {
                    Toast.makeText(getContext(), R.string.perm_required, Toast.LENGTH_SHORT).show();
                }
            });
    private final ActivityResultLauncher<String> requestImportPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // Once read access is granted, the flow continues to the document picker, just
                    // as it does when no request was needed.
                    importFromFile();
                } else {
                    Toast.makeText(getContext(), R.string.perm_required, Toast.LENGTH_SHORT).show();
                }
            });
    /**
     * Added to the activity in onAttach and removed in onDetach. onCreateMenu keeps the menu so
     * that setGroupModeUI can swap the group icon later.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu m, @NonNull MenuInflater menuInflater) {
            menu = m;
            menuInflater.inflate(R.menu.menu_stream_list, menu);
            // Add is hidden when the shown list reaches MAX_STREAMS, for example with 200 rows,
            // and also in URL mode, where the list comes from the remote config. The visibility is
            // worked out when the menu is created.
            menu.findItem(R.id.action_add).setVisible(itemList.size() < MAX_STREAMS && !urlMode);
            menu.findItem(R.id.action_import).setVisible(!urlMode);
            menu.findItem(R.id.action_export).setVisible(!urlMode);
            menu.findItem(R.id.action_delete).setVisible(!urlMode);
            // The red filled icon marks that a group filter is active.
            if (groupMode) {
                menu.findItem(R.id.action_group).setIcon(R.drawable.ic_group_full_red);
            } else {
                menu.findItem(R.id.action_group).setIcon(R.drawable.ic_group);
            }
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.action_add) {
                // The host does the actual add; this fragment only posts the opcode.
                Bundle result = new Bundle();
                result.putString("opcode", "add_stream");
                getParentFragmentManager().setFragmentResult("channel_op", result);
            } else if (menuItem.getItemId() == R.id.action_delete) {
                // In group mode only the streams of the selected groups are deleted, not every
                // stored stream.
                if (groupMode) {
                    showDeleteGroupDialog();
                } else {
                    showDeleteAllDialog();
                }
            } else if (menuItem.getItemId() == R.id.action_import) {
                showImportFromDialog();
            } else if (menuItem.getItemId() == R.id.action_export) {
                showExportToDialog(itemList, groupList);
            } else if (menuItem.getItemId() == R.id.action_find) {
                // Find mode shows the search bar and requeries with the current text. The touch
                // helper is rebuilt because drag has to be off while results are filtered.
                findMode = true;
                setFindModeUI(findMode);
                refresh();
                setTouchHelper();
            } else if (menuItem.getItemId() == R.id.action_group) {
                // The selection dialog needs at least one group to list.
                if (groupList.isEmpty()) {
                    Toast.makeText(mContext, R.string.enter_some_groups, Toast.LENGTH_SHORT).show();
                } else {
                    showGroupDialog();
                }
            }
            // Returns true for any item, so the event counts as handled even for ids not matched
            // above.
            return true;
        }
    };
    private boolean findMode;
    private LinearLayout findLayout;
    private EditText findString;
    private boolean needScroll;
    /**
     * Each edit of the search text requeries storage through refresh(). It is added in onResume
     * and removed in onPause, so it only fires while the fragment is resumed.
     */
    private final TextWatcher findWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every change, including setText("") from the close button, so clearing the
            // text brings back the unfiltered list.
            refresh();
        }
    };
    /**
     * Set in onAttach from the "streams_from_url" preference. When true, the add, import, export,
     * delete and per-row options controls are hidden, and no touch helper is attached.
     */
    private boolean urlMode;
    /**
     * Recomputed by getGroups() on every refresh(): true only when a saved group number matches an
     * existing group.
     */
    private boolean groupMode;
    /**
     * Set after a successful URL load, so that recreating the view refreshes from storage instead
     * of downloading again.
     */
    private boolean urlReloaded;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // OpenDocument returns null when the user backs out of the picker, and then nothing
        // happens.
        pickFile = this.registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), uri -> {
                    if (uri == null) return;
                    try {
                        StringBuilder stringBuilder = new StringBuilder();
                        // Both the stream and the reader are closed by try-with-resources, even
                        // when reading throws.
                        try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
                             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                            String line;

                            while ((line = reader.readLine()) != null) {
                                // A newline is appended after each line, so the text passed to
                                // loadExportJson keeps its line breaks.
                                stringBuilder.append(line).append('\n');
                            }
                        }
                        String jsonStr = stringBuilder.toString();

                        List<StreamItem> importedStreams = new ArrayList<>();
                        List<GroupItem> importedGroups = new ArrayList<>();

                        // Fills the two empty lists from the JSON text, or throws, which leads to
                        // importFailed below.
                        AppHelper.loadExportJson(jsonStr, importedStreams, importedGroups);
                        Map<Integer, Integer> nums = new HashMap<>();
                        for (GroupItem group : importedGroups) {
                            // The incoming number is saved first, because setNum below may
                            // overwrite it with the local group's number.
                            int importedNum = group.getNum();
                            // The name is matched against groupList as it stood before the import.
                            // Groups added in this loop are not put into it, so two incoming
                            // groups with the same new name are not matched to each other.
                            GroupItem existingGroup = getGroupItem(groupList, group.getName());
                            if (existingGroup == null) {
                                // A new group numbered -1 is not stored, but its mapping is still
                                // recorded in nums below.
                                if (importedNum != -1) {
                                    storage.addGroupItem(group);
                                }
                            } else {
                                group.setNum(existingGroup.getNum());
                            }
                            // Old number -> new one. For example, if incoming "Yard" is 3 and
                            // local "Yard" is 7, streams with group 3 become group 7.
                            nums.put(importedNum, group.getNum());
                        }
                        // Streams are stored only after all groups are numbered, each moved once
                        // to its group's final number.
                        for (StreamItem stream : importedStreams) {
                            // A stream whose group number has no entry in nums keeps it unchanged.
                            // For example, a -1 stays -1 when no incoming group carries -1.
                            if (nums.containsKey(stream.getGroup())) stream.setGroup(nums.get(stream.getGroup()));
                            storage.addStreamItem(stream);
                        }
                        // The counts are the incoming totals, so they include groups that matched
                        // local ones and were not stored again.
                        importSuccess(String.format(Locale.getDefault(), getString(R.string.imported), importedStreams.size(), importedGroups.size()));
                    } catch (Exception e) {
                        importFailed();
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();
        // Also sets the static field that the background runnables use.
        storage = LocalStorage.getInstance(getContext());

        mAdapter = new ItemListAdapter();
        itemsView = (RecyclerView) view.findViewById(R.id.preset_items_view);
        itemsView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        itemsView.setLayoutManager(layoutManager);
        itemsView.setAdapter(mAdapter);
        // View type 0, the only type this adapter uses, keeps no recycled views. Rows that leave
        // the screen are dropped, and new rows are inflated fresh.
        itemsView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        itemsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        findLayout = view.findViewById(R.id.find_layout);
        // The search bar starts hidden; find mode opens it through setFindModeUI.
        findLayout.setVisibility(View.GONE);
        ImageView findClose = view.findViewById(R.id.find_close);
        findClose.setOnClickListener(clickedView -> {
            // With text present, the first tap only clears it, and the watcher then refreshes. A
            // tap on an empty field leaves find mode and rebuilds the touch helper so drag can
            // come back.
            if (findString.getEditableText().toString().isEmpty()) {
                findMode = false;
                setFindModeUI(findMode);
                setTouchHelper();
            } else {
                findString.setText("");
            }
        });
        findString = view.findViewById(R.id.find_string);

        if (mListener != null) {
            // Clears the host's title: both strings empty and -1.
            mListener.onFragmentTitleChanged("", "", -1);
        }
        // In URL mode the first view creation downloads the list. After urlReloaded is set, later
        // recreations just read storage.
        if (urlMode && !urlReloaded) {
            showLoadStreamsFromUrlDialog();
        } else {
            refresh();
        }
        // After refresh, which works out groupMode that drag depends on.
        setTouchHelper();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a dialog that is open is re-laid out, using the new width in dp.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.changeLayout(newConfig.screenWidthDp);
        }
    }

    public void onResume() {
        super.onResume();
        // Added on every resume, as onPause removes it.
        findString.addTextChangedListener(findWatcher);
        if (findMode) {
            // onPause hides the search bar but keeps findMode, so the bar and keyboard are
            // restored here.
            setFindModeUI(findMode);
        }
        refresh();
        // needScroll is set by notify("refreshAndScroll"); the scroll is done here, after the list
        // has been reloaded.
        if (needScroll) {
            scroll();
        }
    }

    public void onPause() {
        super.onPause();
        // Open dialogs and the row popup are closed on pause, so that none is left on screen for a
        // paused fragment.
        if (importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (findMode) {
            // Only the bar is hidden; findMode stays true for onResume.
            setFindModeUI(false);
        }
        if (findString != null) {
            findString.removeTextChangedListener(findWatcher);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any non-empty URL preference switches the fragment into URL mode for as long as it stays
        // attached.
        urlMode = !preferences.getString("streams_from_url", "").isEmpty();
        if (getActivity() != null) {
            getActivity().addMenuProvider(menuProvider);
        }
        try {
            // If the host does not implement the interface, the cast throws and mListener stays
            // null. Every use of mListener checks for null.
            mListener = (OnFragmentInteractionListener) context;
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            getActivity().removeMenuProvider(menuProvider);
        }
        mListener = null;
    }

    /**
     * Returns true when it handled the back press by closing the open import dialog, and false
     * otherwise.
     */
    boolean needBackButtonAction() {
        if (importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * ItemMoveCallback receives the drag flag when it is built, so a new helper is made each time.
     * The old one is detached first, so only one helper acts on the list.
     */
    private void setTouchHelper() {
        if (urlMode) {
            return;
        }
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        boolean dragEnabled = !findMode;
        // With two groups shown, the row index that onRowMoved stores as the group position would
        // count rows of both groups. Drag is therefore allowed in group mode only when exactly one
        // group is selected.
        if (groupMode && getSelectedGroupCount() != 1) {
            dragEnabled = false;
        }
        ItemMoveCallback callback = new ItemMoveCallback(mAdapter, dragEnabled);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(itemsView);
    }

    private void showImportFindDialog() {
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            // Cancel while an import runs stops it and unlocks the fields, leaving the dialog open
            // for another try. Cancel with nothing running closes the dialog.
            if (id == Dialog.BUTTON_NEGATIVE) {
                importDialog.setEditMode(true);
                if (currentThread != null) {
                    currentThread.interrupt();
                    currentThread = null;
                } else {
                    importDialog.dismiss();
                }
            } else if (id == Dialog.BUTTON_POSITIVE) {
                String ip = importDialog.getIpAddress();
                // The fields are locked while the runnable works; importFailed unlocks them again.
                importDialog.setEditMode(false);
                ImportConfigRunnable importConfigRunnable = new ImportConfigRunnable(ip);
                currentThread = new Thread(importConfigRunnable);
                // The runnable polls this Thread's interrupt flag, which the Cancel branch above
                // sets.
                importConfigRunnable.setParent(currentThread);
                currentThread.start();
            }
        };
        importDialog = new ImportConfigDialog((Activity) mContext);
        importDialog.setMessage(String.format(Locale.getDefault(), getString(R.string.import_dialog_text), getString(R.string.streams), getString(R.string.export_config), getString(R.string.import_text)));
        importDialog.setPositiveButton(getString(R.string.import_text), onClickListener);
        importDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        importDialog.show();
    }

    private void importFailed() {
        // May be called from a background thread, hence runOnUiThread. Nothing is shown once the
        // fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (importDialog != null && importDialog.isShowing()) {
                    // Fields are unlocked so the user can edit the address and retry.
                    importDialog.setEditMode(true);
                }
                Toast.makeText(mContext, R.string.cannot_import, Toast.LENGTH_LONG).show();
            });
        }
    }

    private void importSuccess(String text) {
        if (getActivity() != null) {
            // Runs on the UI thread: it closes the import dialog, shows the counts, then reloads
            // the list so the new streams appear.
            getActivity().runOnUiThread(() -> {
                if (importDialog != null && importDialog.isShowing()) {
                    importDialog.dismiss();
                }
                currentDialog = new CommonDialog((Activity) mContext);
                currentDialog.setTitle(getString(R.string.import_config));
                currentDialog.setMessage(text);
                currentDialog.setNegativeButton(getString(R.string.ok), null);
                currentDialog.show();

                refresh();
            });
        }
    }

    /**
     * Writes the export JSON to the public Downloads folder under the first free name and reports
     * the full path.
     */
    private void exportToFile(List<StreamItem> streamItems, List<GroupItem> groupItems) {
        String jsonObject = AppHelper.createExportJson(streamItems, groupItems);
        if (jsonObject == null) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Finds the first free name. If StreamShowBackup.json and StreamShowBackup_1.json both
        // exist, the loop tries _1, then _2, and writes StreamShowBackup_2.json.
        int count = 1;
        File backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/StreamShowBackup.json");
        while (backupFile.exists()) {
            String backupFileStr = String.format(Locale.getDefault(), "StreamShowBackup_%d.json", count);
            backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + backupFileStr);
            ++count;
        }
        try {
            try (FileOutputStream backupOutputStream = new FileOutputStream(backupFile)) {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                backupOutputStream.write(jsonObject.getBytes());
                backupOutputStream.flush();
            }
            String message = String.format(Locale.getDefault(), getString(R.string.exported_to), backupFile.getAbsolutePath());
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.cannot_export, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers two export targets: position 0 writes a file, position 1 serves the JSON to another
     * device over the local network.
     */
    private void showExportToDialog(List<StreamItem> streamItems, List<GroupItem> groupItems) {
        CommonListDialog listDialog = new CommonListDialog(getActivity());
        DialogInterface.OnClickListener onClickListener = (dialog, position) -> {
            if (position == 0) {
                // The runtime write permission is asked for only on API 23 to 32. Older and newer
                // versions go straight to exportToFile.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Kept for the permission callback, which can only call back without
                        // arguments.
                        backupStreamList = streamItems;
                        backupGroupList = groupItems;
                        requestExportPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                }
                exportToFile(streamItems, groupItems);
            } else if (position == 1) {
                showExportDialog(streamItems, groupItems);
            }
        };

        listDialog.setTitle(getString(R.string.export_target));
        // Options and icons share their order; item i becomes position i in the click listener.
        List<String> options = Arrays.asList(getString(R.string.file), getString(R.string.another_device));
        List<Integer> icons = Arrays.asList(R.drawable.ic_folder_white, R.drawable.ic_launcher);
        for (int i = 0; i < options.size(); ++i) {
            String opt = options.get(i);
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_item, null);
            ImageView iconRes = itemView.findViewById(R.id.add_dialog_img);
            CardView imgHolder = itemView.findViewById(R.id.img_holder);
            TextView textRes = itemView.findViewById(R.id.add_dialog_text);
            textRes.setText(opt);
            iconRes.setImageResource(icons.get(i));
            iconRes.setContentDescription(opt);
            imgHolder.setCardBackgroundColor(getResources().getColor(R.color.orange_700));
            listDialog.setOnClickListener(onClickListener);
            listDialog.addView(itemView);
        }
        currentListDialog = listDialog;
        listDialog.show();
    }

    /**
     * Offers two import sources: position 0 picks a JSON file, position 1 asks for a device
     * address and fetches that device's export.
     */
    private void showImportFromDialog() {
        CommonListDialog listDialog = new CommonListDialog(getActivity());
        DialogInterface.OnClickListener onClickListener = (dialog, position) -> {
            if (position == 0) {
                // The read permission is asked for only on API 23 to 32, the same range as for
                // export.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestImportPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                        return;
                    }
                }
                importFromFile();
            } else if (position == 1) {
                showImportFindDialog();
            }
        };

        listDialog.setTitle(getString(R.string.import_target));
        List<String> options = Arrays.asList(getString(R.string.file), getString(R.string.another_device));
        List<Integer> icons = Arrays.asList(R.drawable.ic_folder_white, R.drawable.ic_launcher);
        for (int i = 0; i < options.size(); ++i) {
            String opt = options.get(i);
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_item, null);
            ImageView iconRes = itemView.findViewById(R.id.add_dialog_img);
            CardView imgHolder = itemView.findViewById(R.id.img_holder);
            TextView textRes = itemView.findViewById(R.id.add_dialog_text);
            textRes.setText(opt);
            iconRes.setImageResource(icons.get(i));
            iconRes.setContentDescription(opt);
            imgHolder.setCardBackgroundColor(getResources().getColor(R.color.orange_700));
            listDialog.setOnClickListener(onClickListener);
            listDialog.addView(itemView);
        }
        currentListDialog = listDialog;
        listDialog.show();
    }

    private void importFromFile() {
        try {
            String[] mimeTypes = new String[]{"application/json"};
            // Filters the picker to JSON documents; the pickFile callback does the rest.
            pickFile.launch(mimeTypes);
        } catch (Exception e) {
            Log.d("streamshow ==>", "importFromFile " + e);
            Toast.makeText(mContext, R.string.cannot_import, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The device needs at least one local IP address. The JSON is then built and a server started,
     * and the dialog lists the addresses with a progress indicator until Cancel stops the server.
     */
    private void showExportDialog(List<StreamItem> streamItems, List<GroupItem> groupItems) {
        String addresses = AppHelper.getIpAddresses();
        if (addresses.isEmpty()) {
            Toast.makeText(mContext, R.string.no_local_network, Toast.LENGTH_LONG).show();
            return;
        }
        String jsonObject = AppHelper.createExportJson(streamItems, groupItems);
        if (jsonObject == null) {
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
            return;
        }

        boolean success = startExportServices(jsonObject);
        if (!success) {
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_NEGATIVE) {
                stopExportServices();
            }
        };
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.export_config));
        // The message carries the stream and group counts and the addresses the other device
        // should use.
        currentDialog.setMessage(String.format(Locale.getDefault(), getString(R.string.about_to_export), streamItems.size(), groupItems.size(), getString(R.string.streams), getString(R.string.import_config), addresses));
        currentDialog.setProgress();
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        currentDialog.show();
    }

    private void stopExportServices() {
        exportServer.stop();
    }

    /**
     * Ports are tried in the order of AppHelper.reservedPorts, and the first ExportServer
     * constructor that does not throw is kept. If it throws for the first port, the second is
     * tried. Returns false when every attempt throws or the list is empty.
     */
    private boolean startExportServices(String jsonObject) {
        for (int port : AppHelper.reservedPorts) {
            try {
                exportServer = new ExportServer(mContext, port, jsonObject);
                return true;
            } catch (Exception e) {
                exportServer = null;
            }
        }
        return false;
    }

    private void showDeleteGroupDialog() {
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_POSITIVE) {
                List<StreamItem> streamItems = new ArrayList<>();
                // Passing null as the filter takes every stream of the selected groups, even those
                // hidden by the current search.
                storage.getStreamGroupItems(streamItems, getSelectedGroupNums(), null);
                for (StreamItem streamItem : streamItems) {
                    // Streams are deleted one at a time by their num.
                    storage.deleteStreamItem(streamItem.getNum());
                }
                refresh();
            }
        };

        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(getString(R.string.all_group_streams_delete));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), onClickListener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        currentDialog.show();
    }

    private void showDeleteAllDialog() {
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_POSITIVE) {
                // Removes every stored stream, whatever the group filter or search.
                storage.deleteAllStreamItems();
                refresh();
            }
        };

        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(getString(R.string.all_streams_delete));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), onClickListener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        currentDialog.show();
    }

    /**
     * Only shows or hides the bar and keyboard; the caller keeps findMode. The host is told
     * through the "toolbar" opcode so it can adjust its own toolbar.
     */
    private void setFindModeUI(boolean on) {
        if (on) {
            findLayout.setVisibility(View.VISIBLE);
            findString.requestFocus();
            showKeyboard();
        } else {
            findLayout.setVisibility(View.GONE);
            hideKeyboard();
        }
        Bundle toolbar = new Bundle();
        toolbar.putString("opcode", "toolbar");
        toolbar.putBoolean("on", on);
        // The "on" flag matches the bar's new visibility.
        getParentFragmentManager().setFragmentResult("channel_op", toolbar);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the search field's window token, so findString must already be bound.
            imm.hideSoftInputFromWindow(this.findString.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.findString, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void setGroupModeUI(boolean on) {
        // The menu is null until onCreateMenu has run, and then the icon is left alone.
        if (menu != null && menu.findItem(R.id.action_group) != null) {
            int drawable = on ? R.drawable.ic_group_full_red : R.drawable.ic_group;
            menu.findItem(R.id.action_group).setIcon(drawable);
        }
    }

    private void showRebootDialog(int pos) {
        // The item is read now, so the dialog acts on the stream in that row when the dialog
        // opened.
        StreamItem streamItem = itemList.get(pos);
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_POSITIVE) {
                currentThread = new Thread(() -> {
                    String reboot = null;
                    // The protocol is chosen in order: XM native through XmEye when
                    // AppHelper.xmHasNative is set, other XM through NetIP, and everything else
                    // through ONVIF.
                    Camera camera = new Camera(streamItem);
                    if (camera.isXmNative()) {
                        if (AppHelper.xmHasNative) {
                            XmEye xmEye = new XmEye(mContext);
                            if (xmEye.login(camera)) {
                                // A non-null reply from reboot() shows the rebooting text; null
                                // shows the failure text.
                                reboot = xmEye.reboot() != null ? mContext.getString(R.string.rebooting) : mContext.getString(R.string.operation_failed);
                                xmEye.logout(camera);
                            }
                        } else {
                            // Without native XM support, only this toast is shown and reboot stays
                            // null.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> Toast.makeText(mContext, R.string.ipc_proto_not_supported, Toast.LENGTH_LONG).show());
                            }
                        }
                    } else if (camera.isXm()) {
                        NetIP netIP = new NetIP();
                        if (netIP.login(camera)) {
                            reboot = netIP.reboot() != null ? mContext.getString(R.string.rebooting) : mContext.getString(R.string.operation_failed);
                            netIP.release();
                        }
                    } else {
                        Onvif onvif = new Onvif();
                        if (onvif.parseProfile(camera)) {
                            // ONVIF returns the message text to show, or null.
                            reboot = onvif.reboot();
                            onvif.release();
                        }
                    }
                    // When login or profile parsing fails, reboot stays null and no result toast
                    // appears.
                    if (reboot != null && getActivity() != null) {
                        String finalReboot = reboot;
                        getActivity().runOnUiThread(() -> Toast.makeText(mContext, finalReboot, Toast.LENGTH_LONG).show());
                    }
                });
                currentThread.start();
            }
        };

        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.reboot));
        currentDialog.setMessage(streamItem.getName());
        currentDialog.setPositiveButton(getResources().getString(R.string.ok), onClickListener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        currentDialog.show();
    }

    /**
     * "refreshAndScroll" reloads now and sets needScroll, so the scroll to the last row happens in
     * the next onResume. "refresh" only reloads.
     */
    void notify(String command) {
        if ("refreshAndScroll".equals(command)) {
            refresh();
            needScroll = true;
        }
        if ("refresh".equals(command)) {
            refresh();
        }
    }

    /**
     * Returns "" when no group has that number. Rows hide the label only for -1, so another
     * unknown number shows an empty label.
     */
    private String getGroupName(int num) {
        for (GroupItem group : groupList) {
            if (group.getNum() == num) {
                return group.getName();
            }
        }
        return "";
    }

    /**
     * Returns null when no group in groupList has that number.
     */
    private GroupItem getGroupItem(int num) {
        for (GroupItem group : groupList) {
            if (group.getNum() == num) {
                return group;
            }
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive name match and returns the first match, or null.
     */
    private GroupItem getGroupItem(List<GroupItem> groups, String name) {
        for (GroupItem group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    private void scroll() {
        try {
            // The target is the last row, which is where a duplicated or newly added stream
            // appears.
            itemsView.smoothScrollToPosition(itemList.size() - 1);
        } catch (Exception e) {
            // we might scroll before list is populated
        }
        // Cleared even when the scroll throws, so a failed scroll is not retried.
        needScroll = false;
    }

    private void refresh() {
        // Must run first, because it sets groupMode and the selected flags that decide the query
        // below.
        getGroups();
        if (groupMode) {
            // The search text is passed only in find mode; null leaves the group query unfiltered.
            storage.getStreamGroupItems(itemList, getSelectedGroupNums(), findMode ? findString.getEditableText().toString() : null);
        } else {
            if (findMode) {
                storage.getStreamItems(itemList, findString.getEditableText().toString());
            } else {
                storage.getStreamItems(itemList);
            }
        }
        // The whole list is redrawn, since storage may have changed any row.
        mAdapter.notifyDataSetChanged();
    }

    private void showLoadStreamsFromUrlDialog() {
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_NEGATIVE) {
                // Cancel only interrupts the thread. The runnable then stops at its next check and
                // leaves storage as it was, unless it had already passed its last check.
                if (currentThread != null) {
                    currentThread.interrupt();
                    currentThread = null;
                }
            }
        };

        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setProgress();
        currentDialog.setTitle(getString(R.string.network));
        currentDialog.setMessage(getString(R.string.load_stream_config));
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        // Any earlier background thread is interrupted first, so only the new load updates the
        // list.
        if (currentThread != null) {
            currentThread.interrupt();
            currentThread = null;
        }
        LoadConfigRunnable streamLoadRunnable = new LoadConfigRunnable();
        currentThread = new Thread(streamLoadRunnable);
        // setParent is called before start, so the runnable has its thread before run() reads it.
        streamLoadRunnable.setParent(currentThread);
        currentThread.start();
        currentDialog.show();
    }

    private void showLoadStreamsFailedDialog() {
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_NEGATIVE) {
                // OK falls back to whatever storage already holds.
                refresh();
            }
        };

        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.network));
        currentDialog.setMessage(getString(R.string.load_stream_config_failed));
        currentDialog.setNegativeButton(getString(R.string.ok), onClickListener);
        currentDialog.show();
    }

    /**
     * Reads the selection from the "stream_groups" preference, a comma-separated list of group
     * numbers. For example, with "3,7," and local groups 3 and 5, group 3 is marked selected and
     * groupMode becomes true, while 7 is ignored.
     */
    private void getGroups() {
        groupMode = false;
        storage.getGroupItems(groupList);
        String groups = AppHelper.loadSharedPref(mContext, "stream_groups", "");
        // StringTokenizer skips empty tokens, so the trailing comma written by showGroupDialog
        // adds none.
        StringTokenizer stringTokenizer = new StringTokenizer(groups, ",");

        while (stringTokenizer.hasMoreTokens()) {
            // A token that is not a number makes parseInt throw.
            int current = Integer.parseInt(stringTokenizer.nextToken());
            for (GroupItem group : groupList) {
                // Numbers of groups that no longer exist select nothing, so groupMode stays false
                // unless at least one saved number still matches.
                if (group.getNum() == current) {
                    groupMode = true;
                    group.selected = true;
                    break;
                }
            }
        }
    }

    private int getSelectedGroupCount() {
        int count = 0;
        for (GroupItem group : groupList) {
            if (group.selected) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The result holds the selected numbers in groupList order. Both passes use the same flags, so
     * the array is filled exactly.
     */
    private int[] getSelectedGroupNums() {
        int[] groups = new int[getSelectedGroupCount()];
        int i = 0;
        for (GroupItem group : groupList) {
            if (group.selected) {
                groups[i] = group.getNum();
                ++i;
            }
        }
        return groups;
    }

    List<StreamItem> getCurrentStreams() {
        // Returns the live list, not a copy, so a later refresh() changes what the caller holds.
        return itemList;
    }

    private void showGroupDialog() {
        CommonListDialog listDialog = new CommonListDialog(getActivity());
        DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
            if (id == Dialog.BUTTON_POSITIVE) {
                // Row i of the dialog is matched to groupList entry i, which holds because the
                // rows were added from groupList in that order below.
                List<View> views = currentListDialog.getViews();
                boolean isAnyChecked = false;
                for (int i = 0; i < groupList.size(); ++i) {
                    GroupItem group = groupList.get(i);
                    View itemView = views.get(i);
                    CheckBox checkbox = itemView.findViewById(R.id.checkbox_item);
                    group.selected = checkbox.isChecked();
                    if (group.selected) {
                        isAnyChecked = true;
                    }
                }
                // With no box checked, group mode ends and the saved selection is removed.
                groupMode = isAnyChecked;
                setGroupModeUI(isAnyChecked);
                if (isAnyChecked) {
                    StringBuilder group = new StringBuilder();
                    for (int i = 0; i < groupList.size(); ++i) {
                        GroupItem currentGroup = groupList.get(i);
                        if (currentGroup.selected) {
                            group.append(currentGroup.getNum()).append(",");
                        }
                    }
                    // For example, groups 3 and 7 checked give "3,7,", which getGroups() reads
                    // back.
                    AppHelper.saveSharedPref(mContext, "stream_groups", group.toString());
                } else {
                    AppHelper.removeSharedPref(mContext, "stream_groups");
                }
                // Rebuilt after groupMode changes, because drag depends on the number of selected
                // groups.
                setTouchHelper();
                refresh();
            }
        };

        listDialog.setTitle(getString(R.string.select_groups));
        for (GroupItem group : groupList) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_checkbox_item, null);
            CheckBox checkbox = itemView.findViewById(R.id.checkbox_item);
            checkbox.setText(group.getName());
            checkbox.setChecked(group.selected);
            listDialog.setOnClickListener(onClickListener);
            listDialog.addView(itemView);
        }
        listDialog.setPositiveButton(getResources().getString(R.string.ok), onClickListener);
        listDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
        currentListDialog = listDialog;
        listDialog.show();
    }

    /**
     * Draws each row from itemList, and receives drag and swipe events from ItemMoveCallback
     * through the contract methods below.
     */
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {
        @NonNull
        @Override
        public FragmentStreamList.ItemListAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            return new ViewHolder(inflater.inflate(R.layout.stream_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // The row's item is captured for the listeners. Reboot and delete instead use the
            // holder's position at click time.
            final StreamItem item = itemList.get(position);
            holder.name.setText(item.getName());
            holder.group.setText(getGroupName(item.getGroup()));
            // -1 marks a stream without a group.
            holder.group.setVisibility(item.getGroup() == -1 ? View.GONE : View.VISIBLE);
            holder.image.setImageBitmap(item.getImage());
            holder.monitor.setVisibility(item.getMonitor() ? View.VISIBLE : View.GONE);
            holder.options.setVisibility(urlMode ? View.GONE : View.VISIBLE);
            holder.spacer.setVisibility(urlMode ? View.VISIBLE : View.GONE);
            // An empty xaddrs means a plain URL stream, which gets no protocol badge.
            if (item.getXaddrs().isEmpty()) {
                holder.protocol.setVisibility(View.GONE);
            } else {
                if (Camera.isOnvif(item)) {
                    holder.protocol.setImageResource(R.drawable.ic_onvif);
                    holder.protoCard.setCardBackgroundColor(getResources().getColor(R.color.gray_500));
                } else if (Camera.isXm(item)) {
                    holder.protocol.setImageResource(R.drawable.ic_xmeye);
                    holder.protoCard.setCardBackgroundColor(getResources().getColor(R.color.blue_500));
                }
                holder.protocol.setVisibility(View.VISIBLE);
            }
            holder.options.setOnClickListener(clickedView -> {
                final ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.AppTheme_PopupMenu);
                popup = new PopupMenu(wrapper, clickedView);
                popup.inflate(R.menu.stream_popup_menu);
                // The menu title shows the opposite of the current monitor state, since the action
                // toggles it.
                if (item.getMonitor()) {
                    popup.getMenu().findItem(R.id.action_monitor).setTitle(R.string.remove_from_monitor);
                } else {
                    popup.getMenu().findItem(R.id.action_monitor).setTitle(R.string.show_on_monitor);
                }
                // Duplicate is hidden once the list holds MAX_STREAMS items, as Add is.
                if (itemList.size() >= MAX_STREAMS) {
                    popup.getMenu().findItem(R.id.action_duplicate).setVisible(false);
                }
                // Reboot is offered only for XM and ONVIF devices, the two protocols
                // showRebootDialog handles.
                popup.getMenu().findItem(R.id.action_reboot).setVisible(Camera.isXm(item) || Camera.isOnvif(item));
                popup.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == R.id.action_edit) {
                        Bundle result = new Bundle();
                        result.putString("opcode", "edit_stream");
                        // The host receives the stream's num as a string.
                        result.putString("num", String.valueOf(item.getNum()));
                        getParentFragmentManager().setFragmentResult("channel_op", result);
                        mAdapter.notifyDataSetChanged();
                    } else if (menuItem.getItemId() == R.id.action_share) {
                        shareSettings(item);
                    } else if (menuItem.getItemId() == R.id.action_reboot) {
                        showRebootDialog(holder.getAdapterPosition());
                    } else if (menuItem.getItemId() == R.id.action_delete) {
                        showDeleteDialog(holder.getAdapterPosition());
                    } else if (menuItem.getItemId() == R.id.action_export) {
                        List<StreamItem> streamItems = new ArrayList<>();
                        List<GroupItem> groupItems = new ArrayList<>();
                        streamItems.add(item);
                        // Only a group number above 0 is looked up and exported with the stream.
                        if (item.getGroup() > 0) {
                            groupItems.add(getGroupItem(item.getGroup()));
                        }
                        if (streamItems.isEmpty()) {
                            Toast.makeText(mContext, R.string.no_export_streams, Toast.LENGTH_LONG).show();
                        } else {
                            showExportToDialog(streamItems, groupItems);
                        }
                    } else if (menuItem.getItemId() == R.id.action_monitor) {
                        // The new flag is saved at once, and the row redraws to show or hide the
                        // monitor icon.
                        item.setMonitor(!item.getMonitor());
                        storage.updateStreamItemMonitor(item);
                        mAdapter.notifyDataSetChanged();
                    } else if (menuItem.getItemId() == R.id.action_duplicate) {
                        // The copy gets a suffixed name, is stored, and the list is reloaded and
                        // scrolled to the end, where the new row appears.
                        StreamItem newItem = new StreamItem(item);
                        newItem.setName(item.getName() + getString(R.string.add_copy));

                        storage.addStreamItem(newItem);
                        refresh();
                        scroll();
                    }
                    // The field is cleared, so onPause does not dismiss a popup that is already
                    // gone.
                    popup.dismiss();
                    popup = null;
                    return false;
                });
                popup.show();
            });
            holder.channelLayout.setOnClickListener(clickedView -> {
                // Sends the host every shown num in screen order plus the index of the tapped row.
                // For example, with rows [4, 9, 2], tapping 9 sends position "1".
                int[] nums = new int[itemList.size()];
                int selectedNum = 0;
                for (int i = 0; i < itemList.size(); ++i) {
                    StreamItem si = itemList.get(i);
                    nums[i] = si.getNum();
                    if (si.getNum() == item.getNum()) {
                        selectedNum = i;
                    }
                }
                Bundle result = new Bundle();
                result.putString("opcode", "view");
                result.putString("position", String.valueOf(selectedNum));
                result.putIntArray("nums", nums);
                getParentFragmentManager().setFragmentResult("channel_op", result);
            });
        }

        /**
         * Shares a plain-text description of one stream. For URL streams it includes only URLs
         * that the pattern accepts. For device streams it includes the IP, plus the username and
         * password when they are not empty.
         */
        private void shareSettings(StreamItem item) {
            String httpRegex = "^(((http(s)?)|(rtsp)|(rtmp)):\\/\\/)((.{1,40}):(.{1,40})?@)?((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?[a-z]+))(:\\d{1,5})?(\\/.*)?$";

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            StringBuilder text = new StringBuilder();
            text.append(getString(R.string.stream_name)).append(": ").append(item.getName()).append("\n");
            if (item.getXaddrs().isEmpty()) {
                if (item.getLowQualityUrl().matches(httpRegex)) {
                    text.append(getString(R.string.low_quality_url)).append(": ").append(item.getLowQualityUrl()).append("\n");
                }
                if (item.getHighQualityUrl().matches(httpRegex)) {
                    text.append(getString(R.string.high_quality_url)).append(": ").append(item.getHighQualityUrl()).append("\n");
                }
            } else {
                // Only the IP taken from the device address is shared, not the full address.
                text.append(getString(R.string.ip)).append(": ").append(AppHelper.getIpFromUrl(item.getXaddrs())).append("\n");
                if (!item.getUsername().isEmpty()) {
                    text.append(getString(R.string.username)).append(": ").append(item.getUsername()).append("\n");
                }
                if (!item.getPassword().isEmpty()) {
                    text.append(getString(R.string.password)).append(": ").append(item.getPassword()).append("\n");
                }
            }
            text.append(getString(R.string.stream_rtsp_over_tcp)).append(": ").append(item.getRtspTcp()).append("\n");
            text.append(getString(R.string.audio)).append(": ").append(item.getAudio()).append("\n");
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + item.getName());
            shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_stream)));
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @Override
        public void onRowMoved(int fromPosition, int toPosition) {
            // The adjacent swaps below shift every item in between by one, which matches
            // notifyItemMoved.
            if (fromPosition < toPosition) {
                // Moving from 1 to 3 in [A, B, C, D] swaps (1,2) then (2,3), giving [A, C, D, B].
                for (int i = fromPosition; i < toPosition; ++i) {
                    Collections.swap(itemList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; --i) {
                    Collections.swap(itemList, i, i - 1);
                }
            }
            // Every item between the two positions got a new place, so each one stores it. In
            // group mode the order within the group is stored instead of the overall order.
            for (int i = Math.min(fromPosition, toPosition); i <= Math.max(fromPosition, toPosition); ++i) {
                StreamItem item = itemList.get(i);
                if (groupMode) {
                    item.setGroupPos(i);
                    storage.updateStreamItemGroupPosition(item);
                } else {
                    item.setPos(i);
                    storage.updateStreamItemPosition(item);
                }
            }
            // Storage and itemList are updated first, so the animation shows the new order.
            mAdapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRowSelected(ViewHolder myViewHolder) {
            // The row is raised while dragged, and onRowClear lowers it back.
            myViewHolder.itemCard.setCardElevation(AppHelper.dpToPx(4));
        }

        @Override
        public void onRowClear(ViewHolder myViewHolder) {
            myViewHolder.itemCard.setCardElevation(AppHelper.dpToPx(2));
        }

        @Override
        public void onItemDismiss(int position) {
            // Swiping does not delete at once; it opens the same confirmation as the popup's
            // Delete.
            showDeleteDialog(position);
        }

        /**
         * item is read from itemList right away, at the row's current index or the swiped one.
         */
        private void showDeleteDialog(int position) {
            StreamItem item = itemList.get(position);
            DialogInterface.OnClickListener onClickListener = (dialog, id) -> {
                // Cancel redraws the row, which brings a swiped row back into place.
                if (id == Dialog.BUTTON_NEGATIVE) {
                    notifyItemChanged(position);
                }
                if (id == Dialog.BUTTON_POSITIVE) {
                    // Deletes by num, so the right stream is removed even if rows moved while the
                    // dialog was open.
                    storage.deleteStreamItem(item.getNum());
                    refresh();
                }
            };

            currentDialog = new CommonDialog((Activity) mContext);
            currentDialog.setTitle(getString(R.string.confirm_delete));
            currentDialog.setMessage(item.getName());
            currentDialog.setPositiveButton(getResources().getString(R.string.delete), onClickListener);
            currentDialog.setNegativeButton(getResources().getString(R.string.cancel), onClickListener);
            currentDialog.show();
        }

        /**
         * Holds each row's views, looked up once when the row is inflated.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name, group, options, spacer;
            ImageView image, monitor, protocol;
            FrameLayout channelLayout;
            LinearLayout channelBgLayout;
            MaterialCardView itemCard;
            CardView protoCard;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.item_name);
                group = itemView.findViewById(R.id.group_name);
                options = itemView.findViewById(R.id.item_options);
                spacer = itemView.findViewById(R.id.spacer);
                image = itemView.findViewById(R.id.item_image);
                monitor = itemView.findViewById(R.id.monitor_image);
                channelLayout = itemView.findViewById(R.id.item_layout);
                channelBgLayout = itemView.findViewById(R.id.item_bg_layout);
                itemCard = itemView.findViewById(R.id.item_card);
                protocol = itemView.findViewById(R.id.protocol);
                protoCard = itemView.findViewById(R.id.protocol_card);
            }
        }
    }

    /**
     * Replaces every stored stream and group with the JSON downloaded from the "streams_from_url"
     * preference. It checks the thread's interrupt flag between steps so that Cancel can stop it
     * before storage is touched.
     */
    private class LoadConfigRunnable implements Runnable {
        private Thread parent;

        void setParent(Thread thread) {
            parent = thread;
        }

        @Override
        public void run() {
            List<StreamItem> importedStreams = new ArrayList<>();
            List<GroupItem> importedGroups = new ArrayList<>();
            try {
                if (parent.isInterrupted()) {
                    return;
                }
                // An interrupt during this one-second wait throws InterruptedException, which ends
                // the run quietly.
                Thread.sleep(1000);
                if (parent.isInterrupted()) {
                    return;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                String configUrl = preferences.getString("streams_from_url", "");
                URLConnection con = new URL(configUrl).openConnection();
                // The connection must open within 5 seconds, or it throws and the failure dialog
                // is shown.
                con.setConnectTimeout(5000);
                StringBuilder jsonString = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators before parsing.
                        jsonString.append(line);
                    }
                }
                AppHelper.loadExportJson(jsonString.toString(), importedStreams, importedGroups);
                if (parent.isInterrupted()) {
                    return;
                }
                if (getActivity() != null && !parent.isInterrupted()) {
                    // Local data is wiped only after the download parsed and the thread was not
                    // cancelled.
                    storage.deleteAllStreamItems();
                    storage.deleteAllGroupItems();
                    getActivity().runOnUiThread(() -> {
                        itemList.clear();
                        mAdapter.notifyDataSetChanged();
                    });
                    // Cleared on this thread before matching. The name lookup below then finds
                    // nothing, so every incoming group not numbered -1 goes to storage.
                    groupList.clear();
                    Map<Integer, Integer> nums = new HashMap<>();
                    for (GroupItem group : importedGroups) {
                        int importedNum = group.getNum();
                        GroupItem existingGroup = getGroupItem(groupList, group.getName());
                        if (existingGroup == null) {
                            if (importedNum != -1) {
                                storage.addGroupItem(group);
                            }
                        } else {
                            group.setNum(existingGroup.getNum());
                        }
                        nums.put(importedNum, group.getNum());
                    }
                    for (StreamItem stream : importedStreams) {
                        // Streams are renumbered through nums exactly as in the file import.
                        if (nums.containsKey(stream.getGroup())) stream.setGroup(nums.get(stream.getGroup()));
                        storage.addStreamItem(stream);
                    }
                    // urlReloaded is set and a refresh posted only when the progress dialog is
                    // still open. If it was dismissed, for example by onPause, the data is stored
                    // but the next view creation loads again.
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                        urlReloaded = true;
                        getActivity().runOnUiThread(() -> refresh());
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                Log.d("streamshow ==>", "LoadConfig " + e);
                // Cleared, so a later Cancel has no thread to interrupt.
                currentThread = null;
                if (getActivity() != null && !parent.isInterrupted()) {
                    getActivity().runOnUiThread(() -> {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }
                        // The failure dialog replaces the progress dialog unless the user
                        // cancelled.
                        showLoadStreamsFailedDialog();
                    });
                }
            }
        }
    }

    /**
     * Fetches another device's export over HTTPS, trying each reserved port in turn. The first
     * reply that parses is merged into storage like a file import; if every port fails,
     * importFailed is called.
     */
    private class ImportConfigRunnable implements Runnable {
        private final String ip;
        private Thread parent;
        // Copied when the runnable is created on the UI thread.
        private final List<GroupItem> localGroups = new ArrayList<>(groupList);

        ImportConfigRunnable(String ip) {
            super();
            this.ip = ip;
        }

        void setParent(Thread thread) {
            parent = thread;
        }

        @Override
        public void run() {
            for (int port : AppHelper.reservedPorts) {
                List<StreamItem> importedStreams = new ArrayList<>();
                List<GroupItem> importedGroups = new ArrayList<>();
                try {
                    // Checked before each port, so Cancel stops the loop between attempts.
                    if (parent.isInterrupted()) {
                        return;
                    }
                    HttpsConnection httpsConnection = new HttpsConnection(mContext);
                    // Locale.ROOT keeps the port in ASCII digits whatever the device locale.
                    String url = String.format(Locale.ROOT, "https://%s:%d/get_config", ip, port);
                    String json = httpsConnection.get(url);
                    if (json == null) {
                        // No reply on this port, so the next one is tried.
                        continue;
                    }
                    AppHelper.loadExportJson(json, importedStreams, importedGroups);
                    if (parent.isInterrupted()) {
                        return;
                    }
                    Map<Integer, Integer> nums = new HashMap<>();
                    for (GroupItem group : importedGroups) {
                        int importedNum = group.getNum();
                        // Matched against the snapshot, not groupList, which the UI thread may
                        // refill meanwhile.
                        GroupItem existingGroup = getGroupItem(localGroups, group.getName());
                        if (existingGroup == null) {
                            if (importedNum != -1) {
                                storage.addGroupItem(group);
                            }
                        } else {
                            group.setNum(existingGroup.getNum());
                        }
                        nums.put(importedNum, group.getNum());
                    }
                    for (StreamItem stream : importedStreams) {
                        if (nums.containsKey(stream.getGroup())) stream.setGroup(nums.get(stream.getGroup()));
                        storage.addStreamItem(stream);
                    }
                    String importSuccessStr = String.format(Locale.getDefault(), getString(R.string.imported), importedStreams.size(), importedGroups.size());
                    // importSuccess posts its work to the UI thread, so it is safe to call from
                    // here.
                    importSuccess(importSuccessStr);
                    return;
                } catch (InterruptedException ignored) {
                    return;
                } catch (Exception e) {
                    // try the next port
                }
            }
            // Reached only when no port gave a usable reply.
            currentThread = null;
            importFailed();
        }
    }
}
