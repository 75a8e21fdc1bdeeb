/*
 * Connects a web page that plays media to Android's media session, media browsers such as cars,
 * and the playback notification. Session callbacks, notification buttons and the becoming-noisy
 * receiver turn into page commands through act, or through car when the page must start something
 * itself. The page reports back through setMedia, setPlayback, setQueue and pageGone, which update
 * the shared fields and republish them through publishState, publishMeta and the notification.
 * Browse and search requests go to the page with a timeout, and browse answers are cached in files
 * by parent id. Foreground status, the wake and Wi-Fi locks and a buffering watchdog follow the
 * playback state, and the service stops itself once no car is bound and the page is not wanted.
 */
package ee.garrorel.nobreak;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaSessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The media browser service. It exposes the page's browse tree to cars,
 *  turns transport controls and custom actions into page actions, answers
 *  voice search, and mirrors the page's playback, metadata and artwork into
 *  a {@link MediaSessionCompat} and the playback notification. */
public class PlaybackService extends MediaBrowserServiceCompat {
	/**
	 * The single notification id, shared by startForeground, notify and cancel, so every path
	 * updates or removes the same playback notification.
	 */
	private static final int NOTIF_ID = 1;
	/**
	 * onStartCommand treats only ACTION_START as a self-start. The other actions are the
	 * notification buttons, sent through pi and handled by pressed.
	 */
	static final String ACTION_START = "ee.garrorel.nobreak.START";
	static final String ACTION_PLAY = "ee.garrorel.nobreak.PLAY";
	static final String ACTION_PAUSE = "ee.garrorel.nobreak.PAUSE";
	static final String ACTION_NEXT = "ee.garrorel.nobreak.NEXT";
	static final String ACTION_PREV = "ee.garrorel.nobreak.PREV";
	static final String ACTION_STOP = "ee.garrorel.nobreak.STOP";

	/**
	 * The root id handed out by onGetRoot. It reaches onLoadChildren as a parent id like any other
	 * and is forwarded to the page unchanged.
	 */
	private static final String ROOT = "root";

	/** Custom actions offered beside the transport controls. */
	private static final String CA_LIKE = "ee.garrorel.nobreak.LIKE";
	private static final String CA_DISLIKE = "ee.garrorel.nobreak.DISLIKE";
	private static final String CA_SHUFFLE = "ee.garrorel.nobreak.SHUFFLE";
	private static final String CA_REPEAT = "ee.garrorel.nobreak.REPEAT";
	/**
	 * Radio, like and dislike are offered whenever there is media, while shuffle is added only
	 * when the page reports canShuffle.
	 */
	private static final String CA_RADIO = "ee.garrorel.nobreak.RADIO";

	/** The running instance, if any. */
	private static PlaybackService live;

	/** How long browse and search requests wait for the page. */
	private static final long ASK_MS = 15000;
	/** How long buffering may go on without progress before it counts as
	 *  stuck. */
	private static final long STUCK_MS = 30000;
	/** The same, when the service could not go to the foreground. */
	private static final long STUCK_REFUSED_MS = 12000;

	/**
	 * Internal states that publishState maps to PlaybackStateCompat states. ST_PLAYING and
	 * ST_BUFFERING together count as active for locks, foreground and the notification.
	 */
	private static final int ST_NONE = 0;
	private static final int ST_PAUSED = 1;
	private static final int ST_PLAYING = 2;
	private static final int ST_BUFFERING = 3;

	/**
	 * Returned from every bind that is not a media browser bind. LocalBinder declares no methods
	 * of its own.
	 */
	private final IBinder binder = new LocalBinder();
	class LocalBinder extends Binder {
	}

	/**
	 * Not reference counted, so the repeated acquire calls from locks do not stack, and one
	 * release frees it.
	 */
	private PowerManager.WakeLock wake;
	/**
	 * Stays null on API 34 and up, or when there is no WifiManager, so every use checks for null.
	 */
	private WifiManager.WifiLock wifi;

	/**
	 * Created in onCreate and released in onDestroy. Its token is the one media browsers receive.
	 */
	private MediaSessionCompat session;
	private NotificationManager nm;

	/**
	 * Obtained in onCreate, given this service there, and given null again in onDestroy.
	 */
	private WebHost host;

	/**
	 * Set only by binds, rebinds and unbinds that carry the media browser interface action.
	 */
	private boolean browsersBound;
	/** A known browser was given the root since the browsers were bound. */
	private boolean accepted;
	/** A car app is running, as reported from outside this service. */
	private boolean carApp;
	/**
	 * Recomputed only in carChanged as browsersBound && accepted, or carApp. It is volatile, so a
	 * read through carBound() from another thread sees the latest write.
	 */
	private volatile boolean carBound;
	/** Caller checks, by uid. */
	private final android.util.SparseBooleanArray verdicts = new android.util.SparseBooleanArray();

	/**
	 * Non-null exactly while the becoming-noisy receiver is registered.
	 */
	private BroadcastReceiver noisy;

	/**
	 * Chooses the action set in publishState, and whether onPlay plays or asks the page to resume.
	 */
	private boolean hasMedia;

	private String mediaId = "";
	private String title = "";
	private String artist = "";
	private String album = "";
	/**
	 * The address most recently sent by the page. loadArt compares against it to drop pictures
	 * that arrive too late.
	 */
	private String artUrl = "";
	/**
	 * The address the bitmap in art was loaded from. It differs from artUrl while a new picture is
	 * still loading.
	 */
	private String artFor = "";
	private Bitmap art;

	/**
	 * Set from page reports, from car requests (buffering) and from fail and end.
	 */
	private int state = ST_NONE;
	/**
	 * Empty means no error. publishState shows it only while the state is not active.
	 */
	private String error = "";
	/**
	 * Milliseconds. The page reports seconds, and setPlayback converts them.
	 */
	private long positionMs;
	private long durationMs;
	private float rate = 1f;

	/**
	 * These default to true and are replaced by every playback report from the page.
	 */
	private boolean canPrev = true;
	private boolean canNext = true;
	private boolean canSeek = true;

	private boolean hasQueue;
	/**
	 * The queue item id the page marks as current, or -1 when there is none. It is published only
	 * when a queue exists.
	 */
	private long activeQ = -1;
	/**
	 * The browse-tree id of what is playing, published in the state extras when it is not empty.
	 */
	private String browseId = "";
	private boolean liked;
	private boolean disliked;
	private boolean shuffle;
	private boolean canShuffle;
	/** 0 off, 1 all, 2 one. */
	private int repeat;

	/** The last logged playback line, so the log is written only when
	 *  something in it changes or the track starts over. */
	private long loggedPos;
	/**
	 * The last logged "state|error|repeat" line. loggedFor holds the media id that loggedPos
	 * belongs to.
	 */
	private String loggedState = "";
	private String loggedFor = "";

	/** What is in the foreground notification, so it is not rebuilt on every
	 *  position update. */
	private String notifKey = "";
	/** What was last published as metadata. */
	private String metaKey = "";
	/** What was last published as playback state. */
	private String stateKey = "";

	/**
	 * True only after startForeground succeeded in goForeground, and false again after
	 * dropForeground.
	 */
	private boolean foreground;

	/** Foreground starts this service asked for itself and has not yet
	 *  received in {@link #onStartCommand}. */
	private int selfStarts;

	/** The last attempt to go to the foreground was refused. */
	private boolean refused;
	/** The buffering watchdog has given up on the current loading. */
	private boolean stuck;
	/** The position last published and when, so a state that has only
	 *  advanced with time is not published again. */
	private long saidPos;
	/**
	 * An elapsedRealtime stamp, paired with saidPos to predict where a playing position should be
	 * now.
	 */
	private long saidAt;

	/** When the current buffering began. */
	private long bufSince;
	/** Runs the buffering watchdog. */
	private final Handler main = new Handler(android.os.Looper.getMainLooper());
	/**
	 * One Runnable instance, so that removeCallbacks can cancel an earlier post before a new one.
	 */
	private final Runnable watchdog = this::checkStuck;
	/** The position when the watchdog was last armed, -1 when it is not. */
	private long bufPos = -1;

	/**
	 * Returns null before the first onCreate and after onDestroy has cleared it.
	 */
	static PlaybackService live() {
		return live;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so that the page host and other callers can reach this instance through
		// live() while the rest of setup runs.
		live = this;
		nm = getSystemService(NotificationManager.class);
		Notifier.channels(this);

		session = new MediaSessionCompat(this, "NoBreak");
		Intent open = new Intent(this, MainActivity.class);
		// Tapping the session or the notification opens MainActivity. Recent Android versions
		// require FLAG_IMMUTABLE or FLAG_MUTABLE on PendingIntents.
		session.setSessionActivity(PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		session.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onPlay() {
				// With media loaded, play goes to the page as a plain command. Without media,
				// car("resume") also shows buffering and arms the watchdog until the page reports
				// back.
				if(hasMedia) act("play", 0);
				else car("resume", "");
			}

			@Override
			public void onPause() {
				act("pause", 0);
			}

			@Override
			public void onSkipToNext() {
				act("next", 0);
			}

			@Override
			public void onSkipToPrevious() {
				act("prev", 0);
			}

			@Override
			public void onStop() {
				act("stop", 0);
				// After stopping, everything is torn down unless a screen or a car is still there.
				endIfNoScreen();
			}

			@Override
			public void onSeekTo(long position) {
				// The session gives milliseconds and the page takes seconds: 90500 ms becomes
				// seekto 90.5.
				act("seekto", position / 1000.0);
			}

			@Override
			public void onFastForward() {
				// Seeks by a fixed 10 seconds, forward here and backward in onRewind.
				act("seekby", 10);
			}

			@Override
			public void onRewind() {
				act("seekby", -10);
			}

			@Override
			public void onPlayFromMediaId(String id, Bundle extras) {
				car("play", id);
			}

			@Override
			public void onPlayFromSearch(String query, Bundle extras) {
				car("voice", voiceJson(query, extras));
			}

			@Override
			public void onSkipToQueueItem(long index) {
				// The index is a queue item id, which setQueue takes from the page's "q" field or
				// else from the list position.
				act("queueitem", index);
			}

			@Override
			public void onSetShuffleMode(int shuffleMode) {
				// Any mode other than SHUFFLE_MODE_NONE, such as ALL or GROUP, is sent as 1.
				act("shuffle", shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE ? 0 : 1);
			}

			@Override
			public void onSetRepeatMode(int repeatMode) {
				// REPEAT_MODE_ONE is sent as 2, NONE as 0, and ALL or GROUP as 1, matching the
				// field repeat.
				act("repeat",
						repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE ? 2
								: repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE ? 0 : 1);
			}

			@Override
			public void onCustomAction(String action, Bundle extras) {
				// Like, dislike, shuffle and repeat pass -1 rather than an explicit value, unlike
				// the session's shuffle and repeat callbacks. Unknown actions are ignored.
				if(CA_LIKE.equals(action)) act("like", -1);
				else if(CA_DISLIKE.equals(action)) act("dislike", -1);
				else if(CA_SHUFFLE.equals(action)) act("shuffle", -1);
				else if(CA_REPEAT.equals(action)) act("repeat", -1);
				else if(CA_RADIO.equals(action)) act("radio", 0);
			}
		});

		Bundle ext = new Bundle();
		// Asks controllers to keep the skip button slots even when canPrev or canNext leaves those
		// actions out of the state.
		ext.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
		ext.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
		session.setExtras(ext);

		// Media browsers connect through this token. MediaBrowserServiceCompat allows it to be set
		// only once.
		setSessionToken(session.getSessionToken());

		wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoBreak:playback");
		// locks may call acquire repeatedly, and a counted lock would then need as many releases.
		wake.setReferenceCounted(false);
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wm != null && Build.VERSION.SDK_INT < 34) {
			wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NoBreak:playback");
			wifi.setReferenceCounted(false);
		}

		// Publishes the starting state (STATE_NONE with the no-media action set) before the page
		// has reported anything.
		publishState();

		host = WebHost.get(this);
		// Done last, once session and locks exist, because page reports can arrive through the
		// host from then on.
		host.setService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only media browser binds count as possible cars. Any other bind gets the local binder
		// and leaves browsersBound untouched.
		if(intent != null && MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
			browsers(true);
			return super.onBind(intent);
		}
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		if(intent != null && MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction()))
			browsers(true);
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(intent != null && MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction()))
			browsers(false);
		super.onUnbind(intent);
		// Returning true makes Android call onRebind for later binds, which keeps browsersBound in
		// step.
		return true;
	}

	boolean carBound() {
		return carBound;
	}

	/** Whether a car app is running on the phone. */
	void carApp(boolean running) {
		// Ignores repeated reports, so carChanged runs only on a real change.
		if(carApp == running) return;
		carApp = running;
		carChanged();
	}

	/** Plays an item for the car. */
	void carPlay(String id) {
		car("play", id);
	}

	private void browsers(boolean bound) {
		browsersBound = bound;
		// An unbind clears accepted, so after a new bind a known client must pass onGetRoot again
		// before it counts as a car.
		if(!bound) accepted = false;
		carChanged();
	}

	private void carChanged() {
		// For example, with browsers bound but no root given out yet and no car app, this is false
		// and nothing changes.
		boolean now = browsersBound && accepted || carApp;
		if(carBound == now) return;
		carBound = now;
		CarLog.add(this, now ? "car connected" : "car gone");
		// On connect, the page is woken and the session activated before the host is told about
		// the car.
		if(now) {
			host.wake();
			session.setActive(true);
		}
		host.car(now);
		if(!now) {
			// On disconnect, everything is torn down when the page is not wanted. Otherwise the
			// session is deactivated only when nothing is loaded or playing.
			if(!host.wanted()) {
				end();
				host.destroy();
				stopSelf();
			} else if(state == ST_NONE) session.setActive(false);
		}
	}

	private void act(String cmd, double arg) {
		// Any command clears stuck, so buffering reports after it are accepted again. An argument
		// of 0 is left out of the log.
		stuck = false;
		CarLog.add(this, "press " + cmd + (arg != 0 ? " " + arg : ""));
		host.action(cmd, arg);
	}

	/** A button on the notification. */
	void pressed(String action) {
		if(ACTION_STOP.equals(action)) {
			act("stop", 0);
			// end runs here before endIfNoScreen, so playback is stopped even when a screen or car
			// keeps the service.
			end();
			endIfNoScreen();
		} else if(ACTION_PLAY.equals(action)) act("play", 0);
		else if(ACTION_PAUSE.equals(action)) act("pause", 0);
		else if(ACTION_NEXT.equals(action)) act("next", 0);
		else if(ACTION_PREV.equals(action)) act("prev", 0);
	}

	/** Passes a car request to the page and shows buffering until the page
	 *  reports back; a missing answer or an error in it is shown as a
	 *  failure. */
	private void car(String command, String arg) {
		CarLog.add(this, "car asks " + command + " " + arg + (host.ready() ? "" : " (page not ready yet)"));
		// A press means it ought to be playing: drop any old error.
		error = "";
		stuck = false;
		// Buffering is set before foregroundNow, so goForeground's active() check keeps the
		// foreground. Then the locks, the state and the watchdog follow in that order.
		state = ST_BUFFERING;
		positionMs = 0;
		// Resetting bufPos makes watchBuffering re-arm unconditionally for this request.
		bufPos = -1;
		foregroundNow();
		locks(true);
		publishState();
		watchBuffering();
		// Waits 25 s rather than ASK_MS. A reply with no error does nothing here, because the real
		// state arrives through setPlayback. A null reply or an error field turns into fail.
		host.ask(command, arg, 25000, reply -> {
			String err = null;
			if(reply == null) err = getString(R.string.carNoAnswer);
			else err = problemIn(reply);
			if(err == null) return;
			CarLog.add(this, "car " + command + " failed: " + err);
			fail(err);
		});
	}

	/** The error the page wrote into its reply as {@code {"error":"..."}},
	 *  or null when there is none. */
	private static String problemIn(String reply) {
		// A reply that is not a JSON object, or has no error or an empty one, counts as no
		// problem: {"error":""} gives null.
		try {
			String e = new org.json.JSONObject(reply).optString("error", "");
			return e.isEmpty() ? null : e;
		} catch(Exception e) {
			return null;
		}
	}

	/** Shows an error and leaves buffering. */
	private void fail(String err) {
		// The watchdog is cancelled first, so it cannot fail a second time for the same loading.
		main.removeCallbacks(watchdog);
		bufPos = -1;
		error = err;
		// Only buffering is changed. With media it becomes paused, keeping the notification.
		// Without media it becomes none, and the foreground is dropped.
		if(state == ST_BUFFERING) state = hasMedia ? ST_PAUSED : ST_NONE;
		locks(false);
		if(state == ST_NONE) dropForeground();
		publishState();
	}

	/** Arms the watchdog while buffering, and again whenever the position
	 *  has moved by a second or more since it was armed. */
	private void watchBuffering() {
		// Outside buffering the watchdog is cancelled and disarmed, so a finished loading never
		// fires it.
		if(state != ST_BUFFERING) {
			main.removeCallbacks(watchdog);
			bufPos = -1;
			return;
		}
		// For example, armed at 5000 ms: a report at 5400 keeps the old timer, while one at 6200
		// re-arms it with a fresh bufSince.
		if(bufPos >= 0 && Math.abs(positionMs - bufPos) < 1000) return;
		bufSince = android.os.SystemClock.elapsedRealtime();
		bufPos = positionMs;
		main.removeCallbacks(watchdog);
		main.postDelayed(watchdog, refused ? STUCK_REFUSED_MS : STUCK_MS);
	}

	/** Reports buffering that went nowhere for too long as a failure. */
	private void checkStuck() {
		if(state != ST_BUFFERING || stuck) return;
		// The delay counts from bufSince, not from the post. If bufSince was renewed 10 s after a
		// 30 s post, this runs with 10000 ms left and reposts for that long.
		long left = bufSince + (refused ? STUCK_REFUSED_MS : STUCK_MS) - android.os.SystemClock.elapsedRealtime();
		if(left > 0) {
			// The buffering started again since the watchdog was posted.
			main.postDelayed(watchdog, left);
			return;
		}
		stuck = true;
		CarLog.add(this, "loading went nowhere for " + ((refused ? STUCK_REFUSED_MS : STUCK_MS) / 1000)
				+ " s" + (refused ? " (no foreground)" : ""));
		// With the foreground refused, the refusal message is shown instead of the generic stuck
		// one.
		fail(getString(refused ? R.string.carRefused : R.string.carStuck));
	}

	/** A voice search query and its extras, as JSON for the page. */
	static String voiceJson(String query, Bundle extras) {
		// "q" is always present, and the extra fields are added only when extras is non-null, with
		// "" for missing ones. A JSON error leaves whatever was put so far.
		org.json.JSONObject o = new org.json.JSONObject();
		try {
			o.put("q", query == null ? "" : query);
			if(extras != null) {
				o.put("focus", str(extras, MediaStore.EXTRA_MEDIA_FOCUS));
				o.put("artist", str(extras, MediaStore.EXTRA_MEDIA_ARTIST));
				o.put("album", str(extras, MediaStore.EXTRA_MEDIA_ALBUM));
				o.put("title", str(extras, MediaStore.EXTRA_MEDIA_TITLE));
				o.put("playlist", str(extras, MediaStore.EXTRA_MEDIA_PLAYLIST));
				o.put("genre", str(extras, MediaStore.EXTRA_MEDIA_GENRE));
			}
		} catch(Exception ignored) {
		}
		return o.toString();
	}

	/**
	 * Turns a missing key, a null value or any failure into an empty string, so the JSON never
	 * holds nulls.
	 */
	private static String str(Bundle b, String key) {
		try {
			String v = b.getString(key);
			return v == null ? "" : v;
		} catch(Exception e) {
			return "";
		}
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackage, int clientUid, Bundle rootHints) {
		// A null root refuses the connection. Unknown callers, and requests for a recent root, get
		// nothing, and accepted is not set.
		if(!known(clientPackage, clientUid)) return null;
		if(rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) return null;
		// The first accepted root with the browsers bound makes carChanged report the car as
		// connected.
		accepted = true;
		carChanged();

		Bundle ext = new Bundle();
		ext.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
		// Default content styles: browsable children as a grid (2) and playable children as a list
		// (1).
		ext.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
		ext.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
		return new BrowserRoot(ROOT, ext);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		// The caller is checked again on every request, because a bound browser need not be the
		// one that got the root.
		if(!knownBrowser()) {
			result.sendResult(new ArrayList<>());
			return;
		}
		// detach lets the result be sent later from the page's callback. The library requires it
		// before returning without a result.
		result.detach();
		answer("browse", parentId, result);
	}

	@Override
	public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
		if(!knownBrowser()) {
			result.sendResult(new ArrayList<>());
			return;
		}
		result.detach();
		// Search answers are not cached. An unusable reply gives items() null, which is sent as
		// the result.
		host.ask("search", query, ASK_MS, json -> result.sendResult(items(json)));
	}

	/** Whether a caller is trusted; checked once per uid. */
	private boolean known(String pkg, int uid) {
		int at = verdicts.indexOfKey(uid);
		if(at >= 0) return verdicts.valueAt(at);
		boolean ok = Callers.ok(this, pkg, uid);
		verdicts.put(uid, ok);
		return ok;
	}

	private boolean knownBrowser() {
		try {
			// getCurrentBrowserInfo throws outside a browser callback. Any failure counts as an
			// unknown caller.
			MediaSessionManager.RemoteUserInfo who = getCurrentBrowserInfo();
			return known(who.getPackageName(), who.getUid());
		} catch(Exception e) {
			return false;
		}
	}

	private void answer(String command, String arg, Result<List<MediaBrowserCompat.MediaItem>> result) {
		// While the page is not ready, answer from the cache first.
		String cached = null;
		// The cache is read only while the page is not ready. Otherwise the browser waits for the
		// page.
		if(!host.ready()) cached = cacheRead(arg);
		List<MediaBrowserCompat.MediaItem> soon = cached != null ? items(cached) : null;
		if(soon != null) result.sendResult(soon);

		final String read = cached;
		// With an early cached answer, a later valid and different reply rewrites the cache and
		// calls notifyChildrenChanged, so the browser reloads. Without one, an unusable reply
		// falls back to the cache, and a null result is sent only when that fails too.
		host.ask(command, arg, ASK_MS, json -> {
			List<MediaBrowserCompat.MediaItem> now = items(json);
			if(now != null && !json.equals(read)) cacheWrite(arg, json);
			if(soon != null) {
				if(now != null && !json.equals(read)) notifyChildrenChanged(arg);
				return;
			}
			if(now == null) {
				// No usable answer from the page: fall back to the cache.
				String r = cacheRead(arg);
				if(r != null) now = items(r);
			}
			result.sendResult(now);
		});
	}

	/** The page's list changed: drop the cached copy and tell the browser. */
	void changed(String parent) {
		// Deleting first keeps the reload from being answered with the stale copy while the page
		// is not ready.
		cacheFile(parent).delete();
		notifyChildrenChanged(parent);
	}

	private List<MediaBrowserCompat.MediaItem> items(String json) {
		// Null or non-array JSON gives null, while an array without usable entries gives an empty
		// list. answer treats these two differently.
		if(json == null) return null;
		try {
			org.json.JSONArray a = new org.json.JSONArray(json);
			List<MediaBrowserCompat.MediaItem> out = new ArrayList<>(a.length());
			for(int i = 0; i < a.length(); i++) {
				org.json.JSONObject o = a.optJSONObject(i);
				MediaBrowserCompat.MediaItem it = o == null ? null : item(o);
				if(it != null) out.add(it);
			}
			return out;
		} catch(Exception e) {
			return null;
		}
	}

	private MediaBrowserCompat.MediaItem item(org.json.JSONObject o) {
		String id = o.optString("id", "");
		// Entries without an id are dropped by items().
		if(id.isEmpty()) return null;
		boolean browse = o.optInt("browse", 0) != 0;

		MediaDescriptionCompat.Builder d = new MediaDescriptionCompat.Builder()
			.setMediaId(id)
			.setTitle(o.optString("title", ""))
			.setSubtitle(o.optString("sub", ""));

		// Art through the provider, else one of our own icons.
		Uri uri = ArtProvider.uri(o.optString("art", ""));
		// The page's icon name is used only when ArtProvider gives no URI for the art value.
		if(uri == null) uri = icon(o.optString("icon", ""));
		if(uri != null) d.setIconUri(uri);

		Bundle extras = new Bundle();
		String group = o.optString("group", "");
		if(!group.isEmpty())
			extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", group);
		String kids = o.optString("kids", "");
		if(!kids.isEmpty()) {
			// "grid" gives style 2, and any other non-empty value gives list style 1, for both
			// kinds of children.
			int style = "grid".equals(kids) ? 2 : 1;
			extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", style);
			extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", style);
		}
		// A browsable item with only an icon and no tile is drawn as a
		// category row.
		if(browse && o.optString("art", "").isEmpty() && !o.optString("icon", "").isEmpty()
				&& o.optInt("tile", 0) == 0)
			extras.putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", 3);
		if(!extras.isEmpty()) d.setExtras(extras);

		return new MediaBrowserCompat.MediaItem(d.build(),
				browse ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
					   : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
	}

	/** One of our own ic_auto_ drawables, by name; only lowercase letters
	 *  and underscores are accepted. */
	private Uri icon(String name) {
		// For example, "home" becomes ic_auto_home. Names with digits, capitals or more than 20
		// characters are refused, and so are names with no such drawable (id 0).
		if(name.isEmpty() || !name.matches("[a-z_]{1,20}")) return null;
		int id = getResources().getIdentifier("ic_auto_" + name, "drawable", getPackageName());
		if(id == 0) return null;
		// Addressed by resource name, which the app's package URI scheme resolves.
		return Uri.parse("android.resource://" + getPackageName() + "/drawable/" + "ic_auto_" + name);
	}

	/** The last answers of the browse tree, by parent id. */
	private File cacheFile(String parent) {
		File dir = new File(getCacheDir(), "auto");
		dir.mkdirs();
		// The name is built from the hash and the length of the id, so any id makes a valid file
		// name. The directory is created on every call.
		return new File(dir, Integer.toHexString(parent.hashCode()) + "_" + parent.length() + ".json");
	}

	private String cacheRead(String parent) {
		try {
			File f = cacheFile(parent);
			// Files over 2,000,000 bytes are ignored, as are missing files and read errors.
			if(!f.isFile() || f.length() > 2000000) return null;
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		} catch(Exception ignored) {
			return null;
		}
	}

	private void cacheWrite(String parent, String json) {
		// Overwrites the whole file. Write failures are ignored and only cost the cached copy.
		try(java.io.FileOutputStream out = new java.io.FileOutputStream(cacheFile(parent))) {
			out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch(Exception ignored) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start this service asked for itself goes to the foreground.
		if(intent != null && ACTION_START.equals(intent.getAction()) && selfStarts > 0) {
			// Matches the count taken in foregroundNow. An ACTION_START with no count pending is
			// handled like any other start.
			selfStarts--;
			goForeground();
			return START_NOT_STICKY;
		}
		// Any other start while not in the foreground: satisfy the
		// foreground start requirement, then take it down again.
		if(!foreground) {
			try {
				if(Build.VERSION.SDK_INT >= 29)
					startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				else startForeground(NOTIF_ID, notification());
			} catch(Exception ignored) {
			}
			// After a startForegroundService call the service must call startForeground. It does
			// so, then removes the notification at once, and stopSelf(startId) stops only if no
			// later start is pending.
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		MemLog.noteNow(this, "swiped away" + (carBound ? ", a car connected" : active() ? ", playing on" : ""));
		// A bound car or active playback keeps the service after the task is swiped away.
		if(carBound || active()) return;
		end();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// end runs before release because it still publishes state on the session.
		end();
		if(live == this) live = null;
		host.setService(null);
		session.release();
		super.onDestroy();
	}

	// ---------------------------------------------------------------------
	// From the page

	void pageGone() {
		hasMedia = false;
		mediaId = "";
		title = "";
		artist = "";
		album = "";
		artUrl = "";
		art = null;
		artFor = "";

		// Clears the session queue together with the media, while end resets playback and the
		// locks.
		session.setQueue(null);
		hasQueue = false;
		activeQ = -1;

		end();
		publishMeta();
	}

	void setMedia(org.json.JSONObject o) {
		if(o == null) {
			hasMedia = false;
			mediaId = "";
			title = "";
			artist = "";
			album = "";
			artUrl = "";
			art = null;
			artFor = "";
			// Clearing the media while playing or buffering leaves playback and the locks alone.
			// Otherwise everything ends.
			if(state != ST_PLAYING && state != ST_BUFFERING) end();
			publishMeta();
			return;
		}
		hasMedia = true;

		String id = o.optString("id", "");
		// A new track starts from zero.
		if(!id.equals(mediaId)) {
			positionMs = 0;
			durationMs = 0;
			CarLog.add(this, "page: loaded " + id + " " + o.optString("title", ""));
		}
		mediaId = id;
		title = o.optString("title", "");
		artist = o.optString("artist", "");
		album = o.optString("album", "");

		// Load the picture only when the address changed and it is not the
		// one already shown.
		String art = o.optString("art", "");
		// Repeating the same address does nothing. Switching back to the address of the bitmap
		// already held keeps that bitmap. Any other address clears the picture and loads it.
		if(!art.equals(artUrl)) {
			artUrl = art;
			if(!art.equals(artFor)) {
				this.art = null;
				loadArt(art);
			}
		}
		publish();
	}

	void setPlayback(org.json.JSONObject o) {
		String s = o.optString("state", "none");
		String err = o.optString("error", "");
		int rep = o.optInt("repeat", 0);
		// Whole seconds, used only for the log. positionMs below keeps the fractions.
		long p = Math.round(o.optDouble("position", 0));
		// The same track playing again from near its start.
		boolean restart = "playing".equals(s) && mediaId.equals(loggedFor)
				&& p + 5 < loggedPos && p < 3;
		loggedPos = p;
		loggedFor = mediaId;
		String line = s + "|" + err + "|" + rep;
		// Log only a changed state or a restart, not every position update.
		if(restart || !line.equals(loggedState)) {
			loggedState = line;
			CarLog.add(this, "page: " + s + " at " + p + " s"
					+ (restart ? " (from the start again)" : "")
					+ (rep == 2 ? " · repeat one" : rep == 1 ? " · repeat all" : "")
					+ (carBound ? "" : " · no car")
					+ (err.isEmpty() ? "" : " — " + err));
		}

		// Both branches return before the fields below are read, so a none report leaves the flags
		// from the last report in place.
		if("none".equals(s)) {
			// With an error the page has given up; without one it stopped.
			if(!err.isEmpty()) {
				state = ST_NONE;
				fail(err);
				return;
			}
			end();
			return;
		}
		// Once the watchdog has given up, further buffering reports do not
		// undo the failure.
		if(stuck && "buffering".equals(s)) return;
		stuck = false;
		int was = state;
		state = "playing".equals(s) ? ST_PLAYING : "buffering".equals(s) ? ST_BUFFERING : ST_PAUSED;
		// The error is kept only while paused.
		error = state == ST_PAUSED ? err : "";

		positionMs = (long) (o.optDouble("position", 0) * 1000);
		// A negative duration is clamped to 0, which publishMeta then leaves out of the metadata.
		durationMs = (long) (Math.max(0, o.optDouble("duration", 0)) * 1000);
		rate = (float) o.optDouble("rate", 1);

		canPrev = o.optBoolean("prev", true);
		canNext = o.optBoolean("next", true);
		canSeek = o.optBoolean("seek", true);
		liked = o.optBoolean("liked", false);
		disliked = o.optBoolean("disliked", false);
		shuffle = o.optBoolean("shuffle", false);
		canShuffle = o.optBoolean("canShuffle", false);
		repeat = o.optInt("repeat", 0);
		activeQ = o.optLong("qid", -1);
		browseId = o.optString("mid", "");

		// The foreground is requested before publish, so the notification exists once the
		// foreground is reached.
		boolean active = active();
		if(active && !foreground) foregroundNow();
		publish();
		// was is captured before the state changed, so the locks change only when active turns on
		// or off, not on every report.
		if(active != (was == ST_PLAYING || was == ST_BUFFERING)) locks(active);
		watchBuffering();
	}

	/** The page sends the whole queue each time. */
	void setQueue(org.json.JSONObject o) {
		// Entries that are not objects are skipped. The queue id comes from "q", or else from the
		// position in the list.
		org.json.JSONArray a = o == null ? null : o.optJSONArray("items");
		if(a == null || a.length() == 0) {
			session.setQueue(null);
			hasQueue = false;
		} else {
			List<MediaSessionCompat.QueueItem> items = new ArrayList<>(a.length());
			for(int i = 0; i < a.length(); i++) {
				org.json.JSONObject q = a.optJSONObject(i);
				if(q == null) continue;
				MediaDescriptionCompat.Builder d = new MediaDescriptionCompat.Builder()
					.setMediaId(q.optString("id", ""))
					.setTitle(q.optString("title", ""))
					.setSubtitle(q.optString("sub", ""));
				// Thumbnails through the content provider.
				Uri qu = ArtProvider.uri(q.optString("art", ""));
				if(qu != null) d.setIconUri(qu);
				items.add(new MediaSessionCompat.QueueItem(d.build(), q.optLong("q", i)));
			}
			session.setQueue(items);
			session.setQueueTitle(o.optString("title", ""));
			// False when every entry was skipped, so queue-item actions are not offered for an
			// empty queue.
			hasQueue = !items.isEmpty();
		}
		// Whether there is a queue is part of the state's actions.
		publishState();
	}

	private boolean active() {
		return state == ST_PLAYING || state == ST_BUFFERING;
	}

	boolean hasMedia() { return hasMedia; }

	String title() { return title; }

	Bitmap art() { return art; }

	/** Whether playback is playing or buffering. */
	boolean playing() { return active(); }

	/** Ends everything when neither a screen nor a car is there. */
	private void endIfNoScreen() {
		// Either a screen or a bound car keeps the service and the page.
		if(host.screen() || carBound) return;
		end();
		host.destroy();
		stopSelf();
	}

	// ---------------------------------------------------------------------
	// The notification and the session

	private void foregroundNow() {
		// Nothing happens when already in the foreground. The real startForeground call happens
		// later in onStartCommand.
		if(foreground) return;
		try {
			// Counted before the start, taken back in onStartCommand.
			selfStarts++;
			// The count goes up before the call, so that onStartCommand recognises the start as a
			// self-start.
			startForegroundService(new Intent(this, PlaybackService.class).setAction(ACTION_START));
		} catch(Exception e) {
			// The self-start failed: try the foreground directly.
			selfStarts--;
			// When the system refuses the start, the count is taken back and the foreground is
			// tried directly. That can also be refused, which sets refused.
			goForeground();
		}
	}

	private void goForeground() {
		try {
			Notification n = notification();
			if(Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			else startForeground(NOTIF_ID, n);
			foreground = true;
			refused = false;
		} catch(Exception e) {
			// The system may refuse the foreground; the watchdog then gives
			// up sooner.
			refused = true;
			CarLog.add(this, "foreground refused: " + e);
		}
		// The session is activated either way. If playback stopped before the start arrived, the
		// foreground is dropped again at once.
		session.setActive(true);
		if(!active()) dropForeground();
	}

	private void dropForeground() {
		// The notification is cancelled even when not in the foreground, and clearing notifKey
		// makes the next foreground show a fresh one.
		if(foreground) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			foreground = false;
		}
		nm.cancel(NOTIF_ID);
		notifKey = "";
	}

	private void publish() {
		publishState();
		publishMeta();
		session.setActive(true);

		// The position is left out of the key, so position updates never rebuild the notification.
		String key = state + "|" + title + "|" + artist + "|" + album + "|" + artFor;
		// The notification is updated only while in the foreground, and only when the key changed.
		if(foreground && !key.equals(notifKey)) {
			notifKey = key;
			nm.notify(NOTIF_ID, notification());
		}
	}

	private void publishState() {
		long actions = 0;
		// With media, seek, skip and queue actions follow the page's flags, and shuffle and repeat
		// are always offered.
		if(hasMedia) {
			actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
					| PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
					| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
					| PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

			if(canSeek) actions |= PlaybackStateCompat.ACTION_SEEK_TO
					| PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
			if(canPrev) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
			if(canNext) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
			if(hasQueue) actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
			actions |= PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
					| PlaybackStateCompat.ACTION_SET_REPEAT_MODE;
		} else {
			// Without media, play and the play-from requests still reach the
			// page.
			actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
					| PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
					| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
					| PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
		}

		// An error is shown only while nothing is playing or buffering.
		boolean err = !error.isEmpty() && !active();

		int st;
		if(err) st = PlaybackStateCompat.STATE_ERROR;
		else if(state == ST_PLAYING) st = PlaybackStateCompat.STATE_PLAYING;
		else if(state == ST_BUFFERING) st = PlaybackStateCompat.STATE_BUFFERING;
		else if(state == ST_PAUSED) st = PlaybackStateCompat.STATE_PAUSED;
		else st = PlaybackStateCompat.STATE_NONE;

		// With nothing going on the position is zero.
		long pos = state == ST_NONE ? 0 : positionMs;
		long now = android.os.SystemClock.elapsedRealtime();

		// Skip publishing when nothing changed and the position is about
		// where the last published state would have taken it.
		String key = st + "|" + actions + "|" + rate + "|" + error + "|"
				+ hasMedia + hasQueue + "|" + activeQ + "|" + browseId + "|" + liked + disliked + shuffle + canShuffle + repeat;
		// For example: published at 60000 ms and playing at rate 1, ten seconds later the
		// prediction is 70000. A report of 70800 differs by 800, under 1500, so nothing is
		// published. While not playing, the prediction is saidPos itself.
		long predicted = saidPos + (st == PlaybackStateCompat.STATE_PLAYING ? (long) ((now - saidAt) * rate) : 0);
		if(key.equals(stateKey) && Math.abs(pos - predicted) < 1500) return;
		stateKey = key;
		saidPos = pos;
		saidAt = now;

		PlaybackStateCompat.Builder b = new PlaybackStateCompat.Builder()
				.setActions(actions)
				.setState(st, pos, state == ST_PLAYING ? rate : 0, now);
		if(err) b.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);

		if(hasMedia) {
			if(hasQueue && activeQ >= 0) b.setActiveQueueItemId(activeQ);
			b.addCustomAction(CA_LIKE,
					getString(liked ? R.string.actUnlike : R.string.actLike),
					liked ? R.drawable.ic_auto_liked : R.drawable.ic_auto_like);
			b.addCustomAction(CA_DISLIKE, getString(R.string.actDislike),
					disliked ? R.drawable.ic_auto_disliked : R.drawable.ic_auto_dislike);
			if(canShuffle) b.addCustomAction(CA_SHUFFLE,
					getString(shuffle ? R.string.actShuffleOff : R.string.actShuffleOn),
					shuffle ? R.drawable.ic_auto_shuffle_on : R.drawable.ic_auto_shuffle);
			// The label is chosen by the current mode (0 actRepeatAll, 1 actRepeatOne, 2
			// actRepeatOff), and the icon shows the current mode.
			b.addCustomAction(CA_REPEAT,
					getString(repeat == 2 ? R.string.actRepeatOff : repeat == 1 ? R.string.actRepeatOne : R.string.actRepeatAll),
					repeat == 2 ? R.drawable.ic_auto_repeat_one : repeat == 1 ? R.drawable.ic_auto_repeat_on : R.drawable.ic_auto_repeat);
			b.addCustomAction(CA_RADIO, getString(R.string.actRadio), R.drawable.ic_auto_radio);
			if(!browseId.isEmpty()) {
				// The browse id of what is playing.
				Bundle x = new Bundle();
				x.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", browseId);
				b.setExtras(x);
			}
		}

		session.setPlaybackState(b.build());
		// Set only when the state passed the check above, so unchanged modes are not sent again.
		session.setShuffleMode(shuffle ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
		session.setRepeatMode(repeat == 2 ? PlaybackStateCompat.REPEAT_MODE_ONE
				: repeat == 1 ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_NONE);
	}

	private void publishMeta() {
		// The duration is rounded to whole seconds, so 185400 and 184900 ms both give 185 and do
		// not republish. Without media the key is "", which also matches the starting metaKey, so
		// nothing is published before the first media.
		String key = hasMedia ? mediaId + "|" + title + "|" + artist + "|" + album
				+ "|" + Math.round(durationMs / 1000.0) + "|" + artFor : "";
		if(key.equals(metaKey)) return;
		metaKey = key;

		if(!hasMedia) {
			session.setMetadata(null);
			return;
		}

		MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
				.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
		if(durationMs > 0) b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
		if(art != null) {
			b.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
			b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
		}
		session.setMetadata(b.build());
	}

	// The playback notification: previous, play or pause by state, next.
	private Notification notification() {
		// Play or pause follows active(). Active notifications are ongoing and cannot be swiped.
		boolean active = active();
		Notification.Builder b = new Notification.Builder(this, Notifier.CH_PLAYBACK)
				.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(title.isEmpty() ? getString(R.string.appName) : title)
				.setContentText(artist)
				.setSubText(album.isEmpty() || album.equals("NoBreak") || album.equals("Klipikast") ? null : album)
				.setContentIntent(session.getController().getSessionActivity())
				// Swiping the notification away stops playback.
				.setDeleteIntent(pi(ACTION_STOP))
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setOngoing(active)
				// Updates to the notification do not alert again.
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setStyle(new Notification.MediaStyle()
						.setMediaSession((android.media.session.MediaSession.Token) session.getSessionToken().getToken())
						.setShowActionsInCompactView(0, 1, 2));
		if(art != null) b.setLargeIcon(art);

		b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_prev), getString(R.string.actPrev), pi(ACTION_PREV)).build());
		if(active) {
			b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_pause), getString(R.string.actPause), pi(ACTION_PAUSE)).build());
		} else {
			b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_play), getString(R.string.actPlay), pi(ACTION_PLAY)).build());
		}
		b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_next), getString(R.string.actNext), pi(ACTION_NEXT)).build());

		return b.build();
	}

	private PendingIntent pi(String action) {
		Intent i = new Intent(action).setClass(this, ActionReceiver.class);
		// The action's hash is used as the request code, so each button gets its own PendingIntent
		// instead of replacing another.
		return PendingIntent.getBroadcast(this, action.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// ---------------------------------------------------------------------

	private void loadArt(final String url) {
		// Fetches on a new thread and applies the result on the main thread. A failed fetch leaves
		// art null until another address arrives.
		if(url.isEmpty()) return;
		new Thread(() -> {
			Bitmap b = unbar(Notifier.fetch(url, 640), url);
			if(b == null) return;
			getMainExecutor().execute(() -> {
				// Another picture has been asked for since.
				if(!url.equals(artUrl)) return;
				art = b;
				artFor = url;
				publish();
			});
		}, "nb-art").start();
	}

	/** Crops the black bars off 4:3 YouTube thumbnails that hold a 16:9
	 *  picture. Returns the bitmap unchanged when it does not apply or the
	 *  crop fails. */
	private static Bitmap unbar(Bitmap b, String url) {
		// For example, 480×360 gives keep = 270. Since 360 > 270 and |1440 − 1440| ≤ 8, it crops a
		// strip 270 high starting at y = 45.
		if(b == null || !url.contains("ytimg.com")
				|| !(url.contains("/hqdefault") || url.contains("/sddefault") || url.contains("/0.jpg")))
			return b;
		int w = b.getWidth(), h = b.getHeight(), keep = w * 9 / 16;
		if(h <= keep || Math.abs(h * 4 - w * 3) > 8) return b;
		try {
			return Bitmap.createBitmap(b, 0, (h - keep) / 2, w, keep);
		} catch(Exception e) {
			return b;
		}
	}

	private void locks(boolean on) {
		try {
			if(on) {
				// The wake lock times out by itself after four hours (14,400,000 ms) if it is
				// never released.
				if(!wake.isHeld()) wake.acquire(4 * 60 * 60_000L);
				if(wifi != null && !wifi.isHeld()) wifi.acquire();
			} else {
				if(wake.isHeld()) wake.release();
				if(wifi != null && wifi.isHeld()) wifi.release();
			}
		} catch(Exception ignored) {
		}
		// The noisy receiver follows the locks, so unplugging headphones pauses only while
		// playback is active.
		noisy(on);
	}

	private void noisy(boolean on) {
		// Already in the wanted state, so this does nothing and never registers twice.
		if(on == (noisy != null)) return;
		if(on) {
			noisy = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					act("pause", 0);
				}
			};
			registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
		} else {
			try {
				unregisterReceiver(noisy);
			} catch(Exception ignored) {
			}
			noisy = null;
		}
	}

	private void end() {
		main.removeCallbacks(watchdog);
		bufPos = -1;
		stuck = false;
		state = ST_NONE;
		error = "";
		locks(false);
		dropForeground();
		publishState();
		// The session stays active while a car is bound.
		session.setActive(carBound);
	}
}
