package ee.garrorel.nobreak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.car.app.ScreenManager;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;

import org.junit.Before;
import org.junit.Test;

public class CarBrowseTest extends AppHarness {

    /**
     * A fresh car context per test, so the screens pushed on its TestScreenManager start empty.
     */
    private TestCarContext car;

    @Before
    public void car() {
        car = TestCarContext.createCarContext(app);
    }

    /**
     * The same value is passed as both constructor arguments; settle(1) lets the page's answer
     * arrive before the template is built.
     */
    private ListTemplate list(String id) {
        CarBrowse.Lists screen = new CarBrowse.Lists(car, id, id);
        settle(1);
        return (ListTemplate) screen.onGetTemplate();
    }

    private static Row row(ItemList l, int i) { return (Row) l.getItems().get(i); }

    @Test
    public void listsComeFromThePageInSectionsAndCappedAndTheirRowsBrowseOrPlay() throws Exception {
        open();
        PlaybackService svc = service().get();
        ListTemplate root = list("root");
        assertEquals(4, root.getSingleList().getItems().size());
        assertEquals(1, root.getActionStrip().getActions().size());   // search
        // Clicking a browsable row pushes another Lists screen rather than starting playback.
        row(root.getSingleList(), 1).getOnClickDelegate().sendClick(CarTest.DONE);
        assertTrue(((TestScreenManager) car.getCarService(ScreenManager.class)).getScreensPushed()
                .get(0) instanceof CarBrowse.Lists);

        ListTemplate home = list("home");
        assertEquals(2, home.getSectionedLists().size());
        assertEquals("Popular", home.getSectionedLists().get(1).getHeader().toString());
        // A row in the Popular section plays instead: after settling, the shared PlaybackService
        // reports that track's title.
        row(home.getSectionedLists().get(1).getItemList(), 0).getOnClickDelegate().sendClick(CarTest.DONE);
        settle(1);
        assertEquals("Old Favourite", svc.title());

        assertEquals(6, list("charts").getSingleList().getItems().size());
        // An id for which the page returns nothing yields an empty list carrying the carListEmpty
        // message.
        assertEquals(app.getString(R.string.carListEmpty), list("nothing").getSingleList().getNoItemsMessage().toString());
        WebHost.get(app).destroy();
        page().answers = false;
        CarBrowse.Lists failed = new CarBrowse.Lists(car, "home", "home");
        settle(16);
        assertEquals(app.getString(R.string.carListFailed),
                ((ListTemplate) failed.onGetTemplate()).getSingleList().getNoItemsMessage().toString());
    }

    @Test
    public void searchAsksThePage() {
        open();
        CarBrowse.Search search = new CarBrowse.Search(car);
        // Right after submission the template is in its loading state; once the page answers it
        // holds two result rows.
        search.onSearchSubmitted("mix");
        assertTrue(((SearchTemplate) search.onGetTemplate()).isLoading());
        settle(1);
        assertEquals(2, ((SearchTemplate) search.onGetTemplate()).getItemList().getItems().size());
    }
}
