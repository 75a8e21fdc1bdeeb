/*
 * Stand-in for the app's own site and for the picture and video hosts, which these machines
 * can't reach: one HTTP server on the loopback address, and the setting that routes the app's
 * https requests for those hosts to it (a URL stream handler installed by the run). Any other
 * host is refused. It serves /api/subs/new to a request with the nb_s cookie, pictures generated
 * at the size asked, and stream data and manifests by range. Runs and tests only.
 */
package ee.garrorel.nobreak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInSite {

    /** Every stream is this long. */
    static final int STREAM_BYTES = 1 << 20;
    private static final String PORT = "nobreak.site.port";
    private static final String SITE = MainActivity.HOST;

    private static HttpServer server;
    /** Requests served, by path (and "#" and the id, for a request with an id). */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private static final List<JSONObject> uploads = new ArrayList<>();
    /** While set, the site answers every request with an error. */
    static volatile boolean down;

    private StandInSite() {}

    /** Starts the server once and routes the hosts to it. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StandInSite::serve);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        if (System.getProperty(PORT + ".routed") == null) {
            System.setProperty(PORT + ".routed", "1");
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Route() : null);
        }
        long now = System.currentTimeMillis() / 1000;
        upload("old1", "First Channel", "An older video", false, now - 7200);
        upload("old2", "Second Channel", "Another older video", true, now - 3600);
    }

    /** A new upload on the site, at the site's clock. */
    static synchronized void upload(String id, String channel, String title, boolean isShort, long at) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id).put("channel", channel).put("title", title).put("short", isShort).put("at", at)
                    .put("avatar", "https://yt3.ggpht.com/" + id + "=s88")
                    .put("thumb", "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg");
        } catch (Exception ignored) {
        }
        uploads.add(o);
    }

    static int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    private static boolean served(String host) {
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(SITE) || host.endsWith(".ytimg.com")
                || host.endsWith(".ggpht.com") || host.endsWith(".googleusercontent.com")
                || host.endsWith(".googlevideo.com");
    }

    // https for the served hosts goes to the loopback server; anything else is refused.
    private static final class Route extends URLStreamHandler {
        @Override protected int getDefaultPort() { return 443; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            if (!served(u.getHost())) throw new IOException("refused: " + u.getHost());
            int port = Integer.parseInt(System.getProperty(PORT));
            // Each https address of a served host becomes plain http on loopback, with the host as
            // the first path segment. No TLS is involved.
            return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection();
        }
    }

    private static void serve(HttpExchange x) throws IOException {
        String raw = x.getRequestURI().getRawPath();
        String host = raw.substring(1, raw.indexOf('/', 1));
        String path = raw.substring(host.length() + 1);
        String query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
        Matcher id = Pattern.compile("(?:^|&)id=([^&]*)").matcher(query);
        hits.computeIfAbsent(id.find() ? path + "#" + id.group(1) : path, k -> new AtomicInteger()).incrementAndGet();
        try {
            // While down, every request gets a 503 with an empty body, pictures and video
            // included.
            if (down) send(x, 503, "text/plain", new byte[0]);
            else if (path.equals("/api/subs/new")) subs(x, query);
            else if (host.endsWith(".googlevideo.com")) video(x, path, query);
            else if (!host.equals(SITE)) picture(x, path);
            else send(x, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            send(x, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void subs(HttpExchange x, String query) throws Exception {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("nb_s=")) { send(x, 403, "text/plain", new byte[0]); return; }
        Matcher m = Pattern.compile("since=(\\d+)").matcher(query);
        long since = m.find() ? Long.parseLong(m.group(1)) : 0;
        JSONArray items = new JSONArray();
        synchronized (StandInSite.class) {
            for (JSONObject o : uploads) if (o.getLong("at") > since) items.put(o);
        }
        JSONObject res = new JSONObject().put("now", System.currentTimeMillis() / 1000).put("items", items);
        send(x, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Sizes by the picture's name: YouTube's thumbnail names, or =sN for an avatar.
    private static void picture(HttpExchange x, String path) throws IOException {
        int w = 320, h = 180;
        Matcher s = Pattern.compile("=s(\\d+)").matcher(path);
        if (s.find()) w = h = Integer.parseInt(s.group(1));
        else if (path.contains("hqdefault")) { w = 480; h = 360; }
        else if (path.contains("sddefault")) { w = 640; h = 480; }
        else if (path.contains("maxresdefault")) { w = 1280; h = 720; }
        // A single-colour PNG is sent as image/png even for a .jpg name, whereas YouTube's
        // thumbnail host serves JPEG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int i = 0; i < w; i++) img.setRGB(i, y, new Color(path.hashCode() | 0x404040).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(x, 200, "image/png", out.toByteArray());
    }

    private static void video(HttpExchange x, String path, String query) throws IOException {
        if (path.contains("manifest")) {
            // The same fixed manifest is returned for every id.
            String xml = "<?xml version=\"1.0\"?><MPD><Period><AdaptationSet mimeType=\"video/mp4\">"
                    + "<Representation id=\"1\"><BaseURL>/videoplayback?id=1</BaseURL></Representation>"
                    + "</AdaptationSet></Period></MPD>";
            send(x, 200, "application/dash+xml", xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String header = x.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("range=(\\d+)-(\\d+)").matcher(query);
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(header == null ? "" : header);
        Matcher use = m.find() ? m : r.find() ? r : null;
        int from = use == null ? 0 : Integer.parseInt(use.group(1));
        int to = use == null ? STREAM_BYTES - 1 : Math.min(STREAM_BYTES - 1, Integer.parseInt(use.group(2)));
        if (from > to) { send(x, 416, "text/plain", new byte[0]); return; }
        byte[] body = new byte[to - from + 1];
        // The bytes depend only on their position, not on the id, and every stream is STREAM_BYTES
        // long.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (from + i);
        if (header != null) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + STREAM_BYTES);
        send(x, header != null ? 206 : 200, "video/mp4", body);
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
