package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaybackTest extends AppHarness {

    /**
     * Set by playing() so tests can later drive the activity's lifecycle.
     */
    private ServiceController<PlaybackService> s;
    private ActivityController<MainActivity> a;

    private PlaybackService playing(String id) throws Exception {
        a = open();
        s = service();
        controls(s.get()).onPlayFromMediaId(id, null);
        settle(1);
        // Passes the service's pending starts to it through deliverStarts before it is returned.
        deliverStarts(s);
        return s.get();
    }

    @Test
    public void thePagesPlaybackReachesTheSessionAndTheNotification() throws Exception {
        PlaybackService svc = playing("t1");
        PlaybackStateCompat st = state(svc);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, st.getState());
        assertEquals(Arrays.asList("ee.garrorel.nobreak.LIKE", "ee.garrorel.nobreak.DISLIKE", "ee.garrorel.nobreak.SHUFFLE",
                "ee.garrorel.nobreak.REPEAT", "ee.garrorel.nobreak.RADIO"), customActions(st));
        assertEquals(0, st.getActiveQueueItemId());
        assertEquals("Morning Tune", meta(svc).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The queue is read through the session's internal fields; the page's queue has four
        // items.
        assertEquals(4, ((List<?>) field(field(field(svc, "session"), "mImpl"), "mQueue")).size());

        // Artwork arrives asynchronously, so the test polls up to 50 times at 100 ms before
        // checking it.
        for (int i = 0; i < 50 && svc.art() == null; i++) { Thread.sleep(100); settle(0.1); }
        assertNotNull(meta(svc).getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Morning Tune", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(n.getLargeIcon());
        // Three actions, with Pause at index 1 while playing.
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), titles(n));

        // The pause action sends pause to the page and moves the session to paused.
        n.actions[1].actionIntent.send();
        settle(0.5);
        assertEquals("pause", page().actions.get(page().actions.size() - 1));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(svc).getState());

        // swiped away: playback stops
        n.deleteIntent.send();
        // Swiping the notification away sends stop, resets the state to none and removes
        // notification 1.
        settle(0.5);
        assertEquals("stop", page().actions.get(page().actions.size() - 1));
        assertEquals(PlaybackStateCompat.STATE_NONE, state(svc).getState());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void closingTheScreenWhilePausedEndsTheService() throws Exception {
        PlaybackService svc = playing("t2");
        controls(svc).onPause();
        settle(0.5);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(1));
        // Destroying the activity while paused resets the state to none, removes the notification
        // and stops the service itself.
        a.pause().stop().destroy();
        assertEquals(PlaybackStateCompat.STATE_NONE, state(svc).getState());
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void unpluggedHeadphonesPauseAndTheLocksFollowPlayback() throws Exception {
        playing("t2");
        // The wake lock is held while playing and released after the noisy pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The broadcast is limited to the app's own package so the registered receiver gets it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.getPackageName()));
        settle(0.5);
        assertEquals("pause", page().actions.get(0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sessionControlsBecomePageCommands() throws Exception {
        PlaybackService svc = playing("t1");
        MediaSessionCompat.Callback c = controls(svc);
        c.onPause();
        c.onPlay();
        c.onSkipToNext();
        c.onSkipToPrevious();
        c.onSeekTo(90500);
        c.onFastForward();
        c.onRewind();
        c.onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_GROUP);
        c.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        c.onCustomAction("ee.garrorel.nobreak.LIKE", null);
        c.onCustomAction("ee.garrorel.nobreak.REPEAT", null);
        c.onSkipToQueueItem(2);
        c.onCustomAction("ee.garrorel.nobreak.DISLIKE", null);
        settle(0.5);
        // Numbers reach the page as doubles: a seek to 90500 ms becomes 90.5, fast forward and
        // rewind become steps of plus and minus 10, custom actions carry -1, and queue item 2
        // carries 2.0.
        assertEquals(Arrays.asList("pause", "play", "next", "prev", "seekto 90.5", "seekby 10.0", "seekby -10.0",
                "shuffle 1.0", "repeat 2.0", "like -1.0", "repeat -1.0", "queueitem 2.0", "dislike -1.0"), page().actions);
        // Skipping to queue item 2 makes Old Favourite the current title.
        assertEquals("Old Favourite", meta(svc).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The custom action icons follow the repeat, shuffle and dislike commands sent above.
        assertEquals(R.drawable.ic_auto_repeat, state(svc).getCustomActions().get(3).getIcon());
        assertEquals(R.drawable.ic_auto_shuffle_on, state(svc).getCustomActions().get(2).getIcon());
        assertEquals(R.drawable.ic_auto_disliked, state(svc).getCustomActions().get(1).getIcon());

        // A search plays the page's matching result.
        c.onPlayFromSearch("rain", null);
        settle(1);
        assertEquals("Rain Mix", meta(svc).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        c.onStop();
        settle(0.5);
        assertEquals("stop", page().actions.get(page().actions.size() - 1));
    }

    @Test
    public void aCarRequestShowsBufferingUntilThePageReports() throws Exception {
        open();
        PlaybackService svc = service().get();
        // With nothing loaded yet, play shows buffering at once and switches to playing once the
        // page reports, with the page's first track.
        controls(svc).onPlay();
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state(svc).getState());
        settle(1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(svc).getState());
        assertEquals("Morning Tune", svc.title());
    }

    @Test
    public void noAnswerAPageErrorOrStuckBufferingShowAnError() throws Exception {
        open();
        PlaybackService svc = service().get();
        // With the page silent, the session gives up after 26 seconds and shows carNoAnswer.
        page().answers = false;
        controls(svc).onPlayFromMediaId("t1", null);
        settle(26);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state(svc).getState());
        assertEquals(app.getString(R.string.carNoAnswer), state(svc).getErrorMessage().toString());

        page().answers = true;
        // An unknown id returns the page's own error text as the error message.
        controls(svc).onPlayFromMediaId("nothing", null);
        settle(1);
        assertEquals("No such track", state(svc).getErrorMessage().toString());

        controls(svc).onPlayFromMediaId("t3", null);
        settle(1);
        // A buffering report that never ends turns into an error with carStuck after 31 seconds.
        page().call("playback", "{\"state\":\"buffering\",\"position\":5}");
        settle(31);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state(svc).getState());
        assertEquals(app.getString(R.string.carStuck), state(svc).getErrorMessage().toString());
        // further buffering reports do not undo the failure
        page().call("playback", "{\"state\":\"buffering\",\"position\":5}");
        // Another buffering report does not bring the session out of the error state.
        settle(0.5);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state(svc).getState());
    }

    /**
     * Collects the action names of the custom actions in their order, for comparing with an
     * expected list.
     */
    private static List<String> customActions(PlaybackStateCompat st) {
        List<String> out = new ArrayList<>();
        for (PlaybackStateCompat.CustomAction a : st.getCustomActions()) out.add(a.getAction());
        return out;
    }

    /**
     * Collects the notification action titles in their order.
     */
    private static List<String> titles(Notification n) {
        List<String> out = new ArrayList<>();
        for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }
}
