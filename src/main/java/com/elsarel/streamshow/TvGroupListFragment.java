/*
 * Shows the stored groups as a grid of cards on a TV screen and lets the user add, edit,
 * duplicate, reorder and delete them. Groups are loaded from LocalStorage into itemList, which
 * ItemListAdapter renders. Each change is written to storage first, then refresh reloads itemList
 * and updates the menu. Actions that need the host, such as adding or editing a group, are sent as
 * a "channel_op" fragment result that carries an opcode. Reordering uses a move mode in which
 * moving focus between cards carries the held card along, and leaving move mode through back or
 * pause returns the card to where it started.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TvGroupListFragment extends Fragment {
    /**
     * At this count refresh hides the add menu entry and the popup leaves out duplicate.
     */
    private static final int MAX_GROUPS = 30;
    private final List<GroupItem> itemList = new ArrayList<>();
    private ItemListAdapter mAdapter;
    private Context mContext;
    private OnFragmentInteractionListener mListener;
    private GridLayoutManager layoutManager;
    private RecyclerView recycler;
    private TextView addGroupMenuItem;
    private TextView deleteAllMenuItem;
    private LinearLayout menu;
    private TextView text;
    /**
     * Grid span count. onResume reads it from the "columns" preference, and onBindViewHolder also
     * uses it to size each card.
     */
    private int columns = 3;
    /**
     * Set by a "scroll" notification so that the next onResume scrolls to the last group. scroll
     * clears it.
     */
    private boolean needScroll;
    private static LocalStorage storage;
    /**
     * Adapter position the held card had when move mode began. A move that is undone returns the
     * card here.
     */
    private int moveStartPosition;
    /**
     * In move mode this is true once focus has settled on a card, so the next focus loss followed
     * by a gain counts as one step of the held card.
     */
    private boolean inMove;
    private boolean moveMode;
    private GroupDialog groupDialog;
    /**
     * Adapter position of the focused card, or -1 after a card loses focus. onPause copies it to
     * lastFocusedItem.
     */
    private int focusedItem;
    /**
     * When the view at this position is attached it requests focus, which restores focus after a
     * resume or a scroll.
     */
    private int lastFocusedItem;
    private TvCommonDialog currentDialog;
    private TvCommonListDialog currentListDialog;

    public TvGroupListFragment() {
        super(R.layout.tv_group_list);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getContext();
        storage = LocalStorage.getInstance(getContext());
        storage.getGroupItems(itemList);

        text = view.findViewById(R.id.text);
        text.setVisibility(View.GONE);

        menu = view.findViewById(R.id.menu);
        addGroupMenuItem = view.findViewById(R.id.add_group);
        addGroupMenuItem.setOnClickListener(v -> notifyParent("add_group"));

        deleteAllMenuItem = view.findViewById(R.id.delete_all);
        deleteAllMenuItem.setOnClickListener(v -> showDeleteAllDialog());

        mAdapter = new ItemListAdapter();
        layoutManager = new GridLayoutManager(mContext, columns);

        recycler = view.findViewById(R.id.items);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(mAdapter);

        // disable recycling of item views
        recycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // Parsed from a string preference that defaults to "3". The new span count takes effect on
        // the next layout pass.
        columns = Integer.parseInt(AppHelper.loadSharedPref(mContext, "columns", "3"));
        layoutManager.setSpanCount(columns);
        if (needScroll)
            scroll();
        // With no groups there is no card to focus, so the add entry takes focus.
        if (itemList.isEmpty())
            addGroupMenuItem.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving with needMove set to true puts the held card back at moveStartPosition, so a
        // pause undoes an unfinished move.
        if (moveMode)
            setMoveMode(false, true);
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        if (currentListDialog != null && currentListDialog.isShowing())
            currentListDialog.dismiss();
        lastFocusedItem = focusedItem;
    }

    /**
     * The host calls this on back. It returns true when back was used to leave move mode, which
     * also undoes the move, and false when the host should handle back itself.
     */
    boolean needBackButtonAction() {
        if (moveMode) {
            setMoveMode(false, true);
            return true;
        }
        return false;
    }

    private void showMenu(boolean visible) {
        if (visible) {
            menu.setVisibility(View.VISIBLE);
        } else {
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null tip replaces the menu with the text. Null hides the text and shows the menu
     * again.
     */
    private void showTip(String tip) {
        showMenu(tip == null);
        text.setText(tip == null ? "" : tip);
        text.setVisibility(tip == null ? View.GONE : View.VISIBLE);
    }

    private void showDeleteAllDialog() {
        // Both buttons share one listener, and only the positive button deletes.
        DialogInterface.OnClickListener listener = (dialog, buttonId) -> {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                for (GroupItem item : itemList) {
                    storage.deleteGroupItem(item.getNum());
                }
                // After the deletes, refresh reloads itemList from storage and the parent is told
                // to refresh its stream list.
                refresh();
                notifyParent("refresh_stream");
            }
        };

        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(getString(R.string.all_groups_delete));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Each call inverts moveMode. Entering colours the focused card red, hides the menu behind the
     * move tip and records the card's position. Leaving restores white and the menu, and when
     * needMove is true it moves the card from its current position back to moveStartPosition. A
     * card view must hold focus in the recycler.
     */
    private void setMoveMode(boolean flag, boolean needMove) {
        moveMode = !moveMode;
        // inMove starts as true so that the first focus loss and gain after entering counts as a
        // move step.
        inMove = moveMode;
        showMenu(!moveMode);
        showTip(moveMode ? getString(R.string.move_stream_text) : null);
        ItemListAdapter.ViewHolder holder =
                (ItemListAdapter.ViewHolder) recycler.getChildViewHolder(recycler.getFocusedChild());
        holder.border
                .setCardBackgroundColor(Color.parseColor(moveMode ? "#FF0000" : "#FFFFFF"));
        if (moveMode)
            moveStartPosition = holder.getAdapterPosition();
        else {
            if (needMove)
                moveItem(holder.getAdapterPosition(), moveStartPosition);
        }
    }

    private void moveItem(int start, int finish) {
        // Adjacent swaps carry the item from start to finish and shift each item in between by one
        // place. Example: start 1 and finish 3 swap 1-2 and then 2-3, so the item at 1 ends at 3
        // and the items at 2 and 3 move to 1 and 2.
        if (start < finish) {
            for (int i = start; i < finish; i++) {
                Collections.swap(itemList, i, i + 1);
            }
        } else {
            for (int i = start; i > finish; i--) {
                Collections.swap(itemList, i, i - 1);
            }
        }
        // Every item between start and finish got a new place, so each one stores it.
        for (int i = Math.min(start, finish); i <= Math.max(start, finish); i++) {
            itemList.get(i).setPos(i);
            storage.updateGroupItemPosition(itemList.get(i));
        }
        // Reports one move, so RecyclerView repositions the existing views instead of rebinding
        // the whole list.
        mAdapter.notifyItemMoved(start, finish);
    }

    /**
     * "scroll" reloads the list and asks the next onResume to scroll to the last group. "refresh"
     * only reloads.
     */
    void receiveNotification(String action) {
        if ("scroll".equals(action)) {
            refresh();
            needScroll = true;
        }
        if ("refresh".equals(action))
            refresh();
    }

    private void scroll() {
        try {
            // An empty list gives -1. Any exception from scrolling is ignored, and needScroll is
            // cleared either way.
            int position = itemList.size() - 1;
            recycler.smoothScrollToPosition(position);
            // The view at this position requests focus when it is attached, so the last card gets
            // focus once it scrolls into view.
            lastFocusedItem = position;
        } catch (Exception ignored) {
        }
        needScroll = false;
    }

    /**
     * Sends the same "channel_op" result as notifyParent, but with opcode "edit_group" and the
     * group number as a string.
     */
    private void editItem(int num) {
        Bundle bundle = new Bundle();
        bundle.putString("opcode", "edit_group");
        bundle.putString("num", String.valueOf(num));
        getParentFragmentManager().setFragmentResult("channel_op", bundle);
    }

    private void refresh() {
        storage.getGroupItems(itemList);
        mAdapter.notifyDataSetChanged();
        // Add is shown for 0 to 29 groups. Delete-all is shown only when at least one group
        // exists.
        addGroupMenuItem.setVisibility(itemList.size() < MAX_GROUPS ? View.VISIBLE : View.GONE);
        deleteAllMenuItem.setVisibility(itemList.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    private void notifyParent(String opcode) {
        Bundle bundle = new Bundle();
        bundle.putString("opcode", opcode);
        getParentFragmentManager().setFragmentResult("channel_op", bundle);
    }

    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
        /**
         * The card view that last lost focus in move mode, and its position. The next focus gain
         * moves that item to the newly focused position.
         */
        private View focusLostView;
        private int focusLostPosition;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.tv_group_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            int position = holder.getAdapterPosition();
            View view = layoutManager.findViewByPosition(position);
            if (view != null && position == lastFocusedItem) {
                view.requestFocus();
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final GroupItem item = itemList.get(position);

            // Each card takes the width of its column minus a 21dp allowance, and the name area
            // keeps a 16:9 shape. Example: a 1920 px recycler with 3 columns and a dpToPx(21) of
            // 42 gives a width of 598 and a height of 598 / 16 * 9 = 333, since integer division
            // drops the remainder first.
            int width = recycler.getWidth() / columns - AppHelper.dpToPx(21);
            int height = width / 16 * 9;
            holder.name.getLayoutParams().width = width;
            holder.name.getLayoutParams().height = height;
            holder.name.setText(item.getName());

            holder.proxy.setText(String.format("%s: %s", getString(R.string.proxy), item.getProxy()));
            // INVISIBLE instead of GONE keeps the card the same height with or without a proxy.
            holder.proxy.setVisibility(item.getProxy().isEmpty() ? View.INVISIBLE : View.VISIBLE);

            List<StreamItem> items = new ArrayList<>();
            // The stream count is found by loading this group's streams from storage on every
            // bind.
            storage.getStreamGroupItems(items, new int[]{item.getNum()}, null);
            holder.streams.setText(String.format(Locale.getDefault(), "%s: %d", getString(R.string.streams), items.size()));

            holder.itemLayout.setOnClickListener(v -> {
                // A click in move mode ends it with the card where it now is, because needMove
                // false keeps the new order. Outside move mode a click opens the editor.
                if (moveMode) {
                    setMoveMode(false, false);
                } else {
                    editItem(item.getNum());
                }
            });

            holder.itemLayout.setOnLongClickListener(v -> {
                showPopupDialog(item, holder.getAdapterPosition());
                return true;
            });

            holder.itemLayout.setOnFocusChangeListener((view, hasFocus) -> {
                // The position is read from the holder when the event fires, because moves change
                // it after binding.
                focusedItem = hasFocus ? holder.getAdapterPosition() : -1;
                if (moveMode) {
                    if (hasFocus) {
                        // Focus reached another card after the held card lost it, so the held item
                        // moves here and focus goes back to its view. inMove is cleared first so
                        // that the returning focus is not taken as another step. That gain then
                        // sets inMove to true again.
                        if (inMove && focusLostView != null) {
                            inMove = false;
                            moveItem(focusLostPosition, holder.getAdapterPosition());
                            focusLostView.requestFocus();
                        } else {
                            inMove = true;
                        }
                    } else {
                        // Remembered so the next focus gain knows which item to move.
                        focusLostPosition = holder.getAdapterPosition();
                        focusLostView = view;
                    }
                } else {
                    focusLostView = null;
                    // Outside move mode the border marks focus: white when focused, black
                    // otherwise.
                    holder.border.setCardBackgroundColor(Color.parseColor(hasFocus ? "#FFFFFF" : "#000000"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        private void showDeleteDialog(int position) {
            GroupItem item = itemList.get(position);
            List<StreamItem> items = new ArrayList<>();
            storage.getStreamGroupItems(items, new int[]{item.getNum()}, null);

            DialogInterface.OnClickListener listener = (dialog, buttonId) -> {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        storage.deleteGroupItem(item.getNum());
                        // Reloads the list and the menu entries that depend on the group count.
                        refresh();
                        notifyParent("refresh_stream");     // for refresh stream list
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        notifyItemChanged(position);
                        break;
                }
            };

            currentDialog = new TvCommonDialog((Activity) mContext);
            currentDialog.setTitle(getString(R.string.confirm_delete));
            // An empty group is named in the message. A group that has streams gets the warning
            // text instead.
            if (items.isEmpty()) {
                currentDialog.setMessage(item.getName());
            } else {
                currentDialog.setMessage(getString(R.string.streams_with_group));
            }
            currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
            currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
            currentDialog.show();
        }

        private void showPopupDialog(GroupItem item, int position) {
            // Focuses the pressed card so that move mode, which reads the focused child, acts on
            // this card.
            View view = layoutManager.findViewByPosition(position);
            if (view != null)
                view.requestFocus();

            final List<Integer> titleIds = new ArrayList<>();
            final List<Integer> iconIds = new ArrayList<>();

            // Options are added only when they apply, so a dialog index does not stand for a fixed
            // action, and the click handler looks the action up in titleIds. Example: with 30
            // groups there is no duplicate, so index 1 is move.
            titleIds.add(R.string.edit);
            iconIds.add(R.drawable.ic_edit);

            if (itemList.size() < MAX_GROUPS) {
                titleIds.add(R.string.duplicate);
                iconIds.add(R.drawable.ic_copy_tv);
            }

            // Moving needs at least two groups.
            if (itemList.size() > 1) {
                titleIds.add(R.string.move);
                iconIds.add(R.drawable.ic_move);
            }

            titleIds.add(R.string.delete);
            iconIds.add(R.drawable.ic_delete);

            TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
            dialog.setOnClickListener((dialogInterface, i) -> {
                if (titleIds.get(i) == R.string.edit)
                    editItem(item.getNum());
                else if (titleIds.get(i) == R.string.delete)
                    showDeleteDialog(position);
                else if (titleIds.get(i) == R.string.move)
                    setMoveMode(!moveMode, false);
                else if (titleIds.get(i) == R.string.duplicate) {
                    GroupItem newItem = new GroupItem(item);
                    String name = item.getName() + getString(R.string.add_copy);
                    // The copy is named as the original plus the copy suffix, cut to 30
                    // characters.
                    newItem.setName(name.length() > 30 ? name.substring(0, 30) : name);
                    storage.addGroupItem(newItem);
                    refresh();
                    scroll();
                }
            });

            final List<String> strings = new ArrayList<>();
            for (int resourceId : titleIds) {
                strings.add(getString(resourceId));
            }

            dialog.setList(strings, iconIds);
            currentListDialog = dialog;
            dialog.show();
        }

        /**
         * Holds the card's views. border is the card whose colour marks focus and move mode.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView proxy;
            TextView streams;
            LinearLayout itemLayout;
            CardView border;

            ViewHolder(View v) {
                super(v);
                border = v.findViewById(R.id.border);
                name = v.findViewById(R.id.item_name);
                proxy = v.findViewById(R.id.proxy_name);
                streams = v.findViewById(R.id.streams);
                itemLayout = v.findViewById(R.id.item_layout);
            }
        }
    }
}
