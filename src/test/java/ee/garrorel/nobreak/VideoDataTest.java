/*
 * Tests how DeviceYouTube keeps and prefetches video data. StandInPage.fetch passes each request
 * to the app's WebViewClient.shouldInterceptRequest. StandInSite serves the requested byte ranges
 * and counts hits per path and id. The kept maps are static, so they are cleared before each test.
 * Prefetches run on the static bg executor, so a test waits on it before counting hits.
 * DeviceYouTube.held() gives running totals, so a test compares against a snapshot.
 */
package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Test;

public class VideoDataTest extends AppHarness {

    /**
     * googlevideo.com is one of the hosts that StandInSite serves.
     */
    private static final String HOST = "https://rr1---sn.googlevideo.com";

    /**
     * readAllBytes consumes the stream, so a response can be measured only once.
     */
    private static int length(WebResourceResponse r) throws Exception { return r.getData().readAllBytes().length; }

    // Waits until the ranges asked ahead have arrived.
    private static void drain() throws Exception {
        // bg is private and static, so it is reached by reflection.
        java.lang.reflect.Field bg = DeviceYouTube.class.getDeclaredField("bg");
        bg.setAccessible(true);
        ((java.util.concurrent.ExecutorService) bg.get(null)).submit(() -> { }).get();
    }

    @Before
    public void forget() throws Exception {
        // These static maps outlive a test in the same JVM; without clearing, earlier tests' data
        // would be served.
        for (String kind : new String[] {"ahead", "heads", "lists"}) {
            java.lang.reflect.Field f = DeviceYouTube.class.getDeclaredField(kind);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        }
    }

    @Test
    public void thePagesVideoDataIsKeptAndFetchedAhead() throws Exception {
        open();
        StandInPage p = page();
        // held() totals carry over from earlier tests, so only the differences from this snapshot
        // are checked.
        long[] before = DeviceYouTube.held();
        String stream = HOST + "/videoplayback?id=v1&mime=video%2Fmp4";
        // The range is in the query and there is no Range header, so the answer is a plain 200.
        WebResourceResponse head = p.fetch(stream + "&range=0-999", null);
        assertEquals(200, head.getStatusCode());
        assertEquals("video/mp4", head.getMimeType());
        assertEquals(BuildConfig.ORIGIN, head.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(1000, length(head));
        drain();
        // The same range again is served from the kept head without a new hit.
        assertEquals(1000, length(p.fetch(stream + "&range=0-999", null)));
        drain();
        assertEquals(2, StandInSite.hits("/videoplayback#v1"));   // the head once, the next range ahead
        assertEquals(before[0] + 1, DeviceYouTube.held()[0]);

        // Range 1000-1999 comes from the copy fetched ahead, and only 2000-2999 goes to the site.
        assertEquals(1000, length(p.fetch(stream + "&range=1000-1999", null)));
        drain();
        assertEquals(3, StandInSite.hits("/videoplayback#v1"));   // only the range after it

        // With a Range header the answer is 206.
        WebResourceResponse ranged = p.fetch(HOST + "/videoplayback?id=v2", "bytes=0-499");
        assertEquals(206, ranged.getStatusCode());
        // The total shows as "*" rather than the site's own length.
        assertEquals("bytes 0-499/*", ranged.getResponseHeaders().get("Content-Range"));

        String list = HOST + "/api/manifest/dash/id/v1";
        p.fetch(list, null);
        // The second fetch of the manifest comes from the kept copy. Index 5 grows by exactly the
        // manifest's length.
        assertEquals(length(p.fetch(list, null)), DeviceYouTube.held()[5] - before[5]);
        assertEquals(1, StandInSite.hits("/api/manifest/dash/id/v1"));
        long[] held = DeviceYouTube.held();
        // Two heads are kept: v1's 1000 bytes plus v2's 500 bytes make the 1500 at index 3.
        assertEquals(2, held[2] - before[2]);
        assertEquals(1500, held[3] - before[3]);
        assertTrue(MemLog.text("test", new long[] {1, 1, 1, 1, 1}, 0, 0, 0, -1, held, 1)
                .contains("kept for videos: " + held[0] + " ahead"));

        // null means the app leaves the request to the WebView. That holds for pictures and for a
        // stream request with no range at all.
        assertNull(p.fetch("https://i.ytimg.com/vi/x/hqdefault.jpg", null));
        assertNull(p.fetch(HOST + "/videoplayback?id=v3", null));
    }

    @Test
    public void aRangeIsAskedAtThePagesOwnAddress() throws Exception {
        open();
        // The id carries the encoded characters %23 and %2B. The hit is counted under the raw id,
        // so the app asked at the page's address as it was given.
        assertEquals(1000, length(page().fetch(HOST + "/videoplayback?id=j13%23g%2Bh&mime=video/mp4&range=0-999", null)));
        drain();
        assertEquals(2, StandInSite.hits("/videoplayback#j13%23g%2Bh"));   // the range, then the one ahead
    }

    @Test
    public void eachKindKeepsUnderItsCapDroppingTheOldest() throws Exception {
        open();
        StandInPage p = page();
        // Each range 0-1048575 is a whole 1 MiB stream, so 18 heads come to 18 MiB against a cap
        // of 16 heads and 16 MiB.
        for (int i = 0; i < 18; i++) p.fetch(HOST + "/videoplayback?id=big" + i + "&range=0-1048575", null);
        drain();
        long[] held = DeviceYouTube.held();
        assertTrue(held[3] <= 16L * 1024 * 1024);
        assertEquals(16, held[2]);
        p.fetch(HOST + "/videoplayback?id=big17&range=0-1048575", null);
        // big0 was the oldest and was dropped, so it goes to the site again. big17 is still kept.
        p.fetch(HOST + "/videoplayback?id=big0&range=0-1048575", null);
        drain();
        // each asked once more for the range past its end; only the oldest head again
        assertEquals(3, StandInSite.hits("/videoplayback#big17"));
        assertEquals(4, StandInSite.hits("/videoplayback#big0"));
    }
}
