/*
 * Checks Callers.ok, which decides whether a calling uid and package name may use the app, by
 * walking its cases one after another. The caller's own uid and the system uid pass, a plain
 * package does not, and a package then passes once it is an enabled notification listener or holds
 * MEDIA_CONTENT_CONTROL. The two car packages tested pass only with a recorded installer or as an
 * updated system app. Each install() call adds to the same shadow package manager, so later
 * assertions rely on the packages registered before them.
 */
package ee.garrorel.nobreak;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class CallersTest extends AppHarness {

    private static final String AUTO = "com.google.android.projection.gearhead";

    /**
     * Builds a PackageInfo whose listed permissions are all marked granted, installs it in
     * Robolectric's package manager and maps uid to this one package. With no permissions passed,
     * both permission arrays are empty.
     */
    private void install(String pkg, int uid, int flags, String... granted) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.flags = flags;
        p.requestedPermissions = granted;
        // The flags array must match requestedPermissions in length, since slot i describes
        // permission i; each slot is set to granted below.
        p.requestedPermissionsFlags = new int[granted.length];
        java.util.Arrays.fill(p.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        pm.setPackagesForUid(uid, pkg);
    }

    @Test
    public void callersAreCheckedInOrder() {
        // A null package name is accepted for these two uids, so they are decided before any name
        // lookup is needed.
        assertTrue(Callers.ok(app, null, Process.myUid()));
        assertTrue(Callers.ok(app, null, Process.SYSTEM_UID));

        install("com.other.app", 10501, 0);
        assertFalse(Callers.ok(app, null, 10501));
        assertFalse(Callers.ok(app, AUTO, 10501));   // a name the uid does not own
        assertFalse(Callers.ok(app, "com.other.app", 10501));
        // The setting is a colon-separated list of component names; a package that only shares a
        // prefix with the caller must not count, so this still fails.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "com.other.appx/.L");
        assertFalse(Callers.ok(app, "com.other.app", 10501));
        // The second entry names the caller's package, so it now passes even though it is not
        // first in the list.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "a/.B:com.other.app/.Listener");
        assertTrue(Callers.ok(app, "com.other.app", 10501));

        install("com.media.control", 10502, 0, "android.permission.MEDIA_CONTENT_CONTROL");
        // The permission granted by install() is enough on its own; no listener entry names this
        // package.
        assertTrue(Callers.ok(app, "com.media.control", 10502));

        install(AUTO, 10503, 0);
        assertFalse(Callers.ok(app, AUTO, 10503));   // sideloaded
        // Recording an installer and initiating package for the package makes the same call
        // succeed.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(AUTO, "com.android.vending", "com.android.vending");
        assertTrue(Callers.ok(app, AUTO, 10503));
        // FLAG_UPDATED_SYSTEM_APP is accepted with no installer recorded.
        install("com.google.android.carassistant", 10504, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        assertTrue(Callers.ok(app, "com.google.android.carassistant", 10504));
        install("com.google.android.apps.maps", 10505, ApplicationInfo.FLAG_SYSTEM);
        assertFalse(Callers.ok(app, "com.google.android.apps.maps", 10505));   // not one of the car's apps
    }
}
