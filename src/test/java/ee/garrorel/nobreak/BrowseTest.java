package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

public class BrowseTest extends AppHarness {

    private final List<List<MediaItem>> loads = new ArrayList<>();

    /** A car's media browser, bound to the service the way Android binds it. */
    private MediaBrowserCompat car(ServiceController<PlaybackService> s) {
        ComponentName cn = new ComponentName(app, PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(cn,
                s.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat b = new MediaBrowserCompat(app, cn, new MediaBrowserCompat.ConnectionCallback(), null);
        b.connect();
        settle(0.5);
        return b;
    }

    private void subscribe(MediaBrowserCompat b, String parent) {
        b.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String p, List<MediaItem> children) { loads.add(children); }
        });
        settle(1);
    }

    @Test
    public void aCarBrowsesAndSearchesThePagesLibrary() {
        ServiceController<PlaybackService> s = service();
        MediaBrowserCompat b = car(s);
        assertTrue(b.isConnected());
        assertTrue(b.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertTrue(s.get().carBound());
        assertEquals(true, page().call("car"));

        subscribe(b, b.getRoot());
        List<MediaItem> root = loads.get(0);
        assertEquals(4, root.size());
        assertTrue(root.get(0).isBrowsable());
        assertEquals("android.resource://ee.garrorel.nobreak/drawable/ic_auto_home",
                root.get(0).getDescription().getIconUri().toString());

        subscribe(b, "home");
        MediaItem first = loads.get(1).get(0);
        assertTrue(first.isPlayable());
        assertEquals("New", first.getDescription().getExtras().getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));
        assertEquals(ArtProvider.uri("https://i.ytimg.com/vi/t1/hqdefault.jpg"), first.getDescription().getIconUri());

        List<MediaItem> found = new ArrayList<>();
        b.search("mix", null, new MediaBrowserCompat.SearchCallback() {
            @Override public void onSearchResult(String q, Bundle extras, List<MediaItem> items) { found.addAll(items); }
        });
        settle(1);
        assertEquals(2, found.size());

        // the page's "changed" reloads the list
        page().call("autoChanged", "home");
        settle(1);
        assertEquals(3, loads.size());
    }

    @Test
    public void whileThePageIsNotReadyTheCacheAnswers() {
        ServiceController<PlaybackService> s = service();
        MediaBrowserCompat b = car(s);
        subscribe(b, "mixes");
        assertEquals(2, loads.get(0).size());
        b.unsubscribe("mixes");

        WebHost.get(app).destroy();
        page().answers = false;
        subscribe(b, "mixes");
        assertEquals(2, loads.get(1).size());
        settle(16);
        assertEquals(2, loads.size());
    }
}
