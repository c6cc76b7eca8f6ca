/*
 * Runs PageDatabase on the Robolectric application and checks how the nine tag slots of
 * DownloadSettings are filled, compacted, renamed and queried. setUp opens a fresh database for
 * every test and tearDown closes it.
 */
package app.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tag rules that the tag screens, the page editor and "all:<tags>" rest on. */
@RunWith(RobolectricTestRunner.class)
public class PageDatabaseTest {
    private PageDatabase db;

    @Before
    public void setUp() {
        db = new PageDatabase(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long add(String title, String... tags) {
        // Arrays.copyOf pads with nulls, so add("x", "a") stores a followed by eight null slots.
        String[] t = Arrays.copyOf(tags, 9);
        return db.addEntry(new DownloadSettings(0L, title, "http://example.com/" + title, 0, title, 1, 0L, 1,
                t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], 0, 0));
    }

    private static List<String> titles(List<DownloadSettings> pages) {
        List<String> titles = new ArrayList<>();
        for (DownloadSettings page : pages) {
            titles.add(page.getTitle());
        }
        return titles;
    }

    @Test
    public void addFillsTheFirstFreeSlotAndDeleteCompacts() {
        // The empty second tag is not kept as a slot: getTag2 already returns b.
        DownloadSettings page = new DownloadSettings(0L, "p", "u", 0, "f", 1, 0L, 1, "a", "", "b", null, null, null, null, null, null, 0, 0);
        assertEquals("b", page.getTag2());
        page.removeTag("a");
        page.addTag("c");
        // Once a is removed, c takes the free first slot, and getAllTags joins the tags with a
        // space after each one.
        assertEquals("c b ", page.getAllTags());

        long id = add("x", "a", "b", "c");
        // Deleting the first tag moves the rest up, so b and c end up in slots one and two and
        // slot three becomes null.
        db.deleteTag("a");
        DownloadSettings stored = db.getEntryById(id);
        assertEquals("b", stored.getTag1());
        assertEquals("c", stored.getTag2());
        assertNull(stored.getTag3());
    }

    @Test
    public void renameKeepsTheSlot() {
        long id = add("x", "a", "b");
        // b is renamed first; renaming a to b first would make the following b-to-z rename hit
        // both slots.
        db.renameTag("b", "z");
        db.renameTag("a", "b");
        DownloadSettings stored = db.getEntryById(id);
        assertEquals("b", stored.getTag1());
        assertEquals("z", stored.getTag2());
        // getAllTags lists each distinct tag once, here b then z.
        assertEquals(Arrays.asList("b", "z"), db.getAllTags());
    }

    @Test
    public void filterByOneOrSeveralTagsOrAll() {
        add("n", "news");
        add("b", "misc", "blog");
        add("both", "blog", "news");
        add("none");
        // A page matches when it has any of the listed tags, and ordering by _id returns the pages
        // in insertion order.
        assertEquals(Arrays.asList("n", "b", "both"), titles(db.filterEntries(Arrays.asList("news", "blog"), "_id")));
        assertEquals(Arrays.asList("b", "both"), titles(db.getEntriesByTag("blog", "_id")));
        // The name All returns every page, including untagged ones, here ordered by title.
        assertEquals(Arrays.asList("b", "both", "n", "none"), titles(db.getEntriesByTag("All", "title")));
        // A null tag list with a null order also returns all four pages.
        assertEquals(4, db.filterEntries(null, null).size());
    }
}
