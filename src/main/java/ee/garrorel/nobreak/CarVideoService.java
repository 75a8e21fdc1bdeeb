/*
 * Runs the app's car screen. Each session binds PlaybackService for as long as it lives and tells
 * it when the car app opens and closes. The session's only screen, VideoScreen, receives the car's
 * surface, builds a CarStage for each surface it gets, and decides whether the car is stopped.
 * That decision comes from the car's speed once any is heard, otherwise from recent phone GPS
 * fixes, and is passed to the stage as setStopped with a reason. The screen's template is a
 * navigation template whose action strip opens the library, plays, pauses and skips, and swaps in
 * an allow button while the speed or location permission is missing.
 */
package ee.garrorel.nobreak;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.hardware.CarHardwareManager;
import androidx.car.app.hardware.common.CarValue;
import androidx.car.app.hardware.common.OnCarDataAvailableListener;
import androidx.car.app.hardware.info.CarInfo;
import androidx.car.app.hardware.info.Speed;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.validation.HostValidator;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Shows the video on the car's own screen while the car is stopped, and a cover card while it moves.
 */
public class CarVideoService extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept any car host; other builds fall through to the allow-list
        // below.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        //otherwise only the hosts in the library's allow-list
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new Session() {
            // Records whether bindService succeeded, so that onDestroy unbinds only a binding that
            // exists.
            private boolean bound;
            private final ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName n, IBinder b) {
                    // The binder is ignored; the running service is reached through
                    // PlaybackService.live instead.
                    PlaybackService pb = PlaybackService.live();
                    if (pb != null) pb.carApp(true);
                }
                @Override
                public void onServiceDisconnected(ComponentName n) {}
            };

            {
                //keeps the player bound, and told the car app is open, for as long as the session lives
                getLifecycle().addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onCreate(@NonNull LifecycleOwner owner) {
                        // BIND_AUTO_CREATE starts the player if it is not already running.
                        bound = getCarContext().bindService(
                                new Intent(getCarContext(), PlaybackService.class), conn, Context.BIND_AUTO_CREATE);
                        CarLog.add(getCarContext(), "car app opened");
                    }

                    @Override
                    public void onDestroy(@NonNull LifecycleOwner owner) {
                        // The car-app flag is cleared before unbinding, while the service may
                        // still be alive.
                        PlaybackService pb = PlaybackService.live();
                        if (pb != null) pb.carApp(false);
                        if (bound) {
                            try {
                                getCarContext().unbindService(conn);
                            } catch (Exception ignored) {
                            }
                            bound = false;
                        }
                        CarLog.add(getCarContext(), "car app closed");
                    }
                });
            }

            @NonNull
            @Override
            public Screen onCreateScreen(@NonNull Intent intent) {
                return new VideoScreen(getCarContext());
            }
        };
    }

    /**
     * Registers itself as its own lifecycle observer in the constructor and as the surface
     * callback in onCreate. One instance therefore handles lifecycle, surface and speed events,
     * all on the main looper.
     */
    static final class VideoScreen extends Screen implements SurfaceCallback, DefaultLifecycleObserver {

        private static final String SPEED = "com.google.android.gms.permission.CAR_SPEED";
        private static final String GPS = Manifest.permission.ACCESS_FINE_LOCATION;

        /**
         * A car speed at or below this magnitude counts as still, and it has to hold for STILL_MS
         * before the picture shows.
         */
        private static final float STILL_MPS = 0.3f;
        private static final long STILL_MS = 2000;
        //the fallback: the phone's GPS, for a car that stays silent. Moving is believed at once, but
        //stopped has to keep being said for a while
        private static final float GPS_GO_MPS = 1.5f;
        /**
         * Between this and GPS_GO_MPS lies a band where a fix neither starts nor always ends the
         * stillness count, so small GPS wobbles don't flip the state.
         */
        private static final float GPS_STILL_MPS = 0.6f;
        private static final long GPS_STILL_MS = 3000;
        //a fix older than this says nothing about now
        private static final long GPS_FRESH_MS = 4000;

        /**
         * Every listener, recheck and button poll runs on this main-looper handler, so the fields
         * below are only touched from one thread.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        private CarStage stage;

        private CarInfo info;
        private OnCarDataAvailableListener<Speed> speedL;
        private boolean carKnown;
        /**
         * Elapsed-realtime timestamps with -1 meaning none: when the car first reported still,
         * when the last GPS fix with a speed came, and when GPS stillness began.
         */
        private long carStill = -1, gpsAt = -1, gpsStill = -1;
        private LocationManager lm;
        private LocationListener gpsL;
        /**
         * Whether the last GPS fix was above GPS_STILL_MPS or carried no speed.
         */
        private boolean gpsFast;

        /**
         * The last decision passed to the stage, also used to log only changes.
         */
        private boolean stopped;
        private boolean shownPlaying;
        /**
         * True while either permission is missing; it swaps the prev button for the allow button
         * and picks the reason text.
         */
        private boolean needAllow;
        private String reason;
        private String loggedWhy;
        /**
         * Counters that cap how much raw speed and GPS data gets logged.
         */
        private int speedLogs, gpsLogs;

        /**
         * Stored once so removeCallbacks can match the same Runnable that was posted.
         */
        private final Runnable recheck = this::decide;
        private final Runnable buttons = this::buttons;

        VideoScreen(CarContext carContext) {
            super(carContext);
            // Matches the stage's initial reason until decide first runs.
            reason = carContext.getString(R.string.carVideoWait);
            getLifecycle().addObserver(this);
        }

        private boolean has(String p) {
            return ContextCompat.checkSelfPermission(getCarContext(), p) == PackageManager.PERMISSION_GRANTED;
        }

        //what is still missing: the car's speed, and the phone's location (fine and coarse together)
        static java.util.List<String> missing(Context c) {
            // e.g. with nothing granted this returns [SPEED, fine location, coarse location]; with
            // everything granted it is empty.
            java.util.List<String> need = new java.util.ArrayList<>();
            if (ContextCompat.checkSelfPermission(c, SPEED) != PackageManager.PERMISSION_GRANTED) need.add(SPEED);
            if (ContextCompat.checkSelfPermission(c, GPS) != PackageManager.PERMISSION_GRANTED) {
                need.add(GPS);
                need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            return need;
        }

        //the speed permission is asked on its own, ahead of the rest
        static java.util.List<String> batch(java.util.List<String> need) {
            // e.g. [SPEED, fine, coarse] becomes [SPEED], while [fine, coarse] is returned as it
            // is.
            if (need.contains(SPEED)) return java.util.Collections.singletonList(SPEED);
            return need;
        }

        /**
         * Reached from the allow button; if everything is already granted it only restarts the
         * listeners.
         */
        private void askSpeed() {
            java.util.List<String> missing = missing(getCarContext());
            if (missing.isEmpty()) {
                startSpeed();
                return;
            }
            CarLog.add(getCarContext(), "video screen: asking for " + missing);
            try {
                // A toast failure is ignored so the phone notification and the request still go
                // ahead.
                CarToast.makeText(getCarContext(), R.string.carVideoCheckPhone, CarToast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
            //and on the phone as well
            Notifier.carAllow(getCarContext());
            askBatch(missing);
        }

        private void askBatch(java.util.List<String> missing) {
            java.util.List<String> batch = batch(missing);
            try {
                // Each answer asks the next batch only when this one was fully granted: [SPEED]
                // granted leads to a request for [fine, coarse], while a refused SPEED ends the
                // chain.
                getCarContext().requestPermissions(batch, (granted, refused) -> {
                    CarLog.add(getCarContext(), "video screen: allowed " + granted + ", refused " + refused);
                    //check again rather than trusting the answer
                    java.util.List<String> rest = missing(getCarContext());
                    boolean all = true;
                    for (String p : batch) if (rest.contains(p)) all = false;
                    //this batch was all granted: ask for the rest
                    if (all && !rest.isEmpty()) askBatch(rest);
                    // Runs after every answer, even a partial one, so whatever was granted starts
                    // listening at once.
                    startSpeed();
                });
            } catch (Throwable thr) {
                CarLog.add(getCarContext(), "video screen: couldn't ask: " + thr);
            }
        }

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            // Surface callbacks only begin once this is set, so no stage exists before onCreate.
            getCarContext().getCarService(AppManager.class).setSurfaceCallback(this);
            startSpeed();
            // Starts the one-second button poll.
            main.post(buttons);
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            //permissions may have been granted meanwhile
            startSpeed();
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            // Pending checks are cancelled first so nothing runs against listeners or a stage that
            // is being torn down.
            main.removeCallbacks(recheck);
            main.removeCallbacks(buttons);
            stopSpeed();
            if (stage != null) {
                stage.release();
                stage = null;
            }
        }

        //listens to the car's speed and the phone's GPS, whichever is allowed
        private void startSpeed() {
            // needAllow only changes through here; invalidate rebuilds the template so the allow
            // button appears or goes.
            boolean need = !(has(GPS) && has(SPEED));
            if (need != needAllow) {
                needAllow = need;
                invalidate();
            }
            if (!need) Notifier.carAllowDone(getCarContext());
            // The null check keeps the listener from being added twice on repeated calls; a
            // failure resets both fields so the next startSpeed tries again.
            if (info == null && has(SPEED)) {
                try {
                    info = getCarContext().getCarService(CarHardwareManager.class).getCarInfo();
                    speedL = this::onSpeed;
                    info.addSpeedListener(getCarContext().getMainExecutor(), speedL);
                    CarLog.add(getCarContext(), "video screen: listening to the car's speed");
                } catch (Throwable thr) {
                    CarLog.add(getCarContext(), "video screen: no speed from the car: " + thr);
                    info = null;
                    speedL = null;
                }
            }
            if (lm == null && has(GPS)) {
                try {
                    lm = getCarContext().getSystemService(LocationManager.class);
                    gpsL = this::onLocation;
                    // Asks for a GPS fix about every second, whatever distance was covered.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, gpsL, Looper.getMainLooper());
                    CarLog.add(getCarContext(), "video screen: listening to the phone's GPS");
                } catch (Throwable thr) {
                    CarLog.add(getCarContext(), "video screen: no GPS: " + thr);
                    lm = null;
                    gpsL = null;
                }
            }
            // Decides right away with whatever has been heard so far.
            decide();
        }

        private void stopSpeed() {
            try {
                if (info != null && speedL != null) info.removeSpeedListener(speedL);
            } catch (Throwable ignored) {
            }
            try {
                if (lm != null && gpsL != null) lm.removeUpdates(gpsL);
            } catch (Throwable ignored) {
            }
            // Cleared so a later startSpeed would register fresh listeners.
            info = null;
            speedL = null;
            lm = null;
            gpsL = null;
        }

        private void onSpeed(Speed s) {
            if (speedLogs++ < 20) CarLog.add(getCarContext(), "car speed: raw "
                    + s.getRawSpeedMetersPerSecond() + " display " + s.getDisplaySpeedMetersPerSecond());
            // The raw speed is preferred and the display speed is only a fallback; a reading with
            // neither is dropped unchanged.
            Float v = value(s.getRawSpeedMetersPerSecond());
            if (v == null) v = value(s.getDisplaySpeedMetersPerSecond());
            if (v == null) return;
            // Once set this stays true for the screen's life, so GPS no longer decides anything.
            carKnown = true;
            if (Math.abs(v) > STILL_MPS) carStill = -1;
            else if (carStill < 0) carStill = SystemClock.elapsedRealtime();
            decide();
        }

        //going is believed the moment it is seen; stopped has to keep being said for a while
        private void onLocation(Location loc) {
            // Logs the first ten fixes, then every sixtieth.
            if (gpsLogs++ < 10 || gpsLogs % 60 == 0) CarLog.add(getCarContext(), "gps: "
                    + (loc.hasSpeed() ? loc.getSpeed() + " m/s" : "no speed") + ", ±"
                    + Math.round(loc.getAccuracy()) + " m");
            //a fix without a speed counts as moving and ends any stillness being counted
            if (!loc.hasSpeed()) {
                // gpsAt is not updated here, so a fix without a speed does not keep GPS counted as
                // heard.
                gpsStill = -1;
                gpsFast = true;
                decide();
                return;
            }
            gpsAt = SystemClock.elapsedRealtime();
            float v = loc.getSpeed();
            boolean fast = v > GPS_STILL_MPS;
            if (v > GPS_GO_MPS) gpsStill = -1;
            else if (!fast) {
                if (gpsStill < 0) gpsStill = gpsAt;
            } else if (gpsFast || !stopped) {
                //rolling: the stillness starts counting again
                gpsStill = -1;
            }
            gpsFast = fast;
            decide();
        }

        //only a value the car reports as successful counts
        private static Float value(CarValue<Float> cv) {
            // Any status other than success, or a missing value, is treated as no reading.
            if (cv == null || cv.getStatus() != CarValue.STATUS_SUCCESS) return null;
            return cv.getValue();
        }

        //settles, from scratch, whether the picture may show: the car's speed decides when it is heard,
        //otherwise a fresh GPS fix, otherwise nothing shows
        private void decide() {
            // Cancelling first leaves at most one pending recheck however often decide is called.
            main.removeCallbacks(recheck);
            long now = SystemClock.elapsedRealtime();
            // e.g. a fix at 10000 ms is still heard at 13999 ms and stale at 14000 ms.
            boolean gpsHeard = gpsAt >= 0 && now - gpsAt < GPS_FRESH_MS;
            boolean stop;
            if (carKnown) {
                stop = carStill >= 0 && now - carStill >= STILL_MS;
            } else if (gpsHeard) {
                stop = gpsStill >= 0 && now - gpsStill >= GPS_STILL_MS;
            } else {
                // With no speed source heard, the picture never shows.
                stop = false;
            }
            if (needAllow) reason = getCarContext().getString(R.string.carVideoAllow);
            else if (!carKnown && !gpsHeard) reason = getCarContext().getString(R.string.carVideoNoSpeed);
            else reason = getCarContext().getString(R.string.carVideoMoving);
            //look again in a second, as the stillness ages and fixes go stale
            if (carKnown || gpsAt >= 0) main.postDelayed(recheck, 1000);

            // Only for logging; the texts shown on the car come from reason.
            String why = stop ? "picture"
                    : needAllow ? "a permission is missing"
                    : !carKnown && !gpsHeard ? "no speed yet (car: " + (info == null ? "not asked" : "silent")
                            + ", GPS: " + (lm == null ? "not asked"
                                    : gpsAt < 0 ? "no fix with a speed yet" : "last fix too old") + ")"
                    : "moving";
            //logged once per change
            if (!why.equals(loggedWhy)) {
                loggedWhy = why;
                if (!stop) CarLog.add(getCarContext(), "video screen: no picture: " + why);
            }
            if (stop != stopped) {
                CarLog.add(getCarContext(), (stop ? "video screen: stopped → picture" : "video screen: moving → cover")
                        + (carKnown ? " (car's speed)" : " (GPS)"));
            }
            // With no stage, only a change is recorded; while a stage exists it gets setStopped on
            // every call, which refreshes its reason and runs its tick.
            if (stop == stopped && stage == null) return;
            stopped = stop;
            if (stage != null) {
                // While stopped no reason is passed, and the stage turns null into an empty
                // string.
                stage.setStopped(stop, stop ? null : reason);
            }
        }

        @Override
        public void onSurfaceAvailable(@NonNull SurfaceContainer container) {
            // A container without a surface is skipped, leaving any current stage in place.
            if (container.getSurface() == null) return;
            // The old stage is released before a new one, so only one virtual display and one page
            // loan exist at a time.
            if (stage != null) stage.release();
            stage = new CarStage(getCarContext(), container.getSurface(),
                    container.getWidth(), container.getHeight(), container.getDpi());
            // Hands over the current decision at once rather than waiting for the next decide.
            stage.setStopped(stopped, stopped ? null : reason);
        }

        @Override
        public void onVisibleAreaChanged(@NonNull Rect visibleArea) {
            // Passed on only while a stage exists; an area reported with no stage is not kept.
            if (stage != null) stage.setVisibleArea(visibleArea);
        }

        @Override
        public void onSurfaceDestroyed(@NonNull SurfaceContainer container) {
            if (stage != null) {
                stage.release();
                stage = null;
            }
        }

        //polls each second: keeps the play/pause icon current and notices permissions granted on the phone
        private void buttons() {
            // Cancelling first keeps one loop even though press posts this early.
            main.removeCallbacks(buttons);
            PlaybackService pb = PlaybackService.live();
            boolean p = pb != null && pb.playing();
            if (p != shownPlaying) {
                shownPlaying = p;
                invalidate();
            }
            // Notices permissions granted on the phone, which produce no callback here, and starts
            // the listeners.
            if (needAllow && has(GPS) && has(SPEED)) {
                CarLog.add(getCarContext(), "video screen: allowed on the phone");
                startSpeed();
            }
            main.postDelayed(buttons, 1000);
        }

        @Override
        public Template onGetTemplate() {
            // Rebuilt on each invalidate, which happens when needAllow or shownPlaying changes.
            ActionStrip.Builder strip = new ActionStrip.Builder()
                    .addAction(new Action.Builder()
                            .setIcon(CarBrowse.icon(getCarContext(), R.drawable.ic_auto_library))
                            .setOnClickListener(() -> getScreenManager().push(
                                    new CarBrowse.Lists(getCarContext(), "root",
                                            getCarContext().getString(R.string.carVideoName))))
                            .build())
                    // the allow button takes the place of "previous" while a permission is missing
                    .addAction(needAllow
                            ? new Action.Builder()
                                    .setTitle(getCarContext().getString(R.string.carVideoAllowButton))
                                    .setOnClickListener(this::askSpeed)
                                    .build()
                            : button(R.drawable.ic_prev, "prev"))
                    .addAction(button(shownPlaying ? R.drawable.ic_pause : R.drawable.ic_play, "toggle"))
                    .addAction(button(R.drawable.ic_next, "next"));

            return new NavigationTemplate.Builder().setActionStrip(strip.build()).build();
        }

        /**
         * Each button sends its command string through press.
         */
        private Action button(int icon, String command) {
            return new Action.Builder()
                    .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), icon)).build())
                    .setOnClickListener(() -> press(command))
                    .build();
        }

        //buttons work whatever the speed says
        private void press(String command) {
            // The re-poll after 400 ms lets the play/pause icon follow a press sooner than the
            // one-second loop would.
            WebHost.get(getCarContext()).action(command, 0);
            main.postDelayed(buttons, 400);
        }
    }
}
