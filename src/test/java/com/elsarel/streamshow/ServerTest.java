/*
 * Runs the app's proxy, remote viewing and export/import flows end to end under Robolectric, with
 * the app's own ProxyServer or ExportServer, or a JDK HttpServer, answering on 127.0.0.1.
 * LocalStorage is one instance for the whole run. keepGroups therefore records the group numbers
 * present before each test, and cleanUp deletes every stream and every group not in that record,
 * then clears streams_from_url and both the proxy and remote flags. Network work runs on real
 * threads, so idle advances the main looper in short slices while sleeping, and waitFor polls a
 * condition for up to 20 seconds. Phone tests drive MainActivity; tests with the television
 * qualifier drive TvActivity.
 */
package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.streamshow.camera.StandInCamera;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The proxy, remote viewing and configuration sharing, each from the app's start; "another
 * device" is the app's own server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The process-wide storage singleton, shared with the other test classes in the run.
     */
    private final LocalStorage storage = LocalStorage.getInstance(app);
    /**
     * Set by each test that builds an activity. cleanUp finishes it when it is not null.
     */
    private FragmentActivity activity;

    /**
     * Group numbers that existed before the test, so cleanUp deletes only the groups this test
     * added.
     */
    private final List<Integer> groupsBefore = new ArrayList<>();

    // Streams left by other tests would take the first rows.
    @Before
    public void keepGroups() {
        // Clearing streams first also lets openFirstStream and the TV tests rely on the test's own
        // stream being in the first row.
        storage.deleteAllStreamItems();
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        for (GroupItem group : groups) groupsBefore.add(group.getNum());
    }

    // The storage is one for the whole run: the streams and groups added here go again.
    @After
    public void cleanUp() {
        // Finishing and then idling lets the activity's teardown run before storage is cleared
        // under it.
        if (activity != null) activity.finish();
        idle(300);
        storage.deleteAllStreamItems();
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        // Only groups created during the test are deleted. Groups that were there before keep
        // their numbers for later tests.
        for (GroupItem group : groups) if (!groupsBefore.contains(group.getNum())) storage.deleteGroupItem(group.getNum());
        // commit writes synchronously, so the next test already reads the preference as removed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("streams_from_url").commit();
        AppHelper.saveSharedPref(app, "proxy_enabled", false);
        AppHelper.saveSharedPref(app, "remote_enabled", false);
    }

    /** Runs the main looper for about ms milliseconds of real time, for the worker threads. */
    private static void idle(long ms) {
        // ms is measured in wall-clock time. With ms 0 the do-while body still runs once, so
        // idle(0) always flushes at least one 50 ms step of looper time.
        long end = System.currentTimeMillis() + ms;
        do {
            // Advances the main looper's clock by 50 ms, then sleeps 20 ms of real time so worker
            // threads can post their results for the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before any idling, so one that already holds returns at once. A
        // false condition fails with "timed out: " plus what once 20 seconds have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    private Fragment master() {
        // Runs pending main-thread work first, so a fragment transaction just committed is in
        // place before the "master" tag is looked up.
        idle(0);
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a toolbar item and then the row "which" of the list dialog it opens (0 file, 1 another device). */
    private void menu(int id, int which) {
        // Taps the toolbar item through the activity's shadow. The latest dialog is then cast to
        // CommonListDialog, whose views are taken in row order.
        shadowOf((Activity) activity).clickMenuItem(id);
        idle(0);
        ((CommonListDialog) ShadowDialog.getLatestDialog()).getViews().get(which).performClick();
        idle(0);
    }

    private String get(String url) {
        try {
            // Any exception becomes null, as does a null result from get itself, so a stopped
            // server can be checked with assertNull.
            return new HttpsConnection(app).get(url);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean answers(int port) {
        // A completed TCP connect counts as answering, and the socket is closed at once. A refused
        // or failed connect gives false.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private GroupItem group(String name, String proxy) {
        GroupItem group = new GroupItem();
        group.setName(name);
        group.setProxy(proxy);
        // The number read later through getNum is the one storage gives on add, which the import
        // test compares with the number of a new group.
        storage.addGroupItem(group);
        return group;
    }

    private int groupOf(String stream) {
        List<StreamItem> streams = new ArrayList<>();
        storage.getStreamItems(streams);
        // Returns the group of the first stream with that name, or 0 when none matches.
        for (StreamItem item : streams) if (item.getName().equals(stream)) return item.getGroup();
        return 0;
    }

    private int numOf(String group) {
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        // Returns the number of the first group with that name, or 0 when none matches.
        for (GroupItem item : groups) if (item.getName().equals(group)) return item.getNum();
        return 0;
    }

    @Test
    public void exportServerServesConfigOverHttps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The ExportServer serves only /get_config with the JSON it was given. A request for
        // /get_device on it yields null.
        int port = AppHelper.reservedPorts[0];
        ExportServer server = new ExportServer(context, port, "{\"streams\":[]}");
        try {
            HttpsConnection connection = new HttpsConnection(context);
            assertEquals("{\"streams\":[]}", connection.get("https://127.0.0.1:" + port + "/get_config"));
            assertNull(connection.get("https://127.0.0.1:" + port + "/get_device"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void proxyServerAnswersDeviceAndSetsUpUrlStream() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device id must exist before the server is asked for it, since /get_device reports
        // the stored device_id.
        AppHelper.initDeviceId(context);
        String id = AppHelper.loadSharedPref(context, "device_id", null);
        int port = AppHelper.reservedPorts[1];
        ProxyServer server = new ProxyServer(context, port);
        try {
            HttpsConnection connection = new HttpsConnection(context);
            String base = "https://127.0.0.1:" + port;
            JSONObject device = new JSONObject(connection.get(base + "/get_device"));
            assertEquals(id, device.getString("id"));
            // The device name is the manufacturer and the model joined by one space.
            assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("name"));

            JSONObject stream = new JSONObject().put("id", 3).put("url", "http://127.0.0.1:1/cam.mjpg")
                    .put("qualityLow", false).put("rtspTcp", false);
            JSONObject request = new JSONObject().put("clientId", "client").put("clientName", "Phone")
                    .put("proxyId", id).put("stream", stream);
            // The answer echoes the stream id 3 and gives a positive port for the stream.
            JSONObject answer = new JSONObject(connection.post(base + "/setup_stream", request.toString()));
            assertEquals(3, answer.getJSONObject("stream").getInt("id"));
            assertTrue(answer.getJSONObject("stream").getInt("port") > 0);
            // The same request naming another proxyId gets no answer body, so post returns null.
            request.put("proxyId", "other");
            assertNull(connection.post(base + "/setup_stream", request.toString()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void proxyModeRunsServiceOnFirstFreePortWithStats() throws Exception {
        StandInCamera cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        // Holding reservedPorts[0] with a ServerSocket means the service has to take the next
        // port, so the checks below expect it on reservedPorts[1].
        ServerSocket busy = new ServerSocket(AppHelper.reservedPorts[0]);
        ServiceController<ProxyService> service = null;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(R.id.proxy);
            click(R.id.proxymode_enable);
            // Robolectric records started services without running them. The service is therefore
            // built and started by hand from the recorded Intent.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
            service = Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1);
            assertTrue(ProxyService.isRunning());
            String base = "https://127.0.0.1:" + AppHelper.reservedPorts[1];
            assertNotNull(get(base + "/get_device"));

            // A client sets up a stream; the open section shows it with the client's name.
            AppHelper.initDeviceId(app);
            // The stream points at the camera's RTSP profile_1. That path is what the stats must
            // show next to the client's name.
            JSONObject stream = new JSONObject().put("id", 0).put("url", "rtsp://127.0.0.1:" + cam.mediaPort + "/profile_1")
                    .put("qualityLow", false).put("rtspTcp", false);
            new HttpsConnection(app).post(base + "/setup_stream", new JSONObject().put("clientId", "tv1").put("clientName", "Hall TV")
                    .put("proxyId", AppHelper.loadSharedPref(app, "device_id", "")).put("stream", stream).toString());
            // Binding is wired by hand, so the proxy section's bindService reaches the running
            // service's binder, through which the stats are read.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), service.get().onBind(started));
            click(R.id.proxymode_layout);
            waitFor("stats", () -> text(activity.getWindow().getDecorView(), R.id.proxymode_stats).contains("Hall TV"));
            assertTrue(text(activity.getWindow().getDecorView(), R.id.proxymode_stats).contains("profile_1"));

            // The setting survives another visit, and a boot starts the service again.
            click(R.id.streams);
            click(R.id.proxy);
            // The switch is still checked after leaving the proxy screen and coming back.
            assertTrue(((android.widget.Checkable) activity.findViewById(R.id.proxymode_enable)).isChecked());
            // With proxy_enabled still on, a boot broadcast to AutoStart starts ProxyService.
            new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(ProxyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            click(R.id.proxymode_enable);
            assertEquals(ProxyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // After destroy the server is gone, so get returns null. The field is set to null so
            // the finally block does not destroy the service a second time.
            service.destroy();
            service = null;
            assertNull(get(base + "/get_device"));
            assertFalse(AppHelper.loadSharedPref(app, "proxy_enabled", true));
            // Clearing the recorded starts means a start caused by the next boot broadcast would
            // be the next entry. With proxy_enabled off there is none.
            shadowOf(app).clearStartedServices();
            new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            // The finally block releases the held port and stops the camera even when an assertion
            // fails, because later tests need the same reserved ports.
            if (service != null) service.destroy();
            busy.close();
            cam.stop();
        }
    }

    /**
     * Gives each new TextureView under root its surface, as the system does once it is drawn, and
     * returns the first StreamView.
     */
    private static StreamView surfaces(View root) {
        // The "surface" tag marks a TextureView that already got its surface, so repeated calls
        // from waitFor's polling do not call the listener twice.
        if (root instanceof TextureView && root.getTag() == null) {
            root.setTag("surface");
            ((TextureView) root).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        }
        // The walk is depth-first over the whole tree, so every TextureView gets its surface. The
        // StreamView returned is the first one met in that order, the root itself if it is one.
        StreamView found = root instanceof StreamView ? (StreamView) root : null;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            StreamView view = surfaces(((ViewGroup) root).getChildAt(i));
            if (found == null) found = view;
        }
        return found;
    }

    private FragmentStreamView openFirstStream() {
        // The stream list fragment must be the master before its rows can be read.
        waitFor("stream list", () -> master() instanceof FragmentStreamList);
        RecyclerView list = master().requireView().findViewById(R.id.preset_items_view);
        // A 0 spec is MeasureSpec UNSPECIFIED with size 0. The layout at 720 by 1280 then creates
        // the visible rows so child 0 exists.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        // After the row click the master is expected to be the viewer fragment. The cast fails
        // otherwise.
        return (FragmentStreamView) master();
    }

    @Test
    public void remoteViewingThroughProxyOfGroup() throws Exception {
        StandInCamera cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        AppHelper.initDeviceId(app);
        ProxyServer proxy = new ProxyServer(app, AppHelper.reservedPorts[0]);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(R.id.groups);
            shadowOf((Activity) activity).clickMenuItem(R.id.action_add);
            idle(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.name)).setText("Far");
            ((EditText) dialog.findViewById(R.id.proxy)).setText("127.0.0.1");
            dialog.findViewById(R.id.test_button).performClick();
            // The test button shows the proxy string, ": ", and the device name that ProxyServer
            // reports from /get_device.
            String name = app.getString(R.string.proxy) + ": " + Build.MANUFACTURER + " " + Build.MODEL;
            waitFor("proxy name", () -> text(dialog.getWindow().getDecorView(), R.id.device_name).equals(name));
            dialog.findViewById(R.id.btn_positive).performClick();
            // The stream is added straight to storage under the group the dialog created, looked
            // up by its name "Far", and points at the camera's https URL.
            storage.addStreamItem(StorageTest.stream("Gate", "https://127.0.0.1:" + cam.mediaPort + "/live", numOf("Far")));

            click(R.id.proxy);
            click(R.id.testmode_enable);
            click(R.id.streams);
            FragmentStreamView viewer = openFirstStream();
            // The proxy has to report exactly one set-up stream that has at least one client.
            waitFor("stream set up", () -> proxy.getStreamStats().size() == 1 && !proxy.getStreamStats().get(0).clients.isEmpty());
            // The view plays the port the proxy answered, over the http the proxy serves for an
            // https camera.
            StreamView view = surfaces(activity.findViewById(R.id.camera_layout));
            // surfaces(view) is called on each poll for its side effect on TextureViews created
            // after playback starts. It returns view itself, so that term always holds.
            waitFor("playing from the proxy", () -> surfaces(view) == view && view.isPlaying() && view.isVideoShowing()
                    && view.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/") && answers(Uri.parse(view.getUrl()).getPort()));

            // Playing on past the first frame's thumbnail, the stream is kept alive: a setup or
            // ping older than 50 s is renewed.
            idle(3500);
            // proxyMap is private, so it is read through reflection. Its entry for group Far holds
            // startTimes keyed by 0.
            java.lang.reflect.Field field = FragmentStreamView.class.getDeclaredField("proxyMap");
            field.setAccessible(true);
            Map<Integer, Long> times = ((Map<Integer, ProxyData>) field.get(viewer)).get(numOf("Far")).startTimes;
            // Back-dating key 0 by 60 seconds puts it past the renewal age. A renewal resets it to
            // about now, which the 10-second check in waitFor detects.
            times.put(0, System.currentTimeMillis() - 60000);
            waitFor("ping", () -> System.currentTimeMillis() - times.get(0) < 10000);

            // Closed, the stream leaves the proxy's list; opened again, it is set up anew.
            activity.onBackPressed();
            // After back, the proxy's stream list must empty, showing that the viewer released the
            // stream.
            waitFor("cleared", () -> proxy.getStreamStats().isEmpty());
            openFirstStream();
            StreamView again = surfaces(activity.findViewById(R.id.camera_layout));
            waitFor("set up again", () -> again.getUrl().startsWith("http://") && answers(Uri.parse(again.getUrl()).getPort()));
        } finally {
            proxy.stop();
            cam.stop();
        }
        // Without the proxy the group's test fails.
        click(R.id.groups);
        shadowOf((Activity) activity).clickMenuItem(R.id.action_add);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.proxy)).setText("127.0.0.1");
        dialog.findViewById(R.id.test_button).performClick();
        waitFor("failure", () -> text(dialog.getWindow().getDecorView(), R.id.device_name).equals(app.getString(R.string.proxy_connection_failed)));
    }

    @Test
    public void exportsToFileAndImportsItBack() throws Exception {
        GroupItem x = group("X", "");
        GroupItem y = group("Y", "");
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1/gate", x.getNum()));
        storage.addStreamItem(StorageTest.stream("Door", "rtsp://127.0.0.1/door", y.getNum()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(R.id.action_export, 0);
        // Export to file writes StreamShowBackup.json to the public Downloads folder. The latest
        // toast's text serves as the failure message.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "StreamShowBackup.json");
        assertTrue(ShadowToast.getTextOfLatestToast(), file.exists());

        // Here the group numbers of the file are taken by others: Z gets X's number, so X and Y
        // are stored under new ones, each keeping its own stream.
        storage.deleteAllStreamItems();
        storage.deleteGroupItem(x.getNum());
        storage.deleteGroupItem(y.getNum());
        // Z taking X's freed number is the precondition for the remapping case.
        assertEquals(x.getNum(), group("Z", "").getNum());
        activity.finish();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(R.id.action_import, 0);
        // Import starts an activity for result to pick a file. The test answers it with the
        // backup's file Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(0);
        // The summary dialog shows R.string.imported formatted with 2 and 2.
        assertEquals(app.getString(R.string.imported, 2, 2), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text));
        assertEquals(numOf("X"), groupOf("Gate"));
        assertEquals(numOf("Y"), groupOf("Door"));

        // The backup is overwritten with text that is not JSON, and importing it must end in the
        // cannot_import toast.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not json");
        }
        menu(R.id.action_import, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(0);
        assertEquals(app.getString(R.string.cannot_import), ShadowToast.getTextOfLatestToast());
        file.delete();
    }

    @Test
    public void exportsToAnotherDeviceAndImportsFromIt() throws Exception {
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1/gate", group("X", "").getNum()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(R.id.action_export, 1);
        Dialog export = ShadowDialog.getLatestDialog();
        // The export dialog's text ends with this device's addresses from
        // AppHelper.getIpAddresses.
        assertTrue(text(export.getWindow().getDecorView(), R.id.dialog_text).endsWith(AppHelper.getIpAddresses()));

        // This same app imports from 127.0.0.1: the group is merged by name, the stream added.
        menu(R.id.action_import, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1");
        dialog.findViewById(R.id.btn_positive).performClick();
        // Waits until a new dialog has replaced the address dialog, which marks the end of the
        // import.
        waitFor("imported", () -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(app.getString(R.string.imported, 1, 1), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text));
        List<StreamItem> streams = new ArrayList<>();
        storage.getStreamItems(streams);
        // One stored stream plus the one imported makes two. Both share a group because X was
        // merged by name instead of being added again.
        assertEquals(2, streams.size());
        assertEquals(streams.get(0).getGroup(), streams.get(1).getGroup());

        // Cancel stops the server: nothing answers any more.
        export.findViewById(R.id.btn_negative).performClick();
        menu(R.id.action_import, 1);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.ip_address)).setText("127.0.0.1");
        again.findViewById(R.id.btn_positive).performClick();
        // With nothing answering, the import shows the cannot_import toast.
        waitFor("failure", () -> app.getString(R.string.cannot_import).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void streamsFromUrlAreShownReadOnly() throws Exception {
        List<StreamItem> streams = new ArrayList<>();
        // A group of -1 is written into the served JSON.
        streams.add(StorageTest.stream("Gate", "rtsp://127.0.0.1/gate", -1));
        byte[] json = AppHelper.createExportJson(streams, new ArrayList<>()).getBytes();
        // Port 0 lets the system choose a free port. Only /streams.json has a handler, so any
        // other path gets the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/streams.json", exchange -> {
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("streams_from_url", url + "/streams.json").commit();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Each poll measures and lays out the list again, because rows appear only after the
            // background load finishes.
            waitFor("loaded", () -> {
                RecyclerView list = master().requireView().findViewById(R.id.preset_items_view);
                list.measure(0, 0);
                list.layout(0, 0, 720, 1280);
                return list.getChildCount() == 1 && text(list.getChildAt(0), R.id.item_name).equals("Gate");
            });
            android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // With streams from a URL the list is read-only, so neither the add nor the import
            // item is visible.
            assertFalse(menu.findItem(R.id.action_add).isVisible() || menu.findItem(R.id.action_import).isVisible());

            activity.finish();
            // Pointing the preference at a path that is not served makes loading fail. The failure
            // appears as a dialog with load_stream_config_failed.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("streams_from_url", url + "/none.json").commit();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("failure", () -> app.getString(R.string.load_stream_config_failed)
                    .equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvGroupTestShowsProxyName() throws Exception {
        ProxyServer proxy = new ProxyServer(app, AppHelper.reservedPorts[0]);
        try {
            activity = Robolectric.buildActivity(TvActivity.class).setup().get();
            // On TV the groups and add actions are buttons in the master fragment's view, not
            // toolbar items.
            master().requireView().findViewById(R.id.groups).performClick();
            master().requireView().findViewById(R.id.add_group).performClick();
            View add = master().requireView();
            ((TextView) add.findViewById(R.id.proxy)).setText("127.0.0.1");
            add.findViewById(R.id.test_button).performClick();
            String name = app.getString(R.string.proxy) + ": " + Build.MANUFACTURER + " " + Build.MODEL;
            // The TV form shows the proxy name in proxy_device instead of device_name.
            waitFor("proxy name", () -> text(add, R.id.proxy_device).equals(name));
        } finally {
            proxy.stop();
        }
        // Runs after the proxy has stopped, so the same test button must now report the connection
        // failure.
        master().requireView().findViewById(R.id.test_button).performClick();
        waitFor("failure", () -> text(master().requireView(), R.id.proxy_device).equals(app.getString(R.string.proxy_connection_failed)));
    }

    /** Taps the row of the TV list dialog on top that reads row. */
    private void tvPick(int row) {
        idle(0);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        // The dialog's list is laid out at 1920 by 4000 so all of its rows are created before they
        // are compared.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 4000);
        // Rows are matched by the text of R.id.text against the string resource. When none
        // matches, an AssertionError names the row that was looked for.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.text).equals(app.getString(row))) {
                list.getChildAt(i).performClick();
                idle(0);
                return;
            }
        throw new AssertionError("no row " + app.getString(row));
    }

    /** Opens the TV stream menu and its export or import entry, then the target row. */
    private void tvMenu(int entry, int target) {
        // The streams button opens the first list. Each tvPick then idles, so the next dialog is
        // the latest one when it is searched.
        master().requireView().findViewById(R.id.streams).performClick();
        tvPick(entry);
        tvPick(target);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvExportsAndImportsByFileAndFromAnotherDevice() throws Exception {
        storage.addStreamItem(StorageTest.stream("Gate", "rtsp://127.0.0.1/gate", group("X", "").getNum()));
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        tvMenu(R.string.export_config, R.string.another_device);
        Dialog export = ShadowDialog.getLatestDialog();
        tvMenu(R.string.import_config, R.string.another_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1");
        dialog.findViewById(R.id.btn_positive).performClick();
        waitFor("imported", () -> ShadowDialog.getLatestDialog() != dialog);
        // The TV's export carries its no-group bucket too: counted, never stored.
        assertEquals(app.getString(R.string.imported, 1, 2), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text));
        List<StreamItem> streams = new ArrayList<>();
        storage.getStreamItems(streams);
        assertEquals(2, streams.size());
        assertEquals(streams.get(0).getGroup(), streams.get(1).getGroup());
        export.findViewById(R.id.btn_negative).performClick();
        tvMenu(R.string.import_config, R.string.another_device);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.ip_address)).setText("127.0.0.1");
        again.findViewById(R.id.btn_positive).performClick();
        waitFor("failure", () -> app.getString(R.string.cannot_import).equals(ShadowToast.getTextOfLatestToast()));

        // Through a file: the two streams written are read back into group X; a bad file fails.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "StreamShowBackup.json");
        file.delete();
        again.dismiss();
        tvMenu(R.string.export_config, R.string.file);
        assertTrue(ShadowToast.getTextOfLatestToast(), file.exists());
        tvMenu(R.string.import_config, R.string.file);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(0);
        assertEquals(app.getString(R.string.imported, 2, 2), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text));
        streams.clear();
        storage.getStreamItems(streams);
        // The two streams already stored plus the two read back from the file make four.
        assertEquals(4, streams.size());
        // Every stream, old and imported, ends up in group X.
        for (StreamItem item : streams) assertEquals(numOf("X"), item.getGroup());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not json");
        }
        // Resetting the toasts keeps the earlier cannot_import toast from satisfying the check
        // below.
        ShadowToast.reset();
        tvMenu(R.string.import_config, R.string.file);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(0);
        assertEquals(app.getString(R.string.cannot_import), ShadowToast.getTextOfLatestToast());
        file.delete();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvRemoteViewingThroughProxyOfGroup() throws Exception {
        StandInCamera cam = StandInCamera.start("admin", "secret", 0, 0, 0);
        AppHelper.initDeviceId(app);
        ProxyServer proxy = new ProxyServer(app, AppHelper.reservedPorts[0]);
        // Remote access is switched on here by storing the value "yes".
        AppHelper.saveSharedPref(app, "remote_enabled", "yes");
        try {
            storage.addStreamItem(StorageTest.stream("Gate", "https://127.0.0.1:" + cam.mediaPort + "/live", group("Far", "127.0.0.1").getNum()));
            activity = Robolectric.buildActivity(TvActivity.class).setup().get();
            RecyclerView list = master().requireView().findViewById(R.id.items);
            list.measure(0, 0);
            list.layout(0, 0, 1920, 1080);
            // The Gate row is found by its name rather than its position, then its item_layout is
            // clicked.
            for (int i = 0; i < list.getChildCount(); i++)
                if (text(list.getChildAt(i), R.id.item_name).equals("Gate")) list.getChildAt(i).findViewById(R.id.item_layout).performClick();
            waitFor("stream set up", () -> proxy.getStreamStats().size() == 1 && !proxy.getStreamStats().get(0).clients.isEmpty());
            // The TV viewer lives in the master fragment's view, so surfaces walks that tree to
            // give it its surface.
            StreamView view = surfaces(master().requireView());
            waitFor("playing from the proxy", () -> surfaces(view) == view && view.isPlaying() && view.isVideoShowing()
                    && view.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/") && answers(Uri.parse(view.getUrl()).getPort()));
            activity.onBackPressed();
            // Two back presses are sent before the proxy's stream list is expected to empty.
            activity.onBackPressed();
            waitFor("cleared", () -> proxy.getStreamStats().isEmpty());
        } finally {
            proxy.stop();
            cam.stop();
        }
    }
}
