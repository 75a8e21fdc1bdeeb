package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ArtTest extends AppHarness {

    @Before
    public void provider() throws Exception {
        // Android creates the manifest's provider; Robolectric does not.
        Robolectric.setupContentProvider(ArtProvider.class, "ee.garrorel.nobreak.art");
        set(ArtProvider.class, "trimmed", false);
    }

    private byte[] read(Uri u) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(u)) { return in.readAllBytes(); }
    }

    @Test
    public void aCoverIsFetchedOnceThenServedFromTheCache() throws Exception {
        Uri u = ArtProvider.uri("https://i.ytimg.com/vi/a1/hqdefault.jpg");
        assertEquals("ee.garrorel.nobreak.art", u.getAuthority());
        byte[] png = read(u);
        assertEquals('P', png[1]);
        assertEquals(png.length, read(u).length);
        assertEquals(1, StandInSite.hits("/vi/a1/hqdefault.jpg"));
    }

    @Test
    public void onlyAllowListedHttpsAddressesAreServed() throws Exception {
        assertNotNull(ArtProvider.uri("https://YT3.GGPHT.com/a=s88"));
        assertNotNull(ArtProvider.uri("https://lh3.googleusercontent.com/b"));
        for (String bad : new String[] {"http://i.ytimg.com/x.jpg", "https://i.ytimg.com:443/x.jpg",
                "https://me@i.ytimg.com/x.jpg", "https://ytimg.com/x.jpg", "https://i.ytimg.com.evil.example/x", ""}) {
            assertNull(bad, ArtProvider.uri(bad));
            Uri forged = Uri.parse("content://ee.garrorel.nobreak.art/"
                    + Base64.encodeToString(bad.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            try { read(forged); fail(bad); } catch (FileNotFoundException expected) { }
        }
        try {
            app.getContentResolver().openOutputStream(ArtProvider.uri("https://i.ytimg.com/vi/a2/default.jpg"));
            fail("written");
        } catch (FileNotFoundException expected) {
            assertEquals("read-only", expected.getMessage());
        }
    }

    @Test
    public void theFirstMissPrunesTheOldestHalf() throws Exception {
        File dir = new File(app.getCacheDir(), "art");
        dir.mkdirs();
        for (int i = 0; i < 601; i++) {
            File f = new File(dir, "old" + i);
            f.createNewFile();
            f.setLastModified(1_000_000L + i * 1000L);
        }
        read(ArtProvider.uri("https://i.ytimg.com/vi/a3/hqdefault.jpg"));
        assertEquals(302, dir.listFiles().length);
        assertNull(new File(dir, "old299").exists() ? "kept" : null);
        assertEquals(true, new File(dir, "old300").exists());
    }
}
