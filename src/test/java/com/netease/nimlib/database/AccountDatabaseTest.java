/*
 * Checks that each logged-in account gets its own database through SessionManager, and that the
 * schema accepts the SQL statements the message service and notifier issue. The login helper
 * closes any open user data, sets new login info and only then opens the database. Receipts
 * inserted for one account therefore stay out of another account's caches and are loaded again
 * when the first account returns.
 */
package com.netease.nimlib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.database.util.SqlEscaper;
import com.netease.nimlib.message.ReceiptCache;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {
    @Before
    public void setUp() {
        SDKOptions options = new SDKOptions();
        options.appKey = "key";
        // Initialises the SDK as alice, without opening any database.
        NimClient.init(RuntimeEnvironment.getApplication(), new LoginInfo("alice", "t"), options);
    }

    @After
    public void tearDown() {
        // Closes whatever database the test left open, so the next test starts from a closed
        // state.
        SessionManager.closeUserData();
    }

    /**
     * Switches accounts. Closing comes first, and the login info must be set before openDatabase,
     * because the open uses the current account.
     */
    private static void login(String account) {
        SessionManager.closeUserData();
        NimClient.setLoginInfo(new LoginInfo(account, "t"));
        SessionManager.getInstance().openDatabase();
    }

    /**
     * Writes a raw row straight into one of the two receipt tables.
     */
    private static void insertReceipt(String table, String sessionId, long time) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("time", time);
        DatabaseManager.getInstance().getDatabase().insert(table, null, values);
    }

    @Test
    public void loginOpensTheAccountsOwnDatabaseAndLoadsItsReceipts() {
        login("alice");
        assertTrue(DatabaseManager.getInstance().isOpened());
        insertReceipt("message_receipt", "bob", 5L);
        insertReceipt("send_receipt", "carol", 7L);

        // Bob's database holds none of alice's rows, so both receipt caches come up empty.
        login("bob");
        assertTrue(ReceiptCache.Holder.INSTANCE.received.isEmpty());
        assertTrue(ReceiptCache.Holder.INSTANCE.sent.isEmpty());

        // Reopening alice's database loads the rows written earlier, keyed by session id: bob at 5
        // received, carol at 7 sent.
        login("alice");
        assertEquals(5L, ReceiptCache.Holder.INSTANCE.received.get("bob").getTime());
        assertEquals(7L, ReceiptCache.Holder.INSTANCE.sent.get("carol").getTime());

        SessionManager.closeUserData();
        assertFalse(DatabaseManager.getInstance().isOpened());
    }

    /**
     * The statements are the message service's and the notifier's own SQL.
     */
    @Test
    public void schemaTakesTheGivenSql() {
        login("alice");
        AccountDatabase db = DatabaseManager.getInstance().getDatabase();
        ContentValues message = new ContentValues();
        message.put("uuid", "u1");
        message.put("id", "bob");
        message.put("sessiontype", 0);
        message.put("time", 10L);
        message.put("content", "hello");
        message.put("msgtype", 0);
        // The returned row id is used below as the messageid in a string-built update.
        long messageId = db.insert("msghistory", null, message);
        assertTrue(messageId > 0);
        ContentValues recent = new ContentValues();
        recent.put("uid", "bob");
        recent.put("sessiontype", 0);
        recent.put("messageId", "u1");
        recent.put("unreadnum", 3);
        db.insert("lstmsg", null, recent);
        db.execSQL("UPDATE lstmsg set tag='2',extension='{}' where messageId='u1'");
        db.execSQL("UPDATE msghistory set status='1', status2='0', attach='{}' where uuid='u1'");
        db.execSQL("UPDATE msghistory set localext='{}' where messageid='" + messageId + "'");
        Cursor cursor = db.query("SELECT messageid,uuid,serverid,time,content,msgtype,sessiontype,fromid,id,direct,status,status2,attach,remoteext,localext,push,payload,config,pushoption,fromclient,antispamoption "
                + "FROM msghistory where id='bob' and sessiontype='0' and time<'11' and msgtype='0' ORDER BY time desc limit 10");
        assertTrue(cursor.moveToNext());
        assertEquals("u1", cursor.getString(1));
        cursor.close();
        // Grouping by id returns one row for bob, and count(*) is 1 because only u1 contains
        // "ell".
        cursor = db.query("select msgtype,messageid,sessiontype,id,time,content,count(*) from msghistory where content like '%ell%' group by id having max(time) order by time desc limit 5");
        assertTrue(cursor.moveToNext());
        assertEquals(1, cursor.getInt(6));
        cursor.close();
        // Sums the unread count of 3 set on bob's lstmsg row.
        cursor = db.query("SELECT sum(unreadnum) FROM lstmsg");
        assertTrue(cursor.moveToNext());
        assertEquals(3, cursor.getInt(0));
        cursor.close();
        db.execSQL("update lstmsg set unreadnum = 0 where uid='bob' and sessiontype='0'");
        db.execSQL("DELETE FROM lstmsg where uid = 'bob' and sessiontype = '0'");
        db.execSQL("DELETE FROM msghistory where (id='bob' and sessiontype='0')");

        ContentValues team = new ContentValues();
        // The id holds a quote, and the query below only matches if SqlEscaper.escape lets it sit
        // inside the SQL literal and still read back as o'k.
        team.put("id", "o'k");
        team.put("name", "Team OK");
        db.insert("team", null, team);
        cursor = db.query("SELECT name from team where id='" + SqlEscaper.escape("o'k") + "'");
        assertTrue(cursor.moveToNext());
        assertEquals("Team OK", cursor.getString(0));
        cursor.close();
    }
}
