/*
 * Runs an embedded NanoHTTPD server on port 8080 that answers each request by streaming a local
 * file whose absolute path is the request URI. serve reads the cache root folder from the default
 * shared preferences on every request and rejects any URI outside it, using both a plain prefix
 * test and isInsideFolder. It then picks a MIME type from the file extension and streams the file.
 */
package app.browser.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miretec.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public class CacheLoader extends NanoHTTPD {

	private Context context;

	/**
	 * Binds to the fixed port 8080. The context is used only to read preferences and string
	 * resources in serve.
	 */
	public CacheLoader(Context applicationContext) {
		super(8080);
		this.context = applicationContext;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri;
		try {
			uri = session.getUri();

			AppUtils.logDebug("WebServer", "seve:" + uri);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String rootFolder = prefs.getString(context.getString(R.string.pref_cacherootfolder_key), null);
			// The raw prefix test and the canonical test work together. With root /data/cache, the
			// URI /data/cache/../x passes the prefix test but canonicalizes to /data/x and is
			// rejected. A missing preference rejects every request.
			if (rootFolder == null || !uri.startsWith(rootFolder) || !isInsideFolder(uri, rootFolder)) {
				String mime = "text/html";
				String msg = "BadRequest!";
				if (AppUtils.isDebugEnabled()) {
					msg += " uri=" + uri;
				}
				return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, mime, msg);
			}
			// A missing or unreadable file throws here; the IOException is caught below and
			// answered with a 500 response.
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(uri));
			if (uri.endsWith(".ico")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "image/x-icon", is);
			} else if (uri.endsWith(".png") || uri.endsWith(".PNG")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "image/png", is);
			} else if (uri.endsWith(".jpg") || uri.endsWith(".JPG") || uri.endsWith(".jpeg")
					|| uri.endsWith(".JPEG")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "image/jpeg", is);
			} else if (uri.endsWith(".js")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "application/javascript", is);
			} else if (uri.endsWith(".css")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "text/css", is);
			} else if (uri.endsWith(".html") || uri.endsWith(".htm")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "text/html", is);
			} else if (uri.endsWith(".map")) {
				return NanoHTTPD.newChunkedResponse(Response.Status.OK, "application/json", is);
			} else if (uri.endsWith("/null")) {
				is.close();
				return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", "");

			}
			// A file with any other extension, or with none, is sent as a generic binary stream.
			return NanoHTTPD.newChunkedResponse(Response.Status.OK, "application/octet-stream", is);
		} catch (IOException e) {
			AppUtils.logDebug("WebServer", "[error]:" + e);
			return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getLocalizedMessage());
		}

	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended so that a sibling such as /data/cache2 does not match the root
	 * /data/cache.
	 */
	private static boolean isInsideFolder(String path, String folder) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}

}
