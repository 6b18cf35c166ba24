/*
 * Checks two behaviours through the running app. First, ValrelixModule's alert sound obeys its
 * on/off setting; the test counts the plays recorded by the shadow of PlaySound's SoundPool and
 * reads callback results through ret. Second, pushes sent into MyPushIntentService: only bodies
 * with newMessage "yes" become rows in the signed-in user's push_message table, a body that is not
 * JSON logs one error, and no file named database.db appears.
 */
package com.dalretro;

import static com.dalretro.database.ChatStorageTest.ret;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.util.Log;

import com.dalretro.database.MQDBHelper;
import com.dalretro.playsound.PlaySound;
import com.dalretro.reactModule.ValrelixModule;
import com.dalretro.updater.MyPushIntentService;
import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 21, the alert sound setting, and job 24, a push stored in push_message. */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundPushTest {

    /**
     * The toggle is checked in both directions, and each change must also show its toast.
     */
    @Test
    public void alertSoundPlaysOnlyWhileTheSettingIsOn() {
        AppStart.launch();
        ValrelixModule m = AppStart.reactContext().getNativeModule(ValrelixModule.class);
        // Reads the shadow's list of played sounds straight from PlaySound's private pool field,
        // so every play the module really makes adds one entry.
        List<?> played = ReflectionHelpers.getField(
                shadowOf((SoundPool) ReflectionHelpers.getField(PlaySound.getInstance(), "pool")), "playedSounds");
        // Unset, the setting is on both for the UI and for the sound.
        assertEquals(true, ret(c -> m.getPlaySound(c)));
        // With the sound on, the play is recorded: the count is 1.
        m.playSound();
        assertEquals(1, played.size());

        // setPlaySound takes no value and flips the setting, returning the new state; here on
        // becomes off.
        assertEquals(false, ret(c -> m.setPlaySound(c)));
        assertEquals("Message alert sound off", ShadowToast.getTextOfLatestToast());
        assertEquals(false, ret(c -> m.getPlaySound(c)));
        // While the sound is off, the play is dropped and the count stays at 1.
        m.playSound();
        assertEquals(1, played.size());

        assertEquals(true, ret(c -> m.setPlaySound(c)));
        assertEquals("Message alert sound on", ShadowToast.getTextOfLatestToast());
        assertEquals(true, ret(c -> m.getPlaySound(c)));
        // Back on, the second play is recorded: the count is 2.
        m.playSound();
        assertEquals(2, played.size());
    }

    /**
     * Starts MyPushIntentService once with the given text in the extra "body", the way a delivered
     * push arrives.
     */
    static void push(String body) {
        Intent intent = new Intent(MainApplication.getInstance(), MyPushIntentService.class).putExtra("body", body);
        Robolectric.buildService(MyPushIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds a custom push whose extra.param holds newMessage, title and the other stored fields;
     * the row below expects seq 170000123456, the same digits found inside msg_id.
     */
    static String body(String newMessage, String title) {
        return "{\"msg_id\":\"uuapp01170000123456xy\",\"display_type\":\"custom\",\"body\":{\"custom\":\"c\"},\"extra\":{"
                + "\"param\":{\"newMessage\":\"" + newMessage + "\",\"content\":\"Race tonight\",\"title\":\"" + title
                + "\",\"photo\":\"p.png\",\"open_url\":\"http://127.0.0.1/r\"},\"action\":{\"msgType\":4}}}";
    }

    @Test
    public void pushWithNewMessageIsStoredForTheUser() {
        AppStart.launch();
        // Rows go to this user's database, so the user id must be set before any push;
        // MQDBHelper.getInstance("pu") below opens the same database.
        PreferenceUtil.getInstance().putShareData(Constants.USERID, "pu");
        push(body("yes", "News"));
        // newMessage "no" must store nothing.
        push(body("no", "Skipped"));
        // A body that is not JSON must store nothing and log an error.
        push("not json");
        push(body("yes", "More"));

        Cursor rows = MQDBHelper.getInstance("pu").getWritableDatabase(MQDBHelper.DB_PWD)
                .rawQuery("SELECT photo, content, msgType, seq, title, url FROM push_message", new String[]{});
        StringBuilder stored = new StringBuilder();
        while (rows.moveToNext()) {
            // Six columns per row, joined by commas and closed by a semicolon, so row order and
            // every value are compared in one string.
            for (int i = 0; i < 6; i++) {
                stored.append(rows.getString(i)).append(i < 5 ? "," : ";");
            }
        }
        rows.close();
        // Only News and More are stored, in the order they were pushed.
        assertEquals("p.png,Race tonight,4,170000123456,News,http://127.0.0.1/r;"
                + "p.png,Race tonight,4,170000123456,More,http://127.0.0.1/r;", stored.toString());
        // Exactly one error is logged, which comes from the body that is not JSON.
        assertEquals(1, ShadowLog.getLogsForTag("MyPushIntentService").stream().filter(l -> l.type == Log.ERROR).count());
        // Pushes must not create a database file named database.db.
        assertFalse(MainApplication.getInstance().getDatabasePath("database.db").exists());
    }
}
