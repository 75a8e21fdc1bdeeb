/*
 * Tests CarLog's per-day file log in the app's external files directory and MemLog's memory lines.
 * newDay clears CarLog's trimmedFor so each test's first addNow counts as the day's first write,
 * and computes the car-yyyyMMdd.log name expected for today. The cases cover the 8 MiB cap on one
 * day's file, pruning of old and oversized files on the first write of a day, and memory lines
 * written on swipe-away and on trim events.
 */
package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogTest extends AppHarness {

    private File dir, today;

    @Before
    public void newDay() throws Exception {
        set(CarLog.class, "trimmedFor", "");
        // trimmedFor has just been cleared above; without that, whether pruning runs would depend
        // on which test wrote first.
        dir = app.getExternalFilesDir(null);
        // The date is formatted with the US locale, so the file name uses ASCII digits whatever
        // the default locale is.
        today = new File(dir, "car-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
    }

    private String text(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    @Test
    public void linesGoToTheDaysFileUntilItIsFull() throws Exception {
        CarLog.addNow(app, "hello", 2000);
        // A written line ends with two spaces, the text and a newline, after whatever prefix
        // CarLog adds.
        assertTrue(text(today).endsWith("  hello\n"));
        // 8 * 1024 * 1024 - 10 = 8388598 bytes leaves 10 bytes of room, too few for the next line,
        // so a single full-log marker is written instead.
        try (RandomAccessFile f = new RandomAccessFile(today, "rw")) { f.setLength(8L * 1024 * 1024 - 10); }
        CarLog.addNow(app, "a line too long for the room left", 2000);
        CarLog.addNow(app, "later", 2000);
        // Only the last 60 characters are checked: they end with the marker, and the later line
        // never appears.
        String tail = text(today).substring((int) today.length() - 60);
        assertTrue(tail.endsWith("(the day's log is full)\n"));
        assertFalse(tail.contains("later"));
    }

    @Test
    public void theFirstWriteOfADayPrunesOldAndOversizedFiles() throws Exception {
        long now = System.currentTimeMillis();
        // Nine days old, so pruning deletes it.
        File old = new File(dir, "car-old.log");
        old.createNewFile();
        old.setLastModified(now - 9L * 86400000);
        // Three 9 MiB files aged 1, 2 and 3 hours; pruning keeps big1 and deletes big2, the oldest
        // of them.
        for (int i = 0; i < 3; i++) {
            try (RandomAccessFile f = new RandomAccessFile(new File(dir, "car-big" + i + ".log"), "rw")) {
                f.setLength(9L * 1024 * 1024);
            }
            new File(dir, "car-big" + i + ".log").setLastModified(now - (i + 1) * 3600000L);
        }
        CarLog.addNow(app, "a new day", 2000);
        assertFalse(old.exists());
        assertTrue(new File(dir, "car-big1.log").exists());
        assertFalse(new File(dir, "car-big2.log").exists());
    }

    @Test
    public void memoryLinesOnTheAppsEventsAndOnSwipeAway() throws Exception {
        set(MemLog.class, "lastAt", -10_000L);
        // MemLog's lastAt was set to -10000 just before; the swipe-away line is then expected in
        // the log at once.
        service().get().onTaskRemoved(null);
        assertTrue(log().contains("memory (swiped away): rss "));
        open().get().onTrimMemory(40);
        String log = "";
        // The trim line shows up only later, so the log is polled every 50 ms, up to 40 times, for
        // about two seconds.
        for (int i = 0; i < 40 && !log.contains("memory (trim memory 40)"); i++) { Thread.sleep(50); log = log(); }
        assertTrue(log.contains("memory (trim memory 40)"));
    }
}
