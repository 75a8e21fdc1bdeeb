package ee.garrorel.nobreak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The host's part for the tests: a fresh app, its screen and service started as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    Application app;

    @Before
    public void fresh() throws Exception {
        StandInSite.start();
        StandInSite.down = false;
        // The app's singletons outlive a test in the same sandbox.
        set(WebHost.class, "inst", null);
        set(PlaybackService.class, "live", null);
        app = ApplicationProvider.getApplicationContext();
    }

    ActivityController<MainActivity> open() {
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        settle(1);
        return a;
    }

    ServiceController<PlaybackService> service() {
        ServiceController<PlaybackService> s = Robolectric.buildService(PlaybackService.class).create();
        settle(1);
        return s;
    }

    /** WorkManager's start-up, as Android runs its manifest provider; its instance outlives a test. */
    void startWorkManager() throws Exception {
        set(WorkManagerImpl.class, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
        set(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "ee.garrorel.nobreak.androidx-startup");
    }

    WebView web() { return WebHost.get(app).web(); }

    StandInPage page() { return StandInPage.of(web()); }

    /** Lets the main thread run for the given seconds. */
    static void settle(double seconds) {
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Android delivers the starts the service asked for. */
    void deliverStarts(ServiceController<PlaybackService> s) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (PlaybackService.ACTION_START.equals(i.getAction())) s.withIntent(i).startCommand(0, 1);
        settle(0.5);
    }

    // The media session as Android holds it: its callback, state and metadata.
    static MediaSessionCompat.Callback controls(PlaybackService s) throws Exception {
        Object impl = field(field(s, "session"), "mImpl");
        return (MediaSessionCompat.Callback) impl.getClass().getMethod("getCallback").invoke(impl);
    }

    static PlaybackStateCompat state(PlaybackService s) throws Exception {
        return (PlaybackStateCompat) field(field(field(s, "session"), "mImpl"), "mPlaybackState");
    }

    static MediaMetadataCompat meta(PlaybackService s) throws Exception {
        return (MediaMetadataCompat) field(field(field(s, "session"), "mImpl"), "mMetadata");
    }

    /** The car log so far. */
    String log() throws Exception {
        CarLog.addNow(app, "-", 2000);
        StringBuilder sb = new StringBuilder();
        for (File f : app.getExternalFilesDir(null).listFiles())
            sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f.get(o); }
        throw new NoSuchFieldException(name);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
