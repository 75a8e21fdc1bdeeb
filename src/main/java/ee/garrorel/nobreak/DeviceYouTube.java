/*
 * Answers the page's requests for video data on YouTube's video hosts from memory. Stream lists
 * (manifests) and stream heads (ranges from byte 0) are kept once fetched; after answering a range
 * the next range of the same length is fetched in the background and kept as ahead material,
 * which is dropped once served. Each kind has a byte cap, the oldest dropped first. Anything else,
 * and any failure, returns null so the WebView loads it itself.
 */
package ee.garrorel.nobreak;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DeviceYouTube {

    private static final long AHEAD_BYTES = 32L * 1024 * 1024;
    private static final long HEADS_BYTES = 16L * 1024 * 1024;
    private static final long LISTS_BYTES = 2L * 1024 * 1024;

    private static final class Kept {
        final String type;
        final byte[] body;
        Kept(String type, byte[] body) { this.type = type; this.body = body; }
    }

    // Insertion order is age, so the first entry is the oldest.
    private static final LinkedHashMap<String, Kept> ahead = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Kept> heads = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Kept> lists = new LinkedHashMap<>();
    private static final ExecutorService bg = Executors.newSingleThreadExecutor();
    private static volatile Context app;

    private DeviceYouTube() {}

    static void init(Context c) {
        if (app == null) app = c.getApplicationContext();
    }

    static WebResourceResponse intercept(WebResourceRequest req) {
        try {
            Uri u = req.getUrl();
            String host = u.getHost();
            if (!"GET".equals(req.getMethod()) || !"https".equals(u.getScheme())
                    || host == null || !host.endsWith(".googlevideo.com")) return null;
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.contains("manifest")) {
                Kept k = kept(lists, u.toString(), false);
                if (k == null) k = keep(lists, LISTS_BYTES, u.toString(), fetch(u.toString(), null));
                return k == null ? null : answer(k, null);
            }
            if (!path.startsWith("/videoplayback")) return null;
            String header = null;
            for (Map.Entry<String, String> e : req.getRequestHeaders().entrySet())
                if ("range".equalsIgnoreCase(e.getKey())) header = e.getValue();
            String range = u.getQueryParameter("range");
            if (range == null && header != null && header.startsWith("bytes=")) range = header.substring(6);
            if (range == null) return null;
            String[] ends = range.split("-");
            long from = Long.parseLong(ends[0]), to = Long.parseLong(ends[1]);
            String stream = u.buildUpon().clearQuery().build().toString() + "?" + query(u);
            boolean head = from == 0, byHeader = header != null;
            String key = stream + "#" + from + "-" + to;
            Kept k = kept(head ? heads : ahead, key, !head);
            if (k == null) {
                k = fetch(u, stream, byHeader, from, to);
                if (k == null) return null;
                if (head) keep(heads, HEADS_BYTES, key, k);
            }
            // The page's next request is most likely the range right after this one.
            long next = to + 1, last = to + 1 + (to - from);
            String nextKey = stream + "#" + next + "-" + last;
            if (kept(ahead, nextKey, false) == null)
                bg.execute(() -> keep(ahead, AHEAD_BYTES, nextKey, fetch(u, stream, byHeader, next, last)));
            return answer(k, !byHeader ? null : "bytes " + from + "-" + (from + k.body.length - 1) + "/*");
        } catch (Exception e) {
            return null;
        }
    }

    // {ranges kept ahead, their bytes, heads kept, their bytes, lists kept, their bytes}
    static long[] held() {
        synchronized (ahead) {
            return new long[] {ahead.size(), bytes(ahead), heads.size(), bytes(heads), lists.size(), bytes(lists)};
        }
    }

    private static long bytes(Map<String, Kept> kind) {
        long n = 0;
        for (Kept k : kind.values()) n += k.body.length;
        return n;
    }

    private static Kept kept(Map<String, Kept> kind, String key, boolean take) {
        synchronized (ahead) { return take ? kind.remove(key) : kind.get(key); }
    }

    private static Kept keep(Map<String, Kept> kind, long cap, String key, Kept k) {
        if (k == null) return null;
        synchronized (ahead) {
            kind.put(key, k);
            Iterator<Kept> oldest = kind.values().iterator();
            while (bytes(kind) > cap && oldest.hasNext()) { oldest.next(); oldest.remove(); }
        }
        return k;
    }

    // The stream's own query as the page encoded it, without the range.
    private static String query(Uri u) {
        StringBuilder sb = new StringBuilder();
        String q = u.getEncodedQuery();
        if (q != null) for (String pair : q.split("&"))
            if (!pair.startsWith("range=")) sb.append(pair).append('&');
        return sb.toString();
    }

    private static String type(Uri u) {
        String mime = u.getQueryParameter("mime");
        return mime == null ? "application/octet-stream" : mime;
    }

    // A range of the stream, asked the way the page asked it: by header or by the range parameter.
    private static Kept fetch(Uri u, String stream, boolean byHeader, long from, long to) {
        return byHeader ? fetch(u.toString(), "bytes=" + from + "-" + to) : fetch(stream + "range=" + from + "-" + to, null);
    }

    private static Kept fetch(String url, String range) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            if (range != null) c.setRequestProperty("Range", range);
            int code = c.getResponseCode();
            if (code != 200 && code != 206) return null;
            try (InputStream in = c.getInputStream()) {
                String type = c.getContentType();
                return new Kept(type == null ? type(Uri.parse(url)) : type, in.readAllBytes());
            }
        } catch (Exception e) {
            CarLog.add(app, "video data not fetched: " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static WebResourceResponse answer(Kept k, String contentRange) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", BuildConfig.ORIGIN);
        headers.put("Access-Control-Allow-Credentials", "true");
        if (contentRange != null) headers.put("Content-Range", contentRange);
        String type = k.type.split(";")[0].trim();
        return new WebResourceResponse(type, null, contentRange != null ? 206 : 200,
                contentRange != null ? "Partial Content" : "OK", headers, new ByteArrayInputStream(k.body));
    }
}
