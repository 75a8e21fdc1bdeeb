/*
 * Builds one-line memory reports and hands them to CarLog. Raw figures come from the kernel's
 * status file, the Java runtime, the native heap, optionally the graphics stat, and
 * DeviceYouTube.held(); line gathers them and text formats them. note drops calls that come within
 * five seconds of the last accepted one and builds the line on one background thread. noteNow
 * builds on the caller's thread and skips the graphics read. The only shared state is lastAt and
 * the single-thread executor.
 */
package ee.garrorel.nobreak;

import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

// Snapshots the app's memory into the car log. Cheap enough to take on the
// app's own events, but throttled so it never floods the log.
//
// Each line carries the process's real memory (proc), the Java heap, native
// and graphics memory, the process uptime, and what the app keeps alive for
// videos, so a memory number is always readable in context.
final class MemLog {

    // The process's real memory straight from the kernel (/proc/self/status):
    // total RSS, its all-time peak, and how it splits into private anon pages,
    // private mapped files, and shared memory.
    private static final String[] KEYS = {"VmRSS:", "VmHWM:", "RssAnon:", "RssFile:", "RssShmem:"};
    /**
     * elapsedRealtime in ms of the last accepted note; volatile so callers on different threads
     * see each other's updates.
     */
    private static volatile long lastAt;
    /**
     * One thread, so queued lines are built and added one at a time, in submission order.
     */
    private static final java.util.concurrent.ExecutorService bg =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    private MemLog() {}

    // The app's own events: at most one line every five seconds, built off the
    // calling thread.
    static void note(Context ctx, String reason) {
        if (ctx == null) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // Example: last accepted at 10000 ms, so a call at 14999 is dropped and one at 15000
        // passes.
        if (now - lastAt < 5000) return;
        lastAt = now;
        // The queued task keeps only the application context, not the caller's Context.
        Context app = ctx.getApplicationContext();
        bg.execute(() -> {
            // Any failure is swallowed so a broken report never reaches the executor.
            try { CarLog.add(app, line(reason, true)); } catch (Throwable ig) {}
        });
    }

    // Written right away, without the graphics figure.
    static void noteNow(Context ctx, String reason) {
        if (ctx == null) return;
        try { CarLog.addNow(ctx, line(reason, false), 300); }
        catch (Throwable ignored) {}
    }

    private static String line(String reason, boolean withGfx) {
        long[] proc = status();
        Runtime rt = Runtime.getRuntime();
        long usedJ = rt.totalMemory() - rt.freeMemory();
        long gfx = -1;
        if (withGfx) try {
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            // getMemoryStat returns kB as a string; a missing or non-numeric value throws, and gfx
            // stays -1, which text then omits.
            gfx = Long.parseLong(mi.getMemoryStat("summary.graphics"));
        } catch (Throwable ig) {}
        // Seconds since the process started.
        long upS = (android.os.SystemClock.elapsedRealtime()
                - android.os.Process.getStartElapsedRealtime()) / 1000;
        return text(reason, proc, usedJ, rt.totalMemory(),
                Debug.getNativeHeapAllocatedSize(), gfx, DeviceYouTube.held(), upS);
    }

    // The log line, built from plain numbers. proc holds the kB values from
    // status(); usedJ, maxJ, nat are Java-heap used and total and native bytes;
    // gfx is graphics kB or -1 when unread; held is DeviceYouTube.held()'s six
    // numbers (or null); upS app uptime in seconds (negative to omit).
    static String text(String reason, long[] proc, long usedJ, long maxJ, long nat,
                       long gfx, long[] held, long upS) {
        // proc must hold at least five entries; status() always returns exactly five.
        StringBuilder sb = new StringBuilder("memory (").append(reason).append("): rss ")
                .append(mbKb(proc[0])).append(" MB (peak ").append(mbKb(proc[1]))
                .append("; own ").append(mbKb(proc[2]))
                .append(", files ").append(mbKb(proc[3]))
                .append(", shared ").append(mbKb(proc[4])).append(")");
        if (gfx >= 0) sb.append(", graphics ").append(mbKb(gfx));
        sb.append(", java ").append(mb(usedJ)).append(" of ").append(mb(maxJ))
                .append(", native ").append(mb(nat));
        // What the app itself holds for videos: counts and sizes in bytes.
        if (held != null && held.length >= 6) sb.append(String.format(java.util.Locale.US,
                "; kept for videos: %d ahead %.1f MB, %d heads %.1f MB, %d lists %.1f MB",
                held[0], held[1] / (1024.0 * 1024), held[2], held[3] / (1024.0 * 1024),
                held[4], held[5] / (1024.0 * 1024)));
        if (upS >= 0) sb.append("; running ").append(upS).append(" s");
        return sb.toString();
    }

    private static String mbKb(long kb) {
        // Rounds kB to whole MB: 153600 kB gives "150", 1536 kB gives "2", and -1 from an unread
        // key gives "?".
        return kb < 0 ? "?" : String.valueOf(Math.round(kb / 1024.0));
    }

    /**
     * Bytes to whole MB, for example 52428800 gives "50".
     */
    private static String mb(long b) { return String.valueOf(Math.round(b / (1024.0 * 1024))); }

    // Parses /proc/self/status into kB values in KEYS order; -1 where a name is
    // missing or unreadable, so a line always prints whole.
    private static long[] status() {
        // Starting at -1 lets mbKb print "?" for any key the file lacks.
        long[] out = {-1, -1, -1, -1, -1};
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/status"))) {
            String l;
            while ((l = br.readLine()) != null) parse(l, out);
        } catch (Throwable ig) {}
        return out;
    }

    // One status line: if it starts with a wanted key, store its kB value.
    static void parse(String l, long[] out) {
        for (int i = 0; i < KEYS.length; i++) {
            if (l.startsWith(KEYS[i])) try {
                // Example: "VmRSS:\t  123456 kB" becomes "123456 kB" after the key and trim, and
                // the first token, 123456, is stored; a non-numeric token leaves -1.
                out[i] = Long.parseLong(l.substring(KEYS[i].length()).trim().split("\\s+")[0]);
            } catch (Exception ig) {}
        }
    }
}
