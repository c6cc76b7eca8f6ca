package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.util.AppUtils;
import app.browser.util.CacheFileManager;
import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private ListViewActivity list;
    /**
     * Cache root folder. Page folders are joined to it by plain string concatenation, so a folder
     * on disk is root + getCacheFolder(), and its served address is the same path behind the
     * localhost prefix.
     */
    private String root;

    @Before
    public void setUp() {
        list = AppHost.launchList();
        root = PreferenceManager.getDefaultSharedPreferences(list).getString("cacherootfolder", null);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** A page laid out as the worker saves it: its row, its folder, the page and its copy. */
    private DownloadSettings savedPage(String url, String... files) throws Exception {
        DownloadSettings page = new DownloadSettings(0L, "Example", url, 0, AppUtils.checksum(url), 1, 1L, 1, 0, 0);
        PageDatabase db = new PageDatabase(list).open();
        // The id that addEntry returns is stored back on the object, so open() and the assertions
        // can pass it as "_id".
        page.setId(db.addEntry(page));
        db.close();
        File folder = new File(root + page.getCacheFolder());
        folder.mkdirs();
        for (String name : files) {
            // Each file's body names the file itself, so fetching it shows which file was served.
            Files.write(new File(folder, name).toPath(), ("<html><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return page;
    }

    private WebViewActivity open(DownloadSettings page) {
        // setup() drives the activity through create, start and resume, with the row id passed the
        // way a tap in the list passes it.
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(list, WebViewActivity.class).putExtra("_id", page.getId())).setup().get();
    }

    private static String get(String url) throws Exception {
        // Uses a real HTTP connection, so a test can check that the address the WebView loaded is
        // actually served. A 404 makes getInputStream throw and fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void tapOnRowShowsSavedPageFollowsCachedLinksAndGoesBack() throws Exception {
        String url = "http://example.com/index.html";
        String second = AppUtils.toCacheFileName("http://example.com/second.html");
        // The folder holds three files: "_0000000000.html", the top URL's cache name and the
        // second page's cache name. The viewer is expected to open the first of these.
        DownloadSettings page = savedPage(url, "_0000000000.html", AppUtils.toCacheFileName(url), second);
        AppHost.refreshList();
        // The rows are the first child of the main layout. Clicking position 0 should start the
        // viewer with that row's id.
        ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.mainLinearLayout)).getChildAt(0);
        rows.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(page.getId(), intent.getLongExtra("_id", -1));

        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = viewer.findViewById(R.id.webview);
        String folder = "http://localhost:8080" + root + page.getCacheFolder() + "/";
        assertEquals(folder + "_0000000000.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("<html><body>_0000000000.html</body></html>", get(folder + "_0000000000.html"));
        PageDatabase db = new PageDatabase(list).open();
        // Opening the page is expected to leave the row's status at 0.
        assertEquals(0, db.getEntryById(page.getId()).getStatus());
        db.close();

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView never calls the client itself, so finishing a load is fired by
        // hand. The scroll to 120 made after it is the position that the back key later restores.
        client.onPageFinished(webView, folder + "_0000000000.html");
        webView.scrollTo(0, 120);
        // Sets the hit test to an anchor pointing at the second page's cache name, as if the user
        // had tapped a link to it.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, second));
        // A link to a file that is not in the folder is consumed (true) and shows the no-page
        // toast. A link to an existing file with a "#part" fragment is left to the WebView
        // (false), so the fragment does not stop the file from being found.
        assertTrue(client.shouldOverrideUrlLoading(webView, folder + "missing.html"));
        assertEquals(list.getString(R.string.webview_linkclick_error_nopage), ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(webView, folder + second + "#part"));
        // Returning false means the WebView should load the link, but the shadow does not do that
        // by itself, so the load happens here.
        webView.loadUrl(folder + second);
        webView.scrollTo(0, 0);

        // Back is consumed and reloads the top page. After its load finishes, the scroll is 120,
        // the value saved for it, not the 0 set on the second page.
        assertTrue(viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(folder + "_0000000000.html", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, folder + "_0000000000.html");
        assertEquals(120, webView.getScrollY());
    }

    @Test
    public void topPageIsFoundUnderItsCacheNameOrWithoutItsExtensionElse404AndAMissingRowCloses() throws Exception {
        String url = "http://example.com/dir/page.html";
        String name = AppUtils.toCacheFileName(url);
        DownloadSettings byName = savedPage(url, name);
        String folder = "http://localhost:8080" + root + byName.getCacheFolder() + "/";
        // Found under its cache name.
        assertEquals(folder + name, shadowOf((WebView) open(byName).findViewById(R.id.webview)).getLastLoadedUrl());

        // Renames the file to its cache name without ".html". The viewer then loads that name
        // instead.
        new File(root + byName.getCacheFolder(), name).renameTo(new File(root + byName.getCacheFolder(), name.replace(".html", "")));
        assertEquals(folder + name.replace(".html", ""),
                shadowOf((WebView) open(byName).findViewById(R.id.webview)).getLastLoadedUrl());

        AppUtils.deleteRecursively(root + byName.getCacheFolder());
        // With the folder deleted, the viewer loads inline data that contains 404 rather than a
        // URL.
        ShadowWebView.LoadData missing = shadowOf((WebView) open(byName).findViewById(R.id.webview)).getLastLoadData();
        assertTrue(missing.data.contains("404"));

        PageDatabase db = new PageDatabase(list).open();
        db.deleteEntry(byName);
        db.close();
        // Once the row is deleted, opening its id makes the viewer finish itself.
        assertTrue(open(byName).isFinishing());
    }

    @Test
    public void menuEditsOpensOriginalInBrowserAndShares() throws Exception {
        String url = "http://example.com/index.html";
        DownloadSettings page = savedPage(url, "_0000000000.html");
        // The index written here maps the original URL to the saved file. The browser item is
        // expected to open that original URL, while sharing uses the local address.
        CacheFileManager index = new CacheFileManager(root + page.getCacheFolder());
        index.put(url, "_0000000000.html");
        index.store();
        WebViewActivity viewer = open(page);
        String shown = "http://localhost:8080" + root + page.getCacheFolder() + "/_0000000000.html";

        shadowOf(viewer).clickMenuItem(R.id.webview_menu_edit);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PreferenceEditpageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(page.getId(), edit.getLongExtra("_id", -1));

        shadowOf(viewer).clickMenuItem(R.id.webview_menu_browser);
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        shadowOf(viewer).clickMenuItem(R.id.webview_menu_share);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(shown, share.getDataString());
        assertEquals("text/html", share.getType());

        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("wifionly", true).commit();
        AppHost.onMobileNetwork();
        // With wifionly set and a mobile network, each network item shows the wifi-only error and
        // starts no activity. The edit item is not part of this check.
        for (int item : new int[] {R.id.webview_menu_browser, R.id.webview_menu_share}) {
            shadowOf(viewer).clickMenuItem(item);
            assertEquals(list.getString(R.string.dialog_error_wifionly), AppHost.dialogMessage());
            assertEquals(null, shadowOf(viewer).getNextStartedActivity());
        }
    }
}
