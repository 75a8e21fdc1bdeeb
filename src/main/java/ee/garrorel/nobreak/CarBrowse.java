/*
 * Builds the car's browse and search screens from JSON arrays the page returns through
 * WebHost.ask. parse turns each answer into items, row makes an item into a clickable row, and
 * fill lays the rows into plain or sectioned lists capped at the head unit's limit. A browsable
 * row pushes a new Lists screen for its id; any other row plays its id and pops back to the root.
 * Screens keep the last answer in fields and call invalidate, so that onGetTemplate rebuilds from
 * those fields.
 */
package ee.garrorel.nobreak;

import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The native Android Auto browse screens: lists and search, filled from what the
// page answers.
final class CarBrowse {
  /**
   * How long each browse or search request waits; play allows 25000 instead.
   */
  private static final long ASK_MS = 15000;
  private CarBrowse() { }

  private static final class Item {
    /**
     * parse sets every string to at least empty, so later code checks isEmpty rather than null.
     */
    String id, title, sub, icon, art, group;
    boolean browse;
  }

  // Reads what the page handed back, or null when it could not answer.
  private static List<Item> parse(String json) {
    List<Item> out = new ArrayList<>();
    // Null json, as when the page gave no answer, means failure, unlike an empty array, which
    // gives an empty list.
    if (json == null) return null;
    try {
      JSONArray rows = new JSONArray(json);
      for (int i = 0; i < rows.length(); i++) {
        JSONObject o = rows.optJSONObject(i);
        // Rows that are not objects or that have no id are skipped, since an id is needed to play
        // or browse them.
        if (o == null || o.optString("id", "").isEmpty()) continue;
        Item it = new Item();
        it.id = o.optString("id");
        it.title = o.optString("title", "");
        it.sub = o.optString("sub", "");
        it.art = o.optString("art", "");
        it.icon = o.optString("icon", "");
        it.group = o.optString("group", "");
        // Any non-zero number marks a browsable row; a missing key counts as 0, a playable track.
        it.browse = o.optInt("browse", 0) != 0;
        out.add(it);
      }
      return out;
    } catch (Exception e) {
      return null;
    }
  }

  // The most rows this head unit shows in a list, as it reported it, but at
  // least six.
  private static int limit(CarContext context) {
    try {
      int max = context.getCarService(ConstraintManager.class).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
      // A reported limit of 4 still gives 6, while 100 stays 100; any failure to ask, such as an
      // unsupported car service, falls back to 6.
      return Math.max(6, max);
    } catch (Throwable t) {
      return 6;
    }
  }

  private static CarIcon picture(CarContext context, Item it) {
    // A real picture, served by this app over a content address.
    Uri art = ArtProvider.uri(it.art);
    if (art != null) return new CarIcon.Builder(IconCompat.createWithContentUri(art)).build();
    // Otherwise a bundled ic_auto_ drawable named by the item.
    if (!it.icon.isEmpty() && it.icon.matches("[a-z_]{1,20}")) {
      int id = context.getResources().getIdentifier("ic_auto_" + it.icon, "drawable", context.getPackageName());
      if (id != 0) return new CarIcon.Builder(IconCompat.createWithResource(context, id)).build();
    }
    return null;
  }

  // A car icon from a drawable resource.
  static CarIcon icon(CarContext context, int res) {
    return new CarIcon.Builder(IconCompat.createWithResource(context, res)).build();
  }

  // Fills a list screen with up to the head unit's limit of rows, in sections
  // when the page grouped them, or with an empty message when none are shown.
  private static void fill(Screen screen, ListTemplate.Builder ltb, List<Item> items) {
    CarContext context = screen.getCarContext();
    int limit = limit(context);
    boolean grouped = false;
    // Sections are used if any single item has a group; items without a group then fall under the
    // carMore heading.
    for (Item it : items) if (!it.group.isEmpty()) { grouped = true; break; }
    int shown = 0, made = 0;
    String current = null;
    boolean open = false;
    ItemList.Builder lb = new ItemList.Builder();
    for (Item it : items) {
      if (shown >= limit) break;
      // Only a change of group starts a section, so groups A, B, A give three sections, not two.
      // The first item only opens a builder, because open is still false.
      if (grouped && !it.group.equals(current)) {
        if (open) { ltb.addSectionedList(SectionedItemList.create(lb.build(), heading(context, current))); made++; }
        lb = new ItemList.Builder();
        current = it.group;
      }
      lb.addItem(row(screen, it));
      shown++;
      open = true;
    }
    if (grouped) {
      if (open) { ltb.addSectionedList(SectionedItemList.create(lb.build(), heading(context, current))); made++; }
      if (made == 0) ltb.setSingleList(new ItemList.Builder()
          .setNoItemsMessage(context.getString(R.string.carListEmpty)).build());
    } else if (shown > 0) {
      ltb.setSingleList(lb.build());
    } else {
      ltb.setSingleList(new ItemList.Builder()
          .setNoItemsMessage(context.getString(R.string.carListEmpty)).build());
    }
  }

  // The heading for a group that has none of its own.
  private static String heading(CarContext context, String current) {
    return current == null || current.isEmpty() ? context.getString(R.string.carMore) : current;
  }

  private static Row row(Screen screen, Item it) {
    CarContext context = screen.getCarContext();
    Row.Builder row = new Row.Builder().setTitle(it.title.isEmpty() ? " " : it.title);
    if (!it.sub.isEmpty()) row.addText(it.sub);
    CarIcon image = picture(context, it);
    // Any item that named an art address uses the large image style, even when picture fell back
    // to a drawable; all others use the icon style.
    if (image != null) row.setImage(image, it.art.isEmpty() ? Row.IMAGE_TYPE_ICON : Row.IMAGE_TYPE_LARGE);
    if (it.browse) {
      row.setBrowsable(true);
      // The pushed screen asks the page for its own rows as soon as it is created.
      row.setOnClickListener(() -> screen.getScreenManager().push(new Lists(context, it.id, it.title)));
    } else {
      row.setOnClickListener(() -> play(screen, it.id));
    }
    return row.build();
  }

  // Plays one track id: directly when the playback service is alive, otherwise
  // through the page; then returns to the root screen.
  static void play(Screen screen, String id) {
    PlaybackService service = PlaybackService.live();
    // The service path skips the round trip to the page; the fallback gives the page 25 seconds
    // and ignores its answer.
    if (service != null) service.carPlay(id);
    else WebHost.get(screen.getCarContext()).ask("play", id, 25000, null);
    // Pops back at once, without waiting for playback to start.
    screen.getScreenManager().popToRoot();
  }

  // A screen is rebuilt every time it is invalidated, so the template is not
  // cached. The search is held here so that the result survives a redraw, and
  // numbered, so that an answer which comes back after a newer one started is
  // not the one on screen.
  static final class Search extends Screen implements SearchTemplate.SearchCallback {
    private int asked;
    private boolean busy;
    private List<Item> items;

    Search(CarContext context) { super(context); }

    @Override
    public void onSearchSubmitted(String query) {
      if (query.trim().isEmpty()) return;
      // Each submission takes a new number, and the callback compares it with asked. An answer to
      // an older query is dropped, so the screen stays loading until the newest answer arrives.
      final int n = ++asked;
      busy = true;
      // Redraws at once so the loading state shows while the page answers.
      invalidate();
      WebHost.get(getCarContext()).ask("search", query.trim(), ASK_MS, json -> {
        if (n != asked) return;
        busy = false;
        // A failed answer leaves items null, so the screen goes back to the keyboard and an empty
        // list rather than showing an error.
        items = parse(json);
        invalidate();
      });
    }

    @Override
    public Template onGetTemplate() {
      CarContext context = getCarContext();
      SearchTemplate.Builder tb = new SearchTemplate.Builder(this)
          .setHeaderAction(Action.BACK)
          .setSearchHint(context.getString(R.string.carSearchHint))
          .setShowKeyboardByDefault(items == null);
      if (busy) return tb.setLoading(true).build();
      ItemList.Builder lb = new ItemList.Builder();
      if (items != null) {
        int limit = CarBrowse.limit(context), n = 0;
        for (Item it : items) {
          if (n++ >= limit) break;
          lb.addItem(CarBrowse.row(this, it));
        }
        // Only a result that came back empty gets the empty message; when items is null, the list
        // has no rows and no message.
        if (items.isEmpty()) lb.setNoItemsMessage(context.getString(R.string.carListEmpty));
      }
      return tb.setItemList(lb.build()).build();
    }
  }

  // One level of the library, fetched from the page in the background.
  static final class Lists extends Screen {
    private final String id, title;
    private List<Item> items;
    private boolean failed;

    Lists(CarContext context, String id, String title) {
      super(context);
      this.id = id;
      this.title = title;
      // The request starts while the screen is being built, so the answer may arrive before the
      // screen is shown; invalidate redraws it either way.
      WebHost.get(context).ask("browse", id, ASK_MS, json -> {
        List<Item> r = parse(json);
        if (r == null) failed = true; else items = r;
        invalidate();
      });
    }

    @Override
    public Template onGetTemplate() {
      CarContext context = getCarContext();
      ListTemplate.Builder tb = new ListTemplate.Builder().setTitle(title).setHeaderAction(Action.BACK);
      // Only the root list offers search.
      if ("root".equals(id)) tb.setActionStrip(new ActionStrip.Builder().addAction(
          new Action.Builder().setIcon(icon(context, R.drawable.ic_auto_search))
              .setOnClickListener(() ->
                  getScreenManager().push(new Search(context))).build()).build());
      // Loading shows until the callback sets items or failed.
      if (items == null && !failed) return tb.setLoading(true).build();
      if (failed) return tb.setSingleList(new ItemList.Builder()
          .setNoItemsMessage(context.getString(R.string.carListFailed)).build()).build();
      fill(this, tb, items);
      return tb.build();
    }

  }
}
