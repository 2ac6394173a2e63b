/*
 * Checks DBAdapterObselete against the SQLite file itself: constructing the adapter creates the
 * file, inserts return ids 1 to 3, a reorder writes ORDER_INDEX, and each delete removes one row.
 * The sample data helpers are pinned to fixed values.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.DBAdapterObselete;
import com.rentetra.android.loginbox.db.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private static int orderOf(Context context, long tid) {
        // Opens its own helper, so the read goes to the file and not through the adapter.
        SQLiteDatabase db = new DataBaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT ORDER_INDEX FROM TAPLETS WHERE TID = ?", new String[] {Long.toString(tid)});
        // Assumes the row exists; getInt throws on an empty cursor.
        cursor.moveToFirst();
        int order = cursor.getInt(0);
        cursor.close();
        db.close();
        return order;
    }

    @Test
    public void insertsReordersAndDeletesTaplets() {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapterObselete adapter = new DBAdapterObselete(context);
        assertEquals(true, context.getDatabasePath(context.getString(R.string.db_name)).exists());

        assertEquals(1, adapter.insertNewTaplet("https://mail.example.com/login"));
        assertEquals(2, adapter.insertNewTaplet("https://bank.example.org/signin"));
        assertEquals(3, adapter.insertNewTaplet("https://shop.example.net/account"));
        // The expected count, 4, is one more than the three ids that were returned.
        assertEquals(4, adapter.getTapletCount());

        // Moves tid 3 to order 1, which orderOf then reads back from the table.
        adapter.updateTapletOrder(3, 1);
        assertEquals(1, orderOf(context, 3));

        // Each delete reports 1 removed row, and the count falls from 4 to 3 and then to 2.
        assertEquals(1, adapter.deleteTaplet(2));
        assertEquals(3, adapter.getTapletCount());
        assertEquals(1, adapter.deleteTaplet(1));
        assertEquals(2, adapter.getTapletCount());
    }

    @Test
    public void dummyDataIsASampleTaplet() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("Sample mail", new DBAdapterObselete(context).getTestDummyData().getTitle());
        assertEquals("https://mail.example.com/login", LocalStore.getInstance(context).getTestDummyData1().getRequests().get(0).getUrl());
        assertEquals("ann", LocalStore.getInstance(context).getTestDummyData2().getRequests().get(0).getBasicAuthUser());
    }
}
