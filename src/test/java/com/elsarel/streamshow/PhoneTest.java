package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneTest {
    private MainActivity activity;

    // The storage is one connection for the whole run: leave it empty for the other tests.
    @After
    public void emptyStorage() {
        LocalStorage.getInstance(RuntimeEnvironment.getApplication()).deleteAllStreamItems();
    }

    private Fragment master() {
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

    @Test
    public void opensEachBottomItemAndSettings() {
        StreamItem door = StorageTest.stream("Door", "http://127.0.0.1/door.mjpg", -1);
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
        assertEquals("9", ((PreferenceFragmentCompat) master()).findPreference("max_streams").getSummary().toString());
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle().toString());
    }
}
