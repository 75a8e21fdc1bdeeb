/*
 * Starts the app under Robolectric as Android would: MainActivity launched, the PlaybackService it
 * binds created and its start delivered, the page stand-in joined and a track of the page's
 * library played through the media session; then prints what the app shows. It does the host's
 * part and no more. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package ee.garrorel.nobreak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInSite.start();
        Application app = ApplicationProvider.getApplicationContext();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Android creates the service that MainActivity binds; Robolectric starts none.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        settle();
        WebView web = WebHost.get(app).web();
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());

        // Android hands a controller's command to the session's callback.
        Object session = session(service.get());
        ((MediaSessionCompat.Callback) session.getClass().getMethod("getCallback").invoke(session))
                .onPlayFromMediaId("t1", null);
        settle();
        // The service asked Android to start it (in the foreground): deliver those starts, and not
        // MainActivity's bind, which Robolectric lists among them.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (PlaybackService.ACTION_START.equals(start.getAction())) service.withIntent(start).startCommand(0, 1);
        }
        settle();

        MediaMetadataCompat meta = (MediaMetadataCompat) field(session, "mMetadata");
        PlaybackStateCompat state = (PlaybackStateCompat) field(session, "mPlaybackState");
        System.out.println("session state: " + state.getState()
                + " (3 is playing), playing: " + meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + " by " + meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder buttons = new StringBuilder();
            if (n.actions != null) for (Notification.Action a : n.actions) buttons.append('[').append(a.title).append("] ");
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + buttons);
        }
    }

    // The media session as Android holds it: what controllers read, and where their commands go.
    private static Object session(PlaybackService s) throws Exception {
        return field(field(s, "session"), "mImpl");
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f.get(o); }
        throw new NoSuchFieldException(name);
    }

    // Lets the main thread run what was posted, including the page's answers.
    private static void settle() {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
