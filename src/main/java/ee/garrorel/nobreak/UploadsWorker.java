/*
 * Checks for new uploads as a periodic WorkManager job. schedule enqueues it once under a unique
 * name, and cancel removes it. Each run needs the alert switch on, notifications allowed and a
 * WebView cookie containing nb_s=. It then asks the server for uploads since the cursor stored in
 * Prefs and posts up to five through Notifier.upload. The cursor and the seen-id set live in Prefs
 * and carry over between runs; the first run only sets the cursor.
 */
package ee.garrorel.nobreak;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Upload alerts. Every 15 minutes, with a network connection, the worker asks
// whether the subscribed channels have new uploads and, if so, posts a
// notification per video with the channel avatar as the icon and the
// thumbnail as the expanded picture.
//
// Nothing is fetched unless notifications are on and allowed. A failure
// returns "retry" and leaves the next attempt to WorkManager.
public class UploadsWorker extends Worker {

    private static final String NAME = "uploads";
    /**
     * Upper bound on remembered ids, except that ids new in the current run are never dropped.
     */
    private static final int KEEP_SEEN = 300;

    public UploadsWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    static void schedule(Context ctx) {
        // Fifteen minutes is WorkManager's minimum period for periodic work.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(UploadsWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves an existing schedule untouched, so calling this again does not restart the
        // period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(NAME,
                ExistingPeriodicWorkPolicy.KEEP, req);
    }

    static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NAME);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Success rather than failure keeps the periodic schedule running; the next run checks
        // again.
        if (!Prefs.notifOn(ctx) || !Notifier.allowed(ctx)) return Result.success();
        long since = Prefs.since(ctx);
        try {
            String cookie = CookieManager.getInstance().getCookie(BuildConfig.ORIGIN);
            // Without the cookie entry nothing is fetched and the cursor is unchanged.
            if (cookie == null || !cookie.contains("nb_s=")) return Result.success();
            JSONObject res = get(BuildConfig.ORIGIN + "/api/subs/new?since=" + since, cookie);
            // The server's clock is preferred for the cursor, with device Unix seconds as the
            // fallback.
            long now = res.optLong("now", System.currentTimeMillis() / 1000);
            if (since == 0) {
                // The first check only primes the clock; notifying about
                // everything already out there would be spam.
                Prefs.setSince(ctx, now);
                return Result.success();
            }
            JSONArray items = res.optJSONArray("items");
            Set<String> seen = Prefs.seen(ctx);
            List<String> fresh = new ArrayList<>();
            int shown = 0;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String id = it.optString("id", "");
                // Empty ids are skipped, and an id repeated within one response is caught because
                // it was added to seen on first sight.
                if (id.isEmpty() || seen.contains(id)) continue;
                // Every new id is remembered so each video alerts once; at
                // most five get a notification per run.
                if (shown < 5) {
                    boolean isShort = it.optBoolean("short", false);
                    String thumb = it.optString("thumb", "");
                    // A missing thumbnail is built from the video id.
                    if (thumb.isEmpty())
                        thumb = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
                    // Counted as shown even if Notifier.upload returns early without posting.
                    Notifier.upload(ctx, id, it.optString("channel", ""), it.optString("title", ""),
                            it.optString("avatar", ""),
                            thumb, (isShort ? "/shorts/" : "/watch?v=") + id);
                    shown++;
                }
                // Ids beyond the first five are still marked seen, so they never alert in a later
                // run.
                seen.add(id);
                fresh.add(id);
            }
            // Trim the remembered ids down to KEEP_SEEN, never dropping the
            // ones new in this run.
            if (seen.size() > KEEP_SEEN)
                for (String id : new ArrayList<>(seen)) {
                    // Example: 310 ids with 12 fresh drops old ids until 300 remain; HashSet order
                    // decides which ones go. With more than 300 fresh ids the set stays above the
                    // cap.
                    if (seen.size() <= KEEP_SEEN) break;
                    if (!fresh.contains(id)) seen.remove(id);
                }
            Prefs.setSeen(ctx, seen);
            // Advancing the cursor only after a full pass means a failed run asks for the same
            // window again.
            Prefs.setSince(ctx, now);
            return Result.success();
        } catch (Exception e) {
            // Any failure, including a non-200 reply or bad JSON, leaves Prefs untouched and lets
            // WorkManager retry with backoff.
            return Result.retry();
        }
    }

    private static JSONObject get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "NoBreakApp/" + BuildConfig.VERSION_CODE + " (Android)");
            int code = c.getResponseCode();
            // A non-200 reply is thrown so doWork returns retry.
            if (code != 200) throw new IllegalStateException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                // The body is decoded as UTF-8 and must be a JSON object, otherwise a
                // JSONException propagates.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            c.disconnect();
        }
    }
}
