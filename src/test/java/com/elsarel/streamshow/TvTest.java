/*
 * Smoke tests for TvActivity navigation under the same television qualifiers: opening the group
 * list, settings and archive from the stream list and returning with Back, plus the archive
 * viewer's next, delete and Back. Here click and back do not idle the looper; master() idles
 * before each lookup, so every check made through it sees navigation completed.
 */
package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvTest {
    private TvActivity activity;

    private Fragment master() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("master");
    }

    private void click(int id) {
        master().requireView().findViewById(id).performClick();
    }

    private void back() {
        activity.onBackPressed();
    }

    @Test
    public void opensStreamListGroupsSettingsAndArchive() {
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertTrue(master() instanceof TvStreamListFragment);
        assertTrue(master().requireView().findViewById(R.id.menu).isShown());

        click(R.id.groups);
        assertTrue(master() instanceof TvGroupListFragment);
        assertTrue(master().requireView().findViewById(R.id.add_group).isShown());
        back();
        assertTrue(master() instanceof TvStreamListFragment);

        click(R.id.settings);
        assertTrue(master() instanceof TvSettingsFragment);
        // No setting has been saved in this test, and the streams value reads 9.
        assertEquals("9", ((TextView) master().requireView().findViewById(R.id.streams)).getText().toString());
        back();

        click(R.id.archive);
        assertTrue(master() instanceof TvArchiveFragment);
        back();
        assertTrue(master() instanceof TvStreamListFragment);
    }

    @Test
    public void archiveViewerSwitchesDeletesAndReturnsToItsFolder() throws Exception {
        // mkdirs must create the folder, so it must not already exist; the two images are empty
        // files named by stream and number.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StreamShow/Gate");
        assertTrue(folder.mkdirs());
        File first = new File(folder, "Gate_1.jpg");
        File second = new File(folder, "Gate_2.jpg");
        assertTrue(first.createNewFile() && second.createNewFile());
        activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        click(R.id.archive);
        master().requireView().findViewById(R.id.main_layout).performClick();   // the folder
        master().requireView().findViewById(R.id.main_layout).performClick();   // its first file
        assertTrue(master() instanceof TvArchiveViewFragment);
        TextView tip = master().requireView().findViewById(R.id.tooltip);
        assertEquals("Gate_1.jpg", tip.getText().toString());

        click(R.id.next_button);
        assertEquals("Gate_2.jpg", tip.getText().toString());
        click(R.id.delete_button);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The negative button closes the confirmation and keeps the file.
        confirm.findViewById(R.id.btn_negative).performClick();
        assertTrue(second.exists());
        click(R.id.delete_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.exists());
        // With Gate_2.jpg gone, the viewer falls back to Gate_1.jpg and hides next_button, there
        // being no later file.
        assertEquals("Gate_1.jpg", tip.getText().toString());
        assertEquals(View.GONE, master().requireView().findViewById(R.id.next_button).getVisibility());

        back();   // hides the buttons
        assertTrue(master() instanceof TvArchiveViewFragment);
        back();
        assertTrue(master() instanceof TvArchiveFragment);
        // The second Back returns to the folder's listing, titled with the folder name.
        assertEquals("Archive - Gate", ((TextView) master().requireView().findViewById(R.id.title)).getText().toString());
    }
}
