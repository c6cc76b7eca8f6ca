/*
 * Drives CacheDownloader directly against a local TestSite, without the worker or the UI. Each
 * test downloads into the cache root set in preferences and reads the files back by checksum
 * folder and cache file name, so these tests also pin AppUtils's naming rules.
 */
package app.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miretec.TestSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** The crawler's rules: charsets, link rewriting, cache file names, unchanged pages. */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloaderTest {
    private TestSite site;
    private Context context;
    private SharedPreferences prefs;
    private String root;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        root = context.getFilesDir().getAbsolutePath() + "/";
        // The downloader reads the cache root from this preference, so it has to be stored before
        // any download. commit writes it synchronously, and the trailing slash matters because
        // paths are built by concatenation.
        prefs.edit().putString("cacherootfolder", root).commit();
    }

    @After
    public void tearDown() {
        site.close();
    }

    private CacheDownloader download(String url, long lastUpdate) throws Exception {
        // The URL's checksum is passed as the page's folder, which is where saved() looks, and
        // lastUpdate is passed through so that one test can supply a recent time.
        DownloadSettings settings = new DownloadSettings(0L, "", url, 0, AppUtils.checksum(url), 1, lastUpdate, 1, 0, 0);
        CacheDownloader downloader = new CacheDownloader(null, context, prefs, settings);
        // The tests read files as soon as this returns, so download() finishes the whole crawl
        // before returning.
        downloader.download();
        return downloader;
    }

    private String saved(String url, String charset) throws Exception {
        // Rebuilds the path the downloader writes to: the root, then the page's checksum folder,
        // then the URL's cache file name.
        File file = new File(root + AppUtils.checksum(url) + "/" + AppUtils.toCacheFileName(url));
        return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
    }

    @Test
    public void charsetComesFromHeaderThenMetaThenTrial() throws Exception {
        // Each case pairs a page with the charset spelling expected in the inserted meta tag. The
        // spelling depends on where the charset was found: the header and trial cases give lower
        // case, while the meta case keeps the page's own spelling.
        String[][] cases = {
                {"/sjis-header.html", "shift_jis"},
                {"/sjis-meta.html", "Shift_JIS"},
                {"/sjis-plain.html", "shift_jis"}};
        for (String[] c : cases) {
            String url = site.url(c[0]);
            assertEquals("日本語のページ", download(url, 0).getPageTitle());
            // All three files decode as Shift_JIS, so the saved bytes keep the page's encoding
            // rather than being converted.
            String html = saved(url, "Shift_JIS");
            assertTrue(c[0], html.contains("<head><meta charset=\"" + c[1] + "\" />"));
            assertTrue(c[0], html.contains("こんにちは"));
        }
    }

    @Test
    public void linksAreRewrittenToCacheNamesOrLeftAsTheyAre() throws Exception {
        String url = site.url("/links.html");
        download(url, 0);
        String html = saved(url, "UTF-8");
        // javascript: and mailto: links stay as written, while an iframe src and each srcset entry
        // become the text null.
        assertTrue(html.contains("href=\"javascript:void(0)\""));
        assertTrue(html.contains("href=\"mailto:a@example.com\""));
        assertTrue(html.contains("<iframe src=\"null\">"));
        assertTrue(html.contains("src=\"" + AppUtils.toCacheFileName(site.url("/img.png")) + "\" srcset=\"null 0x\""));
        assertTrue(html.contains("<script src=\"" + AppUtils.toCacheFileName(site.url("/app.js")) + "\">"));
        // A fragment after a rewritten page name is kept, even one containing $.
        assertTrue(html.contains("<a href=\"" + AppUtils.toCacheFileName(site.url("/page2.html")) + "#a$b\">"));
        // Nothing on links.html causes bg.png to be saved in its folder. The CSS check below uses
        // index.html instead, whose stylesheet refers to it.
        assertFalse(new File(root + AppUtils.checksum(url) + "/" + AppUtils.toCacheFileName(site.url("/bg.png"))).exists());

        String css = site.url("/index.html");
        download(css, 0);
        File folder = new File(root + AppUtils.checksum(css));
        String style = new String(Files.readAllBytes(new File(folder, AppUtils.toCacheFileName(site.url("/style.css"))).toPath()));
        // The stylesheet's url() is rewritten to the cache name, and the whole saved file equals
        // exactly this one line.
        assertEquals("body { background: url(" + AppUtils.toCacheFileName(site.url("/bg.png")) + "); }", style);
    }

    @Test
    public void titleReferencesAreDecodedAndABodyWithoutTypeIsSaved() throws Exception {
        // The title's character references come back decoded, giving AB$.
        assertEquals("AB$", download(site.url("/entities.html"), 0).getPageTitle());
        String url = site.url("/untyped");
        download(url, 0);
        // A response that has no content type is still saved with its body unchanged.
        assertEquals("plain", saved(url, "UTF-8"));
    }

    @Test
    public void cookiesSetDuringADownloadAreSentOnItsLaterRequests() throws Exception {
        download(site.url("/index.html"), 0);
        // The site records the Cookie header for each path. The text null means the first request
        // carried none, because each download's DownloadState starts empty.
        assertEquals("null", site.cookies.get("/index.html"));
        // style.css and bg.png are requested after index.html has set the cookie, so they carry
        // it.
        assertEquals("session=abc", site.cookies.get("/style.css"));
        assertEquals("session=abc", site.cookies.get("/bg.png"));
        download(site.url("/page2.html"), 0);
        // A new download gets a fresh DownloadState, so the cookie from the first download is not
        // sent.
        assertEquals("null", site.cookies.get("/page2.html"));
    }

    @Test
    public void unchangedPageIsNotWrittenAgain() throws Exception {
        String url = site.url("/links.html");
        download(url, 0);
        File page = new File(root + AppUtils.checksum(url) + "/" + AppUtils.toCacheFileName(url));
        // Backdates the file so that a rewrite would show up as a changed modification time.
        page.setLastModified(1000000L);
        download(url, System.currentTimeMillis());
        assertEquals(1000000L, page.lastModified());
        // The page is still requested a second time, so only the write is skipped, not the fetch.
        assertEquals(2, site.count("/links.html"));
    }

    @Test
    public void cacheFileNames() throws Exception {
        // Pins the exact checksum text for a fixed input.
        assertEquals("0000000489", AppUtils.checksum("ab"));
        String url = "http://www.example.com:8000/dir/Page.PHP?id=1";
        // The name is the host, the URL's checksum and the lowercased last path segment, joined by
        // underscores. The port, directories and query are dropped, so Page.PHP?id=1 gives
        // page.php.
        assertEquals("www.example.com_" + AppUtils.checksum(url) + "_page.php", AppUtils.toCacheFileName(url));
        // getCacheFileName keeps only the lowercased extension. The worker test finds this fixed
        // name in every saved page folder.
        assertEquals("_0000000000.php", AppUtils.getCacheFileName(url));
        String bare = "http://example.com/a:b*c";
        // A segment with no extension gets .html, and : and * are written as [c] and [t].
        assertEquals("example.com_" + AppUtils.checksum(bare) + "_a[c]b[t]c.html", AppUtils.toCacheFileName(bare));
        assertEquals("_0000000000.html", AppUtils.getCacheFileName("http://example.com/"));
        // A string that is not a URL passes through unchanged.
        assertEquals("null", AppUtils.toCacheFileName("null"));
    }
}
