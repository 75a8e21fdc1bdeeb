/*
 * Starts the app under Robolectric as Android would, through the tests' harness: MainActivity
 * launched, the PlaybackService it binds created and its own starts delivered, the page stand-in
 * joined and a track of the page's library played through the media session; then prints what
 * the app shows. It does the host's part and no more.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package ee.garrorel.nobreak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.media.MediaMetadataCompat;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        open();
        // Android creates the service that MainActivity binds; Robolectric starts none.
        ServiceController<PlaybackService> service = service();
        System.out.println("page loaded: " + shadowOf(web()).getLastLoadedUrl());

        // Android hands a controller's command to the session's callback.
        controls(service.get()).onPlayFromMediaId("t1", null);
        settle(3);
        deliverStarts(service);

        MediaMetadataCompat meta = meta(service.get());
        System.out.println("session state: " + state(service.get()).getState()
                + " (3 is playing), playing: " + meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + " by " + meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder buttons = new StringBuilder();
            if (n.actions != null) for (Notification.Action a : n.actions) buttons.append('[').append(a.title).append("] ");
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + buttons);
        }
    }
}
