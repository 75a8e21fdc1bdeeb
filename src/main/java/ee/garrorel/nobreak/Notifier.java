/*
 * Creates the app's three notification channels and posts three kinds of notification. The
 * car-allow prompt uses fixed id 8, which carAllowDone cancels. Each upload gets its own
 * notification plus one shared group summary, and there is a test notice. allowed() gates upload
 * and test, and fetch downloads and downsamples the images upload attaches. carAllow creates the
 * channels itself, while upload and test do not, so channels must have run before them.
 */
package ee.garrorel.nobreak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Notifications: channels, the car prompt on the phone, new uploads, and a
// test notification.
final class Notifier {

    /**
     * Channel ids are the keys under which the system keeps the user's per-channel settings.
     */
    static final String CH_CAR = "car", CH_UPLOADS = "uploads", CH_PLAYBACK = "playback";
    private static final String GROUP_UPLOADS = "uploads";

    private Notifier() {}

    static void channels(Context ctx) {
        // Creating a channel that already exists only updates its name and description, so this
        // method can run repeatedly.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel pb = new NotificationChannel(CH_PLAYBACK,
                ctx.getString(R.string.chPlayback), NotificationManager.IMPORTANCE_LOW);
        pb.setDescription(ctx.getString(R.string.chPlaybackDesc));
        pb.setShowBadge(false);
        // No sound for the low-importance playback channel.
        pb.setSound(null, null);
        nm.createNotificationChannel(pb);
        NotificationChannel up = new NotificationChannel(CH_UPLOADS,
                ctx.getString(R.string.chUploads), NotificationManager.IMPORTANCE_DEFAULT);
        up.setDescription(ctx.getString(R.string.chUploadsDesc));
        nm.createNotificationChannel(up);
        NotificationChannel car = new NotificationChannel(CH_CAR,
                ctx.getString(R.string.chCar), NotificationManager.IMPORTANCE_HIGH);
        car.setDescription(ctx.getString(R.string.chCarDesc));
        car.setShowBadge(false);
        nm.createNotificationChannel(car);
    }

    // Asks on the phone to allow the car; a tap opens the app with the
    // CAR_ALLOW action. Logged when notifications are off for the app.
    static void carAllow(Context ctx) {
        // Only logged; the post below is still attempted.
        if (!allowed(ctx))
            CarLog.add(ctx, "phone notice not shown: notifications are off for Cliphaven");
        channels(ctx);
        Intent open = new Intent(MainActivity.CAR_ALLOW, null, ctx, MainActivity.class);
        // Request code 8 pairs with notification id 8; FLAG_IMMUTABLE satisfies the mutability
        // flag newer Android versions require.
        PendingIntent pi = PendingIntent.getActivity(ctx, 8, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            Notification n = new Notification.Builder(ctx, CH_CAR)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(ctx.getString(R.string.carAllowTitle))
                    .setContentText(ctx.getString(R.string.carAllowBody))
                    .setStyle(new Notification.BigTextStyle().bigText(ctx.getString(R.string.carAllowBody)))
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            // Same id 8 as carAllowDone cancels, so a repeat prompt replaces the old one rather
            // than stacking.
            nm.notify(8, n);
        } catch (Exception ignored) {}
    }

    static void carAllowDone(Context ctx) {
        try { ctx.getSystemService(NotificationManager.class).cancel(8); }
        catch (Exception ignored) {}
    }

    static boolean allowed(Context ctx) {
        // The runtime notification permission exists only from API 33; older versions rely on the
        // app-level switch alone.
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm.areNotificationsEnabled();
    }

    // A new upload: avatar as the large icon, thumbnail as the preview, open on
    // tap. Tagged per video; a group summary collects them.
    static void upload(Context ctx, String videoId, String channel, String title,
                       String avatarUrl, String thumbUrl, String path) {
        if (!allowed(ctx)) return;
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.ORIGIN + path),
                ctx, MainActivity.class);
        // A request code derived from the video id keeps each video's tap target separate under
        // FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(ctx, videoId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(ctx, CH_UPLOADS)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(channel != null && !channel.isEmpty() ? channel : ctx.getString(R.string.appName))
                .setContentText(title)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setGroup(GROUP_UPLOADS)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setStyle(new Notification.BigTextStyle().bigText(title));
        // fetch does blocking network I/O with 8 s timeouts per step, so upload must run off the
        // main thread; there, the network call throws, fetch returns null and the notice goes out
        // without images.
        Bitmap avatar = fetch(avatarUrl, 256);
        if (avatar != null) b.setLargeIcon(avatar);
        Bitmap big = fetch(thumbUrl, 1024);
        // When a thumbnail loads, the picture style replaces the big-text style and the title
        // moves to the summary line.
        if (big != null) b.setStyle(new Notification.BigPictureStyle()
                .bigPicture(big).setSummaryText(title));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Tag videoId with id 1: each video gets its own slot, and a repeat for the same video
        // replaces it.
        nm.notify(videoId, 1, b.build());
        Notification summary = new Notification.Builder(ctx, CH_UPLOADS)
                .setSmallIcon(R.drawable.ic_notif)
                .setGroup(GROUP_UPLOADS).setGroupSummary(true).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 2,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.ORIGIN + "/subs"),
                                ctx, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Fixed tag and id, so every upload replaces the single group summary instead of adding
        // another.
        nm.notify(GROUP_UPLOADS, 2, summary);
    }

    /**
     * Used as both the request code and the notification id, apart from the car prompt's 8.
     */
    private static final int ID_TEST = 7;

    // A test notification, so the user can check that this phone shows
    // notifications; a tap opens the app.
    static void test(Context ctx) {
        if (!allowed(ctx)) return;
        PendingIntent pi = PendingIntent.getActivity(ctx, ID_TEST,
                new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(ctx, CH_UPLOADS)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(ctx.getString(R.string.testTitle))
                .setContentText(ctx.getString(R.string.testBody))
                .setContentIntent(pi).setAutoCancel(true)
                .build();
        nm.notify(ID_TEST, n);
    }

    // Fetches an image for a notification. Site-relative paths are resolved
    // against the site; only https URLs are fetched.
    static Bitmap fetch(String url, int maxSide) {
        if (url == null || url.isEmpty()) return null;
        // A site-relative path such as "/img/a.jpg" gets the site's https origin prepended.
        if (url.startsWith("/")) url = BuildConfig.ORIGIN + url;
        // Any other scheme, plain http included, yields no image.
        if (!url.startsWith("https://")) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) return null;
            byte[] data;
            try (InputStream in = c.getInputStream()) { data = in.readAllBytes(); }
            // The whole body is read before this check; bodies over about 6 MB are dropped.
            if (data.length > 6_000_000) return null;
            // First pass reads the size; second decodes with the smallest
            // power-of-two sample size that fits both sides within maxSide.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With bounds-only decoding nothing is allocated; for data that is not an image
            // outWidth and outHeight stay -1, the loop never runs and the second decode returns
            // null.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            // Example: 1280x720 with maxSide 256 doubles the sample to 8, giving 160x90; doubling
            // matches the decoder's use of power-of-two sample sizes.
            while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide)
                sample <<= 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every return path, including the early non-200 return.
            if (c != null) c.disconnect();
        }
    }
}
