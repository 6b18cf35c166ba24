/*
 * Exercises the updater against the local backend. On launch, a newer version brings up a confirm
 * dialog, and confirming downloads the package and starts the installer. A second test drives
 * UpdateService directly through its messages with a recording UpdateNotifier. It covers a version
 * that is not newer and a file whose size differs from the one the check gives. In both cases the
 * service checks again after ten minutes, which the test reaches by moving the clock.
 */
package com.dalretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.dalretro.backend.BackendServer;
import com.dalretro.updater.UpdateNotifier;
import com.dalretro.updater.UpdateParam;
import com.dalretro.updater.UpdateService;
import com.dalretro.updater.UpdaterNt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This field is shared by both tests and never cleared, so request counts include the other
     * test's requests.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @Test
    public void newVersionAsksThenDownloadsAndHandsTheFileToTheInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        // The launch runs the update check itself; the test only waits for the dialog it produces.
        assertTrue(CarSide.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.1: faster track upload", shadowOf(ask).getMessage());

        // Confirming starts the download. The first activity started afterwards must be the
        // installer, and by then the file holds all 101 bytes.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] installer = new Intent[1];
        assertTrue(CarSide.idleUntil(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        File apk = new File(app.getExternalFilesDir(null), "update/dalretro-101.apk");
        assertEquals(101, apk.length());
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The data is the FileProvider content URI under authority com.dalretro.update, not a file
        // path.
        assertEquals(FileProvider.getUriForFile(app, "com.dalretro.update", apk), installer[0].getData());
    }

    @Test
    public void versionNotNewerOrWrongSizeInstallsNothingAndChecksAgainLater() {
        List<UpdaterNt> asked = new ArrayList<>();
        List<UpdaterNt> downloaded = new ArrayList<>();
        // Records each callback, telling an offered version apart from a file handed on for
        // installing.
        UpdateNotifier notifier = new UpdateNotifier() {
            @Override
            public void onNewUpdateVersion(UpdaterNt updaterNt) {
                asked.add(updaterNt);
            }

            @Override
            public void onNewUpdateFile(UpdaterNt updaterNt) {
                downloaded.add(updaterNt);
            }
        };

        // the backend's version 101 is this version: nothing asked, the next check in 10 minutes
        String check = backend.baseUrl() + "update/check";
        startUpdate(101, check, notifier);
        // Each poll moves the clock ten minutes ahead, so a second check request shows that the
        // service scheduled a retry.
        assertTrue(CarSide.idleUntil(() -> { CarSide.advance(600_000); return requests("/app/update/check") >= 2; }, 5000));
        assertTrue(asked.isEmpty());

        // a newer version whose file is not the size the check gives: asked, downloaded, not handed on
        long apkDownloads = requests("/app/update/dalretro-101.apk");
        UpdateService service = startUpdate(100, backend.baseUrl() + "update/check-badsize", notifier);
        assertTrue(CarSide.idleUntil(() -> asked.size() == 1, 5000));
        assertEquals(101, asked.get(0).version);
        // Answers the offer as a confirming dialog would, with no object.
        service.sendMessage(UpdateService.MSG_UPDATECONFIRM, 0, 0, null);
        assertTrue(CarSide.idleUntil(() -> { CarSide.advance(600_000); return requests("/app/update/check-badsize") >= 2; }, 5000));
        // Exactly one more download happens, yet onNewUpdateFile never fires because of the size
        // mismatch.
        assertEquals(apkDownloads + 1, requests("/app/update/dalretro-101.apk"));
        assertTrue(downloaded.isEmpty());
    }

    /**
     * Creates the service and sends MSG_STARTUPDATE with the param as its object. The instance is
     * returned so the test can send later messages to it.
     */
    private static UpdateService startUpdate(int thisVersion, String url, UpdateNotifier notifier) {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        UpdateParam param = new UpdateParam();
        param.thisVersion = thisVersion;
        param.queryUpdateUrl = url;
        param.updateNotifier = notifier;
        service.sendMessage(UpdateService.MSG_STARTUPDATE, 0, 0, param);
        return service;
    }

    /**
     * Counts by exact URI, query included.
     */
    private static long requests(String uri) {
        return backend.requests.stream().filter(r -> r.uri.equals(uri)).count();
    }
}
