/*
 * Round-trips streams and groups through the shared LocalStorage and through the export JSON. One
 * group and two streams are stored, one stream linked to the group by its number and one with
 * group -1, then read back in insertion order. Both lists then go through
 * AppHelper.createExportJson and loadExportJson into fresh lists. The viewer and TV tests also
 * build their items with the stream helper.
 */
package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Low and high URLs start equal and callers may overwrite one of them; each item gets a 200 by
     * 150 ARGB bitmap as its image.
     */
    static StreamItem stream(String name, String url, int group) {
        StreamItem item = new StreamItem();
        item.setName(name);
        item.setLowQualityUrl(url);
        item.setHighQualityUrl(url);
        item.setGroup(group);
        item.setImage(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        return item;
    }

    @Test
    public void storesStreamsAndGroupsAndExportsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStorage storage = LocalStorage.getInstance(context);
        GroupItem group = new GroupItem();
        group.setName("Yard");
        storage.addGroupItem(group);
        // group.getNum() is read only after addGroupItem, so the stream holds the number the
        // stored group has.
        storage.addStreamItem(stream("Gate", "rtsp://127.0.0.1:554/gate", group.getNum()));
        storage.addStreamItem(stream("Door", "http://127.0.0.1/door.mjpg", -1));

        List<StreamItem> streams = new ArrayList<>();
        List<GroupItem> groups = new ArrayList<>();
        storage.getStreamItems(streams);
        storage.getGroupItems(groups);
        assertEquals("Gate", streams.get(0).getName());
        assertEquals("Door", streams.get(1).getName());
        assertEquals(group.getNum(), streams.get(0).getGroup());
        assertEquals("Yard", groups.get(0).getName());

        List<StreamItem> importedStreams = new ArrayList<>();
        List<GroupItem> importedGroups = new ArrayList<>();
        AppHelper.loadExportJson(AppHelper.createExportJson(streams, groups), importedStreams, importedGroups);
        assertEquals(2, importedStreams.size());
        assertEquals("rtsp://127.0.0.1:554/gate", importedStreams.get(0).getLowQualityUrl());
        // The link is compared with the imported group's number rather than the original one, so
        // the check holds whatever number the import gives the group.
        assertEquals(importedGroups.get(0).getNum(), importedStreams.get(0).getGroup());
        assertEquals(-1, importedStreams.get(1).getGroup());
        assertEquals("Yard", importedGroups.get(0).getName());
        // LocalStorage is one instance per application, so these rows are removed for later tests;
        // this cleanup runs only if every assertion above passed.
        storage.deleteAllStreamItems();
        storage.deleteAllGroupItems();
    }
}
