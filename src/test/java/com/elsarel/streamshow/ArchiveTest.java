/*
 * Drives the archive through Robolectric on a phone (MainActivity) and on TV (TvActivity), using
 * real files written under DCIM/StreamShow. Each test writes files with file(), builds the
 * activity, and reads the current "master" fragment after idling the main looper, then checks
 * rows, sizes, titles, the grid setting, playback, switching, zoom, deletion and sharing. Playback
 * progress arrives asynchronously, so await polls with real sleeps. emptyArchive runs after each
 * test and removes the files and the grid preference, so no test sees another's state.
 */
package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The archive of photos and recordings, on the phone and on TV, from files put in DCIM/StreamShow/<stream>/. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Robolectric qualifier strings for a portrait phone screen and a landscape TV screen.
     */
    private static final String PHONE = "w360dp-h640dp-port", TV = "w960dp-h540dp-land-television";
    private final File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StreamShow");
    private FragmentActivity activity;

    @After
    public void emptyArchive() {
        // The grid preference is removed as well, because the grid tests change it and the layout
        // would leak into later tests.
        AppHelper.deleteRecursive(root);
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().remove("grid_view").commit();
    }

    /** Puts a file of the given size in the stream's folder. */
    private File file(String stream, String name, int size) throws Exception {
        // setLength makes a file of the wanted size without writing content, so only names and
        // sizes are real unless a test writes data itself.
        File dir = new File(root, stream);
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(size);
        }
        return f;
    }

    private Fragment master() {
        // Idling first commits pending fragment transactions, so the fragment found is the current
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return master().requireView().findViewById(id);
    }

    /** A button of the viewer's bar (the player has an audio icon of the same id). */
    private View button(int id) {
        // The lookup is limited to button_layout so that the viewer's own audio button is found.
        return view(R.id.button_layout).findViewById(id);
    }

    /** The rows of the archive list, laid out. */
    private List<View> rows(int listId) {
        RecyclerView list = (RecyclerView) view(listId);
        // The list is measured and laid out at 720x1280 by hand so that it creates its rows; only
        // rows that fit are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 10 seconds; each pass runs posted UI work and then sleeps
        // 20 ms of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Hands the player's new texture its surface, as the system does once it is drawn, and waits for the video. */
    private StreamView playing() throws InterruptedException {
        // Waits until the viewer holds a StreamView whose first child is its TextureView.
        await(() -> ((ViewGroup) view(R.id.view_layout)).getChildAt(0) instanceof StreamView
                && ((StreamView) ((ViewGroup) view(R.id.view_layout)).getChildAt(0)).getChildAt(0) instanceof TextureView);
        StreamView sv = (StreamView) ((ViewGroup) view(R.id.view_layout)).getChildAt(0);
        TextureView texture = (TextureView) sv.getChildAt(0);
        // The texture gets a 640x360 surface, which the player needs before it shows video.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        await(sv::isVideoShowing);
        return sv;
    }

    private int progress() {
        return ((ProgressBar) view(R.id.progress)).getProgress();
    }

    private static void touch(View v, int action, float... xy) {
        // The floats are x,y pairs, one per pointer, e.g. four floats give two pointers with ids 0
        // and 1.
        int n = xy.length / 2;
        int[] ids = new int[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A quick swipe to the left (next) or right (previous) over the viewer. */
    private void swipe(boolean next) {
        // Each swipe moves 300 px, from x 350 to 50 (next) or to 650 (previous), at the same
        // height, with an extra move at the start point.
        View v = view(R.id.view_layout);
        touch(v, MotionEvent.ACTION_DOWN, 350, 200);
        touch(v, MotionEvent.ACTION_MOVE, 350, 200);
        touch(v, MotionEvent.ACTION_MOVE, next ? 50 : 650, 200);
        touch(v, MotionEvent.ACTION_UP, next ? 50 : 650, 200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(View button) {
        // The resource id the button's drawable was created from, used to tell the audio on and
        // off icons apart.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /** Answers the open confirmation, after checking its message. */
    private static void confirm(String message, boolean yes) {
        // Takes the most recently shown dialog, checks its text, and clicks positive or negative.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        dialog.findViewById(yes ? R.id.btn_positive : R.id.btn_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(int row, int listId) {
        rows(listId).get(row).findViewById(R.id.main_layout).performLongClick();
    }

    /** The intent inside the share chooser the app started last. */
    private Intent shared() {
        // Expects the next started activity to be a chooser and returns the intent wrapped inside
        // it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String uri(File f) {
        // Builds the content URI with the same authority the app shares through.
        return FileProvider.getUriForFile(activity, "com.elsarel.streamshow.provider", f).toString();
    }

    /** Opens the archive from the TV stream list. */
    private void tvArchive() {
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The TV stream list has an archive button that opens the archive.
        view(R.id.archive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A remote key, a moment after what came before (focus moves on the next frame). */
    private void key(int code) {
        // Waits 100 ms first so that focus moves land, then sends both down and up, because the
        // main listener acts on key-up and the progress listener on key-down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tooltip() {
        return ((TextView) view(R.id.tooltip)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneBrowsesFoldersAndKeepsTheGridSetting() throws Exception {
        // 1536 bytes is 1.5 KB, and Gate holds 2048 + 3·1024·1024 bytes, which the list shows as
        // "3 MB".
        file("Gate", "Gate_2024-01-02_10-11-12.jpg", 2048);
        file("Gate", "vlc-record-2024-01-02-10h11m12s-gate-.mp4", 3 * 1024 * 1024);
        file("Door", "Door_2024-01-02_10-11-12.jpg", 1536);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.archive);
        List<View> rows = rows(R.id.preset_items_view);
        assertEquals("Door", text(rows.get(0), R.id.name));
        assertEquals("1.5 KB", text(rows.get(0), R.id.size));
        assertEquals("Gate", text(rows.get(1), R.id.name));
        assertEquals("3 MB", text(rows.get(1), R.id.size));
        // Opening Gate lists its files; the .mp4 recording is expected under the name
        // record-2024-01-02-10h11m12s.avi.
        rows.get(1).findViewById(R.id.main_layout).performClick();
        rows = rows(R.id.preset_items_view);
        assertEquals("Gate_2024-01-02_10-11-12.jpg", text(rows.get(0), R.id.name));
        assertEquals("record-2024-01-02-10h11m12s.avi", text(rows.get(1), R.id.name));
        assertEquals("Gate", ((MainActivity) activity).getSupportActionBar().getTitle().toString());

        // The grid setting is kept: the archive opens in two columns the next time.
        shadowOf(activity).clickMenuItem(R.id.action_view);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) view(R.id.preset_items_view)).getLayoutManager()).getSpanCount());
        // Back from the folder gives the two folder rows again, still in the grid.
        activity.onBackPressed();
        assertEquals(2, rows(R.id.preset_items_view).size());
        tab(R.id.streams);
        tab(R.id.archive);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) view(R.id.preset_items_view)).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneViewerPlaysSwitchesAndZooms() throws Exception {
        // A real 64x48 JPEG, so the photo can be decoded; the recordings are empty files of 40 MB
        // and 1 MB.
        File photo = file("Gate", "Gate_2024-01-02_10-11-12.jpg", 0);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        file("Gate", "record-2024-01-02-10h00m00s.avi", 40 << 20);
        file("Gate", "record-2024-01-02-11h00m00s.avi", 1 << 20);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.archive);
        // The first click opens Gate; in it row 0 is the photo, so row 1 is the first recording.
        rows(R.id.preset_items_view).get(0).findViewById(R.id.main_layout).performClick();
        rows(R.id.preset_items_view).get(1).findViewById(R.id.main_layout).performClick();
        assertTrue(master() instanceof FragmentArchiveView);
        assertEquals("record-2024-01-02-10h00m00s.avi", ((MainActivity) activity).getSupportActionBar().getTitle().toString());
        // The viewer hides the bottom navigation.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());

        // The video plays through the player, with pause, play, seek and audio.
        playing();
        await(() -> progress() > 0);
        view(R.id.pause_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.play_button).getVisibility());
        int paused = progress();
        // 600 ms of real time later, a paused video has not moved.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, progress());
        View bar = view(R.id.progress_layout);
        // A touch at 75% of the bar's width seeks to 75.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(75, progress());
        view(R.id.play_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.pause_button).getVisibility());
        // Progress passing 75 shows that play went on from the seek.
        await(() -> progress() > 75);
        assertEquals(R.drawable.ic_audio_off, icon(button(R.id.audio_button)));
        button(R.id.audio_button).performClick();
        assertEquals(R.drawable.ic_audio_on, icon(button(R.id.audio_button)));
        // The player stand-in decodes no frames, so there is no picture to store: the code's message.
        button(R.id.photo_button).performClick();
        assertEquals(activity.getString(R.string.cannot_make_photo), ((TextView) view(R.id.tooltip)).getText().toString());

        // Swipes go to the next and previous files, round the ends.
        swipe(true);
        // Forward from the 10h recording reaches the 11h recording, and forward again wraps to the
        // photo, the first file.
        playing();
        assertEquals("record-2024-01-02-11h00m00s.avi", ((TextView) view(R.id.tooltip)).getText().toString());
        swipe(true);
        await(() -> ((ViewGroup) view(R.id.view_layout)).getChildAt(0) instanceof PhotoView);
        assertEquals("Gate_2024-01-02_10-11-12.jpg", ((TextView) view(R.id.tooltip)).getText().toString());
        PhotoView shown = (PhotoView) ((ViewGroup) view(R.id.view_layout)).getChildAt(0);
        // Two pointers spreading from (100,100)-(200,200) to (50,50)-(250,250) are expected to
        // give scale 300.
        touch(view(R.id.view_layout), MotionEvent.ACTION_DOWN, 100, 100);
        touch(view(R.id.view_layout), MotionEvent.ACTION_MOVE, 100, 100, 200, 200);
        touch(view(R.id.view_layout), MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
        assertEquals(300, shown.scale);
        touch(view(R.id.view_layout), MotionEvent.ACTION_UP, 50, 50);
        shown.zoomOut(200);
        // Back from the photo, the first file, wraps to the last recording.
        swipe(false);
        playing();
        assertEquals("record-2024-01-02-11h00m00s.avi", ((TextView) view(R.id.tooltip)).getText().toString());

        // Back stops the video and returns to the folder.
        activity.onBackPressed();
        await(() -> master() instanceof FragmentArchive);
        assertEquals("Gate", ((MainActivity) activity).getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneViewerOfAFolderEmptiedElsewhereGoesBackToTheList() throws Exception {
        File photo = file("Gate", "Gate_2024-01-02_10-11-12.jpg", 10);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.archive);
        // Opens Gate; the photo row is held before its file is deleted, so the click opens a file
        // that no longer exists.
        rows(R.id.preset_items_view).get(0).findViewById(R.id.main_layout).performClick();
        View row = rows(R.id.preset_items_view).get(0).findViewById(R.id.main_layout);
        photo.delete();
        row.performClick();
        assertTrue(master() instanceof FragmentArchive);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneDeletesAndSharesFoldersAndFiles() throws Exception {
        file("Door", "Door_2024-01-02_10-11-12.jpg", 10);
        File photo = file("Gate", "Gate_2024-01-02_10-11-12.jpg", 10);
        File video = file("Gate", "record-2024-01-02-10h00m00s.avi", 10);
        File last = file("Gate", "record-2024-01-02-11h00m00s.avi", 10);
        // DCIM lies in the shared storage that the FileProvider's external-path names, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().getParentFile().toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.archive);
        // A long press on the first folder, Door, starts select mode, and delete asks with the
        // folder message.
        longPress(0, R.id.preset_items_view);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm(activity.getString(R.string.del_folders), true);
        assertFalse(new File(root, "Door").exists());
        assertEquals(1, rows(R.id.preset_items_view).size());

        // Share two files from select mode, then delete them.
        rows(R.id.preset_items_view).get(0).findViewById(R.id.main_layout).performClick();
        // A long press selects the photo and a click adds the first recording, so two files are
        // shared.
        longPress(0, R.id.preset_items_view);
        rows(R.id.preset_items_view).get(1).findViewById(R.id.main_layout).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(uri(video), uris.get(1).toString());
        assertEquals(uri(photo), uris.get(0).toString());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm(activity.getString(R.string.del_files), true);
        assertFalse(photo.exists() || video.exists());

        // In the viewer: share, delete with confirmation; the last file closes the viewer.
        rows(R.id.preset_items_view).get(0).findViewById(R.id.main_layout).performClick();
        // Only the last recording is left, so the viewer opens on it.
        assertTrue(master() instanceof FragmentArchiveView);
        button(R.id.share_button).performClick();
        send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(uri(last), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        button(R.id.delete_button).performClick();
        // Answering no keeps the file; answering yes deletes it, and as the only file it closes
        // the viewer.
        confirm(last.getName(), false);
        assertTrue(last.exists());
        button(R.id.delete_button).performClick();
        confirm(last.getName(), true);
        assertFalse(last.exists());
        await(() -> master() instanceof FragmentArchive);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneArchiveThatCannotBeMadeGivesTheMessage() throws Exception {
        // The archive folder is a link to a place where no folder can be made.
        File blocker = new File(root.getParentFile(), "blocker");
        assertTrue(blocker.createNewFile());
        Files.createSymbolicLink(root.toPath(), new File(blocker, "StreamShow").toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.archive);
        assertEquals(activity.getString(R.string.internal_error), ShadowToast.getTextOfLatestToast());
        assertTrue(master() instanceof FragmentStreamList);
        // Removes the link and the blocker itself, as the archive was never made.
        assertTrue(root.delete() && blocker.delete());
    }

    @Test
    @Config(qualifiers = TV)
    public void tvBrowsesFoldersAndKeepsTheGridSetting() throws Exception {
        file("Gate", "Gate_2024-01-02_10-11-12.jpg", 2048);
        // 3 << 20 is the same 3·1024·1024 bytes as on the phone.
        file("Gate", "vlc-record-2024-01-02-10h11m12s-gate-.mp4", 3 << 20);
        file("Door", "Door_2024-01-02_10-11-12.jpg", 1536);
        tvArchive();
        List<View> rows = rows(R.id.items_view);
        assertEquals("Door", text(rows.get(0), R.id.name));
        assertEquals("1.5 KB", text(rows.get(0), R.id.size));
        assertEquals("3 MB", text(rows.get(1), R.id.size));
        // On TV the row itself takes the click.
        rows.get(1).performClick();
        rows = rows(R.id.items_view);
        assertEquals("Gate_2024-01-02_10-11-12.jpg", text(rows.get(0), R.id.name));
        assertEquals("record-2024-01-02-10h11m12s.avi", text(rows.get(1), R.id.name));
        assertEquals("Archive - Gate", ((TextView) view(R.id.title)).getText().toString());

        // The view button switches the TV list to a two-column grid.
        view(R.id.view).performClick();
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) view(R.id.items_view)).getLayoutManager()).getSpanCount());
        // Two Back presses lead from the folder to the top list and on to the stream list.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(master() instanceof TvStreamListFragment);
        view(R.id.archive).performClick();
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) view(R.id.items_view)).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = TV)
    public void tvViewerPlaysSwitchesAndZooms() throws Exception {
        file("Gate", "Gate_2024-01-02_10-11-12.jpg", 10);
        file("Gate", "record-2024-01-02-10h00m00s.avi", 40 << 20);
        file("Gate", "record-2024-01-02-11h00m00s.avi", 1 << 20);
        tvArchive();
        rows(R.id.items_view).get(0).performClick();
        rows(R.id.items_view).get(1).performClick();
        assertTrue(master() instanceof TvArchiveViewFragment);
        // The viewer opens with the bar shown, so the file's name appears as a tooltip.
        assertEquals("record-2024-01-02-10h00m00s.avi", tooltip());

        // Play, pause, seek with the remote on the progress bar, audio, photo.
        playing();
        await(() -> progress() > 0);
        button(R.id.pause_button).performClick();
        int paused = progress();
        // One press right on the focused bar seeks 5% ahead; at least 4 is asserted, which allows
        // for rounding.
        view(R.id.progress_layout).requestFocus();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(progress() >= paused + 4);
        button(R.id.play_button).performClick();
        assertEquals(View.VISIBLE, button(R.id.pause_button).getVisibility());
        button(R.id.audio_button).performClick();
        assertEquals(R.drawable.ic_audio_on, icon(button(R.id.audio_button)));
        button(R.id.photo_button).performClick();
        assertEquals(activity.getString(R.string.cannot_make_photo), tooltip());

        // Back hides the buttons; then left and right switch files, round the ends.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.button_layout).getVisibility());
        // Left from the 10h recording reaches the photo; left again wraps to the 11h recording,
        // and right wraps back to the photo.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> ((ViewGroup) view(R.id.view_layout)).getChildAt(0) instanceof PhotoView);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(playing().getUrl().endsWith("/record-2024-01-02-11h00m00s.avi"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> ((ViewGroup) view(R.id.view_layout)).getChildAt(0) instanceof PhotoView);

        // Zoom the photo with the remote; Back leaves zoom, hides the buttons, then closes.
        PhotoView photo = (PhotoView) ((ViewGroup) view(R.id.view_layout)).getChildAt(0);
        // A click brings the bar back, zoom is entered, and the center key zooms 100 to 200, shown
        // as "x2".
        view(R.id.view).performClick();
        button(R.id.zoom_button).performClick();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(200, photo.scale);
        assertEquals("x2", tooltip());
        // The first Back leaves zoom and resets the scale to 100, the second hides the bar, and
        // the third closes because no video plays.
        activity.onBackPressed();
        assertEquals(100, photo.scale);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(master() instanceof TvArchiveFragment);
        assertEquals("Archive - Gate", ((TextView) view(R.id.title)).getText().toString());
    }

    @Test
    @Config(qualifiers = TV)
    public void tvDeletesFoldersAndFiles() throws Exception {
        file("Door", "Door_2024-01-02_10-11-12.jpg", 10);
        File photo = file("Gate", "Gate_2024-01-02_10-11-12.jpg", 10);
        File last = file("Gate", "record-2024-01-02-11h00m00s.avi", 10);
        tvArchive();
        // On TV a long press also starts select mode, and the delete view asks for confirmation.
        longPress(0, R.id.items_view);
        view(R.id.delete).performClick();
        confirm(activity.getString(R.string.del_folders), true);
        assertFalse(new File(root, "Door").exists());

        rows(R.id.items_view).get(0).performClick();
        longPress(0, R.id.items_view);
        view(R.id.delete).performClick();
        confirm(activity.getString(R.string.del_files), true);
        assertFalse(photo.exists());

        // Deleting the only file closes the viewer inside the dialog's listener, so the archive
        // list is back without a wait.
        rows(R.id.items_view).get(0).performClick();
        assertTrue(master() instanceof TvArchiveViewFragment);
        button(R.id.delete_button).performClick();
        confirm(last.getName(), true);
        assertFalse(last.exists());
        assertTrue(master() instanceof TvArchiveFragment);
    }

    @Test
    @Config(qualifiers = TV)
    public void tvArchiveThatCannotBeMadeGivesTheMessage() throws Exception {
        // The same blocked archive as on the phone; on TV the stream list stays, with the message.
        File blocker = new File(root.getParentFile(), "blocker");
        assertTrue(blocker.createNewFile());
        Files.createSymbolicLink(root.toPath(), new File(blocker, "StreamShow").toPath());
        tvArchive();
        assertEquals(activity.getString(R.string.internal_error), ShadowToast.getTextOfLatestToast());
        assertTrue(master() instanceof TvStreamListFragment);
        assertTrue(root.delete() && blocker.delete());
    }
}
