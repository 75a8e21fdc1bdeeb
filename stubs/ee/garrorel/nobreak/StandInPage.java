/*
 * Stand-in for the web player page, which can't be had here (and no WebView runs JavaScript
 * here). It takes the shared WebView's place as a Robolectric shadow: it reads the scripts that
 * the app evaluates (NB.auto.req, NB.action, NB.auto.car, NB.carVideo) and answers them the way
 * the page does, through the "NBAndroid" bridge that WebHost registered. It holds a small
 * library and a small player, and reports every change through media, playback and queue.
 * Runs and tests only.
 */
package ee.garrorel.nobreak;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * As a shadow of every WebView in the run, no JavaScript runs. Only scripts that match the four
 * patterns have any effect, and a real WebView would execute them all.
 */
@Implements(WebView.class)
public class StandInPage extends ShadowWebView {

    private static final String STR = "(\"(?:[^\"\\\\]|\\\\.)*\")";
    private static final Pattern REQ = Pattern.compile("NB\\.auto\\.req\\((\\d+)," + STR + "," + STR + "\\)");
    private static final Pattern ACTION = Pattern.compile("NB\\.action\\(" + STR + ",([-0-9.eE]+)\\)");
    private static final Pattern CAR = Pattern.compile("NB\\.auto\\.car\\((true|false)\\)");
    private static final Pattern CAR_VIDEO = Pattern.compile("NB\\.carVideo\\((true|false), (true|false)\\)");

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The library: lists by parent id, each a JSON array as browse answers carry it. */
    private final Map<String, JSONArray> lists = new LinkedHashMap<>();
    private final Map<String, JSONObject> tracks = new HashMap<>();

    /** Whether the page has loaded and its scripts run. */
    boolean loaded;
    /** Whether it answers the car's requests. Off to play a page that never answers. */
    boolean answers = true;
    boolean car, carVideo;
    final List<String> actions = new ArrayList<>(), loads = new ArrayList<>();

    private List<JSONObject> queue = new ArrayList<>();
    private int at = -1, repeat;
    private String state = "none";
    private double position;
    private boolean shuffle;
    private final List<String> liked = new ArrayList<>(), disliked = new ArrayList<>();

    public StandInPage() {
        list("root", item("home", "Home", null, "home", 1, "", ""), item("mixes", "Mixes", null, "radio", 1, "", ""),
                item("liked", "Liked", null, "liked", 1, "", ""), item("charts", "Charts", null, "charts", 1, "", ""));
        JSONObject[] charts = new JSONObject[12];
        for (int i = 0; i < charts.length; i++) charts[i] = track("c" + i, "Chart Hit " + i, "Various", "");
        list("charts", charts);
        list("home", track("t1", "Morning Tune", "Anna Sun", "New"), track("t2", "Evening Song", "Ben River", "New"),
                track("t3", "Old Favourite", "Cara Hill", "Popular"), track("t4", "Long Road", "Dan Stone", "Popular"));
        list("mixes", item("t5", "Rain Mix", "Mixes", "music", 0, "", ""), item("t6", "Sun Mix", "Mixes", "music", 0, "", ""));
        list("liked", track("t1", "Morning Tune", "Anna Sun", ""));
    }

    /** The page in the shared view. */
    static StandInPage of(WebView w) { return Shadow.extract(w); }

    private static JSONObject item(String id, String title, String sub, String icon, int browse, String art, String group) {
        try {
            return new JSONObject().put("id", id).put("title", title).put("sub", sub == null ? "" : sub)
                    .put("icon", icon).put("browse", browse).put("art", art).put("group", group);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject track(String id, String title, String artist, String group) {
        return item(id, title, artist, "", 0, "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg", group);
    }

    private void list(String parent, JSONObject... items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(o);
            if (o.optInt("browse") == 0) tracks.put(o.optString("id"), o);
        }
        lists.put(parent, a);
    }

    // ---- the view's part -------------------------------------------------------------------

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loads.add(url);
        // Unlike a real WebView, nothing is fetched. Only onPageFinished comes, on the next turn
        // of the main looper, with no onPageStarted before it.
        loaded = false;
        main.post(() -> finished(url));
    }

    private void finished(String url) {
        loaded = true;
        WebViewClient c = getWebViewClient();
        if (c != null) c.onPageFinished(view, url);
        // The move page sends the browser on to the app's host, to the address in its "to".
        Uri u = Uri.parse(url);
        if ("/move.html".equals(u.getPath())) open(BuildConfig.ORIGIN + u.getQueryParameter("to"));
    }

    /** A link the user follows, or a navigation of the page's own. */
    void open(String url) {
        WebViewClient c = getWebViewClient();
        if (c == null || !c.shouldOverrideUrlLoading(view, request(url, null))) view.loadUrl(url);
    }

    /** A request of the page for a resource, as the WebView hands it to the app first. */
    WebResourceResponse fetch(String url, String range) {
        // This calls shouldInterceptRequest on the caller's thread. WebView calls it on a
        // background thread.
        return getWebViewClient().shouldInterceptRequest(view, request(url, range));
    }

    private static WebResourceRequest request(String url, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // The main frame is taken as any request without a Range. hasGesture is always true,
            // whatever the real request would carry.
            @Override public boolean isForMainFrame() { return range == null; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        super.evaluateJavascript(script, cb);
        String result = run(script);
        if (cb != null) main.post(() -> cb.onReceiveValue(result));
    }

    private String run(String js) {
        // Until loading finishes, every script returns "null" and changes nothing.
        if (!loaded) return "null";
        try {
            Matcher m = REQ.matcher(js);
            if (m.find()) {
                if (!answers) return "0";
                int id = Integer.parseInt(m.group(1));
                String action = str(m.group(2)), arg = str(m.group(3));
                String reply = req(action, arg);
                main.post(() -> call("autoReply", id, reply));
                return "1";
            }
            m = ACTION.matcher(js);
            if (m.find()) { action(str(m.group(1)), Double.parseDouble(m.group(2))); return "null"; }
            m = CAR.matcher(js);
            if (m.find()) car = Boolean.parseBoolean(m.group(1));
            m = CAR_VIDEO.matcher(js);
            if (m.find()) carVideo = Boolean.parseBoolean(m.group(1));
        } catch (Exception e) {
            return "0";
        }
        return "null";
    }

    private static String str(String json) throws Exception { return new JSONArray("[" + json + "]").getString(0); }

    /** Calls the app's bridge the way the page's script does. */
    Object call(String method, Object... args) {
        // Bridge methods are matched by name and argument count only. They are invoked on the
        // calling thread, whereas the real page's calls arrive on WebView's own background thread.
        Object bridge = getJavascriptInterface("NBAndroid");
        try {
            for (Method m : bridge.getClass().getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no bridge method " + method);
    }

    // ---- the page's answers to the car ------------------------------------------------------

    private String req(String action, String arg) throws Exception {
        switch (action) {
            case "browse": {
                JSONArray a = lists.get(arg);
                return a == null ? "[]" : a.toString();
            }
            case "search": {
                JSONArray a = new JSONArray();
                for (JSONObject t : tracks.values())
                    if (t.optString("title").toLowerCase(Locale.ROOT).contains(arg.toLowerCase(Locale.ROOT))) a.put(t);
                return a.toString();
            }
            case "voice": {
                String q = new JSONObject(arg).optString("q");
                for (JSONObject t : tracks.values())
                    if (t.optString("title").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                        return play(t.optString("id"));
                return error("Nothing found for " + q);
            }
            case "play": return play(arg);
            case "resume": return play(at >= 0 ? queue.get(at).optString("id") : "t1");
            default: return error("Unknown request " + action);
        }
    }

    private static String error(String text) throws Exception { return new JSONObject().put("error", text).toString(); }

    private String play(String id) throws Exception {
        if (!tracks.containsKey(id)) return error("No such track");
        for (JSONArray a : lists.values()) {
            List<JSONObject> q = new ArrayList<>();
            int found = -1;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (o.optInt("browse") != 0) continue;
                if (o.optString("id").equals(id)) found = q.size();
                q.add(o);
            }
            if (found >= 0) { queue = q; at = found; break; }
        }
        state = "playing";
        position = 0;
        report(true);
        return "{}";
    }

    // ---- the player -------------------------------------------------------------------------

    private void action(String name, double value) throws Exception {
        actions.add(name + (value != 0 ? " " + value : ""));
        switch (name) {
            case "play": if (at >= 0) state = "playing"; break;
            case "pause": if (at >= 0) state = "paused"; break;
            case "toggle": if (at >= 0) state = "playing".equals(state) ? "paused" : "playing"; break;
            case "next": if (at + 1 < queue.size()) { at++; position = 0; } break;
            case "prev": if (at > 0) { at--; position = 0; } break;
            case "queueitem": if (value >= 0 && value < queue.size()) { at = (int) value; position = 0; } break;
            case "seekto": position = value; break;
            case "seekby": position = Math.max(0, position + value); break;
            case "stop": state = "none"; break;
            case "shuffle": shuffle = value < 0 ? !shuffle : value != 0; break;
            case "repeat": repeat = value < 0 ? (repeat + 1) % 3 : (int) value; break;
            case "like": toggle(liked, current()); break;
            case "dislike": toggle(disliked, current()); break;
            case "radio": play(tracks.keySet().iterator().next()); return;
            default: break;
        }
        report(!"stop".equals(name));
    }

    private static void toggle(List<String> set, String id) { if (!set.remove(id)) set.add(id); }

    private String current() { return at >= 0 ? queue.get(at).optString("id") : ""; }

    /** Tells the app what plays, as the page does after every change. */
    void report(boolean withMedia) throws Exception {
        JSONObject t = at >= 0 ? queue.get(at) : null;
        if (withMedia && t != null) {
            call("media", new JSONObject().put("id", t.optString("id")).put("title", t.optString("title"))
                    .put("artist", t.optString("sub")).put("album", "NoBreak").put("art", t.optString("art")).toString());
            JSONArray items = new JSONArray();
            for (int i = 0; i < queue.size(); i++)
                items.put(new JSONObject().put("id", queue.get(i).optString("id")).put("title", queue.get(i).optString("title"))
                        .put("sub", queue.get(i).optString("sub")).put("art", queue.get(i).optString("art")).put("q", i));
            call("queue", new JSONObject().put("title", "Up next").put("items", items).toString());
        }
        call("playback", new JSONObject().put("state", state).put("position", position).put("duration", 200)
                .put("rate", 1).put("prev", at > 0).put("next", at + 1 < queue.size()).put("seek", true)
                .put("liked", liked.contains(current())).put("disliked", disliked.contains(current())).put("shuffle", shuffle).put("canShuffle", true)
                .put("repeat", repeat).put("qid", at).put("mid", current()).toString());
    }
}
