/*
 * Checks friend storage through ValrelixModule and BlackFriendDao, which share one friends table
 * per user, and battle storage through BattleListDao, reading callback results with
 * ChatStorageTest.ret. Inserts skip a uid or racingid already stored and keep the first copy.
 * Reads come back as JSON strings or BattleEntity objects.
 */
package com.dalretro.database;

import static com.dalretro.database.ChatStorageTest.ret;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalretro.AppStart;
import com.dalretro.database.dao.BattleListDao;
import com.dalretro.database.dao.BlackFriendDao;
import com.dalretro.database.entity.BattleEntity;
import com.dalretro.reactModule.ValrelixModule;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 20 and 22: friends through the Valrelix module, black friends and battles kept on the phone. */
@RunWith(RobolectricTestRunner.class)
public class FriendsBattlesTest {

    @Test
    public void friendsSkipKnownUidsAndArePaged() {
        AppStart.launch();
        ValrelixModule m = AppStart.reactContext().getNativeModule(ValrelixModule.class);
        // uid 1 comes twice in one batch; the first copy, named a, is the one kept.
        assertEquals(true, ret(c -> m.insertFriend("f", "[{\"uid\":1,\"name\":\"a\"},{\"uid\":2,\"name\":\"b\"},{\"uid\":1,\"name\":\"x\"}]", c)));
        assertEquals(true, ret(c -> m.insertFriend("f", "[{\"uid\":3,\"name\":\"c\",\"nickname\":\"C\"},{\"uid\":2,\"name\":\"y\"}]", c)));
        // Arguments are user, page index and page size. Friends come newest inserted first, so
        // uids 3, 2 and 1.
        assertEquals("[{\"uid\":3,\"name\":\"c\",\"nickname\":\"C\"},{\"uid\":2,\"name\":\"b\"}]", ret(c -> m.queryFriends("f", 0, 2, c)));
        assertEquals("[{\"uid\":1,\"name\":\"a\"}]", ret(c -> m.queryFriends("f", 1, 2, c)));
        // Answers are the strings "true" and "false", not booleans, and the uid is passed as text.
        assertEquals("true", ret(c -> m.queryFriendsSingle("f", "2", c)));
        assertEquals("false", ret(c -> m.queryFriendsSingle("f", "9", c)));
        m.deleteFriend("f", "2");
        m.deleteFriend("f", "9");
        assertEquals("false", ret(c -> m.queryFriendsSingle("f", "2", c)));

        // BlackFriendDao works on the same friends table.
        BlackFriendDao black = BlackFriendDao.getInstance();
        // Takes the JSON first and the user second, the reverse of the other calls. uid 1 is
        // already stored and is skipped.
        assertEquals(true, black.insertBlackFriend("[{\"uid\":7,\"name\":\"z\"},{\"uid\":1,\"name\":\"q\"}]", "f"));
        assertEquals(true, black.queryBlackFriendSingle("f", "7"));
        // uid 7 now heads the list, uid 1 keeps the name a, and uid 2 stays deleted.
        assertEquals("[{\"uid\":7,\"name\":\"z\"},{\"uid\":3,\"name\":\"c\",\"nickname\":\"C\"},{\"uid\":1,\"name\":\"a\"}]",
                ret(c -> m.queryFriends("f", 0, 20, c)));
        assertEquals(true, black.deleteBlackFriend("f", "7"));
        assertEquals(false, black.queryBlackFriendSingle("f", "7"));
    }

    @Test
    public void battlesSkipKnownRacingIdsAndKeepTheirFlags() {
        AppStart.launch();
        BattleListDao dao = BattleListDao.getInstance();
        Gson gson = new Gson();
        assertEquals(true, dao.insertBattle("b", "[{\"racingid\":5,\"racingname\":\"Cup\",\"roomid\":50,\"racetype\":1,\"distance\":800},"
                + "{\"racingid\":6,\"racingname\":\"Sprint\",\"roomid\":60,\"racetype\":2,\"distance\":200}]"));
        // racingid 5 again, named Other, is skipped; 7 comes in with only a name.
        assertEquals(true, dao.insertBattle("b", "[{\"racingid\":5,\"racingname\":\"Other\"},{\"racingid\":7,\"racingname\":\"Night\"}]"));
        dao.updateHasDown("b", 5, "true");
        dao.updateHasSync("b", 5, "yes");
        // An unknown racingid changes nothing and throws nothing.
        dao.updateHasSync("b", 99, "yes");
        // Battles come back in insertion order, and numeric fields not given read as 0. hadDown
        // and hasSync appear only on 5 because Gson omits null fields.
        assertEquals("[{\"racingid\":5,\"racingname\":\"Cup\",\"roomid\":50,\"racetype\":1,\"distance\":800,\"hadDown\":\"true\",\"hasSync\":\"yes\"},"
                + "{\"racingid\":6,\"racingname\":\"Sprint\",\"roomid\":60,\"racetype\":2,\"distance\":200},"
                + "{\"racingid\":7,\"racingname\":\"Night\",\"roomid\":0,\"racetype\":0,\"distance\":0}]", gson.toJson(dao.queryBattles("b")));
        assertEquals("Sprint", dao.queryBattleById("b", 6).racingname);
        // An unknown id gives an empty entity rather than null.
        BattleEntity unknown = dao.queryBattleById("b", 99);
        assertEquals(0, unknown.racingid);
        assertNull(unknown.racingname);
    }
}
