/*
 * Decides whether a calling package may control playback. This app's own uid and the system uid
 * pass at once. Otherwise the package must belong to the calling uid and then pass one of several
 * checks, tried in order. Any exception during the checks means refusal.
 */
package ee.garrorel.nobreak;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Which apps are allowed to drive the playback. Android has no public "is
// this really Android Auto" check, so this decides by signature, permission,
// notification access and who installed the app.
final class Callers {
  private Callers() { }

  // Google apps that are accepted when they come with the system or from the
  // Play Store.
  private static final Set<String> GOOGLE = new HashSet<>(Arrays.asList(
      "com.google.android.projection.gearhead",
      "com.google.android.googlequicksearchbox",
      "com.google.android.carassistant",
      "com.google.android.wearable.app",
      "com.google.android.apps.wearables.maestro.companion",
      "com.google.android.autosimulator",
      "com.google.android.apps.automotive.templates.host"));

  static boolean ok(Context context, String packageName, int uid) {
    if (uid == android.os.Process.myUid() || uid == android.os.Process.SYSTEM_UID) return true;
    if (packageName == null) return false;
    PackageManager pm = context.getPackageManager();
    try {
      String[] owned = pm.getPackagesForUid(uid);
      // The name must be owned by the uid, so a caller cannot claim another app's package name to
      // borrow its standing.
      if (owned == null || !Arrays.asList(owned).contains(packageName)) return false;
      // An app signed with the platform key, or one that holds the system
      // media-control permission, may drive us.
      if (pm.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH) return true;
      if (pm.checkPermission("android.permission.MEDIA_CONTENT_CONTROL", packageName)
          == PackageManager.PERMISSION_GRANTED) return true;
      // An app the user has granted notification access.
      String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
      if (listeners != null) {
        // The setting holds colon-separated component names of the form package/class. Matching
        // the package plus a slash keeps a name from matching another package that merely begins
        // with it.
        for (String listener : listeners.split(":")) {
          if (listener.startsWith(packageName + "/")) return true;
        }
      }
      // A Google app, accepted only when it is bundled with the system or
      // installed from the Play Store.
      if (!GOOGLE.contains(packageName)) return false;
      ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
      // A preinstalled app, or an update to one, is accepted without looking at its installer.
      if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return true;
      String installer = installer(pm, packageName);
      // Only the Play Store as installer is accepted; a null installer, as from a sideloaded app
      // or a failed lookup, refuses.
      return "com.android.vending".equals(installer);
    } catch (Exception e) {
      return false;
    }
  }

  private static String installer(PackageManager pm, String packageName) {
    try {
      // From API 30 the install source call is used; below that, the deprecated one.
      if (Build.VERSION.SDK_INT >= 30)
        return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
      //noinspection deprecation
      return pm.getInstallerPackageName(packageName);
    } catch (Exception e) {
      return null;
    }
  }
}
