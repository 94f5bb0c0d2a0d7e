/*
 * Shows the stored stream groups as a reorderable card list and lets the user add, edit, duplicate
 * and delete them through dialogs, a per-row popup menu and swipe and drag gestures. Groups flow
 * from LocalStorage into itemList, which the inner ItemListAdapter renders. Each change is written
 * to storage first, and refresh() then reloads the list and updates the add action. urlMode is
 * read from preferences in onAttach, before the view exists, and makes the list read-only: no add
 * action, no options button, no row click and no drag helper. The number of groups is capped at
 * MAX_GROUPS.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentGroupList extends Fragment {

    /**
     * Cap on the number of groups: at 30 groups refresh() and onCreateMenu hide the add action,
     * and the row popup hides its duplicate entry.
     */
    private final int MAX_GROUPS = 30;
    private OnFragmentInteractionListener mListener;
    /**
     * Set in onViewCreated and never cleared in this class, so every onResume after the view is
     * created reloads the groups from storage.
     */
    private boolean needRefresh;
    private boolean needScroll;
    /**
     * The same instance is passed to the adapter and filled by storage.getGroupItems, so it must
     * be refilled in place and never replaced, or the adapter would keep showing the old list.
     */
    private final List<GroupItem> itemList = new ArrayList<>();
    private ItemListAdapter mAdapter;
    private RecyclerView itemsView;
    private Context mContext;
    private GroupDialog groupDialog;
    /**
     * Static, so it is shared by all instances of this fragment; it is reassigned in each
     * onViewCreated before any use.
     */
    private static LocalStorage storage;
    /**
     * Holds the delete confirmation so onConfigurationChanged can relayout it and onPause can
     * dismiss it.
     */
    private CommonDialog currentDialog;
    /**
     * Captured in onCreateMenu; it stays null until the menu is created, which is why refresh()
     * checks it before toggling the add action.
     */
    private Menu menu;
    /**
     * True when the "streams_from_url" preference holds a non-empty string.
     */
    private boolean urlMode;
    private PopupMenu popup;

    /**
     * Registered on the activity in onAttach and removed in onDetach, so the add action exists
     * only while this fragment is attached.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            FragmentGroupList.this.menu = menu;
            menuInflater.inflate(R.menu.menu_group_list, FragmentGroupList.this.menu);
            menu.findItem(R.id.action_add).setVisible(itemList.size() < MAX_GROUPS && !urlMode);
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.action_add) {
                showAddDialog();
            }
            // Reports every selection as handled, including items other than add.
            return true;
        }
    };

    public FragmentGroupList() {
        super(R.layout.fragment_group_list);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();
        // Storage must be obtained and itemList loaded before the adapter is built, so the first
        // layout already has rows.
        storage = LocalStorage.getInstance(getContext());
        storage.getGroupItems(itemList);

        mAdapter = new ItemListAdapter(itemList);
        itemsView = view.findViewById(R.id.preset_items_view);
        itemsView.setHasFixedSize(true);
        itemsView.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsView.setAdapter(mAdapter);
        // A pool size of zero for view type 0 means scrolled-off rows are not kept for reuse, so
        // new rows are inflated instead.
        itemsView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        itemsView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // urlMode was already set in onAttach, so in read-only mode no drag or swipe helper is
        // attached.
        if (!urlMode) {
            ItemMoveCallback callback = new ItemMoveCallback(mAdapter, true);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(itemsView);
        }

        if (mListener != null) mListener.onFragmentTitleChanged("", "", -1);
        needRefresh = true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a showing dialog is resized, using the new screen width in dp.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.changeLayout(newConfig.screenWidthDp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) refresh();
        if (needScroll) scroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The delete dialog, the popup and the group dialog are all closed on pause; popup is also
        // set to null, so a later pause will not dismiss it again.
        if (currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (groupDialog != null) groupDialog.dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any non-empty value of the preference switches the fragment into read-only mode.
        urlMode = !PreferenceManager.getDefaultSharedPreferences(context).getString("streams_from_url","").isEmpty();
        if (getActivity() != null) {
            getActivity().addMenuProvider(menuProvider);
        }
        // If the host does not implement the listener, the cast throws and is caught here; a toast
        // is shown and mListener stays null, which is why onViewCreated checks it.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (Exception e) {
            Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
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
     * The name check skips the edited group itself by comparing num, so saving a group under its
     * unchanged name passes, while using another group's name shows a toast and returns before
     * dismissing or storing anything.
     */
    void showEditDialog(final GroupItem item) {
        final DialogInterface.OnClickListener groupDialogListener =
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            GroupDialog gDialog = (GroupDialog) dialog;
                            for (GroupItem g : itemList) {
                                if (g.getNum() != item.getNum() && g.getName().equals(gDialog.getName())) {
                                    Toast.makeText(mContext, getString(R.string.group_exists), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            item.setName(gDialog.getName());
                            // Only a plain IPv4 address is kept as proxy
                            item.setProxy(gDialog.getProxy().matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")
                                    ? gDialog.getProxy() : "");
                            // The change is stored before refresh(), because refresh() reloads
                            // itemList from storage rather than from the edited object.
                            storage.updateGroupItem(item);
                            dialog.dismiss();
                            refresh();
                            break;
                    }
                };
        groupDialog = new GroupDialog((Activity) mContext);
        groupDialog.setTitle(getString(R.string.edit_group));
        groupDialog.setName(item.getName());
        groupDialog.setProxy(item.getProxy());
        groupDialog.setNegativeButton(getString(R.string.cancel), groupDialogListener);
        groupDialog.setPositiveButton(getString(R.string.ok), groupDialogListener);
        groupDialog.show();
    }

    /**
     * A new name must differ from every existing group name; on success the group is stored, the
     * list is reloaded and scrolled to its last row.
     */
    void showAddDialog() {
        final DialogInterface.OnClickListener groupDialogListener =
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            GroupDialog gDialog = (GroupDialog) dialog;
                            for (GroupItem g : itemList) {
                                if (g.getName().equals(gDialog.getName())) {
                                    Toast.makeText(mContext, getString(R.string.group_exists), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            GroupItem item = new GroupItem();
                            item.setName(gDialog.getName());
                            // Only a plain IPv4 address is kept as proxy
                            if (gDialog.getProxy().matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")) {
                                item.setProxy(gDialog.getProxy());
                            }
                            // Unlike the edit path, an invalid proxy is just not set, so the new
                            // item keeps whatever proxy GroupItem starts with.
                            storage.addGroupItem(item);
                            dialog.dismiss();
                            refresh();
                            scroll();
                            break;
                    }
                };
        groupDialog = new GroupDialog((Activity) mContext);
        groupDialog.setTitle(getString(R.string.new_group));
        groupDialog.setNegativeButton(getString(R.string.cancel), groupDialogListener);
        groupDialog.setPositiveButton(getString(R.string.ok), groupDialogListener);
        groupDialog.show();
    }

    /**
     * Scrolls to the last row and clears needScroll, so onResume does not scroll again.
     */
    private void scroll() {
        itemsView.smoothScrollToPosition(itemList.size() - 1);
        needScroll = false;
    }

    /**
     * Reloads itemList from storage, redraws every row and updates the add action against
     * MAX_GROUPS and urlMode.
     */
    private void refresh() {
        storage.getGroupItems(itemList);
        mAdapter.notifyDataSetChanged();
        if (menu != null) menu.findItem(R.id.action_add).setVisible(itemList.size() < MAX_GROUPS && !urlMode);
    }

    /**
     * Binds groups to cards, handles the per-row popup, and receives drag, swipe and selection
     * callbacks from ItemMoveCallback.
     */
    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder>
            implements ItemMoveCallback.ItemTouchHelperContract {

        private final List<GroupItem> list;
        /**
         * Taken from the parent in onCreateViewHolder; the popup theme wrapper and the delete
         * dialog depend on it, so it is null until the first row is created.
         */
        Context context;

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView name, proxy, options;
            ImageView image, monitor;
            FrameLayout channelLayout;
            LinearLayout channelBgLayout;
            MaterialCardView itemCard;

            ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.item_name);
                proxy = view.findViewById(R.id.proxy_name);
                options = view.findViewById(R.id.item_options);
                image = view.findViewById(R.id.item_image);
                channelLayout = view.findViewById(R.id.item_layout);
                channelBgLayout = view.findViewById(R.id.item_bg_layout);
                itemCard = view.findViewById(R.id.item_card);
            }
        }

        ItemListAdapter(List<GroupItem> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            this.context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

            final GroupItem item = list.get(position);

            holder.name.setText(item.getName());
            holder.proxy.setText(String.format("%s: %s", getString(R.string.proxy), item.getProxy()));
            // The proxy line is shown only when the group has a proxy.
            holder.proxy.setVisibility(item.getProxy().isEmpty() ? View.GONE : View.VISIBLE);
            holder.options.setVisibility(urlMode ? View.GONE : View.VISIBLE);
            holder.options.setOnClickListener(v -> {
                Context wrapper = new ContextThemeWrapper(context, R.style.AppTheme_PopupMenu);
                popup = new PopupMenu(wrapper, v);
                popup.inflate(R.menu.group_popup_menu);
                // At the cap, duplicating would exceed MAX_GROUPS, so the entry is hidden.
                if (itemList.size() >= MAX_GROUPS)  popup.getMenu().findItem(R.id.action_duplicate).setVisible(false);
                popup.setOnMenuItemClickListener(popupItem -> {
                    if (popupItem.getItemId() == R.id.action_edit) {
                        showEditDialog(item);
                    } else if (popupItem.getItemId() == R.id.action_delete) {
                        // The stored pos is used as an index into list, so pos must match the row
                        // index; onRowMoved keeps them aligned after drags.
                        showDeleteDialog(item.getPos());
                    } else if (popupItem.getItemId() == R.id.action_duplicate) {
                        // The copy constructor copies the item, and the name gets a localized
                        // suffix so it differs from the source.
                        GroupItem duplicate = new GroupItem(item);
                        duplicate.setName(item.getName() + getString(R.string.add_copy));
                        storage.addGroupItem(duplicate);
                        refresh();
                        scroll();
                    }
                    popup.dismiss();
                    popup = null;
                    // Closes and clears the popup itself after any choice, then returns false.
                    return false;
                });
                popup.show();
            });
            if (!urlMode) {
                holder.channelLayout.setOnClickListener(v -> showEditDialog(item));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Shifts the dragged item by adjacent swaps, so the rows in between move by one. Every
         * item between the given positions gets its new pos stored.
         */
        @Override
        public void onRowMoved(int oldPosition, int newPosition) {

            // Example: moving row 1 to 3 in [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B].
            if (oldPosition < newPosition) {
                for (int i = oldPosition; i < newPosition; i++) {
                    Collections.swap(list, i, i + 1);
                }
            } else {
                for (int i = oldPosition; i > newPosition; i--) {
                    Collections.swap(list, i, i - 1);
                }
            }

            // Only the affected range is renumbered and stored; in the example, rows 1 to 3 get
            // pos 1, 2 and 3, while row 0 is untouched.
            for (int i = Math.min(oldPosition, newPosition); i <= Math.max(oldPosition, newPosition); i++) {
                list.get(i).setPos(i);
                storage.updateGroupItemPosition(list.get(i));
            }
            // The list is already reordered at this point, so the notification only moves the row
            // in the view.
            mAdapter.notifyItemMoved(oldPosition, newPosition);
        }

        @Override
        public void onRowSelected(FragmentStreamList.ItemListAdapter.ViewHolder myViewHolder) {
            // Raises the card to 4dp while it is being dragged; onRowClear sets it back to 2dp.
            myViewHolder.itemCard.setCardElevation(AppHelper.dpToPx(4));
        }

        @Override
        public void onRowClear(FragmentStreamList.ItemListAdapter.ViewHolder myViewHolder) {
            myViewHolder.itemCard.setCardElevation(AppHelper.dpToPx(2));
        }

        @Override
        public void onItemDismiss(int position) {
            // A swipe does not delete right away; it opens the confirmation, and cancelling
            // rebinds the row so the swiped card comes back.
            showDeleteDialog(position);
        }

        /**
         * Counts the streams that belong to the group to choose the confirmation text: the group
         * name if it has none, a warning message otherwise.
         */
        private void showDeleteDialog(int position) {

            final GroupItem groupItem = list.get(position);

            List<StreamItem> sList = new ArrayList<>();
            // The group's num is the only filter passed to the stream query.
            storage.getStreamGroupItems(sList, new int[]{groupItem.getNum()}, null);

            DialogInterface.OnClickListener deleteDialogListener =
                    (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Rebinds the row so a card that was swiped away is drawn again.
                                notifyItemChanged(position);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Deletes by num, then refresh() reloads the list so the removed
                                // row disappears.
                                storage.deleteGroupItem(groupItem.getNum());
                                refresh();
                                break;
                        }
                    };
            currentDialog = new CommonDialog((Activity) context);
            currentDialog.setTitle(context.getResources().getString(R.string.confirm_delete));
            if (sList.isEmpty()) {
                currentDialog.setMessage(groupItem.getName());
            } else {
                currentDialog.setMessage(getString(R.string.streams_with_group));
            }
            currentDialog.setPositiveButton(getResources().getString(R.string.delete), deleteDialogListener);
            currentDialog.setNegativeButton(getResources().getString(R.string.cancel), deleteDialogListener);
            currentDialog.show();
        }
    }
}
