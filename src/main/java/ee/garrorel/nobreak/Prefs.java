/*
 * Typed getters and setters over one private SharedPreferences file, covering the upload-alert
 * switch, the upload cursor and seen ids, the light-layout flag and a one-time notice flag. Every
 * write uses apply(), which updates the in-memory copy at once and writes to disk later.
 */
package ee.garrorel.nobreak;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Small flags kept in SharedPreferences.
final class Prefs {

    private static final String FILE = "nb";
    private static final String NOTIF = "notif";
    private static final String SINCE = "since";
    private static final String SEEN = "seen";

    private Prefs() {}

    private static SharedPreferences p(Context c) {
        // The application context makes every caller's Context reach the same file.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean notifOn(Context c) {
        // Off until the user turns alerts on.
        return p(c).getBoolean(NOTIF, false);
    }

    static void setNotifOn(Context c, boolean on) {
        p(c).edit().putBoolean(NOTIF, on).apply();
    }

    // Unix seconds of the last upload check; 0 until the first check primes it.
    static long since(Context c) {
        return p(c).getLong(SINCE, 0);
    }

    static void setSince(Context c, long s) {
        p(c).edit().putLong(SINCE, s).apply();
    }

    static Set<String> seen(Context c) {
        // Returns a copy, because the set from getStringSet must not be modified; callers may add
        // and remove freely.
        return new HashSet<>(p(c).getStringSet(SEEN,
                Collections.emptySet()));
    }

    static void setSeen(Context c, Set<String> ids) {
        // The caller's set is stored as given; callers here pass a copy obtained from seen().
        p(c).edit().putStringSet(SEEN, ids).apply();
    }

    private static final String LIGHT = "light";

    // Whether the site opens in its light layout. On by default.
    static boolean light(Context c) {
        return p(c).getBoolean(LIGHT, true);
    }

    static void setLight(Context c, boolean on) {
        p(c).edit().putBoolean(LIGHT, on).apply();
    }

    private static final String MOVED = "movedKlipikast";

    // Whether the one-time notice about the app's move has been shown.
    static boolean moved(Context c) {
        return p(c).getBoolean(MOVED, false);
    }

    static void setMoved(Context c) {
        p(c).edit().putBoolean(MOVED, true).apply();
    }

    // The page background: the light or dark theme color, matching light().
    static int pageColor(Context c) {
        return light(c) ? 0xfff7f9fd : 0xff080c17;
    }

    // Forgets the upload cursor and the seen ids, so the next check primes
    // the cursor again.
    static void reset(Context c) {
        // The alert switch, layout flag and notice flag are kept.
        p(c).edit().remove(SINCE).remove(SEEN).apply();
    }
}
