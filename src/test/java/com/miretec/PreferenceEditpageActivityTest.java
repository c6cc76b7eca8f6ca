/*
 * Robolectric tests of the page settings screen: it opens on the row whose id is passed as the _id
 * extra, shows each stored setting as a summary, and writes every change straight back to
 * PageDatabase. Changes are driven by calling each preference's change listener directly, as the
 * screen does when the user picks a value, and checked both on the summary and by rereading the
 * row through stored. An id with no row is reported with a toast.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.browser.util.AppUtils;
import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;
import app.browser.util.TagStore;

@RunWith(RobolectricTestRunner.class)
public class PreferenceEditpageActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Reads a fresh copy of the row on each call, so assertions see what was written rather than
     * what the screen holds.
     */
    private static DownloadSettings stored(long id) {
        PageDatabase db = new PageDatabase(AppHost.app()).open();
        try {
            return db.getEntryById(id);
        } finally {
            db.close();
        }
    }

    /** What the screen does with a value the user picked. */
    private static boolean change(Preference preference, Object value) {
        // Returns the listener's verdict, true meaning the value was accepted; since setValue is
        // not called, any summary change seen afterwards comes from the listener itself.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void showsPageSettingsAndWritesEachChange() throws Exception {
        ListViewActivity list = AppHost.launchList();
        // The cache folder summary is expected to be this root followed by the page's folder name.
        String root = PreferenceManager.getDefaultSharedPreferences(list).getString("cacherootfolder", null);
        TagStore tags = new TagStore(list);
        tags.add("news");
        tags.add("blog");
        tags.add("misc");
        // Two of the three stored tags are attached, leaving misc unticked for the tag dialog
        // below; the timestamp is now so the date summary can be rebuilt with the same formatter.
        DownloadSettings page = new DownloadSettings(0L, "Example", "http://example.com/", 1, "0000000042", 2,
                System.currentTimeMillis(), 1, "news", "blog", null, null, null, null, null, null, null, 1, 0);
        PageDatabase db = new PageDatabase(list).open();
        long id = db.addEntry(page);
        db.close();

        PreferenceEditpageActivity edit = Robolectric.buildActivity(PreferenceEditpageActivity.class,
                new Intent().putExtra("_id", id)).setup().get();
        assertEquals("Example", edit.findPreference("title").getSummary());
        assertEquals("Pages it links to", edit.findPreference("linkdepth").getSummary());
        assertEquals("100 MB", edit.findPreference("cachesize").getSummary());
        assertEquals("PC", edit.findPreference("useragent").getSummary());
        assertEquals("Unlocked", edit.findPreference("lockflg").getSummary());
        assertEquals("news blog ", edit.findPreference("tag").getSummary());
        assertEquals("http://example.com/", edit.findPreference("url").getSummary());
        assertEquals(root + "0000000042", edit.findPreference("cachefolder").getSummary());
        assertEquals(AppUtils.formatDateOrTime(page.getLastTimestamp(), System.currentTimeMillis()),
                edit.findPreference("lasttimestamp").getSummary());

        ListPreference lock = (ListPreference) edit.findPreference("lockflg");
        assertTrue(change(lock, "1"));
        assertEquals("Locked", lock.getSummary());
        // Locking must keep the stored timestamp as it was.
        assertEquals(1, stored(id).getLockFlag());
        assertEquals(page.getLastTimestamp(), stored(id).getLastTimestamp());

        EditTextPreference title = (EditTextPreference) edit.findPreference("title");
        assertTrue(change(title, "Renamed"));
        assertEquals("Renamed", stored(id).getTitle());
        // A title change clears the stored timestamp to 0, unlike the lock change above.
        assertEquals(0, stored(id).getLastTimestamp());
        ListPreference depth = (ListPreference) edit.findPreference("linkdepth");
        // These return values go unchecked; only the stored row and the depth summary are
        // asserted.
        change(depth, "2");
        change(((ListPreference) edit.findPreference("cachesize")), "3");
        change(((ListPreference) edit.findPreference("useragent")), "0");
        DownloadSettings changed = stored(id);
        assertEquals(2, changed.getLinkDepth());
        assertEquals(3, changed.getCacheSize());
        assertEquals(0, changed.getUserAgent());
        assertEquals("Two levels of links", depth.getSummary());

        Preference tag = edit.findPreference("tag");
        tag.getOnPreferenceClickListener().onPreferenceClick(tag);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Positions follow store order news, blog, misc: clicking 0 unticks news and clicking 2
        // ticks misc, so the row and summary become "blog misc ".
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(2);
        AppHost.confirm();
        assertEquals("blog misc ", stored(id).getAllTags());
        assertEquals("blog misc ", tag.getSummary());
    }

    @Test
    public void missingPageIsReported() {
        AppHost.launchList();
        // No row was added in this test, so id 99 finds nothing.
        Robolectric.buildActivity(PreferenceEditpageActivity.class, new Intent().putExtra("_id", 99L)).setup();
        assertEquals("Page is no longer available", ShadowToast.getTextOfLatestToast());
    }
}
