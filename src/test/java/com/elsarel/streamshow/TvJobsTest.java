/*
 * Drives TvActivity under Robolectric with landscape television qualifiers, acting as a remote
 * user would. Helpers click views of the fragment tagged "master", pick rows in the latest list
 * dialog, type into the latest text dialog and press dialog buttons, idling the main looper after
 * each step so fragment transactions and dialogs settle. Each test then compares what the laid-out
 * lists show with what LocalStorage holds. Storage, preferences, the installer name and
 * TestReceipts are reset around every test, so a test sees only the streams and groups it seeds
 * itself.
 */
package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.iap.TestReceipts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The TV jobs as a user runs them: remote keys and clicks on TvActivity's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvJobsTest {
    /**
     * Tests seed and read streams and groups through this instance directly, bypassing the
     * screens, and then check that the UI agrees.
     */
    private final LocalStorage storage = LocalStorage.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Reassigned whenever a test builds a new activity to act as a fresh start, so every helper
     * acts on the latest one.
     */
    private TvActivity activity;

    // Other test classes may leave streams behind in the shared storage.
    @Before
    @After
    public void emptyStorage() {
        storage.deleteAllStreamItems();
        storage.deleteAllGroupItems();
        // Clearing the "Prefs" file drops settings such as grouped_list that a test saved, so the
        // next test starts from unsaved settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().clear().commit();
        // moreThanThreeStreamsNeedThePurchase sets an installer name, so it is reset to null here.
        installer(null);
        TestReceipts.clear();
    }

    /**
     * Records the given installer for this app's own package in Robolectric's package manager;
     * null clears it.
     */
    private static void installer(String name) {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), name);
    }

    private Fragment master() {
        // Idling first lets a click's pending fragment transaction commit, so the lookup finds the
        // screen that click opened rather than the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private View view(int id) {
        // requireView throws if the master fragment has no view yet, which fails the test at the
        // lookup instead of later.
        return master().requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // The click handler may post navigation or a dialog, so the looper runs before the caller
        // asserts on either.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String toast() {
        // This is the latest toast of the whole test, not necessarily one from the last step, so
        // tests read it right after the step that should show it.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Chooses a row of the list dialog on top. */
    private void pick(String row) {
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are matched by the exact text of their R.id.text view; when none matches, an
        // AssertionError names the missing row.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        for (View item : children(list)) {
            if (((TextView) item.findViewById(R.id.text)).getText().toString().equals(row)) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private void pick(int row) {
        // Resolves the string resource first, so menu rows are matched by their label text.
        pick(activity.getString(row));
    }

    /** Types into the text dialog on top and confirms with the remote's Enter. */
    private void type(String value) {
        shadowOf(Looper.getMainLooper()).idle();
        // The field is R.id.text of the latest dialog; Enter is sent as a key down and then a key
        // up, as a remote sends it.
        TextView edit = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        edit.setText(value);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void button(int id) {
        // Used for dialog buttons such as btn_positive and btn_negative of confirmation dialogs.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows a list shows, laid out on a 1920 pixel wide screen (rows still fading out left aside). */
    private static List<View> children(RecyclerView list) {
        // Measuring and laying out at exactly 1920 by 4000 pixels gives every row the tests create
        // a bound view holder. For a position left unlaid, findViewHolderForAdapterPosition
        // returns null and the loop below throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 4000);
        List<View> views = new ArrayList<>();
        // Walking adapter positions yields rows in adapter order, whatever the order of the child
        // views.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) views.add(list.findViewHolderForAdapterPosition(i).itemView);
        return views;
    }

    /** The names shown on the stream list, group headers included. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // With grouped_list on, group header cards appear here too, e.g. "No group", "Door",
        // "Yard", "Gate".
        for (View card : children(master().requireView().findViewById(R.id.items))) {
            names.add(((TextView) card.findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    private View card(String name) {
        for (View card : children(master().requireView().findViewById(R.id.items))) {
            TextView label = card.findViewById(R.id.item_name);
            // A card with an R.id.item_layout view is returned whole; otherwise its name label is
            // returned and receives the click, long click or focus.
            if (label.getText().toString().equals(name)) return card.findViewById(R.id.item_layout) != null ? card : label;
        }
        throw new AssertionError("no card " + name);
    }

    private void back() {
        // Going through the activity lets the current fragment's own Back handling run, such as
        // moving focus or asking to discard.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back hides the viewer's buttons, then closes it once its streams have stopped. */
    private void closeViewer() {
        // At most 100 rounds of Back plus StreamViewTest.idle(100); if the list never returns, the
        // loop simply ends and the caller's next assertion fails.
        for (int i = 0; i < 100 && !(master() instanceof TvStreamListFragment); i++) {
            back();
            StreamViewTest.idle(100);
        }
    }

    private List<StreamItem> stored() {
        List<StreamItem> items = new ArrayList<>();
        // Storage order is compared with the shown order, so moves must be saved to count.
        storage.getStreamItems(items);
        return items;
    }

    private GroupItem group(String name) {
        GroupItem group = new GroupItem();
        group.setName(name);
        // Callers use getNum() after adding as the group reference that streams store.
        storage.addGroupItem(group);
        return group;
    }

    @Test
    public void addsEditsAndDeletesUrlStream() {
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.streams);
        pick(R.string.add_stream);
        assertTrue(master() instanceof TvStreamAddFragment);

        // With no groups stored, the group field only shows the enter_some_groups toast.
        click(R.id.stream_group);
        assertEquals(activity.getString(R.string.enter_some_groups), toast());
        click(R.id.rtsp_tcp);
        click(R.id.save);
        // Save checks the name before the URLs: an unnamed stream gets enter_name, a named one
        // without URLs gets url_required.
        assertEquals(activity.getString(R.string.enter_name), toast());
        click(R.id.stream_name);
        type("Gate");
        click(R.id.save);
        assertEquals(activity.getString(R.string.url_required), toast());
        click(R.id.low_quality_url);
        type("rtsp://127.0.0.1:554/low");
        click(R.id.high_quality_url);
        type("rtsp://127.0.0.1:554/high");
        click(R.id.audio);
        click(R.id.save);

        assertTrue(master() instanceof TvStreamListFragment);
        assertEquals(List.of("Gate"), shown());
        StreamItem gate = stored().get(0);
        assertEquals("rtsp://127.0.0.1:554/high", gate.getHighQualityUrl());
        // Each toggle was clicked once before saving, and both come out stored as true.
        assertTrue(gate.getRtspTcp() && gate.getAudio());

        // Edit: a group and a new name; Back with unsaved changes asks before discarding.
        GroupItem yard = group("Yard");
        card("Gate").performLongClick();
        pick(R.string.edit);
        assertEquals("Gate", text(R.id.stream_name));
        click(R.id.stream_group);
        pick("Yard");
        click(R.id.stream_name);
        type("Yard gate");
        // The first Back only moves focus to Save; the second, with unsaved changes, shows the
        // confirm_discard dialog, and btn_negative leaves the edits in place to be saved.
        back();
        assertTrue(view(R.id.save).hasFocus());
        back();
        assertEquals(activity.getString(R.string.confirm_discard), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        button(R.id.btn_negative);
        click(R.id.save);
        assertEquals(List.of("Yard gate"), shown());
        // The stream stores the group's number, and its card shows the group's name.
        assertEquals(yard.getNum(), stored().get(0).getGroup());
        assertEquals("Yard", ((TextView) card("Yard gate").findViewById(R.id.group_name)).getText().toString());

        // Delete from the edit screen, then from the list's menu.
        card("Yard gate").performLongClick();
        pick(R.string.edit);
        // Confirming delete on the edit screen returns to the list with storage empty.
        click(R.id.delete);
        button(R.id.btn_positive);
        assertTrue(master() instanceof TvStreamListFragment);
        assertTrue(stored().isEmpty());
    }

    private StreamItem stream(String name, int group, boolean monitor) {
        StreamItem item = StorageTest.stream(name, "rtsp://127.0.0.1:554/" + name, group);
        item.setMonitor(monitor);
        storage.addStreamItem(item);
        return item;
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (StreamItem item : stored()) names.add(item.getName());
        return names;
    }

    @Test
    public void duplicatesMonitorsMovesAndDeletesStreams() {
        stream("Gate", -1, false);
        stream("Door", -1, false);
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.monitor);
        // No stream is marked for the monitor yet, so the monitor button only toasts.
        assertEquals(activity.getString(R.string.nothing_show_monitor), toast());

        card("Gate").performLongClick();
        pick(R.string.duplicate);
        // The copy gets the suffix " (copy)" and is appended at the end, both on screen and in
        // storage.
        assertEquals(List.of("Gate", "Door", "Gate (copy)"), shown());
        assertEquals(List.of("Gate", "Door", "Gate (copy)"), storedNames());

        card("Door").performLongClick();
        pick(R.string.show_on_monitor);
        // stored().get(1) is Door, whose monitor flag is now stored and whose card shows the
        // monitor image.
        assertTrue(storage.getStreamByNum(stored().get(1).getNum()).getMonitor());
        assertTrue(card("Door").findViewById(R.id.monitor_image).isShown());
        click(R.id.monitor);
        assertTrue(master() instanceof TvStreamViewFragment);
        closeViewer();
        assertTrue(master() instanceof TvStreamListFragment);
        card("Door").performLongClick();
        pick(R.string.remove_from_monitor);
        assertFalse(stored().get(1).getMonitor());

        // Move mode: the remote steps the stream onto its neighbour, OK stores the order; Back cancels.
        card("Gate").performLongClick();
        pick(R.string.move);
        // Move mode replaces the menu with the move_stream_text hint.
        assertEquals(activity.getString(R.string.move_stream_text), text(R.id.text));
        assertFalse(view(R.id.menu).isShown());
        card("Door").requestFocus();
        // Focusing a neighbour puts the moving stream in its place: Gate at 0 focusing Door at 1
        // gives Door, Gate, Gate (copy).
        assertEquals(List.of("Door", "Gate", "Gate (copy)"), shown());
        card("Gate").performClick();
        assertTrue(view(R.id.menu).isShown());
        // Clicking the moved card leaves move mode with the shown order stored.
        assertEquals(List.of("Door", "Gate", "Gate (copy)"), storedNames());
        card("Gate").performLongClick();
        pick(R.string.move);
        card("Gate (copy)").requestFocus();
        assertEquals(List.of("Door", "Gate (copy)", "Gate"), shown());
        back();
        // Back cancels the move: the shown order returns to the stored one and storage is
        // untouched.
        assertEquals(List.of("Door", "Gate", "Gate (copy)"), shown());
        assertEquals(List.of("Door", "Gate", "Gate (copy)"), storedNames());

        card("Gate (copy)").performLongClick();
        pick(R.string.delete);
        button(R.id.btn_positive);
        assertEquals(List.of("Door", "Gate"), shown());
        assertEquals(List.of("Door", "Gate"), storedNames());
    }

    @Test
    public void groupedListDeletesGroupStreamsThenAll() {
        int yard = group("Yard").getNum();
        int street = group("Street").getNum();
        stream("Gate", yard, true);
        stream("Door", -1, false);
        stream("Lamp", street, false);
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "grouped_list", "yes");
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        // In this data, streams without a group come first under "No group", then each group
        // header followed by its streams.
        assertEquals(List.of("No group", "Door", "Yard", "Gate", "Street", "Lamp"), shown());

        // Clicking a header opens the viewer here because Gate, the Yard stream, is marked for the
        // monitor.
        card("Yard").performClick();
        assertTrue(master() instanceof TvStreamViewFragment);
        closeViewer();
        card("Street").performClick();   // no stream of it on the monitor
        assertEquals(activity.getString(R.string.nothing_show_monitor), toast());
        assertTrue(master() instanceof TvStreamListFragment);
        card("Yard").performLongClick();
        pick(R.string.delete_group_streams);
        button(R.id.btn_positive);
        // Yard drops out of the list once it has no streams, yet the group stays stored, as the
        // final count of 2 groups shows.
        assertEquals(List.of("No group", "Door", "Street", "Lamp"), shown());
        assertEquals(List.of("Door", "Lamp"), storedNames());

        click(R.id.streams);
        // Delete all removes every stream but no group.
        pick(R.string.delete_all);
        button(R.id.btn_positive);
        assertTrue(shown().isEmpty());
        assertTrue(stored().isEmpty());
        assertEquals(2, groups().size());
    }

    private List<GroupItem> groups() {
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        return groups;
    }

    private List<String> storedGroups() {
        List<String> names = new ArrayList<>();
        for (GroupItem group : groups()) names.add(group.getName());
        return names;
    }

    @Test
    public void addsEditsDuplicatesMovesAndDeletesGroups() {
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.groups);
        // Delete all is hidden with no groups, shown once one exists, and hidden again after the
        // last one is deleted.
        assertFalse(view(R.id.delete_all).isShown());
        click(R.id.add_group);
        click(R.id.name);
        type("Lone");
        click(R.id.save);
        assertTrue(view(R.id.delete_all).isShown());
        card("Lone").performLongClick();
        pick(R.string.delete);
        button(R.id.btn_positive);
        assertFalse(view(R.id.delete_all).isShown());

        click(R.id.add_group);
        assertTrue(master() instanceof TvGroupAddFragment);
        click(R.id.name);
        type("Yard");
        click(R.id.proxy);
        type("127.0.0.1");
        click(R.id.save);
        assertTrue(master() instanceof TvGroupListFragment);
        assertEquals(List.of("Yard"), shown());
        // The card shows the proxy with a "Proxy: " prefix.
        assertEquals("Proxy: 127.0.0.1", ((TextView) card("Yard").findViewById(R.id.proxy_name)).getText().toString());

        click(R.id.add_group);
        click(R.id.name);
        type("Yard");
        click(R.id.save);
        // A duplicate name is refused with group_exists, and the add screen stays open, so a new
        // name can be typed and saved.
        assertEquals(activity.getString(R.string.group_exists), toast());
        click(R.id.name);
        type("Street");
        click(R.id.save);

        card("Yard").performClick();   // edit
        click(R.id.name);
        type("Front");
        click(R.id.save);
        card("Street").performLongClick();
        pick(R.string.duplicate);
        click(R.id.add_group);
        click(R.id.name);
        type("Back");
        click(R.id.save);
        // The copy is appended after the existing groups, and Back, added later, follows it.
        assertEquals(List.of("Front", "Street", "Street (copy)", "Back"), shown());

        // Move mode: DOWN in a grid of 3 steps over a whole row; OK keeps the order shown.
        card("Front").performLongClick();
        pick(R.string.move);
        card("Back").requestFocus();
        card("Front").performClick();
        // Front at index 0 focusing Back at index 3 takes index 3 while the others shift up one,
        // giving Street, Street (copy), Back, Front.
        assertEquals(List.of("Street", "Street (copy)", "Back", "Front"), shown());
        assertEquals(List.of("Street", "Street (copy)", "Back", "Front"), storedGroups());

        // Deleting a group puts its streams back in no group.
        stream("Lamp", groups().get(0).getNum(), false);
        card("Street").performLongClick();
        pick(R.string.delete);
        assertEquals(activity.getString(R.string.streams_with_group), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        button(R.id.btn_positive);
        assertEquals(List.of("Street (copy)", "Back", "Front"), storedGroups());
        // Lamp is the only stored stream, and its group is now -1.
        assertEquals(-1, stored().get(0).getGroup());
        click(R.id.delete_all);
        button(R.id.btn_positive);
        assertTrue(storedGroups().isEmpty());
        assertFalse(view(R.id.delete_all).isShown());
    }

    private String pref(String key) {
        // An unset key reads as the empty string, so a setting that was never saved fails its
        // comparison.
        return AppHelper.loadSharedPref(activity, key, "");
    }

    @Test
    public void settingsAreStoredWhereTheScreensReadThem() {
        stream("Gate", -1, true);
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.settings);
        // Each row holds the layout to click, the view showing the value, the choice to pick, the
        // preference key and its stored value. For example, clicking columns_layout and picking
        // "2" must show "2" in columns and store "2" under columns.
        String[][] rows = {{"streams_layout", "streams", "4", "max_streams", "4"},
                {"opt_streams_layout", "streams_per_screen", "No", "optimize_max_streams", "no"},
                {"monitor_layout", "monitor", "Yes", "start_monitor", "yes"},
                {"quality_layout", "quality", "High", "default_quality", "high"},
                {"debug_layout", "debug", "Show", "show_debugtip", "show"},
                {"remote_layout", "remote", "Yes", "remote_enabled", "yes"},
                {"columns_layout", "columns", "2", "columns", "2"},
                {"groups_layout", "groups_list", "Yes", "grouped_list", "yes"},
                {"fit_video_layout", "fit_video", "No", "fit_video", "no"}};
        for (String[] row : rows) {
            // Ids are looked up by resource name, so a renamed layout id makes getIdentifier
            // return 0 and the click fails.
            click(activity.getResources().getIdentifier(row[0], "id", activity.getPackageName()));
            pick(row[2]);
            assertEquals(row[2], text(activity.getResources().getIdentifier(row[1], "id", activity.getPackageName())));
            // The key is the failure message, naming the setting that was stored wrongly.
            assertEquals(row[3], row[4], pref(row[3]));
        }

        // Start on boot asks for the overlay permission first.
        click(R.id.boot_start_layout);
        assertEquals(activity.getString(R.string.start_on_boot_perm_req), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        button(R.id.btn_positive);
        // The positive button starts the overlay permission screen for a result; the permission is
        // granted in ShadowSettings before RESULT_OK is delivered, so the activity sees it and
        // offers the Yes/No list.
        Intent grant = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(grant, Activity.RESULT_OK, null);
        pick("Yes");
        assertEquals("yes", pref("boot_start"));
        back();

        // The list reads the columns and the grouping; a new start opens the monitor.
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) view(R.id.items)).getLayoutManager()).getSpanCount());
        assertEquals(List.of("No group", "Gate"), shown());
        // With start_monitor saved as yes and Gate marked for the monitor, a new activity opens
        // the viewer at once.
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertTrue(master() instanceof TvStreamViewFragment);
    }

    private void assertPurchaseOffered() {
        // The limit shows as a dialog titled remove_restriction; after Unlock, p_p stays false and
        // the stream list remains.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.remove_restriction), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        button(R.id.btn_positive);   // Unlock: the store answers unpaid
        assertFalse(AppHelper.loadSharedPref(activity, "p_p", false));
        assertTrue(master() instanceof TvStreamListFragment);
    }

    @Test
    public void moreThanThreeStreamsNeedThePurchase() {
        int yard = group("Yard").getNum();
        // Three monitored streams in one group still open the viewer.
        for (String name : new String[] {"Gate", "Door", "Lamp"}) stream(name, yard, true);
        AppHelper.saveSharedPref(RuntimeEnvironment.getApplication(), "grouped_list", "yes");
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        card("Gate").performClick();
        assertTrue(master() instanceof TvStreamViewFragment);
        closeViewer();

        stream("Yard 4", yard, true);
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        // With a fourth stream, the stream card, the monitor button and the group header each
        // offer the purchase instead of the viewer.
        card("Gate").performClick();
        assertPurchaseOffered();
        click(R.id.monitor);
        assertPurchaseOffered();
        card("Yard").performClick();
        assertPurchaseOffered();

        // An Amazon install asks Amazon's store, which answers unpaid too.
        installer("com.amazon.venezia");
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.monitor);
        assertPurchaseOffered();

        // Only a test can own the product: then the limit is gone.
        TestReceipts.own("com.elsarel.streamshow.adremoval");
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertTrue(AppHelper.loadSharedPref(activity, "p_p", false));
        click(R.id.monitor);
        assertTrue(master() instanceof TvStreamViewFragment);
    }
}
