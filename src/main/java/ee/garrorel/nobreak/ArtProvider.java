/*
 * Turns an allowed cover address into a content Uri whose last path segment is the address in
 * URL-safe base64. Opening that Uri decodes it and checks the host rule again, then serves a copy
 * cached in the cache's art folder. A missing or empty cache file starts a download, which is
 * written to a temporary file and renamed into place under the SHA-1 hex of the address. The first
 * miss in a process also prunes that folder.
 */
package ee.garrorel.nobreak;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

// Serves an allow-listed cover picture to Android Auto. The address rides
// base64-encoded in the Uri path and is checked before anything is fetched.
// Read only.
public class ArtProvider extends ContentProvider {
  private static final String AUTHORITY = "ee.garrorel.nobreak.art";
  // Past this many cached covers, the oldest half is removed.
  private static final int KEEP = 600;
  // A body larger than this is not a cover and must not be able to exhaust the
  // disk.
  private static final int MAX_BYTES = 3000000;
  /**
   * Set on the first cache miss so trim runs at most once per process, not before every download.
   */
  private static volatile boolean trimmed;

  // The picture Uri for a stored cover address, or null when the address is not
  // one that is served.
  static Uri uri(String address) {
    // Checking here as well as in openFile means a row for an address that is not served gets no
    // image at all, rather than a Uri that would fail to open.
    if (address == null || address.isEmpty() || !allowed(address)) return null;
    // These flags must match the ones openFile decodes with; NO_WRAP and NO_PADDING keep the
    // result one path segment, with no line breaks or trailing padding.
    String encoded = Base64.encodeToString(address.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(encoded).build();
  }

  // Served only over https, to a Google picture host, with no explicit port and
  // no user info.
  private static boolean allowed(String address) {
    try {
      Uri parsed = Uri.parse(address);
      String host = parsed.getHost();
      // getPort returns -1 only when no port is written, so any explicit port, even 443, is
      // refused.
      if (!"https".equals(parsed.getScheme()) || host == null || parsed.getPort() != -1) return false;
      if (parsed.getUserInfo() != null) return false;
      // Lower-casing first lets mixed-case hosts match, and the leading dot in each suffix means
      // only subdomains pass, not a name that merely ends in the same letters.
      host = host.toLowerCase(Locale.ROOT);
      return host.endsWith(".ytimg.com") || host.endsWith(".ggpht.com")
          || host.endsWith(".googleusercontent.com");
    } catch (Exception e) {
      return false;
    }
  }

  @Override public boolean onCreate() { return true; }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // A null mode is let through; any other mode, such as "w" or "rw", is refused.
    if (mode != null && !"r".equals(mode)) throw new FileNotFoundException("read-only");
    String address;
    try {
      address = new String(Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
          StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new FileNotFoundException("bad address");
    }
    if (!allowed(address)) throw new FileNotFoundException("not served");

    File dir = new File(getContext().getCacheDir(), "art");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    File file = new File(dir, sha1(address));
    // An empty file counts as missing, so a zero-length leftover is fetched again.
    if (!file.isFile() || file.length() == 0) {
      if (!trimmed) {
        trimmed = true;
        trim(dir);
      }
      fetch(getContext(), address, dir, file);
    }
    // fetch reports failure only through the log, so the file is checked again here to decide
    // whether anything can be served.
    if (!file.isFile() || file.length() == 0) throw new FileNotFoundException("no picture");
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private static void fetch(Context context, String address, File dir, File file) {
    HttpURLConnection connection = null;
    File temp = null;
    try {
      connection = (HttpURLConnection) new URL(address).openConnection();
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(8000);
      // Redirects are not followed, so a redirect response counts as a non-200 code and nothing is
      // stored from another host.
      connection.setInstanceFollowRedirects(false);
      int code = connection.getResponseCode();
      if (code != 200) {
        CarLog.add(context, "cover " + code + " " + address);
        return;
      }
      // Write to a temporary name and rename, so that another reader never opens
      // a file that has only partly arrived.
      temp = File.createTempFile("art", ".part", dir);
      long total = 0;
      try (InputStream in = connection.getInputStream();
           FileOutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) > 0) {
          total += read;
          // Returning here leaves the partial file to the finally block, which deletes it; nothing
          // is renamed, so openFile then reports no picture.
          if (total > MAX_BYTES) return;
          out.write(buffer, 0, read);
        }
      }
      // Clearing temp after a successful rename stops the finally block from deleting the cover;
      // an empty body or a failed rename leaves temp set so it is removed.
      if (total > 0 && temp.renameTo(file)) temp = null;
    } catch (Exception e) {
      CarLog.add(context, "cover failed " + e + " " + address);
    } finally {
      if (connection != null) connection.disconnect();
      if (temp != null) //noinspection ResultOfMethodCallIgnored
        temp.delete();
    }
  }

  private static void trim(File dir) {
    try {
      File[] files = dir.listFiles();
      // With KEEP at 600, a folder of 601 files loses its 300 oldest by modification time and
      // keeps 301; 600 or fewer are left alone.
      if (files == null || files.length <= KEEP) return;
      Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
      for (int i = 0; i < files.length / 2; i++) //noinspection ResultOfMethodCallIgnored
        files[i].delete();
    } catch (Exception e) {
      // Trimming is best effort.
    }
  }

  private static String sha1(String text) {
    try {
      StringBuilder out = new StringBuilder();
      // Each address maps to one fixed 40-character hex name.
      byte[] bytes = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
      for (byte b : bytes) out.append(String.format("%02x", b));
      return out.toString();
    } catch (Exception e) {
      return Integer.toHexString(text.hashCode());
    }
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
