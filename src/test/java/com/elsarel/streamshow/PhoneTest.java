/*
 * Robolectric tests that drive MainActivity at a phone-sized portrait screen by tapping views,
 * toolbar, drawer and popup menus, dialog buttons and simulated touch gestures, then check both
 * what the screen shows and what LocalStorage and the shared preferences hold. Every helper that
 * acts idles the main looper afterwards, so posted work and fragment transactions finish before
 * the next lookup or assert. Tests that need data at start put it into storage or preferences
 * before building the activity, because the screens load it when they are created. The method run
 * after each test wipes the shared storage, preferences, night mode and test receipts so no test
 * sees another's data.
 */
package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.MenuItem;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.amazon.device.iap.TestReceipts;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneTest {
    private MainActivity activity;
    /**
     * Taken from the application context per test instance, so the helpers and the activity under
     * test read and write the same stored streams and groups.
     */
    private final LocalStorage storage = LocalStorage.getInstance(RuntimeEnvironment.getApplication());

    // The storage is one connection for the whole run: leave it empty for the other tests.
    @After
    public void emptyStorage() {
        storage.deleteAllStreamItems();
        storage.deleteAllGroupItems();
        Context context = RuntimeEnvironment.getApplication();
        for (String key : new String[] {"stream_groups", "boot_start", "proxy_enabled", "dark_mode", "p_p"}) {
            AppHelper.removeSharedPref(context, key);
        }
        // commit writes synchronously, so the next test's activity cannot read a value left from
        // this one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // The default night mode is static app-wide AppCompat state, so a test that switches to
        // night would otherwise leak that mode into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        TestReceipts.clear();
    }

    private Fragment master() {
        // Pending fragment transactions only run on the looper, so without this idle the lookup by
        // the "master" tag could return the fragment shown before the last action.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int checkedTab() {
        return ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId();
    }

    private Menu toolbarMenu() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Asserting visibility first makes a test fail when the current screen hides the action,
        // instead of invoking it through the menu anyway.
        assertTrue(toolbarMenu().findItem(id).isVisible());
        toolbarMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((TextView) master().requireView().findViewById(id)).setText(text);
    }

    private void tap(int id) {
        master().requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a button of the dialog shown last (CommonDialog, CommonListDialog, GroupDialog). */
    private void dialogButton(int id) {
        // Uses whichever dialog was shown most recently, so calls must follow the action that
        // opened the dialog they mean to press.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dialogRow(int index) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_view)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the shown list, laid out. */
    private RecyclerView rows() {
        RecyclerView list = master().requireView().findViewById(R.id.preset_items_view);
        // measure(0, 0) passes an UNSPECIFIED spec, and the fixed layout bounds then make the
        // RecyclerView bind and place its children; without a layout pass getChildAt returns
        // nothing and row positions used by the gestures are unset.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private String rowText(int row, int id) {
        TextView text = rows().getChildAt(row).findViewById(id);
        // Returning null for a hidden text lets a test assert that a field is not shown, as the
        // proxy check on a group without a proxy does.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Taps the row's options and an item of the popup menu. */
    private void rowMenu(int row, int id) {
        rows().getChildAt(row).findViewById(R.id.item_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener the code set on the popup with the item found by id, which is how the
        // test picks a popup entry without a real touch on the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<StreamItem> storedStreams() {
        List<StreamItem> streams = new ArrayList<>();
        storage.getStreamItems(streams);
        return streams;
    }

    @Test
    public void duplicateStopsAtTheStreamLimitAsAddDoes() {
        // Two hundred stored streams are expected to reach the stream limit, so both add and
        // duplicate should be hidden.
        for (int i = 0; i < 200; i++) storage.addStreamItem(StorageTest.stream("S" + i, "rtsp://127.0.0.1/s", -1));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertFalse(toolbarMenu().findItem(R.id.action_add).isVisible());
        // The popup is only opened and inspected here; none of its items is invoked.
        rows().getChildAt(0).findViewById(R.id.item_options).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_duplicate).isVisible());
        // Stopping ends billing, which more than three streams started.
        controller.pause().stop().destroy();
    }

    @Test
    public void addsEditsAndDeletesAUrlStream() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(R.id.action_add);
        assertTrue(master() instanceof FragmentStreamAdd);
        tap(R.id.stream_group);
        // With no groups stored yet, tapping the group field shows a toast instead of the group
        // dialog.
        assertEquals(activity.getString(R.string.enter_some_groups), toast());
        type(R.id.low_quality_url, "camera");
        // The first OK fails on the missing name; once a name is typed the second OK fails on the
        // URL, because "camera" is not accepted as one.
        menu(R.id.action_ok);
        assertEquals(activity.getString(R.string.enter_name), toast());
        type(R.id.stream_name, "Gate");
        menu(R.id.action_ok);
        assertEquals(activity.getString(R.string.url_required), toast());
        // Unsaved changes: Back asks; Cancel stays, Discard leaves without storing.
        activity.onBackPressed();
        dialogButton(R.id.btn_negative);
        assertTrue(master() instanceof FragmentStreamAdd);
        activity.onBackPressed();
        dialogButton(R.id.btn_positive);
        assertTrue(master() instanceof FragmentStreamList);
        assertTrue(storedStreams().isEmpty());

        GroupItem yard = new GroupItem();
        yard.setName("Yard");
        storage.addGroupItem(yard);
        menu(R.id.action_add);
        type(R.id.stream_name, "Gate");
        type(R.id.low_quality_url, "rtsp://127.0.0.1:8554/low");
        type(R.id.high_quality_url, "rtsp://127.0.0.1:8554/high");
        // rtsp_tcp and audio are tapped once each to turn them on; monitor is left alone, yet the
        // assert below expects it on, so new streams start on the monitor.
        tap(R.id.rtsp_tcp);
        tap(R.id.audio);
        tap(R.id.stream_group);
        // Row index 1 is expected to be Yard, the only stored group, as the group number assert
        // below confirms.
        dialogRow(1);
        menu(R.id.action_ok);
        assertTrue(master() instanceof FragmentStreamList);
        assertEquals("Gate", rowText(0, R.id.item_name));
        assertEquals("Yard", rowText(0, R.id.group_name));
        StreamItem gate = storedStreams().get(0);
        assertEquals("rtsp://127.0.0.1:8554/low", gate.getLowQualityUrl());
        assertEquals("rtsp://127.0.0.1:8554/high", gate.getHighQualityUrl());
        assertTrue(gate.getRtspTcp() && gate.getAudio() && gate.getMonitor());
        assertEquals(yard.getNum(), gate.getGroup());

        rowMenu(0, R.id.action_edit);
        assertTrue(master() instanceof FragmentStreamAdd);
        type(R.id.stream_name, "Back gate");
        menu(R.id.action_ok);
        assertEquals("Back gate", rowText(0, R.id.item_name));

        // Toggling monitor from the row menu is stored at once, turning the earlier default off.
        rowMenu(0, R.id.action_monitor);
        assertFalse(storedStreams().get(0).getMonitor());
        rowMenu(0, R.id.action_duplicate);
        // The copy's name is the original name with the add_copy string appended, and it is listed
        // right below it.
        assertEquals("Back gate" + activity.getString(R.string.add_copy), rowText(1, R.id.item_name));
        assertEquals(2, storedStreams().size());

        rowMenu(1, R.id.action_delete);
        // Delete from the row menu asks first; the positive button removes the copy from storage
        // and from the list.
        dialogButton(R.id.btn_positive);
        assertEquals(1, storedStreams().size());
        assertEquals(1, rows().getChildCount());

        // Delete from the edit screen.
        rowMenu(0, R.id.action_edit);
        menu(R.id.action_delete);
        dialogButton(R.id.btn_positive);
        assertTrue(master() instanceof FragmentStreamList);
        assertTrue(storedStreams().isEmpty());
        assertEquals(0, rows().getChildCount());
    }

    private void gesture(int row, int dx, int dy, boolean longPress) {
        gesture(row, dx, dy, longPress, 10);
    }

    /**
     * A finger on the row (a long press first when drag), moved on the spot, where the list hands
     * the gesture on, then by dx, dy in steps, then lifted.
     */
    private void gesture(int row, int dx, int dy, boolean longPress, int steps) {
        RecyclerView list = rows();
        View child = list.getChildAt(row);
        // x is the row's horizontal middle and y its vertical middle in the list's coordinates,
        // because getTop and getBottom are relative to the parent.
        float x = child.getWidth() / 2f, y = (child.getTop() + child.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Waiting one second on the looper lets the long-press timeout pass, so the touch
            // becomes a drag rather than a swipe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (int i = 0; i <= steps; i++) {
            // Each step moves a fraction i/steps of the offset; with dx of -600 and 10 steps the
            // finger moves 60 px left per step, while with 1 step it jumps from the start to the
            // full offset in one event.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / (float) steps, y + dy * i / (float) steps, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The up event is sent at the full offset, and the last idle lets the release and any
        // settle animation finish before the list is read.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // rows() lays the list out again on each pass, which keeps the child count and the child
        // read in step.
        for (int i = 0; i < rows().getChildCount(); i++) {
            names.add(rowText(i, R.id.item_name));
        }
        return names;
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (StreamItem stream : storedStreams()) {
            names.add(stream.getName());
        }
        return names;
    }

    @Test
    public void reordersFindsFiltersSharesAndDeletesStreams() {
        GroupItem yard = new GroupItem();
        yard.setName("Yard");
        storage.addGroupItem(yard);
        // Streams go into storage before the activity is built so the list loads all three at
        // start, in the order they were added.
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1:8554/gate", yard.getNum()));
        storage.addStreamItem(StorageTest.stream("Door", "http://127.0.0.1/door.mjpg", -1));
        storage.addStreamItem(StorageTest.stream("Porch", "rtsp://127.0.0.1:8554/porch", yard.getNum()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(Arrays.asList("Gate", "Door", "Porch"), shownNames());

        // Swipe asks first; Cancel keeps the stream.
        gesture(0, -600, 0, false);
        // The swipe's confirm dialog names the stream it would delete.
        assertEquals("Gate", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        dialogButton(R.id.btn_negative);
        assertEquals(3, storedStreams().size());

        // A fast drag passes two rows at once: each row between stores its new place.
        int height = rows().getChildAt(0).getHeight();
        // The finger moves from row 0's middle by row 2's top plus half its height; with row 0 at
        // the top and equal rows that ends below row 2's middle, all in one move event.
        gesture(0, 0, rows().getChildAt(2).getTop() + rows().getChildAt(2).getHeight() / 2, true, 1);
        // Storage is checked right after, so the assert only holds if every row passed over was
        // written at its new index, not just the dragged one.
        assertEquals(Arrays.asList("Door", "Porch", "Gate"), storedNames());
        // Drag the second row below the third.
        gesture(1, 0, height * 3 / 2, true);
        assertEquals(Arrays.asList("Door", "Gate", "Porch"), shownNames());
        assertEquals(Arrays.asList("Door", "Gate", "Porch"), storedNames());
        rowMenu(0, R.id.action_delete);
        // Only the dialog text is checked; Cancel keeps Door.
        assertEquals("Door", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        dialogButton(R.id.btn_negative);

        menu(R.id.action_find);
        assertTrue(master().requireView().findViewById(R.id.find_layout).isShown());
        // While find is open the action bar is hidden and the find bar shown in the fragment takes
        // its place.
        assertFalse(activity.getSupportActionBar().isShowing());
        // Left and come back to, find still filters.
        controller.pause().resume();
        type(R.id.find_string, "or");
        // "or" matches Door and Porch but not Gate, so the filter works on a substring of the
        // name.
        assertEquals(Arrays.asList("Door", "Porch"), shownNames());
        tap(R.id.find_close);
        // After two taps on close the bar is expected hidden and all three streams shown again.
        tap(R.id.find_close);
        assertFalse(master().requireView().findViewById(R.id.find_layout).isShown());
        assertEquals(3, shownNames().size());

        // Share the shown stream's settings.
        rowMenu(0, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share starts a chooser whose wrapped intent in EXTRA_INTENT carries the stream's
        // settings as text, including its URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/door.mjpg"));

        // Filter by the group, then delete that group's streams: the group stays.
        menu(R.id.action_group);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_item)).setChecked(true);
        dialogButton(R.id.btn_positive);
        assertEquals(Arrays.asList("Gate", "Porch"), shownNames());
        // Selected groups are stored as group numbers each followed by a comma; with Yard's number
        // 1 the value would be "1,".
        assertEquals(yard.getNum() + ",", AppHelper.loadSharedPref(activity, "stream_groups", ""));
        // With a group filter on, delete removes only the streams shown, leaving Door, which has
        // no group.
        menu(R.id.action_delete);
        dialogButton(R.id.btn_positive);
        assertEquals(Arrays.asList("Door"), storedNames());
        assertEquals(0, rows().getChildCount());
        menu(R.id.action_group);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_item)).setChecked(false);
        dialogButton(R.id.btn_positive);
        assertEquals(Arrays.asList("Door"), shownNames());
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        assertEquals(1, groups.size());

        // Added without a group and with no filter selected, so the delete below removes every
        // stored stream.
        storage.addStreamItem(StorageTest.stream("Porch", "rtsp://127.0.0.1:8554/porch", -1));
        menu(R.id.action_delete);
        dialogButton(R.id.btn_positive);
        assertTrue(storedStreams().isEmpty());
        assertEquals(0, rows().getChildCount());

        // Two groups selected, the app started again: no drag across them.
        GroupItem home = new GroupItem();
        home.setName("Home");
        storage.addGroupItem(home);
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1:8554/gate", yard.getNum()));
        storage.addStreamItem(StorageTest.stream("Door", "http://127.0.0.1/door.mjpg", home.getNum()));
        // Saved in the same comma-ended format as above, then a new activity is built so it reads
        // two selected groups at start.
        AppHelper.saveSharedPref(activity, "stream_groups", yard.getNum() + "," + home.getNum() + ",");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = shownNames();
        gesture(0, 0, rows().getChildAt(0).getHeight() * 3 / 2, true);
        // Dragging with two groups selected leaves the shown order as it was.
        assertEquals(shown, shownNames());
    }

    private void groupDialog(String name, String proxy) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText(name);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.proxy)).setText(proxy);
        // OK is pressed on the same dialog that was filled in; when the input is refused the
        // dialog stays open, so the next groupDialog call edits it again.
        dialogButton(R.id.btn_positive);
    }

    private List<String> groupNames() {
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        List<String> names = new ArrayList<>();
        for (GroupItem group : groups) {
            names.add(group.getName() + "|" + group.getProxy());
        }
        return names;
    }

    @Test
    public void addsEditsReordersAndDeletesGroups() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.groups);
        menu(R.id.action_add);
        groupDialog("Yard", "127.0.0.1");
        menu(R.id.action_add);
        // A second group named Yard is refused with a toast even with an empty proxy; the same
        // dialog then gets Home.
        groupDialog("Yard", "");
        assertEquals(activity.getString(R.string.group_exists), toast());
        groupDialog("Home", "not an address");
        // The proxy "not an address" is dropped, so Home's proxy is stored empty and the row hides
        // its proxy field.
        assertEquals(Arrays.asList("Yard|127.0.0.1", "Home|"), groupNames());
        assertEquals(activity.getString(R.string.proxy) + ": 127.0.0.1", rowText(0, R.id.proxy_name));
        assertEquals(null, rowText(1, R.id.proxy_name));

        // Edit by tapping the row: another group's name is refused, its own is kept.
        rows().getChildAt(0).performClick();
        // Renaming Yard to Home clashes with the other group and is refused, while a name unused
        // by others is accepted.
        groupDialog("Home", "127.0.0.1");
        assertEquals(activity.getString(R.string.group_exists), toast());
        groupDialog("Front yard", "127.0.0.2");
        rowMenu(1, R.id.action_duplicate);
        // Duplicating a group appends " (copy)" to the name and leaves the proxy empty, matching
        // the source.
        assertEquals(Arrays.asList("Front yard|127.0.0.2", "Home|", "Home (copy)|"), groupNames());

        // A fast drag passes two rows at once, then the second row goes below the third.
        gesture(0, 0, rows().getChildAt(2).getTop() + rows().getChildAt(2).getHeight() / 2, true, 1);
        // Like the stream drag, each group passed over in one move must have its stored place
        // updated.
        assertEquals(Arrays.asList("Home|", "Home (copy)|", "Front yard|127.0.0.2"), groupNames());
        gesture(1, 0, rows().getChildAt(2).getHeight() * 3 / 2, true);
        assertEquals(Arrays.asList("Home|", "Front yard|127.0.0.2", "Home (copy)|"), groupNames());
        assertEquals(Arrays.asList("Home", "Front yard", "Home (copy)"), shownNames());

        // A group with streams says so; its streams go back to no group.
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        // The second group is used because after the reorder it is Front yard, the row deleted
        // next.
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1:8554/gate", groups.get(1).getNum()));
        rowMenu(1, R.id.action_delete);
        // With streams still in the group, the delete dialog warns with streams_with_group instead
        // of a plain confirm.
        assertEquals(activity.getString(R.string.streams_with_group), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        dialogButton(R.id.btn_positive);
        assertEquals(Arrays.asList("Home|", "Home (copy)|"), groupNames());
        assertEquals(Arrays.asList("Home", "Home (copy)"), shownNames());
        // The stream is kept and set to -1, the value used for streams without a group.
        assertEquals(-1, storedStreams().get(0).getGroup());
    }

    private PreferenceFragmentCompat openSettings() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The settings screen replaces the master fragment, so the idle in master() also runs that
        // transaction.
        return (PreferenceFragmentCompat) master();
    }

    private static void choose(PreferenceFragmentCompat settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsStartOnBootAndDrawer() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceFragmentCompat settings = openSettings();
        // The screen shows the values the other screens use until a setting is changed.
        assertEquals("no", ((ListPreference) settings.findPreference("start_monitor")).getValue());
        assertEquals("16", ((ListPreference) settings.findPreference("max_streams")).getValue());
        // Each choice is written to the default shared preferences as soon as setValue runs, as
        // the reads below confirm.
        choose(settings, "max_streams", "4");
        choose(settings, "default_quality", "high");
        choose(settings, "fit_video", "no");
        assertEquals("4", prefs.getString("max_streams", "16"));
        assertEquals("high", prefs.getString("default_quality", "low"));
        assertEquals("no", prefs.getString("fit_video", "yes"));

        // Start on boot needs the overlay permission: Cancel leaves it off, Grant asks the system.
        choose(settings, "boot_start", "yes");
        assertEquals(activity.getString(R.string.start_on_boot_perm_req), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        dialogButton(R.id.btn_negative);
        // Cancel resets the preference to no, both in the default preferences and in the app's own
        // copy read at boot.
        assertEquals("no", prefs.getString("boot_start", ""));
        assertEquals("no", AppHelper.loadSharedPref(context, "boot_start", ""));
        // Fetched again so the next choice goes to the settings fragment shown after the dialog.
        settings = (PreferenceFragmentCompat) master();
        choose(settings, "boot_start", "yes");
        dialogButton(R.id.btn_positive);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // The overlay permission is granted before the result comes back, so the result handler
        // sees it allowed and saves yes.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", prefs.getString("boot_start", ""));
        assertEquals("yes", AppHelper.loadSharedPref(context, "boot_start", ""));

        // At boot the receiver from the manifest starts the app and the proxy service.
        AppHelper.saveSharedPref(context, "proxy_enabled", true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A broadcast receiver has no task, so the activity start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ProxyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Day/night: the drawer switch works only with the manual mode chosen.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.action_dark_mode).isEnabled());
        choose(settings, "daynight_mode", "manual");
        assertTrue(drawer.findItem(R.id.action_dark_mode).isEnabled());
        drawer.performIdentifierAction(R.id.action_dark_mode, 0);
        // The switch both stores dark_mode true and sets the default night mode to MODE_NIGHT_YES.
        assertTrue(AppHelper.loadSharedPref(context, "dark_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        drawer.performIdentifierAction(R.id.action_rate, 0);
        // Rating opens the store page built from the app's package name.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.performIdentifierAction(R.id.action_mail, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        drawer.performIdentifierAction(R.id.action_policy, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/privacy.html"));
        drawer.performIdentifierAction(R.id.action_terms, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/terms.html"));
    }

    @Test
    public void monitorOpensAtStartWhenChosen() {
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1:8554/gate", -1));
        // commit writes before the activity is built, so it reads yes at start and opens the
        // monitor with the stored stream.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("start_monitor", "yes").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(master() instanceof FragmentStreamView);
        activity.finish();
    }

    @Test
    public void limitsOnAmazonAndAdsOnPlay() {
        // Four streams is more than the three the restricted path allows without a purchase.
        for (int i = 0; i < 4; i++) {
            storage.addStreamItem(StorageTest.stream("Cam " + i, "rtsp://127.0.0.1:8554/" + i, -1));
        }
        // Play install: banner once billing is connected; "remove ads" stays unpaid.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The extra idle lets billing finish connecting, which is when the banner appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.ad_container).isShown());
        MenuItem removeAds = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_remove_ads);
        assertTrue(removeAds.isVisible());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is bought in the test, so p_p stays false and the banner stays shown.
        assertFalse(AppHelper.loadSharedPref(activity, "p_p", false));
        assertTrue(activity.findViewById(R.id.ad_container).isShown());
        // On this install the limit does not apply, so four streams still open.
        rows().getChildAt(0).performClick();
        assertTrue(master() instanceof FragmentStreamView);
        activity.finish();

        // Amazon install: more than 3 streams and no purchase show the purchase dialog.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows().getChildAt(0).performClick();
        assertTrue(master() instanceof FragmentStreamList);
        assertEquals(activity.getString(R.string.remove_restriction), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        // After the positive button the test goes on without a purchase, so the multi-monitor tab
        // is refused with the same dialog.
        dialogButton(R.id.btn_positive);
        tab(R.id.multi_monitor);
        assertTrue(master() instanceof FragmentStreamList);
        assertEquals(activity.getString(R.string.remove_restriction), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        activity.finish();

        // Paid (set by the test only): the stream opens.
        TestReceipts.own("com.elsarel.streamshow.adremoval");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        rows().getChildAt(0).performClick();
        assertTrue(master() instanceof FragmentStreamView);
        activity.finish();
    }

    @Test
    public void opensEachBottomItemAndSettings() {
        StreamItem door = StorageTest.stream("Door", "http://127.0.0.1/door.mjpg", -1);
        // With monitor off, no stream qualifies for the multi-monitor tab below.
        door.setMonitor(false);
        LocalStorage.getInstance(RuntimeEnvironment.getApplication()).addStreamItem(door);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(master() instanceof FragmentStreamList);
        RecyclerView list = master().requireView().findViewById(R.id.preset_items_view);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals("Door", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        tab(R.id.groups);
        assertTrue(master() instanceof FragmentGroupList);
        assertEquals(R.id.groups, checkedTab());

        // No stream is on the monitor: a message, and back to the stream list.
        tab(R.id.multi_monitor);
        assertEquals(activity.getString(R.string.nothing_show_monitor), ShadowToast.getTextOfLatestToast());
        assertTrue(master() instanceof FragmentStreamList);
        // Refused by the monitor tab, the bottom navigation selects streams again along with the
        // stream list.
        assertEquals(R.id.streams, checkedTab());

        tab(R.id.archive);
        assertTrue(master() instanceof FragmentArchive);

        tab(R.id.proxy);
        assertTrue(master() instanceof FragmentProxy);
        assertTrue(master().requireView().findViewById(R.id.proxymode_layout).isShown());

        tab(R.id.streams);
        assertTrue(master() instanceof FragmentStreamList);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertTrue(master() instanceof FragmentSettings);
        // The max_streams summary shows its default value, 16, before any change.
        assertEquals("16", ((PreferenceFragmentCompat) master()).findPreference("max_streams").getSummary().toString());
        // Opening settings also sets the action bar title to the settings string.
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle().toString());
    }
}
