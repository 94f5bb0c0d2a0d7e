/*
 * Keeps streams and groups in one SQLite database, behind a single process-wide helper obtained
 * through getInstance. Reads clear a caller-supplied list and fill it by mapping each cursor row
 * to a StreamItem or GroupItem. Writes copy item fields into ContentValues and update the row
 * whose num matches the item's num. Listing all streams, all groups, or one group without a name
 * filter also rewrites the stored positions so they run 0, 1, 2 in sort order, which is why new
 * rows can be inserted with Integer.MAX_VALUE and still land last. Each time the database is
 * opened, older files get the groups table and any missing stream columns added, and stream images
 * move between Bitmap and PNG blob form through getBytes and getImage.
 */
package com.elsarel.streamshow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The framework calls onCreate for a new database file and onOpen on every open; the private
 * constructor leaves getInstance as the only way to get a helper.
 */
class LocalStorage extends SQLiteOpenHelper {
    // All Static variables
    private static final String DB_NAME = "streams";
    // Database Version
    private static final int DB_VERSION = 1;
    // Streams table name
    private static final String STREAMS_TABLE = "streams";

    /**
     * A stream's grp column holds the num of a row in this table, or -1 when the stream belongs to
     * no group, as deleteGroupItem and deleteAllGroupItems write it.
     */
    private static final String GROUPS_TABLE = "groups";

    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * one database connection.
     */
    private static LocalStorage sInstance;

    /**
     * Being synchronized stops two threads that call at the same moment from each building a
     * helper; calls after the first return that helper and ignore their context.
     */
    static synchronized LocalStorage getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new LocalStorage(context.getApplicationContext());
        }
        return sInstance;
    }

    private LocalStorage(Context context) {
        // The null cursor factory gives the default cursors; with DB_VERSION left at 1, schema
        // growth is handled in onOpen rather than by version upgrades.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full current schema, including every column that onOpen would otherwise add,
        // so on a fresh database all three probes in onOpen succeed and change nothing.
        String CREATE_STREAMS_TABLE = "CREATE TABLE " + STREAMS_TABLE + " ("
                + "num INTEGER PRIMARY KEY, " + "pos INTEGER, " + "name TEXT, "
                + "low_url TEXT, " + "high_url TEXT, " + "audio INTEGER, "
                + "rtsp_tcp INTEGER, " + "monitor INTEGER, " + "image BLOB, "
                + "xaddrs TEXT, " + "user TEXT, " + "pass TEXT, "
                + "grp INTEGER, " + "grp_pos INTEGER, " + "opts TEXT)";
        db.execSQL(CREATE_STREAMS_TABLE);

        String CREATE_GROUPS_TABLE = "CREATE TABLE " + GROUPS_TABLE + " ("
                + "num INTEGER PRIMARY KEY, " + "pos INTEGER, " + "name TEXT, "
                + "proxy TEXT)";
        db.execSQL(CREATE_GROUPS_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Cursor cursor = null;
        try {
            // Probes for xaddrs: if the query fails, the table predates that column, so xaddrs,
            // user and pass are added together and every existing row gets empty strings instead
            // of NULL.
            cursor = db.rawQuery("SELECT xaddrs FROM " + STREAMS_TABLE, null);
        } catch (Exception e) {
            db.execSQL("ALTER TABLE " + STREAMS_TABLE + " ADD COLUMN xaddrs TEXT");
            db.execSQL("ALTER TABLE " + STREAMS_TABLE + " ADD COLUMN user TEXT");
            db.execSQL("ALTER TABLE " + STREAMS_TABLE + " ADD COLUMN pass TEXT");
            ContentValues values = new ContentValues();
            values.put("xaddrs", "");
            values.put("user", "");
            values.put("pass", "");
            db.update(STREAMS_TABLE, values, null, null);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        try {
            // Probes for the groups table; when it is missing it is created with the same columns
            // onCreate uses, and streams gain grp and grp_pos, with every existing stream put in
            // no group.
            cursor = db.rawQuery("SELECT * FROM " + GROUPS_TABLE, null);
        } catch (Exception e) {
            String CREATE_GROUPS_TABLE = "CREATE TABLE " + GROUPS_TABLE + " ("
                    + "num INTEGER PRIMARY KEY, " + "pos INTEGER, "
                    + "name TEXT, " + "proxy TEXT)";
            db.execSQL(CREATE_GROUPS_TABLE);
            db.execSQL("ALTER TABLE " + STREAMS_TABLE + " ADD COLUMN grp INTEGER");
            db.execSQL("ALTER TABLE " + STREAMS_TABLE + " ADD COLUMN grp_pos INTEGER");
            ContentValues values = new ContentValues();
            // The text "-1" is stored as the integer -1 because grp is declared INTEGER.
            values.put("grp", "-1");
            db.update(STREAMS_TABLE, values, null, null);
        } finally {
            // After a probe throws, cursor still holds the previous block's already closed cursor,
            // so the isClosed check keeps it from being closed twice.
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        try {
            // Same probe pattern for opts, which is filled with empty strings on existing rows;
            // each of the three checks runs on every open and adds only its own columns.
            cursor = db.rawQuery("SELECT opts FROM " + STREAMS_TABLE, null);
        } catch (Exception e) {
            db.execSQL("ALTER TABLE " + STREAMS_TABLE + " ADD COLUMN opts TEXT");
            ContentValues values = new ContentValues();
            values.put("opts", "");
            db.update(STREAMS_TABLE, values, null, null);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Left empty; while DB_VERSION stays 1, schema changes are applied in onOpen instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // convert from bitmap to byte array
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores the quality value 0; the whole encoded image is
        // collected in memory and returned as one array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    // convert from byte array to bitmap
    public static Bitmap getImage(byte[] image) {
        // A null array throws on image.length, which inside getStreamItemsInternal ends reading at
        // that row.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Writes only pos, for the row whose num matches; a num with no row updates nothing and raises
     * no error. normalizeStreamPositions calls this for each renumbered stream.
     */
    void updateStreamItemPosition(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("pos", item.getPos());
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            // Marking success before endTransaction is what commits; if update throws, this line
            // is skipped and endTransaction rolls the change back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are only logged, so callers cannot tell whether the row changed.
            Log.d("streamshow ==>", "updateStreamItemPosition " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only grp_pos; normalizeStreamGroupPositions calls this for each renumbered stream.
     */
    void updateStreamItemGroupPosition(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("grp_pos", item.getGroupPos());
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateStreamItemGroupPosition " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only grp, so grp_pos keeps its old value until the group is next listed alone and
     * renumbered.
     */
    void updateStreamItemGroup(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("grp", item.getGroup());
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateStreamItemGroup " + e);
        } finally {
            db.endTransaction();
        }
    }

    void updateStreamItemMonitor(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Booleans are stored as 1 or 0 and read back as true for any nonzero value.
            values.put("monitor", item.getMonitor() ? 1 : 0);
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateStreamItemMonitor " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The only synchronized writer, so two calls on the shared instance run one at a time,
     * including the PNG encode.
     */
    synchronized void updateStreamItemImage(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // A stream with no image makes getBytes throw on the null bitmap; the catch logs it
            // and the row keeps its old image.
            values.put("image", getBytes(item.getImage()));
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateStreamItemImage " + e);
        } finally {
            db.endTransaction();
        }
    }

    void updateStreamItemOpts(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("opts", item.getOpts());
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateStreamItemOpts " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites every column except num from the item, re-encoding the image on every call; any
     * failure, such as a null image, rolls back all of the fields together.
     */
    void updateStreamItem(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("pos", item.getPos());
            values.put("grp", item.getGroup());
            values.put("grp_pos", item.getGroupPos());
            values.put("name", item.getName());
            values.put("xaddrs", item.getXaddrs());
            values.put("user", item.getUsername());
            values.put("pass", item.getPassword());
            values.put("low_url", item.getLowQualityUrl());
            values.put("high_url", item.getHighQualityUrl());
            values.put("audio", item.getAudio() ? 1 : 0);
            values.put("rtsp_tcp", item.getRtspTcp() ? 1 : 0);
            values.put("monitor", item.getMonitor() ? 1 : 0);
            values.put("image", LocalStorage.getBytes(item.getImage()));
            values.put("opts", item.getOpts());
            db.update(STREAMS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateStreamItem " + e);
        } finally {
            db.endTransaction();
        }
    }

    // Adding new stream
    void addStreamItem(StreamItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Integer.MAX_VALUE sorts after any position that normalization assigns, so the new
            // stream is listed last; with stored positions 0 to 4, the next full listing renumbers
            // it to 5.
            values.put("pos", Integer.MAX_VALUE); // add last
            values.put("grp", item.getGroup());
            values.put("grp_pos", Integer.MAX_VALUE); // add last
            values.put("name", item.getName());
            values.put("xaddrs", item.getXaddrs());
            values.put("user", item.getUsername());
            values.put("pass", item.getPassword());
            values.put("low_url", item.getLowQualityUrl());
            values.put("high_url", item.getHighQualityUrl());
            values.put("audio", item.getAudio() ? 1 : 0);
            values.put("rtsp_tcp", item.getRtspTcp() ? 1 : 0);
            values.put("monitor", item.getMonitor() ? 1 : 0);
            values.put("image", LocalStorage.getBytes(item.getImage()));
            values.put("opts", item.getOpts());
            // insertOrThrow turns a failed insert into an exception, so setNum runs only on
            // success; the returned row id is the num primary key, narrowed to int.
            long newID = db.insertOrThrow(STREAMS_TABLE, null, values);
            db.setTransactionSuccessful();
            item.setNum((int) newID);
        } catch (Exception e) {
            Log.d("streamshow ==>", "AddStreamItem " + e);
        } finally {
            db.endTransaction();
        }
    }

    // Deleting single StreamItem
    void deleteStreamItem(int num) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Runs without a transaction or a catch, so a database error reaches the caller; the gap
        // this leaves in pos is closed by the next full listing.
        db.delete(STREAMS_TABLE, "num = " + num, null);
    }

    void deleteAllStreamItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every stream; group rows are left in place.
        db.delete(STREAMS_TABLE, null, null);
    }

    StreamItem getStreamByNum(int num) {
        List<StreamItem> items = new ArrayList<>();
        getStreamItemsInternal(items,
                               "SELECT * FROM " + STREAMS_TABLE
                                       + " WHERE num = " + num, null);
        // num is the primary key, so at most one row matches; the result is null when none matches
        // or when reading the row failed.
        return (items.isEmpty() ? null : items.get(0));
    }

    // filter streams by name
    void getStreamItems(List<StreamItem> items, String filter) {
        String selectQuery = "SELECT * FROM " + STREAMS_TABLE
                + " WHERE name LIKE ?"
                + " ORDER BY pos";
        // The filter is bound as a parameter and wrapped in % so it matches anywhere in the name,
        // so "cam" matches "Front cam 2"; a null filter becomes the text %null%. Filtered results
        // are not renumbered.
        getStreamItemsInternal(items, selectQuery, new String[]{"%" + filter + "%"});
    }

    // filter streams by group
    void getStreamGroupItems(List<StreamItem> items, int[] nums, String filter) {
        // Joins the group nums into the IN list, so {3, 7} gives "3, 7".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nums.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(nums[i]);
        }
        StringBuilder sbq = new StringBuilder();
        sbq.append("SELECT * FROM ").append(STREAMS_TABLE).
                append(" WHERE grp IN (").append(sb).append(")");
        String[] args = null;
        if (filter != null) {
            sbq.append(" and name LIKE ?");
            args = new String[]{"%" + filter + "%"};
        }
        // Sorting by grp and then grp_pos keeps each group's streams together in their stored
        // order.
        sbq.append(" ORDER BY grp, grp_pos");
        getStreamItemsInternal(items, sbq.toString(), args);
        // Renumbers only for a single unfiltered group, because only then does a list index equal
        // the stream's place in its group; across several groups the index would run past group
        // boundaries.
        if ((nums.length == 1) && (filter == null)) {
            normalizeStreamGroupPositions(items);
        }
    }

    // Getting all streams
    void getStreamItems(List<StreamItem> items) {
        String selectQuery = "SELECT * FROM " + STREAMS_TABLE
                + " ORDER BY pos";
        getStreamItemsInternal(items, selectQuery, null);
        // Rewrites pos to match list order, writing only rows whose value changed, so stored 0, 2,
        // MAX_VALUE become 0, 1, 2.
        normalizeStreamPositions(items);
    }

    private void normalizeStreamPositions(List<StreamItem> items) {
        for (int i = 0; i < items.size(); i++) {
            StreamItem item = items.get(i);
            if (item.getPos() != i) {
                item.setPos(i);
                updateStreamItemPosition(item);
            }
        }
    }

    private void normalizeStreamGroupPositions(List<StreamItem> items) {
        for (int i = 0; i < items.size(); i++) {
            StreamItem item = items.get(i);
            if (item.getGroupPos() != i) {
                item.setGroupPos(i);
                updateStreamItemGroupPosition(item);
            }
        }
    }

    private void getStreamItemsInternal(List<StreamItem> items, String query, String[] args) {
        // Empties the caller's list so it holds only this query's rows; if reading fails partway,
        // it keeps the rows read before the failure.
        while (!items.isEmpty())
            items.remove(0);
        SQLiteDatabase db = this.getReadableDatabase();
        // rawQuery sits outside the try, so an error preparing the query reaches the caller
        // instead of being logged.
        Cursor cursor = db.rawQuery(query, args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    StreamItem item = new StreamItem();
                    // getColumnIndexOrThrow throws for a missing column, which the catch turns
                    // into a log entry and a partial list.
                    item.setNum(cursor.getInt(cursor.getColumnIndexOrThrow("num")));
                    item.setPos(cursor.getInt(cursor.getColumnIndexOrThrow("pos")));
                    item.setGroup(cursor.getInt(cursor.getColumnIndexOrThrow("grp")));
                    item.setGroupPos(cursor.getInt(cursor.getColumnIndexOrThrow("grp_pos")));
                    item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    item.setXaddrs(cursor.getString(cursor.getColumnIndexOrThrow("xaddrs")));
                    item.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("user")));
                    item.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("pass")));
                    item.setLowQualityUrl(cursor.getString(cursor.getColumnIndexOrThrow("low_url")));
                    item.setHighQualityUrl(cursor.getString(cursor.getColumnIndexOrThrow("high_url")));
                    item.setAudio(cursor.getInt(cursor.getColumnIndexOrThrow("audio")) != 0);
                    item.setRtspTcp(cursor.getInt(cursor.getColumnIndexOrThrow("rtsp_tcp")) != 0);
                    item.setMonitor(cursor.getInt(cursor.getColumnIndexOrThrow("monitor")) != 0);
                    byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
                    item.setImage(getImage(image));
                    item.setOpts(cursor.getString(cursor.getColumnIndexOrThrow("opts")));
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("streamshow ==>", "getStreamItemsInternal " + query + " " + e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    // Getting all groups
    void getGroupItems(List<GroupItem> items) {
        // Same clearing rule as getStreamItemsInternal: the list ends up holding only the groups
        // read here.
        while (!items.isEmpty())
            items.remove(0);
        String selectQuery = "SELECT * FROM " + GROUPS_TABLE
                + " ORDER BY pos";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    GroupItem item = new GroupItem();
                    item.setNum(cursor.getInt(cursor.getColumnIndexOrThrow("num")));
                    item.setPos(cursor.getInt(cursor.getColumnIndexOrThrow("pos")));
                    item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    item.setProxy(cursor.getString(cursor.getColumnIndexOrThrow("proxy")));
                    items.add(item);
                } while (cursor.moveToNext());
            }
            // Renumbers group pos to the list index while the cursor is still open, so a group
            // added with Integer.MAX_VALUE takes the next free index.
            for (int i = 0; i < items.size(); i++) {
                GroupItem item = items.get(i);
                if (item.getPos() != i) {
                    item.setPos(i);
                    updateGroupItemPosition(item);
                }
            }
        } catch (Exception e) {
            Log.d("streamshow ==>", "getGroupItems " + e);
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    // Updating single group
    void updateGroupItem(GroupItem item) {
        // Writes pos, name and proxy for the row with the matching num; num itself is never
        // changed.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("pos", item.getPos());
            values.put("name", item.getName());
            values.put("proxy", item.getProxy());
            db.update(GROUPS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateGroupItem " + e);
        } finally {
            db.endTransaction();
        }
    }

    void deleteAllGroupItems() {
        // Ungroups every stream and empties the groups table in one transaction, so on an error
        // neither change is kept.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("grp", -1);
            db.update(STREAMS_TABLE, values, null, null);
            db.delete(GROUPS_TABLE, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "deleteAllGroupItems " + e);
        } finally {
            db.endTransaction();
        }
    }

    // Deleting single group
    void deleteGroupItem(int num) {
        // Streams in the group are moved to grp -1 before the group row is deleted, in the same
        // transaction, so no stream is left holding the deleted num; their grp_pos is left
        // unchanged.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("grp", -1);
            db.update(STREAMS_TABLE, values, "grp = " + num, null);
            db.delete(GROUPS_TABLE, "num = " + num, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "deleteGroupItem " + e);
        } finally {
            db.endTransaction();
        }
    }

    void updateGroupItemPosition(GroupItem item) {
        // Called by getGroupItems for each group whose position it renumbers.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("pos", item.getPos());
            db.update(GROUPS_TABLE, values, "num=" + item.getNum(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("streamshow ==>", "updateGroupItemPosition " + e);
        } finally {
            db.endTransaction();
        }
    }

    // Adding new group
    void addGroupItem(GroupItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Places the group last until getGroupItems renumbers it; num is assigned by SQLite
            // and copied to the item only when the insert succeeds.
            values.put("pos", Integer.MAX_VALUE);
            values.put("name", item.getName());
            values.put("proxy", item.getProxy());
            long newID = db.insertOrThrow(GROUPS_TABLE, null, values);
            db.setTransactionSuccessful();
            item.setNum((int) newID);
        } catch (Exception e) {
            Log.d("streamshow ==>", "addGroupItem " + e);
        } finally {
            db.endTransaction();
        }
    }
}
