package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RulesTest extends AppHarness {

    private PlaybackService svc;

    private PlaybackStateCompat report(String json) throws Exception {
        page().call("playback", json);
        settle(0.2);
        return state(svc);
    }

    @Test
    public void publishedActionsAndStatesFollowThePagesReports() throws Exception {
        open();
        svc = service().get();
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH, state(svc).getActions());
        page().call("media", "{\"id\":\"x\",\"title\":\"X\"}");
        long actions = report("{\"state\":\"paused\",\"seek\":false,\"prev\":false}").getActions();
        assertEquals(0, actions & (PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        assertTrue((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);

        // an error shows only while nothing plays
        assertEquals(PlaybackStateCompat.STATE_ERROR, report("{\"state\":\"paused\",\"error\":\"Oops\"}").getState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, report("{\"state\":\"playing\",\"error\":\"Oops\"}").getState());
        assertNull(state(svc).getErrorMessage());
        PlaybackStateCompat gaveUp = report("{\"state\":\"none\",\"error\":\"Gone\"}");
        assertEquals(PlaybackStateCompat.STATE_ERROR, gaveUp.getState());
        assertEquals("Gone", gaveUp.getErrorMessage().toString());
        report("{\"state\":\"playing\"}");
        assertEquals(PlaybackStateCompat.STATE_NONE, report("{\"state\":\"none\"}").getState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void browseItemsNeedAnIdAndOnlyKnownIconNames() throws Exception {
        svc = service().get();
        java.lang.reflect.Method items = PlaybackService.class.getDeclaredMethod("items", String.class);
        items.setAccessible(true);
        List<android.support.v4.media.MediaBrowserCompat.MediaItem> got = (List<android.support.v4.media.MediaBrowserCompat.MediaItem>)
                items.invoke(svc, "[{\"title\":\"no id\"},{\"id\":\"a\",\"icon\":\"Home\"},{\"id\":\"b\",\"icon\":\"nope\"},7]");
        assertEquals(2, got.size());
        assertNull(got.get(0).getDescription().getIconUri());
        assertNull(got.get(1).getDescription().getIconUri());
        assertNull(items.invoke(svc, "{}"));
    }

    @Test
    public void theLoanRulesAndTheRequestsDeadline() {
        open();
        WebHost host = WebHost.get(app);
        FrameLayout first = new FrameLayout(app), second = new FrameLayout(app);
        WebHost.CarHolder a = () -> { }, b = () -> { };
        assertFalse(host.lend(a, first));   // the phone was just touched
        settle(4.1);
        assertTrue(host.lend(a, first));
        assertTrue(host.lend(b, second));
        host.reclaim(a);   // a stale holder
        settle(1);
        assertSame(second, web().getParent());

        List<String> answers = new ArrayList<>();
        page().answers = false;
        host.ask("browse", "root", 1000, answers::add);
        settle(1.5);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        assertEquals("\"a\\\"b\\\\c\\u000a\\u20ac\"", WebHost.json("a\"b\\c\n\u20ac"));
    }

    @Test
    public void notificationPicturesAreFetchedOverHttpsOnly() {
        assertNull(Notifier.fetch("http://i.ytimg.com/vi/p/hqdefault.jpg", 100));
        assertEquals(0, StandInSite.hits("/vi/p/hqdefault.jpg"));
        assertTrue(Notifier.fetch("https://i.ytimg.com/vi/p/hqdefault.jpg", 100) != null);
    }
}
