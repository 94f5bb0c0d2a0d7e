/*
 * Connects ItemTouchHelper gestures on the stream list to the adapter through
 * ItemTouchHelperContract. A swipe in either horizontal direction dismisses a row, and a
 * long-press drag up or down reorders rows when dragEnabled is set. The selection and release of a
 * row are forwarded so the adapter can restyle it. The only state kept besides the adapter is the
 * drag switch.
 */
package com.elsarel.streamshow;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;
    /**
     * Read on every gesture, so changing it affects the next drag without a new callback.
     */
    boolean dragEnabled;

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(FragmentStreamList.ItemListAdapter.ViewHolder myViewHolder);
        void onRowClear(FragmentStreamList.ItemListAdapter.ViewHolder myViewHolder);
        void onItemDismiss(int position);
    }

    ItemMoveCallback(ItemTouchHelperContract adapter, boolean enable) {
        mAdapter = adapter;
        dragEnabled = enable;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // Passes the row's adapter position at swipe time; the adapter has to remove or restore
        // the row itself.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // With no drag flags, only swipes are possible.
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
        // Returning true tells the helper that the move happened, so onRowMoved must move the item
        // for the list to stay in sync.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Idle means the gesture has ended, which clearView reports instead; other holder types
        // are ignored.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
            if (viewHolder instanceof FragmentStreamList.ItemListAdapter.ViewHolder) {
                FragmentStreamList.ItemListAdapter.ViewHolder myViewHolder = (FragmentStreamList.ItemListAdapter.ViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof FragmentStreamList.ItemListAdapter.ViewHolder) {
            FragmentStreamList.ItemListAdapter.ViewHolder myViewHolder = (FragmentStreamList.ItemListAdapter.ViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }

}
