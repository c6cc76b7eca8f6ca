/*
 * Robolectric tests of the list screen: the preferences written on first launch, the tag bar built
 * from saved pages, the empty-list message, the ad view, a local server on port 8080, and the
 * mailed problem report. Each test starts the screen through AppHost.launchList and seeds pages
 * through PageDatabase, opened and closed around each write. AppHost.reset runs after every test.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void firstLaunchWritesDefaultsShowsAllTagAndStartsServer() throws Exception {
        ListViewActivity activity = AppHost.launchList();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The cache root default is the files directory with a trailing slash; the page settings
        // test appends a folder name to it directly.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", prefs.getString("cacherootfolder", null));
        assertEquals("_id", prefs.getString("listsort", null));
        // The fallback is true, so this passes only if false was actually stored.
        assertFalse(prefs.getBoolean("wifionly", true));

        RadioGroup tags = activity.findViewById(R.id.radiogroup);
        // With no saved pages only the All button exists, and it starts checked.
        assertEquals(1, tags.getChildCount());
        assertEquals("All", ((RadioButton) tags.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) tags.getChildAt(0)).isChecked());
        LinearLayout main = activity.findViewById(R.id.mainLinearLayout);
        // The empty message arrives asynchronously, so this polls up to 50 times, sleeping 50 ms
        // of real time for background threads and idling the looper for posted results: at most
        // about 2.5 seconds before the assertion reads the first child.
        for (int i = 0; i < 50 && main.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(activity.getString(R.string.no_page), ((TextView) main.getChildAt(0)).getText().toString());

        assertTrue(((ViewGroup) activity.findViewById(R.id.adLinearLayout)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Getting any HTTP status proves something listens on port 8080 after launch; 400 is the
        // expected answer for this path.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/outside").openConnection();
        assertEquals(400, c.getResponseCode());
    }

    @Test
    public void tagsOfSavedPagesAreTakenOverAndRefreshesKeepOneWorkObserver() throws Exception {
        PageDatabase db = new PageDatabase(AppHost.app()).open();
        // The page is stored before launch, so the bar is built with All at index 0 and news at
        // index 1.
        db.addEntry(new DownloadSettings(0L, "News", "http://example.com/", 0, "1", 1, 0L, 1,
                "news", null, null, null, null, null, null, null, null, 0, 0));
        db.close();
        ListViewActivity list = AppHost.launchList();
        RadioGroup tags = list.findViewById(R.id.radiogroup);
        assertEquals("news", ((RadioButton) tags.getChildAt(1)).getText().toString());

        // The first refresh fixes the observer count; two more refreshes must leave it unchanged,
        // so repeated refreshes do not pile up lifecycle observers.
        AppHost.refreshList();
        int observers = ((LifecycleRegistry) list.getLifecycle()).getObserverCount();
        AppHost.refreshList();
        AppHost.refreshList();
        assertEquals(observers, ((LifecycleRegistry) list.getLifecycle()).getObserverCount());
    }

    @Test
    public void reportMailsThePageSettings() throws Exception {
        ListViewActivity list = AppHost.launchList();
        PageDatabase db = new PageDatabase(list).open();
        db.addEntry(new DownloadSettings(0L, "Example", "http://example.com/", 1, "0000000042", 2, 0L, 1, 1, 0));
        db.close();

        assertTrue(AppHost.pageAction(list, R.string.page_reportbugs));
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Problem report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String root = list.getFilesDir().getAbsolutePath() + "/";
        // Each field is matched with its newline, so a value that only starts the expected one
        // fails: SDK:35 would not match a body holding SDK:350.
        for (String line : new String[] {"Title:Example", "URL:http://example.com/", "Link depth:Pages it links to",
                "Cache size:100 MB", "User agent:PC", "List order:_id", "Cache root:" + root,
                "Download on Wi-Fi only:false", "Device:" + Build.DEVICE, "Model:" + Build.MODEL, "SDK:35", "App version:1.0"}) {
            assertTrue(line, body.contains(line + "\n"));
        }
    }
}
