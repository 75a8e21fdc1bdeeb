/*
 * Mirrors the car's screen through a virtual display built on the car's surface, with a black
 * Presentation holding two full-size layers: the page container, which WebHost may fill, and a
 * cover card above it. A one-second tick on the main looper picks the first problem: moving, no
 * media, or the phone holding the page. With no problem it borrows the page from WebHost through
 * lend, and hides the card while the loan lasts. hidePage and release hand the page back through
 * reclaim, and lost is WebHost's way of taking it back. release must be called to stop the tick
 * and free the display.
 */
package ee.garrorel.nobreak;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Draws the car's screen in a presentation on a virtual display over the car's surface: the borrowed page
 * while it is lent to this stage, otherwise a card with the cover art, the title and the reason.
 */
final class CarStage implements WebHost.CarHolder {

    /**
     * Period of the tick loop, which keeps running on its own until release clears frame.
     */
    private static final long TICK_MS = 1000;

    private final Context ctx;
    private final WebHost host;

    private VirtualDisplay display;
    private Presentation window;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    private FrameLayout frame;
    private FrameLayout page;
    private LinearLayout card;
    private ImageView cover;
    private TextView title, note;

    /**
     * Reason shown on the card while the car is not stopped; it is never null, since setStopped
     * maps null to an empty string.
     */
    private String why = "";
    private boolean stopped;
    /**
     * True only while WebHost has lent the page to this stage; hidePage, lost and release clear
     * it.
     */
    private boolean lent;
    /**
     * The bitmap last put on the cover, compared by reference so the same art isn't set again
     * every second.
     */
    private Bitmap shownArt;
    /**
     * Label of what was last logged, so CarLog gets a line only when it changes.
     */
    private String shown = "";

    CarStage(Context ctx, Surface surface, int width, int height, int dpi) {
        this.ctx = ctx;
        host = WebHost.get(ctx);

        DisplayManager dm = ctx.getSystemService(DisplayManager.class);
        // Width, height and dpi come straight from the car's surface container, so the
        // Presentation lays out at the car screen's size.
        display = dm.createVirtualDisplay("Klipikast car", width, height, dpi, surface, 0);

        window = new Presentation(ctx, display.getDisplay());
        Window w = window.getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        Context c = window.getContext();
        frame = new FrameLayout(c);
        frame.setBackgroundColor(Color.BLACK);
        //the page, where the picture runs
        page = new FrameLayout(c);
        // Added first so that the card, added next, is drawn above it, because a FrameLayout draws
        // later children on top.
        frame.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // ...and across it, the cover card
        card = buildCard(c);
        frame.addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        window.setContentView(frame);
        window.show();
        // Set before the first tick while stopped is still false, so the card opens showing the
        // wait reason until setStopped is called.
        why = ctx.getString(R.string.carVideoWait);
        tick();
    }

    //the cover shown whenever the page isn't: the playing thing's own cover art, its name, and why it isn't on
    private LinearLayout buildCard(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setBackgroundColor(Color.BLACK);
        int pad = dp(c, 24);
        l.setPadding(pad, pad, pad, pad);

        cover = new ImageView(c);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setAdjustViewBounds(true);
        // A height of zero with weight 1 gives the cover whatever height the title and note leave
        // over.
        l.addView(cover, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));

        title = text(c, 22, Color.WHITE);
        title.setPadding(0, dp(c, 14), 0, 0);
        l.addView(title);

        note = text(c, 16, 0xFFB0B0B0);
        note.setPadding(0, dp(c, 6), 0, 0);
        l.addView(note);
        return l;
    }

    /**
     * Centred text capped at two lines and cut with an ellipsis, so a long title cannot push the
     * cover off the card.
     */
    private static TextView text(Context c, int size, int color) {
        TextView t = new TextView(c);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private static int dp(Context c, int d) {
        // Converts dp to pixels with the screen's density, e.g. 24 dp at density 2.0 gives 48 px.
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }

    void setStopped(boolean stopped, String why) {
        this.stopped = stopped;
        this.why = why == null ? "" : why;
        // Moving takes the page back at once instead of waiting for the next tick.
        if (!stopped) hidePage();
        tick();
    }

    //the part of the car's screen the host leaves visible
    void setVisibleArea(Rect r) {
        // After release frame is null, and an empty rect would give views of no size, so both are
        // ignored.
        if (frame == null || r == null || r.isEmpty()) return;
        for (View v : new View[] { page, card }) {
            // Each view gets its own params, e.g. a rect (0,100)-(800,480) becomes 800 by 380 with
            // a top margin of 100, so page and card cover only the visible area.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r.width(), r.height());
            lp.leftMargin = r.left;
            lp.topMargin = r.top;
            v.setLayoutParams(lp);
        }
    }

    //settles what's being shown, now and until the next tick
    private void tick() {
        // Dropping any pending tick first keeps a single loop running, even when setStopped or
        // lost calls tick directly.
        main.removeCallbacks(tick);
        if (frame == null) return;
        PlaybackService pb = PlaybackService.live();
        boolean hasMedia = pb != null && pb.hasMedia();

        //the first thing wrong wins
        String problem = null;
        // why is never null, so a moving car always has a problem and the page is never lent while
        // moving.
        if (!stopped) problem = why;
        else if (!hasMedia) problem = ctx.getString(R.string.carVideoNothing);
        else if (host.phoneHeld()) problem = ctx.getString(R.string.carVideoPhone);

        boolean wasLent = lent;
        if (problem != null) {
            if (wasLent) hidePage();
        } else if (!lent) {
                // A refused loan is shown as the phone being in use, and the card stays up.
                if (host.lend(this, page)) lent = true;
                else problem = ctx.getString(R.string.carVideoPhone);
        }

        card.setVisibility(lent ? View.GONE : View.VISIBLE);
        // The card is painted only while it is visible; while lent its contents are left as they
        // were.
        if (!lent) paintCard(pb, problem);

        //log what is shown when it changes, not every second
        String want = lent ? "the picture" : !stopped ? "cover"
                : !hasMedia ? "the card: nothing loaded"
                : host.phoneHeld() ? "the card: the phone is in use"
                : "the card: the page was not lent";
        if (!want.equals(shown)) {
            shown = want;
            // The moving state is not logged here.
            if (!"cover".equals(want)) CarLog.add(ctx, "car screen: " + want);
        }
        main.postDelayed(tick, TICK_MS);
    }

    private void paintCard(PlaybackService pb, String problem) {
        boolean has = pb != null && pb.hasMedia();
        String name = has ? pb.title() : "";
        // With no media or an empty title, the app's name is shown instead.
        title.setText(name.isEmpty() ? ctx.getString(R.string.appName) : name);
        note.setText(problem == null ? "" : problem);

        Bitmap art = has ? pb.art() : null;
        // Identity comparison means a new bitmap object with the same picture is still set again.
        if (art != shownArt) {
            shownArt = art;
            if (art != null) cover.setImageBitmap(art);
            else cover.setImageResource(R.mipmap.ic_launcher);
        }
    }

    private void hidePage() {
        // Safe to call repeatedly, because only the first call after a loan does anything.
        if (!lent) return;
        lent = false;
        card.setVisibility(View.VISIBLE);
        // The card is shown and raised before reclaim, so the page never stays uncovered while it
        // is handed back.
        card.bringToFront();
        host.reclaim(this);
    }

    //WebHost took the page back: update the card now, not on the next tick
    @Override
    public void lost() {
        // lent is cleared before tick, so the tick does not call hidePage and reclaim a page
        // WebHost already has.
        lent = false;
        if (frame != null) tick();
    }

    void release() {
        // Order matters: stop the loop, return the page, dismiss the window, then release the
        // display it sits on.
        main.removeCallbacks(tick);
        if (lent) {
            lent = false;
            host.reclaim(this);
        }
        // A failing dismiss is swallowed so the display is still released.
        try {
            if (window != null) window.dismiss();
        } catch (Exception ignored) {
        }
        if (display != null) display.release();
        window = null;
        display = null;
        // With frame null, any later tick or lost call returns at once.
        frame = null;
    }
}
