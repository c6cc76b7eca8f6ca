/*
 * Writes one small file per extension into a folder under the cache root, fetches each one by its
 * absolute path over HTTP, and checks the status, content type and body. It then checks paths
 * outside the root and a missing file. tearDown stops the server so the port is free for the next
 * test.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The local server that the list screen starts on port 8080. */
@RunWith(RobolectricTestRunner.class)
public class CacheLoaderTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private static HttpURLConnection get(String path) throws Exception {
        // The request path is the file's absolute file system path.
        return (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
    }

    @Test
    public void servesFilesUnderTheRootWithTheirTypesAndRefusesOthers() throws Exception {
        ListViewActivity list = AppHost.launchList();
        String root = PreferenceManager.getDefaultSharedPreferences(list).getString("cacherootfolder", null);
        File folder = new File(root + "0000000001");
        folder.mkdirs();
        String[][] types = {
                {"a.html", "text/html"}, {"a.css", "text/css"}, {"a.js", "application/javascript"},
                {"a.png", "image/png"}, {"a.jpg", "image/jpeg"}, {"a.ico", "image/x-icon"},
                {"a.map", "application/json"}, {"a.bin", "application/octet-stream"}};
        for (String[] type : types) {
            // Each body is the file's own name, so the echo check shows that the right file was
            // served.
            Files.write(new File(folder, type[0]).toPath(), type[0].getBytes());
            HttpURLConnection c = get(folder.getPath() + "/" + type[0]);
            assertEquals(200, c.getResponseCode());
            assertEquals(type[1], c.getContentType());
            assertEquals(type[0], new String(c.getInputStream().readAllBytes()));
        }

        // Paths outside the cache root get 400, including one that climbs out with .. segments,
        // while a missing file under the root gets 500.
        assertEquals(400, get("/etc/hosts").getResponseCode());
        assertEquals(400, get(root + "0000000001/../../../../etc/hosts").getResponseCode());
        assertEquals(500, get(root + "0000000001/missing.html").getResponseCode());
    }
}
