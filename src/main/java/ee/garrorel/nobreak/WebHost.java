/*
 * Keeps one shared WebView that plays the page and lends it in turn to the phone screen or the car
 * screen, moving it between parents and switching its base context each time. The phone always
 * wins: a recent touch on a visible phone screen blocks a car loan, and a returning phone takes
 * the view back. Calls from the car to the page go out as numbered requests that are retried until
 * the page accepts them and are answered by the page's reply or by a deadline. Page facts arrive
 * through a JavaScript bridge, are posted to the main thread, and are cached so a newly bound
 * playback service can be caught up.
 */
package ee.garrorel.nobreak;

import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

final class WebHost {

    interface Reply { void done(String result); }
    interface CarHolder { void lost(); }

    /**
     * Compared with the elapsedRealtime gap since the last phone touch; for example, a touch 3.9 s
     * ago still blocks a car loan, but one 4.1 s ago does not.
     */
    private static final long PHONE_HOLD_MS = 4000; // a recent phone touch keeps the player on the phone

    private static WebHost inst;

    /**
     * Lazily creates the single instance from the application context, so no activity is kept
     * alive by it.
     */
    static WebHost get(Context c) {
        if (inst == null) inst = new WebHost(c.getApplicationContext());
        return inst;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The base context can be swapped later, which lets this one view move between the activity,
     * the car frame's context and the application without being rebuilt.
     */
    private WebView web;
    private MutableContextWrapper wrap;
    /**
     * ready becomes true only when the page accepts a car request; loaded means a URL has been
     * requested; failed marks a main-frame error so ensureLoaded loads again; asleep mirrors
     * onPause.
     */
    private boolean ready, asleep, failed, loaded;

    /**
     * Volatile because the bridge methods read these from the WebView's JavaScript thread rather
     * than the main thread.
     */
    private volatile MainActivity ui;
    private volatile boolean uiShown;
    private volatile long phoneTouch;
    private volatile PlaybackService svc;

    private ViewGroup carFrame;
    private CarHolder car;

    // last facts the page sent, replayed to a freshly bound service
    private String media = "", playback = "", queue = "";

    private ValueCallback<Uri[]> filesCb;

    /**
     * Request ids count up from 1, and each waiting reply stays keyed by its id until finish or
     * failAll removes it.
     */
    private int seq;
    private final SparseArray<Reply> waiting = new SparseArray<>();

    private WebHost(Context a) {
        app = a;
        DeviceYouTube.init(a);
    }

    // owned here, shown by whichever screen is on top, or by the car screen
    WebView web() {
        if (web == null) {
            // A new view starts on the current activity if there is one, otherwise on the
            // application context, and all state flags are reset because the page is not loaded
            // yet.
            wrap = new MutableContextWrapper(ui != null ? ui : app);
            web = new WebView(wrap);
            web.setBackgroundColor(Prefs.pageColor(app));
            configure(web);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Third-party cookies are refused for this view while first-party cookies are
            // accepted.
            cm.setAcceptThirdPartyCookies(web, false);
            ready = false; asleep = false; failed = false; loaded = false;
        }
        return web;
    }

    boolean ready() { return web != null && ready; }

    // ---- the screen asking for the one player ----------------------------------------------

    void attach(MainActivity a) {
        ui = a;
        uiShown = true;
        phoneTouch = SystemClock.elapsedRealtime();
        // Taking the screen sends the car its lost callback and tells the page to end car video
        // with the home UI shown.
        dropCar(true);                 // the phone has the screen now
        WebView w = web();
        wrap.setBaseContext(a);
        unparent(w);
        a.adopt(w);
        wake();
    }

    boolean detach(MainActivity a) {   // true when this screen was holding it
        if (ui != a) return false;
        ui = null;
        uiShown = false;
        // The view stays in the car frame when the car holds it; otherwise it is removed and falls
        // back to the application context, so the leaving activity is not kept alive.
        if (web != null && carFrame == null) { unparent(web); wrap.setBaseContext(app); }
        return true;
    }

    /**
     * The player is needed while a phone screen or car frame holds it, or while the service is
     * bound to a car or playing.
     */
    boolean wanted() { return ui != null || carFrame != null || (svc != null && (svc.carBound() || svc.playing())); }

    boolean screen() { return ui != null; }

    void uiShown(MainActivity a, boolean shown) {
        // Only the activity currently attached may change this; reports from older activities are
        // ignored.
        if (ui != a) return;
        uiShown = shown;
        if (shown) {
            phoneTouch = SystemClock.elapsedRealtime();
            if (carFrame != null) {    // phone coming back while the car holds it
                dropCar(true);
                if (web != null) { unparent(web); wrap.setBaseContext(a); a.adopt(web); }
            }
        }
    }

    boolean uiShown() { return ui != null && uiShown; }

    void phoneTouch() { phoneTouch = SystemClock.elapsedRealtime(); }

    boolean phoneHeld() {
        return ui != null && uiShown && (SystemClock.elapsedRealtime() - phoneTouch) < PHONE_HOLD_MS;
    }

    // ---- the car, which always comes second ------------------------------------------------

    boolean lend(CarHolder holder, ViewGroup frame) {
        // Refused while the phone screen is shown and was touched within PHONE_HOLD_MS.
        if (phoneHeld()) return false;
        WebView w = web();
        ensureLoaded();
        car = holder;
        // A repeat loan to the same frame only updates the holder and keeps the view in place.
        if (carFrame == frame && w.getParent() == frame) return true;
        unparent(w);
        wrap.setBaseContext(frame.getContext());
        // Added at index 0 so it sits below the frame's other children, filling the frame in both
        // directions.
        frame.addView(w, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        carFrame = frame;
        wake();
        eval("window.NB && NB.carVideo && NB.carVideo(true, false)");
        return true;
    }

    void reclaim(CarHolder holder) {
        // Stale holders are ignored, so a late reclaim cannot take the view from a newer loan.
        if (car != holder || carFrame == null) return;   // another holder owns the slot now
        ViewGroup f = carFrame;
        car = null; carFrame = null;
        WebView w = web;
        if (w == null) return;
        // the page hands its own stream back first, then gives the view up for good
        final boolean[] done = {false};
        Runnable back = () -> {
            if (done[0]) return;
            done[0] = true;
            // Moves nothing if the view was rebuilt, lent to a car again, or moved elsewhere while
            // waiting.
            if (web != w || carFrame != null || w.getParent() != f) return;
            unparent(w);
            if (ui != null) { wrap.setBaseContext(ui); ui.adopt(w); }
            else wrap.setBaseContext(app);
        };
        try { w.evaluateJavascript("window.NB && NB.carVideo && NB.carVideo(false, " + uiShown() + ")", v -> back.run()); }
        catch (Exception e) { back.run(); }
        main.postDelayed(back, 800);   // bounded wait
    }

    private void dropCar(boolean homeEndUi) {
        if (carFrame == null) return;
        CarHolder h = car;
        car = null; carFrame = null;
        eval("window.NB && NB.carVideo && NB.carVideo(false, " + homeEndUi + ")");
        // Posted so the holder's lost callback runs after this method has cleared the car slot.
        if (h != null) main.post(h::lost);
    }

    // ---- lifecycle -------------------------------------------------------------------------

    void destroy() {
        // Pending car requests are answered with null first, and the cached page facts are cleared
        // so a later service is not given stale state.
        failAll();
        dropCar(false);
        if (web == null) return;
        unparent(web);
        try { web.destroy(); } catch (Exception ignore) {}
        web = null; ready = false; loaded = false;
        queue = ""; playback = ""; media = "";
    }

    private static void unparent(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    void load(String url) {
        loaded = true; ready = false; failed = false;
        web().loadUrl(url);
    }

    void ensureLoaded() {
        web();
        // Loads only when nothing was loaded yet or the last main-frame load failed, so repeated
        // calls do not reload a working page.
        if (!loaded || failed) load(launchUrl());
    }

    private String launchUrl() {
        // Before the move is recorded, the new URL's path and query, here "/?source=apk&av=45",
        // are URL-encoded into the move page's to parameter.
        if (Prefs.moved(app)) return BuildConfig.LAUNCH_URL;
        Uri rel = Uri.parse(BuildConfig.LAUNCH_URL);
        String to = rel.getEncodedPath() + (rel.getEncodedQuery() != null ? "?" + rel.getEncodedQuery() : "");
        return "https://old-app.example/move.html?to=" + Uri.encode(to);
    }

    void sleep() {
        // The page keeps running while a car frame holds it or the service is bound to a car, even
        // with no phone screen.
        if (web != null && !asleep && carFrame == null && !(svc != null && svc.carBound())) {
            web.onPause();   // nothing shows the page, so pause it
            asleep = true;
        }
    }

    void wake() {
        if (web != null && asleep) { web.onResume(); asleep = false; }
    }

    // ---- the view --------------------------------------------------------------------------

    private void configure(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(s.getUserAgentString() + " NoBreakApp/" + BuildConfig.VERSION_CODE);
        w.setVerticalScrollBarEnabled(false);
        // Exposes the Bridge methods to page scripts as the NBAndroid object.
        w.addJavascriptInterface(new Bridge(), "NBAndroid");

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                String host = u.getHost();
                // Pages on the main host stay in this view, old hosts are rewritten to the new
                // host, and any other link opens in an outside app, with a toast if none can
                // handle it and a screen is present.
                if (MainActivity.HOST.equals(host)) return false;
                if (MainActivity.isOld(host)) { view.loadUrl(MainActivity.onNewHost(u)); return true; }
                Context c = ui != null ? ui : app;
                try { c.startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception e) { if (ui != null) Toast.makeText(ui, R.string.noApp, Toast.LENGTH_SHORT).show(); }
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                return DeviceYouTube.intercept(req);
            }

            @Override public void onPageFinished(WebView view, String url) {
                eval("window.dispatchEvent(new Event('nb-android'))");
                if (ui != null) ui.pageFinished();
                // The move is recorded the first time a main-host page finishes loading without a
                // moved query parameter, after which launchUrl goes straight to the new host.
                if (!Prefs.moved(app)) {
                    Uri u = Uri.parse(url);
                    if (MainActivity.HOST.equals(u.getHost()) && u.getQueryParameter("moved") == null)
                        Prefs.setMoved(app);
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame errors count; failed subresources do not force a reload.
                if (req.isForMainFrame()) failed = true;
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // Returning true tells WebView the app handled the renderer loss, so the process
                // is not killed; only the current view triggers a rebuild.
                if (view == web) rebuild();   // the page died, the app did not
                return true;
            }
        });

        try {
            // The service worker client is global to the app, so requests from service workers go
            // through the same interception as page requests.
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
                    return DeviceYouTube.intercept(req);
                }
            });
        } catch (Exception ignore) {}

        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // Without a phone screen the full-screen request is ended at once through the
                // callback.
                if (ui != null) ui.showCustom(view, cb);
                else cb.onCustomViewHidden();
            }
            @Override public void onHideCustomView() { if (ui != null) ui.hideCustom(); }
            // Every page permission request is denied.
            @Override public void onPermissionRequest(PermissionRequest req) { req.deny(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
                MainActivity a = ui;
                if (a == null) return false;
                // A chooser still waiting is answered with null before the new callback replaces
                // it, so no callback is left unanswered.
                if (filesCb != null) filesCb.onReceiveValue(null);
                filesCb = cb;
                if (a.pickFiles(p)) return true;
                filesCb = null;
                return false;
            }
        });

        w.setDownloadListener((url, ua, cd, mime, n) -> {
            if (ui != null) ui.download(url, cd, mime);
        });
    }

    private void rebuild() {
        // The screen and service are captured before destroy, then a screen gets a fresh view and
        // a fresh load, and a car-bound service alone gets a load.
        MainActivity a = ui;
        PlaybackService s = svc;
        destroy();
        if (s != null) s.pageGone();
        if (a != null) { attach(a); load(launchUrl()); }
        else if (s != null && s.carBound()) ensureLoaded();
    }

    void filesPicked(Uri[] uris) {
        // Cleared before calling back, so each chooser callback is answered at most once.
        ValueCallback<Uri[]> cb = filesCb;
        filesCb = null;
        if (cb != null) cb.onReceiveValue(uris);
    }

    // ---- the page --------------------------------------------------------------------------

    void eval(final String js) {
        Runnable r = () -> {
            WebView w = web;
            if (w != null) try { w.evaluateJavascript(js, null); } catch (Exception ignore) {}
        };
        // Runs at once on the main thread, otherwise posts there; evaluation errors and a missing
        // view are ignored.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    void action(String name, double value) {
        // The value is written as a Java double, so 5 reaches the page as 5.0.
        eval("window.NB && NB.action && NB.action(" + json(name) + "," + value + ")");
    }

    void car(boolean on) {
        eval("window.NB && NB.auto && NB.auto.car && NB.auto.car(" + on + ")");
    }

    // ---- the car asking the page to do something, with patience ----------------------------

    void ask(String action, String arg, long budgetMs, Reply reply) {
        int id = ++seq;
        // The deadline uses uptimeMillis because postAtTime schedules on that clock.
        long until = SystemClock.uptimeMillis() + budgetMs;
        waiting.put(id, reply);
        wake();
        ensureLoaded();
        String req = "(function(){try{if(!(window.NB&&NB.auto&&NB.auto.req))return 0;"
                + "NB.auto.req(" + id + "," + json(action) + "," + json(arg == null ? "" : arg) + ");return 1"
                + "}catch(e){return 0}})()";
        knock(id, req, until);
        // If the page replied first, finish finds no entry and does nothing; a timeout answers
        // null, while a page reply is never null.
        main.postAtTime(() -> finish(id, null), until);   // the page never answered, the car moves on
    }

    // keeps knocking until the page says it took the request
    private void knock(final int id, final String js, final long until) {
        // Knocking stops once the request is finished or failed, or the view is gone.
        if (web == null || waiting.indexOfKey(id) < 0) return;
        web.evaluateJavascript(js, v -> {
            if ("1".equals(v)) { ready = true; return; }
            // Retries every 300 ms only while another try fits before the deadline; with a 1000 ms
            // budget, tries run near 0, 300, 600 and 900 ms.
            if (SystemClock.uptimeMillis() + 300 < until)
                main.postDelayed(() -> knock(id, js, until), 300);
        });
    }

    private void finish(int id, String result) {
        int i = waiting.indexOfKey(id);
        if (i < 0) return;
        Reply r = waiting.valueAt(i);
        waiting.removeAt(i);
        if (r != null) r.done(result);
    }

    private void failAll() {
        SparseArray<Reply> all = waiting.clone();
        waiting.clear();
        for (int i = 0; i < all.size(); i++) if (all.valueAt(i) != null) all.valueAt(i).done(null);
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c >= 0x7f) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- the other end of the bridge -------------------------------------------------------

    void setService(PlaybackService s) {
        // Replays cached facts in order media, playback, queue; a parse error skips the rest.
        svc = s;
        if (s == null) return;
        try {
            if (!media.isEmpty()) s.setMedia(new JSONObject(media));
            if (!playback.isEmpty()) s.setPlayback(new JSONObject(playback));
            if (!queue.isEmpty()) s.setQueue(new JSONObject(queue));
        } catch (Exception ignore) {}
    }

    private final class Bridge {
        /**
         * Bridge methods are called on a WebView thread, so state changes are posted to the main
         * thread, while value-returning methods read the volatile fields directly.
         */
        @JavascriptInterface public void media(String json) {
            main.post(() -> {
                try {
                    media = json == null ? "" : json;
                    if (svc != null) svc.setMedia(media.isEmpty() ? null : new JSONObject(media));
                } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface public void playback(String json) {
            main.post(() -> {
                try {
                    // Unlike media and queue, the playback fact is cached only when it parses as
                    // JSON.
                    JSONObject o = new JSONObject(json);
                    playback = json;
                    if (svc != null) svc.setPlayback(o);
                    if (ui != null) ui.onPlayback(o);
                } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface public void queue(String json) {
            main.post(() -> {
                try {
                    queue = json == null ? "" : json;
                    if (svc != null) svc.setQueue(queue.isEmpty() ? null : new JSONObject(queue));
                } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface public void log(String m) { CarLog.add(app, "page says " + m); }

        @JavascriptInterface public void autoReply(int id, String result) {
            // A null result from the page becomes an empty string, keeping null for timeouts and
            // failures.
            main.post(() -> finish(id, result == null ? "" : result));
        }

        @JavascriptInterface public void autoChanged(String kind) {
            main.post(() -> { PlaybackService s = svc; if (s != null && kind != null) s.changed(kind); });
        }

        @JavascriptInterface public boolean car() {
            PlaybackService s = svc;
            return s != null && s.carBound();
        }

        @JavascriptInterface public void theme(boolean light, boolean applyHere) {
            main.post(() -> {
                Prefs.setLight(app, light);
                if (web != null) web.setBackgroundColor(Prefs.pageColor(app));
                if (ui != null) ui.theme(applyHere);
            });
        }

        @JavascriptInterface public void allowPip(boolean on) {
            main.post(() -> { if (ui != null) ui.allowPip(on); });
        }

        @JavascriptInterface public void pip() {
            main.post(() -> { if (ui != null) ui.pipNow(); });
        }

        @JavascriptInterface public boolean inPip() { MainActivity a = ui; return a != null && a.inPip; }

        @JavascriptInterface public String notifState() {
            MainActivity a = ui;
            if (a != null) return a.notifState();
            if (!Notifier.allowed(app)) return "blocked";
            return Prefs.notifOn(app) ? "on" : "off";
        }

        @JavascriptInterface public boolean notif(boolean on) {
            MainActivity a = ui;
            // With no screen attached this reports success without changing anything.
            return a == null || a.notif(on);
        }

        @JavascriptInterface public void notifTest() {
            // Runs on its own thread, away from the bridge thread and the main thread.
            new Thread(() -> Notifier.test(app), "nb-test").start();
        }

        @JavascriptInterface public void share(String title, String url) {
            main.post(() -> { if (ui != null) ui.share(title, url); });
        }

        @JavascriptInterface public void download(String url) {
            main.post(() -> { if (ui != null) ui.download(url, "", ""); });
        }

        @JavascriptInterface public void home() {
            main.post(() -> { if (ui != null) ui.moveTaskToBack(true); });
        }

        /**
         * Matches the NoBreakApp/45 suffix in the user agent and the av=45 launch parameter.
         */
        @JavascriptInterface public int version() { return BuildConfig.VERSION_CODE; }
    }
}
