package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class PhoneTest extends AppHarness {

    /**
     * The address a first launch loads before LAUNCH_URL.
     */
    private static final String MOVE = "https://old-app.example/move.html?to=%2F%3Fsource%3Dapk%26av%3D45";

    @Test
    public void opensOnTheMovePageFirstThenOnTheLaunchPage() throws Exception {
        MainActivity a = open().get();
        assertEquals(Arrays.asList(MOVE, BuildConfig.LAUNCH_URL), page().loads);
        ViewGroup content = a.findViewById(android.R.id.content);
        // The shared web view sits as the first child of the content view's first child.
        assertSame(web(), ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        // Opening the activity binds a service connection.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

        set(WebHost.class, "inst", null);
        // WebHost.inst was cleared just above, so this open gets a new host, which now loads only
        // LAUNCH_URL and not the MOVE page again.
        open();
        assertEquals(Collections.singletonList(BuildConfig.LAUNCH_URL), page().loads);
    }

    @Test
    public void linksStayRewriteOrOpenAnotherApp() {
        MainActivity a = open().get();
        StandInPage p = page();
        // Links on the player host load in the page; old-app links load on the player host with
        // the same path and query, at indexes 2 and 3.
        p.open("https://player.example/watch?v=1");
        p.open("https://old-app.example/watch?v=2");
        assertEquals(Arrays.asList("https://player.example/watch?v=1", "https://player.example/watch?v=2"),
                p.loads.subList(2, 4));
        // A link to any other host starts a VIEW activity for that address instead of loading it.
        p.open("https://elsewhere.example/x");
        assertEquals(Uri.parse("https://elsewhere.example/x"), shadowOf(a).getNextStartedActivity().getData());
        // checkActivities(true) makes starting an unresolvable activity fail, so the link shows
        // the noApp toast and loads stays at four entries.
        shadowOf(app).checkActivities(true);
        p.open("https://nowhere.example/y");
        assertEquals(app.getString(R.string.noApp), ShadowToast.getTextOfLatestToast());
        assertEquals(4, p.loads.size());
    }

    @Test
    public void aViewIntentOpensItsPageInThePlayer() {
        ActivityController<MainActivity> c = open();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.example/watch?v=9")));
        // An old-app VIEW link is rewritten to the player host with path, query and fragment kept.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://old-app.example/shorts/5?t=1#x")));
        assertEquals(Arrays.asList("https://player.example/watch?v=9", "https://player.example/shorts/5?t=1#x"),
                page().loads.subList(2, 4));
        Intent old = new Intent(Intent.ACTION_VIEW, Uri.parse("https://old-app.example/shorts/5"));
        // The manifest resolves old-app links to MainActivity, which is how such intents reach it.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(old, 0).activityInfo.name);
    }

    @Test
    public void offlineCardRetriesTheLoad() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a main-frame error puts up the offline card with a retry button.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = open().get();
        WebView w = web();
        shadowOf(w).getWebViewClient().onReceivedError(w, mainFrame(), null);
        Button retry = find(a.findViewById(android.R.id.content), app.getString(R.string.retry));
        assertTrue(retry.isShown());
        // After the network is back, retry removes the card and reloads LAUNCH_URL, making three
        // loads in all.
        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        settle(1);
        assertNull(find(a.findViewById(android.R.id.content), app.getString(R.string.retry)));
        assertEquals(BuildConfig.LAUNCH_URL, page().loads.get(page().loads.size() - 1));
        assertEquals(3, page().loads.size());
    }

    @Test
    public void thePageReachesThePhonesServices() throws Exception {
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        StandInPage p = page();

        // share opens a chooser whose wrapped intent carries the address as EXTRA_TEXT.
        p.call("share", "Song", "https://player.example/watch?v=1");
        settle(0.2);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("https://player.example/watch?v=1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // theme(false, true) sets the window background and status bar to the same color.
        p.call("theme", false, true);
        settle(0.2);
        assertEquals(0xff080c17, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xff080c17, a.getWindow().getStatusBarColor());

        // download enqueues one DownloadManager request and shows the downloading toast.
        p.call("download", "https://player.example/files/clip.mp4");
        settle(0.2);
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());

        View video = new View(a);
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // The custom view is shown; back calls its hide callback and detaches it from its parent.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());

        // Allowing picture-in-picture and reporting playing lets userLeaving put the activity into
        // picture-in-picture.
        p.call("allowPip", true);
        p.call("playback", "{\"state\":\"playing\"}");
        settle(0.2);
        c.userLeaving();
        assertTrue(a.isInPictureInPictureMode());

        ValueCallback<Uri[]> cb = uris -> { };
        // The chooser starts a GET_CONTENT activity for a result; once nothing can resolve it, it
        // returns false and shows noFiles.
        assertTrue(chrome.onShowFileChooser(web(), cb, chooserParams()));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web(), cb, chooserParams()));
        assertEquals(app.getString(R.string.noFiles), ShadowToast.getTextOfLatestToast());

        // home moves the task to the back.
        p.call("home");
        settle(0.2);
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void alertsFollowTheNotificationPermission() throws Exception {
        startWorkManager();
        MainActivity a = open().get();
        StandInPage p = page();
        assertEquals("off", p.call("notifState"));
        // Turning alerts on without the permission returns false and requests POST_NOTIFICATIONS;
        // granting it and delivering the result with request code 2 switches the state on.
        assertEquals(false, p.call("notif", true));
        settle(0.2);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("on", p.call("notifState"));
        assertEquals(true, p.call("notif", false));
        assertEquals("off", p.call("notifState"));
    }

    @Test
    public void aCrashedPageGetsANewViewAndAFreshLoad() throws Exception {
        open();
        PlaybackService s = service().get();
        controls(s).onPlayFromMediaId("t1", null);
        settle(1);
        assertTrue(s.hasMedia());
        WebView old = web();
        // After the render process is gone, the old view is destroyed and replaced, the new one
        // loads only LAUNCH_URL, and the service drops its media and metadata.
        shadowOf(old).getWebViewClient().onRenderProcessGone(old, null);
        assertNotSame(old, web());
        assertTrue(shadowOf(old).wasDestroyCalled());
        settle(0.5);
        assertEquals(Collections.singletonList(BuildConfig.LAUNCH_URL), page().loads);
        assertFalse(s.hasMedia());
        assertNull(meta(s));
    }

    /**
     * Depth-first search for a Button whose text equals text exactly; returns the first match or
     * null.
     */
    static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /**
     * An error request for LAUNCH_URL flagged as main frame, which is what makes the error handler
     * show the offline card.
     */
    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(BuildConfig.LAUNCH_URL); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Open mode for images; createIntent gives the GET_CONTENT intent the activity is expected to
     * start.
     */
    private static WebChromeClient.FileChooserParams chooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }
}
