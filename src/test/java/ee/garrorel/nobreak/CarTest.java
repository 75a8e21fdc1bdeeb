/*
 * Tests the car side: CarVideoService's session binding to PlaybackService, the VideoScreen that
 * moves the shared web view onto the car display only while the car is still, its permission
 * prompts, and GPS fixes as the speed source. StandInSpeed replaces the car hardware manager so
 * tests set car speed directly, and fix() feeds GPS fixes. screen() resumes a VideoScreen and
 * gives it an 800 by 480 surface; holder() tells whether the phone activity or the car currently
 * holds the web view.
 */
package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.car.app.AppManager;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Session;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.hardware.CarHardwareManager;
import androidx.car.app.model.Action;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;

public class CarTest extends AppHarness {

    /**
     * The car speed permission, granted in one test and expected as the only permission requested
     * on the car in another.
     */
    static final String SPEED = "com.google.android.gms.permission.CAR_SPEED";
    /**
     * A no-op callback for sendClick; CarBrowseTest reuses it.
     */
    static final OnDoneCallback DONE = new OnDoneCallback() { };

    private TestCarContext car;
    /**
     * Installed in car() in place of CarHardwareManager, so speed(x) sets the speed the screen
     * reads.
     */
    private final StandInSpeed speed = new StandInSpeed();

    @Before
    public void car() {
        car = TestCarContext.createCarContext(app);
        car.overrideCarService(CarHardwareManager.class, speed);
    }

    private ScreenController screen() {
        // The screen is resumed first, then the surface callback set on the test app manager
        // receives the surface; strip() reads the template afterwards.
        ScreenController sc = new ScreenController(new CarVideoService.VideoScreen(car)).moveToState(Lifecycle.State.RESUMED);
        ((TestAppManager) car.getCarService(AppManager.class)).getSurfaceCallback()
                .onSurfaceAvailable(new SurfaceContainer(new Surface(new SurfaceTexture(false)), 800, 480, 160));
        return sc;
    }

    /**
     * Templates are rebuilt on each call, so callers fetch the strip again after every change
     * instead of keeping the list.
     */
    private List<Action> strip(ScreenController sc) {
        return ((NavigationTemplate) sc.getScreen().onGetTemplate()).getActionStrip().getActions();
    }

    @Test
    public void theSessionBindsThePlayerAndReportsTheCarApp() throws Exception {
        ServiceController<PlaybackService> s = service();
        // Routes bindService for PlaybackService to the real service's binder, so the session's
        // bind connects inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                s.get().onBind(new Intent(app, PlaybackService.class)));
        CarVideoService carApp = Robolectric.buildService(CarVideoService.class).create().get();
        assertFalse(carApp.createHostValidator().getAllowedHosts().isEmpty());   // the library's allow-list
        Session session = carApp.onCreateSession();
        SessionController sc = new SessionController(session, car, new Intent()).moveToState(Lifecycle.State.CREATED);
        // The bind completes during settle: carBound is true while the session is created and
        // false once it is destroyed.
        settle(0.5);
        assertTrue(s.get().carBound());
        assertTrue(session.onCreateScreen(new Intent()) instanceof CarVideoService.VideoScreen);
        sc.moveToState(Lifecycle.State.DESTROYED);
        assertFalse(s.get().carBound());
        // Opening and closing the car app each write a line to the log.
        assertTrue(log().contains("car app opened"));
        assertTrue(log().contains("car app closed"));
    }

    @Test
    public void theCarScreenShowsThePageWhileStoppedAndACoverWhileMoving() throws Exception {
        // With speed and both location permissions granted, the screen has no reason to show its
        // allow button.
        shadowOf(app).grantPermissions(SPEED, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> a = open();
        controls(service().get()).onPlayFromMediaId("t1", null);
        settle(1);
        ScreenController sc = screen();
        speed.speed(0f);
        settle(1);
        // One second after the car stops, the phone activity still holds the view, because the
        // phone was touched recently.
        assertSame(a.get(), holder());
        settle(4);   // the phone's touch no longer holds the page
        assertNotSame(a.get(), holder());
        // With the view on the car, the page is told it is in car video mode and the strip grows
        // to four actions.
        assertTrue(page().carVideo);
        assertEquals(4, strip(sc).size());
        PlaybackService s = PlaybackService.live();
        // Each click toggles playback, first to paused then back to playing, and the icon at index
        // 2 follows playing().
        for (int state : new int[] {PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PLAYING}) {
            strip(sc).get(2).getOnClickDelegate().sendClick(DONE);   // play/pause
            settle(1);
            assertEquals(state, state(s).getState());
            assertEquals(s.playing() ? R.drawable.ic_pause : R.drawable.ic_play,
                    strip(sc).get(2).getIcon().getIcon().getResId());
        }

        // Moving at 12 m/s hands the view back to the activity and clears the page's car video
        // mode.
        speed.speed(12f);
        settle(1);
        assertFalse(page().carVideo);
        assertSame(a.get(), holder());

        // back on the phone, a touch keeps the page there
        speed.speed(0f);
        // Touches every half second for four seconds keep the view on the phone although the car
        // is stopped.
        for (int i = 0; i < 8; i++) { WebHost.get(app).phoneTouch(); settle(0.5); }
        assertSame(a.get(), holder());
    }

    @Test
    public void aMissingPermissionAsksOnTheCarAndOnThePhone() throws Exception {
        // No permissions are granted here, so the strip's second action is the allow button.
        ScreenController sc = screen();
        Action allow = strip(sc).get(1);
        assertEquals(app.getString(R.string.carVideoAllowButton), allow.getTitle().toString());
        allow.getOnClickDelegate().sendClick(DONE);
        settle(0.5);
        // The car shows a toast telling the user to check the phone and asks the car only for the
        // speed permission.
        assertEquals(app.getString(R.string.carVideoCheckPhone),
                ((TestAppManager) car.getCarService(AppManager.class)).getToastsShown().get(0).toString());
        assertEquals(Collections.singletonList(SPEED), car.getLastPermissionRequestInfo().getPermissionsRequested());

        // Notification id 8 opens MainActivity with the CAR_ALLOW action, and that activity asks
        // for three permissions at once.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("ee.garrorel.nobreak.CAR_ALLOW", tap.getAction());
        MainActivity phone = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(3, shadowOf(phone).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void theGpsDecidesWhileTheCarIsSilent() throws Exception {
        // Location is granted but speed is not, so stillness can come only from GPS fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ScreenController sc = screen();
        Object screen = sc.getScreen();
        // Four fixes at 0 m/s, one second apart, mark the screen as stopped.
        for (int i = 0; i < 4; i++) { fix(0f); settle(1); }
        assertEquals(true, field(screen, "stopped"));
        fix(1.0f);   // inside the band: one fix does not end the stillness
        settle(1);
        assertEquals(true, field(screen, "stopped"));
        // A second 1.0 m/s fix in a row does end the stillness, so a fix at that speed counts only
        // when repeated.
        fix(1.0f);
        settle(1);
        assertEquals(false, field(screen, "stopped"));
        // A faster fix, then four still fixes, make the screen stopped again.
        fix(2f);
        settle(1);
        for (int i = 0; i < 4; i++) { fix(0f); settle(1); }
        assertEquals(true, field(screen, "stopped"));
        settle(5);   // the last fix is stale
        assertEquals(false, field(screen, "stopped"));
        // Once the fix has gone stale the screen is no longer stopped and shows the carVideoAllow
        // text as its reason.
        assertEquals(app.getString(R.string.carVideoAllow), field(screen, "reason"));
    }

    // Whose context the shared view is in: the phone screen's or the car's.
    private Object holder() {
        // The view's context is a MutableContextWrapper whose base is swapped on each hand-over,
        // so comparing the base tells the holder.
        return ((MutableContextWrapper) web().getContext()).getBaseContext();
    }

    /**
     * Builds a GPS fix with the given speed, stamped with the current wall and elapsed time so it
     * is fresh, and delivers it through the shadow LocationManager.
     */
    private void fix(float mps) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setSpeed(mps);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }
}
