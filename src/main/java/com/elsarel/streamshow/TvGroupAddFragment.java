/*
 * Adds a new group or edits an existing one, where a group has a name and a proxy IPv4 address,
 * and stores it through LocalStorage. On view creation it loads every group and picks the one
 * whose number matches the "num" argument, or creates a new one. Each field opens a
 * TvEditTextDialog, and each confirmed edit reruns verifyChanges, which shows the save item only
 * while the fields differ from the stored group. Save, delete and discard report to the parent as
 * a "channel_op" fragment result with an opcode. The test button probes the proxy on a background
 * thread and applies the result on the UI thread only if that thread is still the current test.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TvGroupAddFragment extends Fragment {

    public TvGroupAddFragment() {
        super(R.layout.tv_group_add);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        storage = LocalStorage.getInstance(mContext);
        // itemList is used both to find the edited group and for the duplicate-name check in save.
        storage.getGroupItems(itemList);

        if (getArguments() != null) {
            num = getArguments().getString("num");
        }

        TextView title = view.findViewById(R.id.title);
        if (num != null) {
            for (GroupItem g : itemList) {
                // num must be a decimal integer string, because Integer.parseInt throws on
                // anything else.
                if (g.getNum() == Integer.parseInt(num)) {
                    groupItem = g;
                    break;
                }
            }
            isNew = false;
            title.setText(getString(R.string.editing_group));
        } else {
            groupItem = new GroupItem();
            isNew = true;
            title.setText(getString(R.string.adding_group));
        }

        name = view.findViewById(R.id.name);
        name.setText(groupItem.getName());
        // The 15-character limit fits the longest dotted IPv4 address, such as 255.255.255.255.
        name.setOnClickListener(v -> showEditTextDialog(name, 30));
        name.requestFocus();

        proxy = view.findViewById(R.id.proxy);
        proxy.setText(groupItem.getProxy());
        proxy.setOnClickListener(v -> showEditTextDialog(proxy, 15));
        proxyDevice = view.findViewById(R.id.proxy_device);
        test = view.findViewById(R.id.test_button);
        test.setOnClickListener(testButtonListener);

        menu = view.findViewById(R.id.menu);
        text = view.findViewById(R.id.text);

        deleteMenuItem = view.findViewById(R.id.delete);
        deleteMenuItem.setOnClickListener(v -> showDeleteDialog());
        saveMenuItem = view.findViewById(R.id.save);
        saveMenuItem.setOnClickListener(v -> save());

        progress = view.findViewById(R.id.progress);
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        progress.setVisibility(View.GONE);
        startMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentDialog != null)
            currentDialog.dismiss();
        if (testThread != null)
            testThread.interrupt();
    }

    private void startMenu() {
        // Delete is offered only for an existing group. Save starts hidden and is shown by
        // verifyChanges only when a field has changed.
        deleteMenuItem.setVisibility(isNew ? View.GONE : View.VISIBLE);
        saveMenuItem.setVisibility(View.GONE);
        verifyChanges();
    }

    private final List<GroupItem> itemList = new ArrayList<>();
    /**
     * The storage field is static, so every instance of this fragment shares it and each
     * onViewCreated reassigns it.
     */
    private static LocalStorage storage;
    private TextView name, proxy, proxyDevice, deleteMenuItem, saveMenuItem, text;
    private Context mContext;
    private TvCommonDialog currentDialog;
    private boolean isNew, isFound;
    private String num;
    private GroupItem groupItem;
    private LinearLayout menu;
    private Button test;
    private ProgressBar progress;
    private Thread testThread;

    /**
     * Rejects a name already used by another group. For example, if group 3 is renamed to "B"
     * while group 5 is already called "B", a toast appears and nothing is stored; the group's own
     * current name does not count as a duplicate.
     */
    private void save() {
        for (GroupItem i : itemList) {
            // Skip the group being edited and groups with a different name
            if ((!isNew && String.valueOf(i.getNum()).equals(num)) || !i.getName().equals(name.getText().toString()))
                continue;
            Toast.makeText(mContext, getString(R.string.group_exists), Toast.LENGTH_SHORT).show();
            return;
        }

        groupItem.setName(name.getText().toString());

        if (proxy.getText().toString().matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")) {
            groupItem.setProxy(proxy.getText().toString());
        } else
            groupItem.setProxy("");

        // Hiding save first means needBackButtonAction no longer treats the screen as having
        // unsaved changes.
        saveMenuItem.setVisibility(View.GONE);

        // A new group asks the parent to scroll to it, while an updated group only asks for a
        // refresh.
        if (isNew) {
            storage.addGroupItem(groupItem);
            notifyParent("scroll_group");
        } else {
            storage.updateGroupItem(groupItem);
            notifyParent("refresh_group");
        }
    }

    /**
     * Handles back in two steps while unsaved changes exist: the first press moves focus to save,
     * and a press made while save already has focus opens the discard dialog. It returns false
     * when nothing is unsaved, so the caller should run its normal back action.
     */
    boolean needBackButtonAction() {
        if (saveMenuItem.getVisibility() == View.VISIBLE && !saveMenuItem.hasFocus()) {
            saveMenuItem.requestFocus();
            return true;
        }
        if (saveMenuItem.getVisibility() == View.VISIBLE) {
            showDiscardDialog();
            return true;
        } else {
            return false;
        }
    }

    private void showDiscardDialog() {

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Save is hidden before "closed" is sent, so a later back press is not intercepted
                // again.
                saveMenuItem.setVisibility(View.GONE);
                notifyParent("closed");
            }
        };

        currentDialog = new TvCommonDialog(getActivity());
        currentDialog.setTitle(getResources().getString(R.string.confirm_discard));
        currentDialog.setMessage(getResources().getString(R.string.changes_lost));
        currentDialog.setPositiveButton(getResources().getString(R.string.discard), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    private void showEditTextDialog(TextView v, int length) {

        TvEditTextDialog dialog = new TvEditTextDialog(getActivity());

        // Only a confirmed entry changes the field. The BUTTON_NEGATIVE reports from back or stop
        // are ignored, so the field keeps its previous text.
        DialogInterface.OnClickListener listener = (dialog1, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                v.setText(dialog.getText());
                dialog.dismiss();

                // An invalid proxy stays in the field but turns red; save will still store it as
                // an empty string.
                if (v == proxy) {
                    if (proxy.getText().toString().matches("^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$")) {
                        proxy.setTextColor(Color.parseColor("#000000"));
                    } else {
                        proxy.setTextColor(Color.parseColor("#FF0000"));
                    }
                }

                verifyChanges();
            }
        };

        dialog.setMaxLength(length);
        dialog.setMaxLines(1);
        dialog.setText(v.getText().toString());
        dialog.setIsPassword(false);
        dialog.setOnClickListener(listener);
        dialog.show();
    }

    void verifyChanges() {
        boolean edited = !name.getText().toString().equals(groupItem.getName()) ||
                !proxy.getText().toString().equals(groupItem.getProxy());

        // Testing needs some proxy text, but the text does not have to be a valid IPv4 address.
        test.setEnabled(!proxy.getText().toString().isEmpty());
        saveMenuItem.setVisibility(edited ? View.VISIBLE : View.GONE);
    }

    private void showDeleteDialog() {

        List<StreamItem> streamItem = new ArrayList<>();
        // Loads the streams that belong to this group only to choose the message: the group name
        // if it has none, or a warning that streams use the group.
        storage.getStreamGroupItems(streamItem, new int[]{groupItem.getNum()}, null);

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                saveMenuItem.setVisibility(View.GONE);
                storage.deleteGroupItem(groupItem.getNum());
                notifyParent("refresh_group");
            }
        };

        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        if (streamItem.isEmpty())
            currentDialog.setMessage(groupItem.getName());
        else
            currentDialog.setMessage(getString(R.string.streams_with_group));
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * The button label serves as the state. Showing the test label starts a probe, and any other
     * label cancels it. Cancelling sets testThread to null, so the running probe's result is
     * dropped by the identity check in openRemoteProxy.
     */
    View.OnClickListener testButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (testThread != null)
                testThread.interrupt();
            proxyDevice.setText("");
            if (test.getText().toString().equals(getString(R.string.test))) {
                menu.setVisibility(View.GONE);
                text.setText(R.string.searching_proxy);
                proxy.setEnabled(false);
                test.setText(R.string.cancel);
                progress.setVisibility(View.VISIBLE);

                testThread = new Thread(openRemoteProxy);
                testThread.start();
            } else {
                testThread = null;
                text.setText("");
                menu.setVisibility(View.VISIBLE);
                proxy.setEnabled(true);
                test.setText(R.string.test);
                progress.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable openRemoteProxy = new Runnable() {
        @Override
        public void run() {

            // The thread captures itself so that the UI-thread callback can tell whether it is
            // still the current test.
            final Thread self = Thread.currentThread();
            if (self.isInterrupted())
                return;

            String result = "";
            // Tries each reserved port in order. The first non-null response that parses as JSON
            // with a "name" field stops the loop, while any exception, such as a network error or
            // a missing field, moves on to the next port. For example, if the first port fails and
            // the second returns a name, result holds that name.
            for (int port : AppHelper.reservedPorts) {
                try {
                    String connection = String.format(Locale.ROOT, "https://%s:%d/get_device", proxy.getText().toString(), port);
                    HttpsConnection https = new HttpsConnection(getContext());
                    String response = https.get(connection);
                    if (response != null) {
                        result = new JSONObject(response).getString("name");
                        break;
                    }
                } catch (Exception ignore) {
                }
            }

            // If the fragment is no longer attached, there is no activity to post to, so the
            // result is discarded.
            if (getActivity() == null)
                return;

            final String finalResult = result;
            getActivity().runOnUiThread(() -> {
                // Drops a stale result when the test was cancelled or a newer test has replaced
                // this thread.
                if (testThread != self)
                    return;
                // An empty result means no port gave a usable name, so the failure message is
                // shown.
                if (finalResult.isEmpty()) {
                    proxyDevice.setText(R.string.proxy_connection_failed);
                } else {
                    proxyDevice.setText(String.format("%s: %s", getString(R.string.proxy), finalResult));
                }
                text.setText("");
                menu.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                proxy.setEnabled(true);
                test.setText(R.string.test);
            });
        }
    };

    /**
     * The parent receives the opcode under the "opcode" key of the "channel_op" result.
     */
    private void notifyParent(String message) {
        Bundle result = new Bundle();
        result.putString("opcode", message);
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }
}
