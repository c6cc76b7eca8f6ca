/*
 * Robolectric tests for the web search screen. The first test opens the screen from the list menu
 * and checks the start page. It then types an address into the input dialog and saves the page
 * shown. runWork must run after confirming the save before the row can be found by its URL. The
 * second test checks that the save button refuses in three cases: an unsupported site, a mobile
 * network under wifi-only, and no network at all.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.browser.util.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class WebViewWebSearchActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void opensSearchLoadsTypedAddressAndSavesThePageOnScreen() throws Exception {
        ListViewActivity list = AppHost.launchList();
        shadowOf(list).clickMenuItem(R.id.mainWebSearch);
        WebViewWebSearchActivity search = Robolectric.buildActivity(WebViewWebSearchActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        WebView webView = search.findViewById(R.id.webview);
        assertEquals("https://www.google.com", shadowOf(webView).getLastLoadedUrl());

        // runWork is called inside this block, while the test site is still open.
        try (TestSite site = new TestSite()) {
            shadowOf(search).clickMenuItem(R.id.webview_websearch_menu_inputurl);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(site.url("/index.html").substring("http://".length()));
            AppHost.confirm();
            assertEquals(site.url("/index.html"), shadowOf(webView).getLastLoadedUrl());

            // Saving asks for confirmation first. The row exists only after confirming and running
            // the queued work.
            search.findViewById(R.id.fabPageSave).performClick();
            assertEquals(list.getString(R.string.save_page_confirm), AppHost.dialogMessage());
            AppHost.confirm();
            AppHost.runWork();
            PageDatabase db = new PageDatabase(list).open();
            assertNotNull(db.getEntryByUrl(site.url("/index.html")));
            db.close();
        }
    }

    @Test
    public void saveButtonRefusesOfflineWifiOnlyAndUnsupportedSites() {
        ListViewActivity list = AppHost.launchList();
        WebViewWebSearchActivity search = Robolectric.setupActivity(WebViewWebSearchActivity.class);
        WebView webView = search.findViewById(R.id.webview);
        ConnectivityManager connectivity = list.getSystemService(ConnectivityManager.class);

        // With the network as it starts, a page on this site is refused as not supported.
        webView.loadUrl("https://m.youtube.com/watch?v=1");
        search.findViewById(R.id.fabPageSave).performClick();
        assertEquals(list.getString(R.string.save_page_notsupport), AppHost.dialogMessage());

        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("wifionly", true).commit();
        AppHost.onMobileNetwork();
        // The URL is still the unsupported one, yet the wifi-only error is shown, so network
        // checks come before the site check.
        search.findViewById(R.id.fabPageSave).performClick();
        assertEquals(list.getString(R.string.dialog_error_wifionly), AppHost.dialogMessage());

        // With no active network, the network error wins even though wifionly is still set.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search.findViewById(R.id.fabPageSave).performClick();
        assertEquals(list.getString(R.string.dialog_error_network), AppHost.dialogMessage());
    }
}
