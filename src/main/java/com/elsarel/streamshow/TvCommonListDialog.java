/*
 * Shows a list dialog with an optional title, a scrolling list of strings with optional icons, and
 * up to two buttons. Callers configure it through the setters before show(), because onCreate
 * reads those fields once to build the views; setters called afterwards do not change what is
 * shown. The window width comes from the display width, and the nested adapter reads the outer
 * fields directly. Tapping a row reports its adapter position to the click listener and then
 * dismisses the dialog. A row whose text equals the default value takes focus when its view is
 * attached.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Compatible with Android TV, provides a list-style dialog
 */

class TvCommonListDialog extends Dialog {

    private final Activity activity;
    /**
     * msg is the title and pos and neg are the button labels; a null value hides that view.
     * defaultValue is compared against each row's displayed text.
     */
    private String msg, pos, neg, defaultValue;
    /**
     * items must be set before the list is laid out, because getItemCount calls items.size(); when
     * icons is non-null, it is indexed by the same position and must be at least as long as items.
     */
    private List<String> items;
    private List<Integer> icons;
    /**
     * listener receives the clicked row's adapter position as its which argument. The button
     * listeners are called without a null check, so each must be set whenever its label is set.
     */
    private DialogInterface.OnClickListener listener, positiveListener, negativeListener;
    private ItemListAdapter mAdapter;
    private RecyclerView recycler;

    TvCommonListDialog(Activity context) {
        super(context);
        activity = context;
    }

    void setTitle(String msg) {
        this.msg = msg;
    }

    void setList(List<String> items, List<Integer> icons) {
        this.items = items;
        this.icons = icons;
    }

    void setDefault(String value) {
        defaultValue = value;
    }

    void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    void setPositiveButton(String msg, DialogInterface.OnClickListener listener) {
        pos = msg;
        positiveListener = listener;
    }

    void setNegativeButton(String msg, DialogInterface.OnClickListener listener) {
        neg = msg;
        negativeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tv_common_dialog_list);

        // The display width in pixels is converted with AppHelper.pxToDp so that changeLayout can
        // compare it against a threshold in dp.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;

        int dp = AppHelper.pxToDp(widthPixels);
        changeLayout(dp);

        TextView title = findViewById(R.id.dialog_title);
        // With no title set, the title view is removed from the layout instead of showing an empty
        // line.
        title.setVisibility(msg == null ? View.GONE : View.VISIBLE);

        if (msg != null)
            title.setText(msg);

        mAdapter = new ItemListAdapter();
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setHasFixedSize(true);
        recycler.setAdapter(mAdapter);

        Button positive = findViewById(R.id.btn_positive);
        if (pos == null)
            positive.setVisibility(View.GONE);
        else {
            positive.setText(pos);
            positive.setOnClickListener(v -> {
                // Every callback here passes null as the dialog argument, so receivers must not
                // rely on it; the dialog dismisses itself only after the callback returns.
                positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            });
        }

        Button negative = findViewById(R.id.btn_negative);
        if (neg == null)
            negative.setVisibility(View.GONE);
        else {
            negative.setText(neg);
            negative.setOnClickListener(v -> {
                negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            });
        }

        // When neither button has a label, the whole button bar is hidden so that it leaves no
        // blank strip.
        if (pos == null && neg == null) {
            ((LinearLayout) findViewById(R.id.button_layout)).setVisibility(View.GONE);
        }
    }

    /**
     * Sets a fixed width of 440 dp on screens at least 450 dp wide and the screen width minus 20
     * dp otherwise. For example, a 600 dp screen gets dpToPx(440), and a 400 dp screen gets
     * dpToPx(400) - dpToPx(20). The height always wraps the content.
     */
    void changeLayout(int screenWidthDp) {
        if (getWindow() != null) {
            int dialogWidth = AppHelper.dpToPx(screenWidthDp) - AppHelper.dpToPx(20);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = screenWidthDp >= 450 ? AppHelper.dpToPx(440) : dialogWidth;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);
        }
    }

    public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView image;
            TextView text;
            CardView imgHolder;

            ViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.main_layout);
                text = v.findViewById(R.id.text);
                image = v.findViewById(R.id.image);
                imgHolder = v.findViewById(R.id.img_holder);
            }
        }

        @NonNull
        @Override
        public ItemListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            View itemView = mInflater.inflate(R.layout.tv_list_dialog_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Runs every time a row view attaches, including when it scrolls back into view, so
            // focus can return to the default row. If several rows have the same text, the last
            // one to attach takes focus.
            if (defaultValue != null && holder.text != null && defaultValue.equals(holder.text.getText().toString())) {
                // Give focus to the item matching the default value
                holder.layout.requestFocus();
                recycler.scrollToPosition(holder.getAdapterPosition());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            holder.text.setText(items.get(position));

            if (icons == null) {
                holder.imgHolder.setVisibility(View.GONE);
            } else {
                int resource = icons.get(position);
                // Holders are recycled, so the background is reset to transparent before any
                // icon-specific color is applied; otherwise a color from a previous row would
                // stay.
                holder.image.setBackgroundColor(Color.TRANSPARENT);
                if (resource == R.drawable.ic_onvif) {
                    holder.image.setBackgroundColor(getContext().getResources().getColor(R.color.gray_500));
                }
                if (resource == R.drawable.ic_xmeye) {
                    holder.image.setBackgroundColor(getContext().getResources().getColor(R.color.blue_500));
                }
                if (resource == R.drawable.ic_hikvision || resource == R.drawable.ic_ezviz) {
                    holder.image.setBackgroundColor(getContext().getResources().getColor(R.color.gray_100));
                }
                holder.image.setImageResource(icons.get(position));
            }

            // The position is read with getAdapterPosition when the click happens, not from the
            // bound position, so it reflects the row's current place in the list.
            holder.layout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(null, holder.getAdapterPosition());
                }
                dismiss();
            });

            // A focused row shows black text and an unfocused row shows white text, so the
            // highlighted row stays readable.
            holder.layout.setOnFocusChangeListener((view, hasFocus) -> holder.text.setTextColor(Color.parseColor(hasFocus ? "#000000" : "#FFFFFF")));
        }


        @Override
        public int getItemCount() {
            // An empty list shows no rows and leaves only the title and the buttons.
            return items.size();
        }
    }
}
