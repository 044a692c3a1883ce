/*
 * Keeps a SQLite copy of every recorded request, display and click, so a restart does not lose
 * items that were never uploaded. open creates the three tables and replays their rows into the
 * report. The insert methods store items and hand back each row id as the item's sequence.
 * commitCheckPoint deletes everything up to the sequences an upload covered. Inserts made before
 * open return -1.
 */
package com.torroza.android.reports2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The store of the report's requests, displays and clicks until an upload of them is committed.
 * A stored item's sequence is its row id.
 */
public class ReportMgr2
{
    /**
     * Volatile, so the handle set by open is seen by threads that insert later.
     */
    private static volatile SQLiteDatabase s_DB;

    /**
     * Opens the store, then restores into the report what an earlier run stored and did not send.
     * Not under this class's lock, which the report's lock is taken before.
     */
    public static void open(Context context)
    {
        s_DB = context.openOrCreateDatabase("torroza_report2.db", Context.MODE_PRIVATE, null);
        // Columns shared by all three tables. Each table appends its own, so indexes 0 to 3 are
        // seq, service, position and tag everywhere, and 4 onward belong to the table.
        String item = " (seq INTEGER PRIMARY KEY AUTOINCREMENT, service INTEGER, position TEXT, tag TEXT";
        // IF NOT EXISTS keeps an earlier run's rows for restore to read.
        s_DB.execSQL("CREATE TABLE IF NOT EXISTS requests" + item + ", status INTEGER, timestamp INTEGER)");
        s_DB.execSQL("CREATE TABLE IF NOT EXISTS displays" + item + ", rtb INTEGER)");
        s_DB.execSQL("CREATE TABLE IF NOT EXISTS clicks" + item + ")");
        restore();
    }

    private static void restore()
    {
        // Rows are replayed between restoring and commitRestore; that bracket must wrap every add.
        AdReport2.restoring();
        // Rows come in seq order, so items are replayed in the order they were stored; each cursor
        // is closed by try-with-resources.
        try (Cursor c = query("requests")) {
            while (c.moveToNext()) {
                // Column 4 is status, 5 is timestamp and 3 is tag, per the layout built in open.
                AdNetRequest req = new AdNetRequest(c.getInt(4), c.getLong(5), c.getString(3));
                // Keeping the row id as the sequence stops persist from storing the row a second
                // time.
                req.adSequence = c.getInt(0);
                AdReport2.addAdNetRequest(service(c), req);
            }
        }
        try (Cursor c = query("displays")) {
            while (c.moveToNext()) {
                AdDisplay display = new AdDisplay(c.getString(2), c.getString(3));
                display.dispSequence = c.getInt(0);
                // insert stores 1 or 0, so only 1 reads as true.
                display.m_RTB = c.getInt(4) == 1;
                AdReport2.addDisplayEvent(service(c), display);
            }
        }
        try (Cursor c = query("clicks")) {
            while (c.moveToNext()) {
                AdClick click = new AdClick(c.getString(2), c.getString(3));
                click.clickSequence = c.getInt(0);
                AdReport2.addClickEvent(service(c), click);
            }
        }
        AdReport2.commitRestore();
    }

    private static Cursor query(String table)
    {
        return s_DB.query(table, null, null, null, null, null, "seq");
    }

    private static AdService2 service(Cursor c)
    {
        // Column 2 is the position and column 1 the stored service id.
        return AdReport2.findService(c.getString(2), c.getInt(1));
    }

    static void insert(AdService2 service, AdNetRequest req)
    {
        ContentValues values = values(service, req.tagId);
        values.put("status", req.m_Status);
        values.put("timestamp", req.timestamp);
        // The row id becomes the sequence; -1 means the row was not stored.
        req.adSequence = insert("requests", values);
    }

    static void insert(AdService2 service, AdDisplay display)
    {
        ContentValues values = values(service, display.tag);
        values.put("rtb", display.m_RTB ? 1 : 0);
        display.dispSequence = insert("displays", values);
    }

    static void insert(AdService2 service, AdClick click)
    {
        // Clicks have no columns beyond the shared ones.
        click.clickSequence = insert("clicks", values(service, click.tag));
    }

    private static ContentValues values(AdService2 service, String tag)
    {
        ContentValues values = new ContentValues();
        // The service id is what restore uses to find the service again.
        values.put("service", service.m_ServiceID);
        values.put("position", service.position);
        values.put("tag", tag);
        return values;
    }

    /**
     * The new row's id, or -1 when the store is not open or refuses the row.
     */
    private static synchronized int insert(String table, ContentValues values)
    {
        // SQLiteDatabase.insert returns -1 on error; the cast keeps the row id as it is while ids
        // stay within int range. This lock is shared with commitCheckPoint, so an insert and a
        // delete never interleave.
        return s_DB == null ? -1 : (int) s_DB.insert(table, null, values);
    }

    /**
     * Deletes the stored requests, clicks and displays up to the given sequences.
     */
    static synchronized void commitCheckPoint(int ad, int click, int display)
    {
        // Bounds are inclusive: a checkpoint of 5 deletes rows 1 to 5 and keeps row 6. Row ids
        // start at 1, so a bound of 0 deletes nothing.
        delete("requests", ad);
        delete("clicks", click);
        delete("displays", display);
    }

    private static void delete(String table, int seq)
    {
        s_DB.delete(table, "seq <= ?", new String[] { String.valueOf(seq) });
    }
}
