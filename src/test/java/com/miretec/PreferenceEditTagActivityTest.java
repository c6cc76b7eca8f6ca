/*
 * Robolectric tests of the tag editor: creating, renaming and deleting tags, ticking pages per
 * tag, the name checks and the limit of nine tags, and how the list screen's tag bar then filters
 * by tag. setUp launches the list, seeds two pages and opens the editor from the intent the Edit
 * Tag button started, so every test begins from that state. The helpers drive dialogs: type fills
 * the latest dialog's field and confirms, choosePages toggles pages in a tag's dialog, and tagsOf
 * reads a page's stored tags back.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;
import app.browser.util.TagStore;

@RunWith(RobolectricTestRunner.class)
public class PreferenceEditTagActivityTest {
    private ListViewActivity list;
    private PreferenceEditTagActivity edit;
    /**
     * Row ids returned by addEntry, used by tagsOf to read each page back.
     */
    private long first;
    private long second;

    @Before
    public void setUp() {
        list = AppHost.launchList();
        PageDatabase db = new PageDatabase(list).open();
        first = db.addEntry(new DownloadSettings(0L, "First", "http://example.com/1", 0, "1", 1, 0L, 1, 0, 0));
        second = db.addEntry(new DownloadSettings(0L, "Second", "http://example.com/2", 0, "2", 1, 0L, 1, 0, 0));
        db.close();
        list.findViewById(R.id.buttonEditTag).performClick();
        // The editor is built from the intent the button really started, so whatever extras the
        // list adds reach it as on a device.
        edit = Robolectric.buildActivity(PreferenceEditTagActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** Types a name into the dialog on screen and presses OK. */
    private static void type(String name) {
        // Acts on whichever dialog opened last, so it must follow the click that opened a name
        // dialog; the cast requires that dialog's view to be the text field itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        AppHost.confirm();
    }

    private void newTag(String name) {
        edit.findViewById(R.id.buttonNewTag).performClick();
        type(name);
    }

    private String tagsOf(long id) {
        PageDatabase db = new PageDatabase(list).open();
        try {
            // Tags come back as one string with each name followed by a space, such as news and
            // blog giving "news blog "; the database is closed even if the lookup throws.
            return db.getEntryById(id).getAllTags();
        } finally {
            db.close();
        }
    }

    /** Ticks the pages at these positions in the dialog of the tag at this position, then OK. */
    private void choosePages(int tag, int... pages) {
        ListView tags = edit.findViewById(R.id.listViewTag);
        // Tags are chosen by list position; the looper is idled so the dialog from the click
        // exists before getLatestAlertDialog reads it.
        tags.performItemClick(null, tag, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // clickOnItem toggles, so a page already carrying the tag is unticked; with no positions
        // the dialog is confirmed as it opened.
        for (int page : pages) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(page);
        }
        AppHost.confirm();
    }

    @Test
    public void tagsAreAddedRenamedDeletedGivenToPagesAndFilterTheList() throws Exception {
        newTag("news");
        newTag("blog");
        newTag("empty");
        // Worked: news (tag 0) goes to both pages and blog (tag 1) to the second; clicking page 1
        // under news again unticks it, leaving only blog on the second page.
        choosePages(0, 0, 1);
        choosePages(1, 1);
        assertEquals("news ", tagsOf(first));
        assertEquals("news blog ", tagsOf(second));
        choosePages(0, 1);
        assertEquals("blog ", tagsOf(second));

        // The menu choice is matched by its title; the rename lands on news, as the first page's
        // tags then read daily.
        edit.onContextItemSelected(new RoboMenuItem().setTitle(edit.getString(R.string.pref_edittag_edit)));
        type("daily");
        assertEquals("daily ", tagsOf(first));
        ListView tags = edit.findViewById(R.id.listViewTag);
        // The long click on position 1 picks blog for the delete that follows, which strips it
        // from the second page and from the store, leaving daily and empty.
        tags.getOnItemLongClickListener().onItemLongClick(tags, null, 1, 0);
        edit.onContextItemSelected(new RoboMenuItem().setTitle(edit.getString(R.string.pref_edittag_delete)));
        AppHost.confirm();
        assertEquals("", tagsOf(second));
        assertEquals(Arrays.asList("daily", "empty"), new TagStore(list).getTags());
        assertEquals(2, tags.getAdapter().getCount());

        AppHost.refreshList();
        RadioGroup bar = list.findViewById(R.id.radiogroup);
        // All plus the two remaining tags, in store order.
        assertEquals(3, bar.getChildCount());
        assertEquals("daily", ((RadioButton) bar.getChildAt(1)).getText().toString());
        bar.getChildAt(1).performClick();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.mainLinearLayout)).getChildAt(0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("First", ((DownloadSettings) rows.getAdapter().getItem(0)).getTitle());
        // The empty tag has no pages, so the list area holds the no-tag message instead of a
        // ListView.
        bar.getChildAt(2).performClick();
        TextView none = (TextView) ((ViewGroup) list.findViewById(R.id.mainLinearLayout)).getChildAt(0);
        assertEquals(list.getString(R.string.no_tag), none.getText().toString());
    }

    @Test
    public void pagesDialogTicksOnlyThePagesCarryingTheTag() {
        PageDatabase db = new PageDatabase(list).open();
        // A page sharing the first page's title but with its own row: ticking the first and then
        // confirming the dialog unchanged must leave this twin untagged.
        long twin = db.addEntry(new DownloadSettings(0L, "First", "http://example.com/3", 0, "3", 1, 0L, 1, 0, 0));
        db.close();
        newTag("news");
        choosePages(0, 0);
        choosePages(0);
        assertEquals("news ", tagsOf(first));
        assertEquals("", tagsOf(twin));
    }

    @Test
    public void badNamesAndATenthTagAreRefused() {
        newTag("news");
        // Each pair is a name and its expected message: empty, blank and duplicate names are
        // invalid, and a comma gets the bad-character message with the comma appended.
        String[][] refusals = {
                {"", list.getString(R.string.dialog_error_invalid)},
                {"   ", list.getString(R.string.dialog_error_invalid)},
                {"a,b", list.getString(R.string.dialog_error_invalidChar) + ","},
                {"news", list.getString(R.string.dialog_error_invalid)}};
        for (String[] refusal : refusals) {
            newTag(refusal[0]);
            assertEquals(refusal[0], refusal[1], AppHost.dialogMessage());
        }
        // news plus tag2 to tag9 makes nine; the next New Tag press is refused at once with the
        // over-limit message before any name is typed, and all nine stay stored.
        for (int i = 2; i <= 9; i++) {
            newTag("tag" + i);
        }
        assertEquals(9, new TagStore(list).getTags().size());
        edit.findViewById(R.id.buttonNewTag).performClick();
        assertEquals(list.getString(R.string.dialog_error_over), AppHost.dialogMessage());
        assertTrue(new TagStore(list).getTags().contains("tag9"));
    }
}
