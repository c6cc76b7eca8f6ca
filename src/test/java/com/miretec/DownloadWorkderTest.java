/*
 * Runs the whole download path against a local TestSite. Pages are shared to DownloaderActivity or
 * queued through the list's actions and DownloadService, AppHost.runWork waits while WorkManager
 * finishes them, and the tests then read the database row, the cache folder and the worker's
 * notification. setUp launches the list so WorkManager exists before any command, and tearDown
 * closes the site and resets AppHost.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.browser.util.AppUtils;
import app.browser.util.DownloadService;
import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkderTest {
    private TestSite site;
    private ListViewActivity list;
    private String root;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        list = AppHost.launchList();
        root = PreferenceManager.getDefaultSharedPreferences(list).getString("cacherootfolder", null);
    }

    @After
    public void tearDown() throws Exception {
        site.close();
        AppHost.reset();
    }

    /**
     * Sharing text to DownloaderActivity queues a save of that URL, and runWork waits until it is
     * done.
     */
    private void share(String url) throws Exception {
        Robolectric.buildActivity(DownloaderActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url)).setup();
        AppHost.runWork();
    }

    private DownloadSettings page(String url) {
        PageDatabase db = new PageDatabase(list).open();
        try {
            return db.getEntryByUrl(url);
        } finally {
            db.close();
        }
    }

    private File file(String pageUrl, String fileUrl) throws Exception {
        // Mirrors the downloader's path: the root, then the page's checksum folder, then the cache
        // name of the file.
        return new File(root + AppUtils.checksum(pageUrl) + "/" + AppUtils.toCacheFileName(fileUrl));
    }

    @Test
    public void savesSharedPageWithAssetsAndRewrittenLinks() throws Exception {
        String url = site.url("/index.html");
        share(url);

        DownloadSettings saved = page(url);
        // The title comes from the page and the folder is the URL's checksum. Depth 0, size 1 and
        // status 1 are the values a freshly shared page is stored with.
        assertEquals("Top Page", saved.getTitle());
        assertEquals(AppUtils.checksum(url), saved.getCacheFolder());
        assertEquals(0, saved.getLinkDepth());
        assertEquals(1, saved.getCacheSize());
        assertEquals(1, saved.getStatus());

        File folder = new File(root + saved.getCacheFolder());
        // Besides the cache-named files, each page folder holds the page under the fixed
        // getCacheFileName name and a _cacheFileManager file.
        assertTrue(new File(folder, "_0000000000.html").exists());
        assertTrue(new File(folder, "_cacheFileManager").exists());
        assertTrue(file(url, site.url("/style.css")).exists());
        assertTrue(file(url, site.url("/img.png")).exists());
        // bg.png is saved even though only style.css refers to it, so stylesheets are crawled as
        // well.
        assertTrue(file(url, site.url("/bg.png")).exists());
        // link depth 0: the linked page is rewritten but not fetched
        assertFalse(file(url, site.url("/page2.html")).exists());
        String html = new String(Files.readAllBytes(file(url, url).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("href=\"" + AppUtils.toCacheFileName(site.url("/page2.html")) + "#part\""));
        assertTrue(html.contains("href=\"" + AppUtils.toCacheFileName(site.url("/style.css")) + "\""));
        // The link to another host, written with localhost, stays pointing at the live URL.
        assertTrue(html.contains(site.url("/away.html").replace("127.0.0.1", "localhost")));
        // The notice gives the title and the elapsed whole seconds, such as Saved Top Page 3sec.
        assertTrue(AppHost.lastNotification().matches("Saved Top Page \\d+sec"));

        // a page without a title is named after its host
        share(site.url("/img.png"));
        // img.png has no HTML title, so the page is named after the host 127.0.0.1.
        assertEquals("127.0.0.1", page(site.url("/img.png")).getTitle());
    }

    private void update(DownloadSettings settings) {
        PageDatabase db = new PageDatabase(list).open();
        db.updateEntry(settings);
        db.close();
    }

    private void startService() throws Exception {
        Intent intent = shadowOf(list).getNextStartedService();
        // Robolectric does not run started services itself, so the service is built from the
        // list's intent and one start is run by hand before waiting for the work.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        AppHost.runWork();
    }

    @Test
    public void updateFromListSendsIfModifiedSinceAndFollowsLinksOnceDepthIsRaised() throws Exception {
        String url = site.url("/index.html");
        share(url);
        File top = file(url, url);
        // The file is backdated, so an unchanged modification time after the update shows that the
        // page was not rewritten.
        top.setLastModified(1000000L);
        long saved = page(url).getLastTimestamp();

        assertTrue(AppHost.pageAction(list, R.string.page_update));
        assertEquals(url, shadowOf(list).peekNextStartedService().getStringExtra(Intent.EXTRA_TEXT));
        startService();
        // The second request for index.html carried an If-Modified-Since value, so the site
        // recorded something other than null.
        assertNotEquals("null", site.requests.get("/index.html").get(1));
        assertEquals(1000000L, top.lastModified());
        DownloadSettings updated = page(url);
        // The timestamp still advances even though the file was not rewritten.
        assertTrue(updated.getLastTimestamp() > saved);
        assertEquals(1, updated.getStatus());

        // as the page editor does: deeper links, last update reset
        updated.setLinkDepth(1);
        updated.setLastTimestamp(0);
        update(updated);
        AppHost.pageAction(list, R.string.page_update);
        startService();
        // With depth 1 the linked page2.html is now saved, but the link to the other host is still
        // not fetched.
        assertTrue(file(url, site.url("/page2.html")).exists());
        assertFalse(file(url, site.url("/away.html").replace("127.0.0.1", "localhost")).exists());
    }

    @Test
    public void lockedPageIsNeitherUpdatedNorDeleted() throws Exception {
        String url = site.url("/index.html");
        share(url);
        DownloadSettings saved = page(url);
        saved.setLockFlag(1);
        update(saved);

        // For a locked page the action returns false and shows the lock error instead of starting
        // the service.
        assertFalse(AppHost.pageAction(list, R.string.page_update));
        assertEquals(list.getString(R.string.dialog_error_lock), AppHost.dialogMessage());
        assertNull(shadowOf(list).getNextStartedService());
        assertFalse(AppHost.pageAction(list, R.string.page_delete));
        assertFalse(AppHost.pageAction(list, R.string.page_clear));

        // Sharing a locked page only posts a notice; the site still counts one request, so the
        // page was not fetched again.
        share(url);
        assertEquals("Locked, not changed: Top Page", AppHost.lastNotification());
        assertEquals(1, site.count("/index.html"));
        // Even a delete command sent straight to the worker leaves the locked row in place.
        DownloadWorkder.startDelete(list, url);
        AppHost.runWork();
        assertNotNull(page(url));
    }

    @Test
    public void updateAllShowsProgressOnTheRowAndCancelStopsIt() throws Exception {
        share(site.url("/index.html"));
        share(site.url("/slow.html"));
        DownloadSettings slow = page(site.url("/slow.html"));

        AppHost.refreshList();
        list.findViewById(R.id.fabUpdateAll).performClick();
        assertEquals(list.getString(R.string.update_all_confirm), AppHost.dialogMessage());
        AppHost.confirm();
        // the first page is revalidated, then the slow one runs
        for (int i = 0; i < 100 && site.count("/slow.html") < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(2, site.count("/index.html"));
        TextView time = null;
        // Polls the second row's time text until it shows progress; the row views are rebuilt on
        // each refresh, so they are looked up again every round.
        for (int i = 0; i < 80 && (time == null || !time.getText().toString().startsWith("Updating ")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            View rows = ((ViewGroup) list.findViewById(R.id.mainLinearLayout)).getChildAt(0);
            if (rows instanceof ListView && ((ListView) rows).getChildCount() == 2) {
                time = ((ListView) rows).getChildAt(1).findViewById(R.id.rowTime);
            }
        }
        assertEquals("Updating 1/1", time.getText().toString());
        // While an update runs, the cancel button takes the place of update-all.
        assertEquals(View.VISIBLE, list.findViewById(R.id.fabUpdateCancel).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.fabUpdateAll).getVisibility());

        list.findViewById(R.id.fabUpdateCancel).performClick();
        AppHost.confirm();
        AppHost.runWork();
        // the stopped worker ends its page with the error notice once the crawler's threads,
        // which finish the page in hand, have ended
        for (int i = 0; i < 300 && !AppHost.lastNotification().startsWith("Saving failed"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Saving failed: " + slow.getUrl(), AppHost.lastNotification());
        // No crawler thread, named with the DownloadThread prefix, is left running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName().startsWith("DownloadThread"));
        }
        // The cancelled page keeps its old last timestamp.
        assertEquals(slow.getLastTimestamp(), page(slow.getUrl()).getLastTimestamp());
    }

    @Test
    public void aCommandGivenWhileAnotherIsQueuedRunsAfterIt() throws Exception {
        // Two shares are queued back to back with no runWork between them, and both pages end up
        // saved.
        for (String path : new String[] {"/index.html", "/page2.html"}) {
            Robolectric.buildActivity(DownloaderActivity.class,
                    new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, site.url(path))).setup();
        }
        AppHost.runWork();
        assertNotNull(page(site.url("/index.html")));
        assertNotNull(page(site.url("/page2.html")));
    }

    @Test
    public void deleteFromListRemovesRowAndFolder() throws Exception {
        String url = site.url("/index.html");
        share(url);
        File folder = new File(root + AppUtils.checksum(url));

        // Delete asks for confirmation, and the removal itself runs as queued work.
        AppHost.pageAction(list, R.string.page_delete);
        AppHost.confirm();
        AppHost.runWork();
        assertNull(page(url));
        assertFalse(folder.exists());
    }

    @Test
    public void clearFromListRemovesFolderAndKeepsRow() throws Exception {
        String url = site.url("/index.html");
        share(url);

        AppHost.pageAction(list, R.string.page_clear);
        AppHost.confirm();
        AppHost.runWork();
        assertFalse(new File(root + AppUtils.checksum(url)).exists());
        // Clear resets the last timestamp to 0 but keeps the row and its title.
        assertEquals(0, page(url).getLastTimestamp());
        assertEquals("Top Page", page(url).getTitle());
    }

    @Test
    public void deleteAllFromSettingsKeepsLockedPages() throws Exception {
        share(site.url("/index.html"));
        share(site.url("/page2.html"));
        DownloadSettings locked = page(site.url("/page2.html"));
        locked.setLockFlag(1);
        update(locked);

        PreferenceMainSettingActivity settings = Robolectric.setupActivity(PreferenceMainSettingActivity.class);
        // The settings screen's alldelete preference works like the list actions: a confirmation,
        // then queued work.
        Preference deleteAll = settings.findPreference("alldelete");
        deleteAll.getOnPreferenceClickListener().onPreferenceClick(deleteAll);
        AppHost.confirm();
        AppHost.runWork();
        assertNull(page(site.url("/index.html")));
        assertNotNull(page(site.url("/page2.html")));
    }

    @Test
    public void refusalsAreNotified() throws Exception {
        // A URL on a site the app does not support is refused with its own notice.
        share("https://www.youtube.com/watch?v=1");
        assertEquals(list.getString(R.string.save_page_notsupport) + " https://www.youtube.com/watch?v=1", AppHost.lastNotification());
        share(site.url("/missing.html"));
        // A missing page gives the update error and leaves no row.
        assertEquals(list.getString(R.string.update_error) + " " + site.url("/missing.html"), AppHost.lastNotification());
        assertNull(page(site.url("/missing.html")));
        // A URL with no host gets the host error.
        share("http:///index.html");
        assertEquals(list.getString(R.string.update_error_urlhost) + " http:///index.html", AppHost.lastNotification());

        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("wifionly", true).commit();
        // With Wi-Fi only turned on and a mobile network active, the command is refused.
        AppHost.onMobileNetwork();
        share(site.url("/index.html"));
        assertEquals(list.getString(R.string.update_error_wifionly) + " " + site.url("/index.html"), AppHost.lastNotification());

        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("wifionly", false).commit();
        // With 10 free blocks out of 100 the storage check fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        share(site.url("/index.html"));
        assertEquals(list.getString(R.string.update_error_storage) + " " + site.url("/index.html"), AppHost.lastNotification());
        // Zero requests shows that both the Wi-Fi and the storage refusals happen before any
        // fetch.
        assertEquals(0, site.count("/index.html"));
    }

    @Test
    public void allCommandUpdatesOnlyPagesWithTheGivenTags() throws Exception {
        String[] urls = {site.url("/index.html"), site.url("/page2.html"), site.url("/slow.html")};
        String[] tags = {"news", "blog", null};
        for (int i = 0; i < urls.length; i++) {
            share(urls[i]);
            DownloadSettings settings = page(urls[i]);
            settings.addTag(tags[i]);
            update(settings);
        }

        // Tags separated by a comma select pages that have any of them.
        list.startService(new Intent(list, DownloadService.class).putExtra(Intent.EXTRA_TEXT, "all:news,blog"));
        startService();
        // The two tagged pages are requested a second time, while the untagged slow.html keeps
        // only the request from its share.
        assertEquals(2, site.count("/index.html"));
        assertEquals(2, site.count("/page2.html"));
        assertEquals(1, site.count("/slow.html"));
    }
}
