/*
 * Appends timestamped lines to one file per day, on a single background thread, so writes and
 * pruning never overlap. put formats the line on the caller's thread under a lock, because
 * SimpleDateFormat is not thread-safe, and then queues the write. addNow can block on the returned
 * Future. The first write of each day prunes files older than eight days or beyond the total size
 * cap.
 */
package ee.garrorel.nobreak;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// A small daily file log of Android Auto events, kept in the app's external
// files folder.
final class CarLog {
  // Size cap of one day's file, total size kept, and days kept.
  private static final long DAY_MAX = 8l * 1024 * 1024;
  private static final long KEEP_BYTES = 20l * 1024 * 1024;
  private static final int KEEP_DAYS = 8;
  private static final long DAY_MS = 86400000l;
  private static final ExecutorService io = Executors.newSingleThreadExecutor();
  private static final SimpleDateFormat STAMP = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
  private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd", Locale.US);
  // The line that closes a day that filled up, after its time stamp.
  private static final String FULL = "  (the day's log is full)\n";
  /**
   * Read and written only on the io thread, so it needs no lock.
   */
  private static String trimmedFor = "";

  private CarLog() { }

  // Written in the background; the first write of a new day prunes old files.
  static void add(Context context, String message) { put(context, message); }

  // Like add, but waits up to waitMs until the line is on storage.
  static void addNow(Context context, String message, long waitMs) {
    Future<?> done = put(context, message);
    if (done == null) return;
    try {
      done.get(waitMs, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // A line that did not land in time is no worse than an asynchronous one.
    }
  }

  private static Future<?> put(Context context, String message) {
    // A null context or message gives no Future, which addNow treats as nothing to wait for.
    if (context == null || message == null) return null;
    final Context ctx = context.getApplicationContext();
    final Date now = new Date();
    final String line, cut, day;
    synchronized (STAMP) {
      String stamp = STAMP.format(now);
      // Long messages are cut to 600 characters.
      if (message.length() > 600) message = message.substring(0, 600) + "\u2026";
      line = stamp + "  " + message + "\n";
      cut = stamp + FULL;
      day = DAY.format(now);
    }
    return io.submit(() -> {
      String out = line;
      try {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return;
        if (!day.equals(trimmedFor)) {
          trimmedFor = day;
          trim(dir, now.getTime());
        }
        File file = new File(dir, "car-" + day + ".log");
        long have = file.length();
        // A file already over the cap, or closed by the line saying it is full, gets no more lines
        // for the rest of that day.
        if (have > DAY_MAX || endsFull(file, have)) return;
        // A day that fills up keeps its start, and the end is replaced by a line
        // saying it was reached.
        if (have + out.length() > DAY_MAX) out = cut;
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
          stream.write(out.getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception e) {
        // A lost log line is ignored.
      }
    });
  }

  // Whether the day's file already ends with the line that closed it.
  private static boolean endsFull(File file, long have) throws IOException {
    byte[] end = new byte[FULL.length()];
    if (have < end.length) return false;
    try (RandomAccessFile tail = new RandomAccessFile(file, "r")) {
      tail.seek(have - end.length);
      tail.readFully(end);
    }
    return FULL.equals(new String(end, StandardCharsets.UTF_8));
  }

  private static void trim(File dir, long now) {
    File[] files = dir.listFiles((folder, name) -> name.endsWith(".log") && name.startsWith("car"));
    if (files == null) return;
    Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
    // The cutoff is eight days of 86400000 ms, that is 691200000 ms before the time of the write.
    long cutoff = now - KEEP_DAYS * DAY_MS, total = 0;
    for (File file : files) {
      total += file.length();
      // Files are walked newest first, so the size cap removes the oldest. Once the running total
      // passes 20 MiB, that file and every older one are deleted, as is any file older than the
      // cutoff.
      if (file.lastModified() < cutoff || total > KEEP_BYTES) file.delete();
    }
  }
}
