/*
 * Tests for the new-uploads alerts. Switching alerts on through the page's bridge enqueues the
 * unique work "uploads", and switching them off cancels it and resets the cursor to 0. The other
 * tests call UploadsWorker.doWork directly against StandInSite, which keeps every upload it is
 * given and lists those newer than the cursor. Each test starts with the notification permission
 * granted, the channels made and the session cookie set.
 */
package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.UUID;

public class UploadsTest extends AppHarness {

    private ShadowNotificationManager nm;

    @Before
    public void allowed() {
        // Granted before each test so that the checks below can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notifier.channels(app);
        nm = shadowOf(app.getSystemService(NotificationManager.class));
        // StandInSite's /api/subs/new answers 403 to a request without an nb_s cookie, so each
        // test starts signed in.
        CookieManager.getInstance().setCookie(BuildConfig.ORIGIN, "nb_s=abc");
    }

    private ListenableWorker.Result check() {
        // Runnable::run as the task executor and a fresh id on every call make each check a
        // synchronous run on the test thread.
        return new UploadsWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void alertsOnScheduleTheCheckAndOffCancelsItAndForgetsTheCursor() throws Exception {
        startWorkManager();
        open();
        assertEquals(true, page().call("notif", true));
        assertEquals("on", page().call("notifState"));
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("uploads").get().get(0).getState());
        // A nonzero cursor, so that switching off can be seen to reset it to 0.
        Prefs.setSince(app, 5);
        assertEquals(true, page().call("notif", false));
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("uploads").get().get(0).getState());
        assertEquals(0, Prefs.since(app));

        open();
        page().call("notifTest");
        // The test alert posts asynchronously, so this polls for notification 7 for at most 50 ×
        // 50 ms = 2.5 s.
        for (int i = 0; i < 50 && nm.getNotification(7) == null; i++) Thread.sleep(50);
        assertEquals(app.getString(R.string.testTitle), nm.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theFirstCheckPrimesThenUpToFiveNewUploadsAlertOnce() throws Exception {
        Prefs.setNotifOn(app, true);
        // The cursor starts unset, so this run only records the site's clock. The two older
        // uploads that the site holds from its start raise no alert.
        assertEquals(ListenableWorker.Result.success(), check());
        long since = Prefs.since(app);
        assertTrue(since > 0);
        assertEquals(0, nm.size());

        // Each upload is dated one second past the cursor, and the site lists only uploads with
        // "at" > since, so all seven count as new. Upload 0 is a short.
        for (int i = 0; i < 7; i++) StandInSite.upload("new" + since + i, "Channel " + i, "Video " + i, i == 0, since + 1);
        assertEquals(ListenableWorker.Result.success(), check());
        // Seven new uploads give five alerts plus a summary, so 6 and not 8.
        assertEquals(6, nm.size());   // five alerts and their summary
        Notification first = nm.getNotification("new" + since + "0", 1);
        assertEquals("Channel 0", first.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(first.getLargeIcon());
        // A short opens the site's /shorts/ address for its id.
        assertEquals(BuildConfig.ORIGIN + "/shorts/new" + since + "0",
                shadowOf(first.contentIntent).getSavedIntent().getDataString());
        // All seven are recorded as seen, including the two that raised no alert.
        assertEquals(7, Prefs.seen(app).size());

        app.getSystemService(NotificationManager.class).cancelAll();
        // The site still lists the seven, but they are all seen, so nothing is posted again.
        assertEquals(ListenableWorker.Result.success(), check());
        assertEquals(0, nm.size());
    }

    @Test
    public void aFailedReplyRetriesAndNoCookieAsksNothing() {
        Prefs.setNotifOn(app, true);
        Prefs.setSince(app, 100);
        StandInSite.down = true;
        // A 503 from the site gives retry and leaves the cursor at 100.
        assertEquals(ListenableWorker.Result.retry(), check());
        assertEquals(100, Prefs.since(app));
        StandInSite.down = false;
        CookieManager.getInstance().removeAllCookies(null);
        int asked = StandInSite.hits("/api/subs/new");
        assertEquals(ListenableWorker.Result.success(), check());
        // Without the cookie the worker asks the site nothing, since the hit count is unchanged,
        // and still reports success.
        assertEquals(asked, StandInSite.hits("/api/subs/new"));
    }
}
