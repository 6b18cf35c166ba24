/*
 * Drives ValrelixModule's chat storage the way JavaScript would and checks the JSON strings it
 * returns, reading each callback result through ret. Before every test the app starts and the
 * module is taken from the React context. Data is kept per user id, in a database file named after
 * the user. The tests cover paging, dropped repeats, rooms deleted with their messages, system
 * messages and opening a hand-made version-2 database.
 */
package com.dalretro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dalretro.AppStart;
import com.dalretro.MainApplication;
import com.dalretro.database.dao.PrivateMsgDao;
import com.dalretro.reactModule.ValrelixModule;
import com.facebook.react.bridge.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/** Jobs 17-19: chat rooms, chat history and system messages, through the Valrelix module. */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {
    private ValrelixModule m;

    @Before
    public void start() {
        AppStart.launch();
        m = AppStart.reactContext().getNativeModule(ValrelixModule.class);
    }

    /**
     * Gives call a Callback that keeps its first argument, then returns that value; the one-slot
     * array lets the lambda write it. A method that doesn't invoke the callback before returning
     * gives null, and invoking it with no arguments throws ArrayIndexOutOfBoundsException.
     */
    public static Object ret(Consumer<Callback> call) {
        Object[] r = {null};
        call.accept(args -> r[0] = args[0]);
        return r[0];
    }

    /**
     * Timestamp is 1000 + seq and text is "t" + seq, so seq 3 gives 1003 and t3; state is always
     * "2".
     */
    static String msg(long seq, String room, String fromMe) {
        return "{\"seq\":" + seq + ",\"timestamp\":" + (1000 + seq) + ",\"roomId\":\"" + room + "\",\"text\":\"t" + seq
                + "\",\"isFromMe\":\"" + fromMe + "\",\"state\":\"2\"}";
    }

    @Test
    public void chatHistoryIsPagedPerRoomAndStoredOnce() {
        for (int seq = 1; seq <= 3; seq++) {
            String g = msg(seq, "g1", "true");
            assertEquals(true, ret(c -> m.insertChatMsg("u1", g, false, c)));
        }
        // Seq 3 again still reports true, yet the pages below hold it only once, so a repeated seq
        // is dropped.
        assertEquals(true, ret(c -> m.insertChatMsg("u1", msg(3, "g1", "true"), false, c)));
        ret(c -> m.insertChatMsg("u1", msg(4, "g2", "true"), false, c));
        ret(c -> m.insertChatMsg("u1", msg(5, "p1", "true"), true, c));
        ret(c -> m.insertChatMsg("u1", msg(6, "p1", "false"), true, c));
        // Seq 6 goes in twice; the private query below still lists only 6 and 5.
        ret(c -> m.insertChatMsg("u1", msg(6, "p1", "false"), true, c));

        // Arguments are user, room, page index, page size and the private flag. Page 0 of size 2
        // gives the newest messages, seq 3 then 2.
        String page0 = (String) ret(c -> m.queryChatMsg("u1", "g1", 0, 2, "false", c));
        assertTrue(page0, page0.matches("\\[\\{[^]]*\"seq\":3,[^]]*\\},\\{[^]]*\"seq\":2,[^]]*\\}]"));
        Object page1 = ret(c -> m.queryChatMsg("u1", "g1", 1, 2, "false", c));
        // The exact string fixes the output key order: seq, roomId, text, isFromMe, timestamp,
        // state.
        assertEquals("[{\"seq\":1,\"roomId\":\"g1\",\"text\":\"t1\",\"isFromMe\":\"true\",\"timestamp\":1001,\"state\":\"2\"}]", page1);
        assertEquals("[]", ret(c -> m.queryChatMsg("u1", "g1", 2, 2, "false", c)));
        String priv = (String) ret(c -> m.queryChatMsg("u1", "p1", 0, 20, "true", c));
        assertTrue(priv, priv.matches("\\[\\{[^}]*\"seq\":6,[^}]*},\\{[^}]*\"seq\":5,[^}]*}]"));
        // g1 was stored as a group room, so asking for it as private finds nothing.
        assertEquals("[]", ret(c -> m.queryChatMsg("u1", "g1", 0, 20, "true", c)));

        // Only a sent message (isFromMe "true") takes a new state, as in GroupMsgDao.
        PrivateMsgDao.getInstance().updateMessageState(5, "3", "u1");
        // Arguments are seq, new state and user; seq 6 was stored with isFromMe "false".
        PrivateMsgDao.getInstance().updateMessageState(6, "3", "u1");
        priv = (String) ret(c -> m.queryChatMsg("u1", "p1", 0, 20, "true", c));
        // Seq 6 keeps state 2, while seq 5 now shows 3.
        assertTrue(priv, priv.matches(".*\"t6\",\"isFromMe\":\"false\",\"timestamp\":1006,\"state\":\"2\".*\"t5\",[^}]*\"state\":\"3\".*"));

        // Another user's database is another file and holds none of it.
        assertEquals("[]", ret(c -> m.queryChatMsg("u2", "g1", 0, 20, "false", c)));
        // u2 was only queried, yet its file exists, so a query alone creates the database.
        assertTrue(MainApplication.getInstance().getDatabasePath("u1database.db").exists());
        assertTrue(MainApplication.getInstance().getDatabasePath("u2database.db").exists());
    }

    @Test
    public void chatRoomsAreInsertedUpdatedAndDeletedWithTheirMessages() {
        String r1 = "{\"roomId\":\"p9\",\"roomName\":\"Ann\",\"isprivate\":\"true\",\"text\":\"hi\",\"lastMsgTime\":5}";
        String r2 = "{\"roomId\":\"g9\",\"roomName\":\"Team\",\"isprivate\":\"false\",\"battleId\":\"7\",\"lastMsgTime\":6}";
        assertEquals(true, ret(c -> m.updateOrInsertChatRoom("u3", "p9", r1, c)));
        assertEquals(true, ret(c -> m.updateOrInsertChatRoom("u3", "g9", r2, c)));
        // Same p9 again, now with text bye and lastMsgTime 8. The list below still has two rooms,
        // so the row is updated.
        assertEquals(true, ret(c -> m.updateOrInsertChatRoom("u3", "p9", r1.replace("hi", "bye").replace(":5", ":8"), c)));
        // Each room gives back only the keys it was stored with.
        assertEquals("[{\"lastMsgTime\":8,\"roomId\":\"p9\",\"roomName\":\"Ann\",\"isprivate\":\"true\",\"text\":\"bye\"},"
                + "{\"lastMsgTime\":6,\"roomId\":\"g9\",\"roomName\":\"Team\",\"isprivate\":\"false\",\"battleId\":\"7\"}]",
                ret(c -> m.getChatList("u3", c)));

        ret(c -> m.insertChatMsg("u3", msg(1, "p9", "true"), true, c));
        ret(c -> m.insertChatMsg("u3", msg(2, "g9", "true"), false, c));
        // Deleting p9 empties its history while g9's message survives. Deleting a room that was
        // never stored still reports true.
        assertEquals(true, ret(c -> m.deleteChat("u3", "p9", true, c)));
        assertEquals("[]", ret(c -> m.queryChatMsg("u3", "p9", 0, 20, "true", c)));
        assertTrue(((String) ret(c -> m.queryChatMsg("u3", "g9", 0, 20, "false", c))).contains("\"seq\":2"));
        assertEquals(true, ret(c -> m.deleteChat("u3", "g9", false, c)));
        assertEquals("[]", ret(c -> m.queryChatMsg("u3", "g9", 0, 20, "false", c)));
        assertEquals(true, ret(c -> m.deleteChat("u3", "nope", false, c)));
        assertEquals("[]", ret(c -> m.getChatList("u3", c)));
    }

    @Test
    public void systemMessagesArePagedNewestFirst() {
        for (long seq = 1; seq <= 3; seq++) {
            String s = "{\"msgType\":9,\"seq\":" + seq + ",\"sender\":\"sys\",\"recver\":\"u4\",\"msg\":\"m" + seq
                    + "\",\"action\":\"a\",\"timestamp\":" + (100 + seq) + "}";
            assertEquals(true, ret(c -> m.insertSystemMsg("u4", s, c)));
        }
        // Arguments are user, page index and page size; page 0 of size 2 gives seq 3 then 2.
        assertEquals("[{\"msgType\":9,\"seq\":3,\"sender\":\"sys\",\"recver\":\"u4\",\"msg\":\"m3\",\"action\":\"a\",\"timestamp\":103},"
                + "{\"msgType\":9,\"seq\":2,\"sender\":\"sys\",\"recver\":\"u4\",\"msg\":\"m2\",\"action\":\"a\",\"timestamp\":102}]",
                ret(c -> m.querySystemMsg("u4", 0, 2, c)));
        assertTrue(((String) ret(c -> m.querySystemMsg("u4", 1, 2, c))).matches("\\[\\{[^}]*\"seq\":1,[^}]*}]"));
        assertEquals("[]", ret(c -> m.querySystemMsg("u4", 2, 2, c)));
    }

    @Test
    public void olderDatabaseIsUpgradedWithStateColumnsAndPushTable() {
        // Lays out user old's file by hand: private and groupchat without a state column, and no
        // push_message table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(MainApplication.getInstance().getDatabasePath("olddatabase.db"), null);
        for (String t : new String[]{"private", "groupchat"}) {
            old.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,fromName TEXT,fromId TEXT,seq INTEGER,roomId TEXT,"
                    + "roomName TEXT,text TEXT,headUrl TEXT,contentType TEXT,isread TEXT,isFromMe TEXT,timestamp INTEGER)");
        }
        old.execSQL("CREATE TABLE room_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,lastMsgTime INTEGER,roomId TEXT,roomName TEXT,"
                + "isprivate TEXT,admin TEXT,adminUid TEXT,number TEXT,text TEXT,headUrl TEXT,isNewMessage TEXT,battleId TEXT)");
        // Stored as version 2. The checks below show that opening it through the module adds state
        // to the message tables and to room_list, and creates push_message.
        old.setVersion(2);
        old.close();

        ret(c -> m.insertChatMsg("old", msg(1, "g1", "true"), false, c));
        ret(c -> m.insertChatMsg("old", msg(2, "p1", "true"), true, c));
        ret(c -> m.updateOrInsertChatRoom("old", "g1", "{\"roomId\":\"g1\",\"state\":\"1\"}", c));
        assertTrue(((String) ret(c -> m.queryChatMsg("old", "g1", 0, 20, "false", c))).contains("\"state\":\"2\""));
        assertTrue(((String) ret(c -> m.queryChatMsg("old", "p1", 0, 20, "true", c))).contains("\"state\":\"2\""));
        // The missing lastMsgTime comes back as 0.
        assertEquals("[{\"lastMsgTime\":0,\"roomId\":\"g1\",\"state\":\"1\"}]", ret(c -> m.getChatList("old", c)));
        assertTrue(MQDBHelper.getInstance("old").getWritableDatabase(MQDBHelper.DB_PWD)
                .rawQuery("SELECT * FROM push_message", new String[]{}).getColumnCount() == 7);
    }
}
