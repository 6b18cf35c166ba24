/*
 * Drives three network jobs of the app against a local backend, then checks what each leaves
 * behind (stored friends, a filled list, a released latch, a hidden dialog, a stopped service) and
 * the requests the backend logged. The backend is started once for the class, and its request log
 * is never cleared. Assertions therefore count only URIs or methods that a single test produces.
 * Each test launches the app first and waits through CarSide.idleUntil with a 5000 ms limit.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalretro.backend.BackendServer;
import com.dalretro.dalrelia.UploadLocationService;
import com.dalretro.database.dao.FriendDao;
import com.dalretro.database.entity.FriendEntity;
import com.dalretro.reactModule.BlueToothModule;
import com.dalretro.thread.GameRankBean;
import com.dalretro.thread.GetGamesRank;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * This field is shared by every test and by the requests helper, so its log also holds
     * requests from earlier tests.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @Test
    public void backendFriendsAreStoredOnceAndTheRequestCarriesTheToken() {
        AppStart.launch();
        FriendDao dao = FriendDao.getInstance();
        // Seeds user 42's local friends with Ben (uid 1002), so the refresh must end with exactly
        // two rows, with the backend's uid 1001, Anna, first.
        dao.insertFriend("[{\"uid\":1002,\"name\":\"ben\",\"nickname\":\"Ben\"}]", "42");

        dao.refreshFriendFromNetWork("tk-abc", "42");
        // The refresh runs asynchronously. Waiting for at least two rows and then asserting
        // exactly two makes a third, duplicated row fail.
        assertTrue(CarSide.idleUntil(() -> dao.queryFriend("42", 0, 20).size() >= 2, 5000));
        List<FriendEntity> friends = dao.queryFriend("42", 0, 20);
        assertEquals(2, friends.size());
        assertEquals(1001, friends.get(0).uid);
        assertEquals("Anna", friends.get(0).nickname);
        // The refresh issues exactly one list request, with limit 1000, offset 0 and the token in
        // the query string.
        assertEquals(1, requests("/app/friend/list?limit=1000&offset=0&token=tk-abc"));
        // the progress shown on the screen while the request ran is hidden at its end
        assertTrue(CarSide.idleUntil(() -> progress() != null && !progress().isShowing(), 5000));
    }

    @Test
    public void raceAchievementsAreAddedAndAnUnknownRaceIsReportedLeavingTheListEmptyAndReleasingTheLatch() {
        AppStart.launch();
        ReactApplicationContext context = (ReactApplicationContext) AppStart.reactContext();
        List<GameRankBean.AchievementsBean> achievements = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // GetGamesRank is a thread that gets the game id, token, latch, context and the list to
        // fill. The test waits on the latch rather than joining the thread.
        new GetGamesRank(7, "tk-rank", done, context, achievements).start();
        assertTrue(CarSide.idleUntil(() -> done.getCount() == 0, 5000));
        assertEquals(1, requests("/app/game/rank/7?token=tk-rank"));
        assertEquals(2, achievements.size());
        assertEquals("Ben", achievements.get(1).nickname);
        assertEquals(5375, achievements.get(1).achievement);

        List<GameRankBean.AchievementsBean> none = new ArrayList<>();
        CountDownLatch unknown = new CountDownLatch(1);
        // The backend has no ranking for game 99, so this request fails with a 404.
        new GetGamesRank(99, "tok", unknown, context, none).start();
        assertTrue(CarSide.idleUntil(() -> !ShadowLog.getLogsForTag("DefaultObserver").isEmpty(), 5000));
        assertTrue(ShadowLog.getLogsForTag("DefaultObserver").get(0).throwable.getMessage().contains("404"));
        assertTrue(none.isEmpty());
        // the failed request still counts the latch down, so a caller awaiting it goes on
        assertTrue(CarSide.idleUntil(() -> unknown.getCount() == 0, 5000));
    }

    @Test
    public void uploadRecentlySendsTheLastKnownLocationWithTheTokenAndNothingWithoutOne() {
        AppStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        BlueToothModule module = AppStart.reactContext().getNativeModule(BlueToothModule.class);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // No last known location is set yet, so this run sends no POST even though the service
        // runs until it stops itself.
        module.uploadRecently("tok-none");
        runUploadService(app);
        assertEquals(0, requests("POST"));

        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 52.5, 13.25));
        module.uploadRecently("tok-net");
        runUploadService(app);
        // The network fix is still set, yet this run uploads the GPS coordinates, so GPS is used
        // when both fixes exist.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 48.125, 11.5));
        module.uploadRecently("tok-gps");
        runUploadService(app);
        List<String> uploads = new ArrayList<>();
        // Collects each POST as URI plus body, in arrival order. The token travels in the body as
        // accesstoken, while the query's token parameter stays empty.
        backend.requests.stream().filter(r -> r.method.equals("POST")).forEach(r -> uploads.add(r.uri + " " + r.body));
        assertEquals(List.of("/app/location/upload?token= accesstoken=tok-net&latitude=52.5&longitude=13.25",
                "/app/location/upload?token= accesstoken=tok-gps&latitude=48.125&longitude=11.5"), uploads);
    }

    /**
     * Takes the intent that uploadRecently started, creates the service with it and delivers one
     * start command. It then waits until the service stops itself, which marks the upload as done.
     */
    private static void runUploadService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<UploadLocationService> service = Robolectric.buildService(UploadLocationService.class, intent).create().startCommand(0, 1);
        assertTrue(CarSide.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 5000));
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Returns the first ProgressDialog among all dialogs shown so far, or null before one appears.
     */
    private static Dialog progress() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().orElse(null);
    }

    /**
     * Matches either the full URI with its query or the method, so one helper counts a single
     * endpoint or every POST.
     */
    private static long requests(String methodOrUri) {
        return backend.requests.stream().filter(r -> r.uri.equals(methodOrUri) || r.method.equals(methodOrUri)).count();
    }
}
