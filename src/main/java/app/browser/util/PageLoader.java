/*
 * Downloads one URL into a local cache directory and keeps the copy browsable offline by rewriting
 * the links inside HTML and CSS to cache file names. execute() opens an HttpURLConnection and
 * handles redirects, 304 and error codes. For HTML or CSS it reads the whole body, then runs
 * detectCharset, stripBom, rewriteLinks, the XML, DOCTYPE and meta fix-ups, then
 * isLocalCopyCurrent, and finally queues the found links and calls saveText; any other body is
 * streamed to disk by saveStream. Loaders form a chain through parent: children share the root's
 * downloader and callback, and depth() caps how far page links are followed. pageUrls and
 * assetUrls must be created before rewriteLinks runs, because addPageUrl and addAssetUrl write
 * into them.
 */
package app.browser.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One loader handles one URL and one call to execute(); the fields below hold that run's results,
 * and toString() reports them.
 */
class PageLoader {

    /**
     * Same-domain links from <a> and <iframe> tags, filled by rewriteLinks and handed to the
     * downloader through addExternalPage.
     */
    private List<String> pageUrls;
    /**
     * Stylesheets, scripts, images and CSS imports found by rewriteLinks, handed to the downloader
     * through addInternalPage.
     */
    private List<String> assetUrls;
    /**
     * Extension taken from the URL by AppUtils.getUrlExtension; it can be null when the URL has
     * none.
     */
    private String kind;
    private String charset; // charset of page
    private String localPath; // path of page
    /**
     * Null only for the top loader; execute() uses this to decide whether to send a Referer
     * header, block cross-domain redirects and set the page title.
     */
    private PageLoader parent;
    private String url; // URL of page
    private CacheDownloader downloader;
    private boolean root;

    /**
     * Category from detectContentType, such as "html", "css" or "image", not the raw header value.
     */
    private String contentType;
    private int responseCode;
    private String lastModified;
    /**
     * Set by isLocalCopyCurrent, but only when debug is enabled, except for the exception path,
     * which always sets it; it is shown only by toString().
     */
    private String cacheCheckResult;
    private DownloadState callback;

    // timestamps of the execution steps
    private long[] timings = new long[9];

    /**
     * Top-level loader: it has no parent and root is true, so depth() returns 0 and the links on
     * this page are followed as long as linkDepth is at least 1.
     */
    PageLoader(CacheDownloader downloader, String url, DownloadState callback)
            throws MalformedURLException {
        super();
        this.downloader = downloader;
        this.parent = null;
        this.url = url;
        this.callback = callback;
        this.root = true;
        localPath = AppUtils.toCacheFileName(url);
    }

    /**
     * Shares the parent's downloader and callback; the root flag decides whether this loader adds
     * a level in depth().
     */
    PageLoader(PageLoader parent, String url, boolean root)
            throws MalformedURLException {
        super();
        this.downloader = parent.getDownloader();
        this.parent = parent;
        this.url = url;
        this.callback = parent.getCallback();
        this.root = root;
        localPath = AppUtils.toCacheFileName(this.url);
    }

    /**
     * Writes decoded text to getBaseDir() + getLocalPath(), built by plain string concatenation.
     * The buffer size is the text length clamped to 10000: a 500-char page gets a 500-char buffer,
     * and an empty or 20000-char page gets 10000. With a null charset, OutputStreamWriter uses the
     * platform default; an unknown charset name throws UnsupportedEncodingException.
     */
    private void saveText(String page, String charset) throws FileNotFoundException,
            UnsupportedEncodingException {
        String path = getBaseDir() + getLocalPath();
        File outputFile = new File(path);

        final int len = page.length();
        final int lengthToUse = (len > 0 && len < 10000) ? len : 10000;
        PrintWriter out;
        if (charset == null) {
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFile)), lengthToUse));
        } else {
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFile), charset), lengthToUse));
        }
        out.print(page);
        out.close();
        AppUtils.logDebug("WebPage", "出力OK:" + path);
    }

    /**
     * getContentLength() returns -1 when the server sends no length, so an unknown length passes
     * the size check and gets the default 10000-byte buffer.
     */
    private void saveStream(HttpURLConnection connection) throws IOException {

        final int len = connection.getContentLength();
        final int lengthToUse;
        String path;
        // Bodies declared larger than 500000000 bytes are not downloaded; createNewFile leaves an
        // empty file at the cache path, but only if no file exists there yet.
        if (len <= 500000000) {
            lengthToUse = (len > 0 && len < 10000) ? len : 10000;
            path = getBaseDir() + getLocalPath();
            // try-with-resources closes both streams even when a read fails partway.
            try (BufferedInputStream inputStream = new BufferedInputStream(
                    connection.getInputStream(), lengthToUse);
                 BufferedOutputStream out = new BufferedOutputStream(
                    new FileOutputStream(path), lengthToUse)) {
                byte[] b = new byte[lengthToUse];
                int i;
                while ((i = inputStream.read(b)) != -1) {
                    out.write(b, 0, i);
                }
            }
            AppUtils.logDebug("WebPage", "出力OK:" + path);
        } else {
            path = getBaseDir() + getLocalPath();
            // 500MBを超えるためダウンロード保存しない
            new File(path).createNewFile();
            AppUtils.logDebug("WebPage", "500kを超えるため出力NG:" + path);
        }
    }

    /**
     * Used when no charset could be settled, so the HTML or CSS body is stored byte for byte
     * without any link rewriting.
     */
    private void saveBytes(byte[] page) throws IOException {
        String path = getBaseDir() + getLocalPath();

        final int len = page.length;
        final int lengthToUse = (len > 0 && len < 10000) ? len : 10000;
        final BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(path), lengthToUse);
        out.write(page);
        out.close();

        AppUtils.logDebug("WebPage", "出力OK:" + path);
    }

    /**
     * Page links are dropped once this loader is at the link-depth limit: with linkDepth 1, the
     * top loader (depth 0) collects its links, but a child created with root=true (depth 1)
     * collects none.
     */
    private void addPageUrl(String url) {
        if (depth() >= getDownloader().getSettings().getLinkDepth()) {
            return;
        }
        addUnique(url, pageUrls);
    }

    private void addAssetUrl(String url) {
        addUnique(url, assetUrls);
    }

    /**
     * Duplicate check is a linear contains() on the list, so each URL is queued at most once per
     * page.
     */
    private void addUnique(String url, List<String> list) {
        if (list.contains(url)) {
            return;
        }
        list.add(url);
    }

    /**
     * Lenient decode with no round-trip check; it returns null only when Java does not support the
     * charset name, which lets detectCharset's last loop move on to the next name.
     */
    private String decode(byte[] page, String charset) {
        try {
            return new String(page, charset);
        } catch (UnsupportedEncodingException e) {
            AppUtils.logInfo("WebPage", "使用できない文字コードです。" + e);
            return null;
        }
    }

    /**
     * Accepts a charset only if decoding and re-encoding gives back exactly the original bytes.
     * For example, bytes that are invalid in UTF-8 decode to U+FFFD, which re-encodes as three
     * different bytes, so the lengths or contents differ. A rejected name is added to checked so
     * later calls with it return null at once; accepted names are not added. A caller that already
     * decoded the bytes passes the result as decoded to skip a second decode.
     */
    private String tryCharset(byte[] page, String charset, List<String> checked,
                              String decoded) {
        try {
            charset.toLowerCase();
            if (checked.contains(charset)) {
                return null;
            }
            if (decoded == null) {
                decoded = new String(page, charset);
            }
            byte[] encoded = decoded.getBytes(charset);
            if (page.length != encoded.length) {
                checked.add(charset);
                return null;
            }
            for (int i = 0; i < page.length; i++) {
                if (page[i] != encoded[i]) {
                    checked.add(charset);
                    return null;
                }
            }
            return decoded;
        } catch (UnsupportedEncodingException e) {
            AppUtils.logInfo("WebPage", "使用できない文字コードです。" + e);
            checked.add(charset);
            return null;
        }
    }

    /**
     * Rewrites every matched URL in html to the cache file name of its absolute form, and queues
     * what it finds through addPageUrl and addAssetUrl. Each regList row runs as a separate pass
     * over the output of the previous pass, so the rows apply one after another.
     */
    private String rewriteLinks(String html, String resourcetype, String currentUrl)
            throws MalformedURLException {
        //rcsourcetypeのみだけにマッチしてるのか再チェック

        String[][] regList = {
                {"html", "<a[ \\n].*?>", "(href *= *['\"])(.*?)(['\"])___(href *= *)(.*?)([ >])"}, // リンク_単引用符ダブル引用符なし_開始▲
                {"html", "<link[ \\n].*?>", "(href *= *['\"])(.*?)(['\"])___(href *= *)(.*?)([ >])"}, // リンク_単引用符ダブル引用符なし_開始▲
                {"html/css", "@import .*?[\\);]", "([\\('\"]+)(.*?)(['\"\\)]+)"}, // リンク_▼なし▲(['\"]+非貪欲で')があっても見てくれ。)
                {"html", "<script[ \\n].*?>", "(src *= *['\"])(.*?)(['\"])___(src *= *)(.*?)([ >])"}, // リンク_単引用符ダブル引用符なし_開始▲
                {"html/css", "[,:] *url?[^\\);}]*[\\);}]", "(url *\\(['\"]*)(.*?)(['\"]*\\))"}, // リンク_単引用符ダブル引用符なし_開始▲
                {"html", "<(?:img|input|iframe|frame)[ \\n].*?>", "(src *= *['\"])(.*?)(['\"])___(src *= *)(.*?)([ >])"},
                {"html",
                        "<img[ \\n][^>]*data-.*?>",
                        "(data-original *= *['\"])(.*?)(['\"])___(data-original *= *)(.*?)([ >])___(data-src *= *['\"])(.*?)(['\"])___(data-src *= *)(.*?)([ >])"},
                {"html", "<img[ \\n][^>]*srcset.*?>", "(srcset *= *['\"])(.*?)(['\"])___(srcset *= *)(.*?)([ >])"},// リンク_単引用符ダブル引用符なし_開始▲
                {"html", "<source[ \\n][^>]*srcset.*?>", "(srcset *= *['\"])(.*?)(['\"])___(srcset *= *)(.*?)([ >])"},// リンク_単引用符ダブル引用符なし_開始▲
                {"html",
                        "<meta[ \\n].*?>",
                        "(url *= *)(.*?)(['\"])"}};                                                                 // リンク_▼なし▲(['\"]+非貪欲で')があっても見てくれ。)

        Matcher resourceMatcher;
        // StringBuffer is used because Matcher.appendReplacement/appendTail write into it; it is
        // reused as both the input of each pass and its output.
        StringBuffer dest = new StringBuffer(html);
        for (int k = 0; k < regList.length; k++) {
            // Substring test: for "html" every row runs, while for "css" only the "html/css" rows
            // (@import and url()) run.
            if (regList[k][0].indexOf(resourcetype) >= 0) {
                resourceMatcher = Pattern.compile(regList[k][1],
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(
                        dest.toString());

                // The matcher already holds its own snapshot from dest.toString(), so dest can be
                // emptied and refilled with this pass's output.
                dest.setLength(0);

                while (resourceMatcher.find()) {
                    String src = resourceMatcher.group(0);
                    String srcLower = src.toLowerCase();

                    // An empty replacement copies only the text between the previous match and
                    // this tag; the tag itself is appended below, either unchanged or rewritten.
                    resourceMatcher.appendReplacement(dest, "");
                    StringBuffer tmpstr = new StringBuffer();

                    Matcher urlMatcher = null;
                    String[] regs = regList[k][2].split("___");

                    // The first attribute regex that finds a match wins. For <img src='x.png'
                    // alt=y> the quoted form gives group1 "src='", group2 "x.png" and group3 "'".
                    for (String reg : regs) {
                        urlMatcher = Pattern.compile(reg,
                                Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                                .matcher(src);
                        if (urlMatcher.find()) {
                            break;
                        }
                        urlMatcher = null;
                    }

                    // Tags without a recognized attribute are copied as they are.
                    if (urlMatcher == null) {
                        dest.append(src);
                        continue;
                    }
                    String group1 = "" + urlMatcher.group(1); //属性名＋イコール＋空白＋引用符
                    String group2 = "" + urlMatcher.group(2); //url
                    String group3 = "" + urlMatcher.group(3); //閉じ引用符

                    //ソース:<img src="//url/a.png" srcset="null null 0x//url/a.png 128w,//url/b.png 176w">

                    if (srcLower.startsWith("<img") && group1.indexOf("srcset") >= 0) {
                        // The whole srcset value of an <img> is replaced, so srcset="a.png 1x,
                        // b.png 2x" becomes srcset="null 0x" and none of its URLs are queued.
                        String srcset = group1 + "null 0x" + group3;
                        urlMatcher.appendReplacement(tmpstr, srcset);
                        urlMatcher.appendTail(tmpstr);
                        dest.append(tmpstr);

                        continue;
                    }
                    // urlsets[1] is the fragment, appended unchanged after the cache name so that
                    // anchors such as "#top" still work in the saved page.
                    String[] urlsets = AppUtils.splitFragment(group2);
                    String url = urlsets[0];
                    String fragment = urlsets[1];

                    String urlLower = url.toLowerCase();
                    // URLs containing "$" or using these schemes get no appendReplacement, so the
                    // appendTail below copies the whole tag unchanged; a null from getAbsoluteUrl
                    // has the same effect.
                    if (urlLower.indexOf("$") < 0
                            && !urlLower.startsWith("javascript:")
                            && !urlLower.startsWith("about:") //about no
                            && !urlLower.startsWith("data:") // html5
                            && !urlLower.startsWith("market:")
                            && !urlLower.startsWith("ftp:")
                            && !urlLower.startsWith("mailto:")) {
                        String link = AppUtils.getAbsoluteUrl(currentUrl, url);
                        if (link != null) {
                            // 属性がリンク系か判断し、カウンター
                            String rewrited;
                            // Links to other domains in <a> tags keep their original href and are
                            // not queued; same-domain links are queued as pages.
                            if (srcLower.startsWith("<a")) {
                                if (!AppUtils.isSameDomain(currentUrl, link)) {//ドメイン外リンクは保存しない。
                                    dest.append(src);
                                    continue;
                                }
                                addPageUrl(link);
                            } else if (srcLower.startsWith("<link")) {
                                // Only <link> tags whose text mentions "stylesheet" are rewritten
                                // and queued; other <link> tags such as icons keep their original
                                // URL.
                                if (srcLower.indexOf("stylesheet") < 0) {
                                    dest.append(src);
                                    continue;
                                }
                                addAssetUrl(link);
                            } else if (srcLower.startsWith("<iframe")) {
                                if (!AppUtils.isSameDomain(currentUrl, link)
                                        || AppUtils.isAdUrl(link)) {
                                    // Rejected frames are rewritten from the literal string "null"
                                    // and nothing is queued.
                                    link = "null";
                                } else {
                                    addPageUrl(link);
                                }
                            } else {
                                if (!AppUtils.isAdUrl(link))
                                    addAssetUrl(link);
                                else
                                    link = "null";
                            }
                            // Every URL that reaches this point is rewritten, including the "null"
                            // ones, so the saved document refers only to cache names.
                            rewrited = AppUtils.toCacheFileName(link) + fragment;
                            //ソース:<img src="./$100.jpg" srcset="null null 0x//url/a.png 128w,//url/b.png 176w">
                            urlMatcher.appendReplacement(tmpstr, Matcher.quoteReplacement(group1 + rewrited + group3));
                        }
                    }
                    // Copies the rest of the tag after the attribute, or the whole tag if no
                    // replacement was made.
                    urlMatcher.appendTail(tmpstr);
                    dest.append(tmpstr);
                }
                // Copies the text after the last match so the tail of the document is kept.
                resourceMatcher.appendTail(dest);
            }
        }
        return dest.toString();
    }

    private String stripBom(String html) {

        int start = 0;
        while (start < html.length()
                && Integer.toHexString(html.charAt(start)).equals("feff")) {

            start++;
        }
        if (start > 0) {
            return html.substring(start);
        }
        return html;
    }

    /**
     * Returns the leftmost keyword found in the lowercased MIME type: "text/html; charset=utf-8"
     * gives "html", "image/png" gives "image" (found before "png"), and "application/xhtml+xml"
     * gives "html". Only when the header is missing or has no keyword does it fall back to the URL
     * extension, for example "jpg" from kind "jpg". If neither gives a match, it returns
     * "unkwown".
     */
    private String detectContentType(String mimeType, String kind) {

        AppUtils.logDebug("WebPage", "HTTPレスポンスのコンテンツタイプ:" + mimeType);
        Matcher matcher;

        if (mimeType == null
                || !(matcher = Pattern
                .compile(
                        "html|css|javascript|image|xml|json|audio|video|pdf|zip|jpeg|gif|png|mpeg|quicktime|excel|word|excel|powerpoint|project")
                .matcher(mimeType)).find()) {
            if (kind == null) {
                return "unkwown";
            }
            if (!(matcher = Pattern.compile("html|css|js|xml|json|pdf|swf|png|gif|jpeg|jpg|mpeg|xls|doc|ppt").matcher(kind)).find()) {
                return "unkwown";
            }
            return "" + matcher.group();
        }
        return "" + matcher.group();
    }

    /**
     * Reads the whole body into memory and aborts with an IOException once more than 500000000
     * bytes have arrived, closing both streams first; the message names this loader's url field.
     */
    private byte[] readBytes(URLConnection connection) throws IOException {

        final BufferedInputStream inputStream = new BufferedInputStream(
                connection.getInputStream());
        int len = connection.getContentLength();
        final int lengthToUse = (len > 0 && len < 10000) ? len : 10000;
        byte[] b = new byte[lengthToUse];
        int i;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(lengthToUse);

        long total = 0;
        while ((i = inputStream.read(b)) != -1) {
            total += i;
            if (total > 500000000) {
                out.close();
                inputStream.close();
                throw new IOException("500MBを超えるため読み込みNG:" + url);
            }
            out.write(b, 0, i);
        }
        byte[] ret = out.toByteArray();
        out.close();

        return ret;
    }

    private String[] detectCharset(String mimeType, String kind, byte[] page)
            throws UnsupportedEncodingException {

        Matcher matcher;
        List<String> bytesCharsets = new LinkedList<String>();
        List<String> checkedCharsets = new ArrayList<String>();

        if (mimeType != null) {
            // mimeType arrives lowercased from execute(), so "text/html; charset=UTF-8" yields
            // group " utf-8"; whitespace and anything after a ";" are then stripped, leaving
            // "utf-8".
            if ((matcher = Pattern.compile(".*charset *=(.*?)$").matcher(
                    mimeType)).find()) {
                String charset = ("" + matcher.group(1)).replaceAll("\\s", "")
                        .replaceAll(";.*$", "");
                // bytesCharsets keeps every name tried, in order, for the lenient fallback at the
                // end.
                bytesCharsets.add(charset);
                String data = tryCharset(page, charset, checkedCharsets, null);
                if (data != null) {
                    AppUtils.logDebug("WebPage", "◎文字コード(コンテンツタイプより判定)："
                            + charset);
                    return new String[]{data, charset};
                }
            }
        }
        // A UTF-8 view is enough to find an ASCII meta or @charset declaration, and it is reused
        // as decoded when the declared name is exactly "utf-8".
        final String decoded = new String(page, "utf-8");
        String charset;

        // kind here is the contentType category, "html" or "css", so the else branch covers CSS.
        if (kind.equals("html")) {
            if ((matcher = Pattern
                    .compile("<meta +[^>]*charset=['\"]*(.*?)['\"].*?>",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(decoded)).find()) {
                // Matches both <meta charset="euc-jp"> and <meta content="text/html;
                // charset=shift_jis">, since the quotes before the name may be absent.
                charset = ("" + matcher.group(1)).replaceAll("\\s", "");

                bytesCharsets.add(charset);
                String data;
                if (!"utf-8".equals(charset)) {
                    data = tryCharset(page, charset, checkedCharsets, null);
                } else {
                    data = tryCharset(page, charset, checkedCharsets, decoded);
                }
                if (data != null) {
                    AppUtils.logDebug("WebPage", "○文字コード(METAタグ取得)：" + charset);
                    return new String[]{data, charset};
                }

                AppUtils.logDebug("WebPage", "×METAタグで取得した文字コードが間違っている："
                        + charset);
            }
        } else {
            if ((matcher = Pattern.compile("@charset +['\"](.*?)['\"];",
                    Pattern.CASE_INSENSITIVE)
                    .matcher(decoded)).find()) {
                charset = ("" + matcher.group(1)).replaceAll("\\s", "");

                bytesCharsets.add(charset);
                String data;
                if (!"utf-8".equals(charset)) {
                    data = tryCharset(page, charset, checkedCharsets, null);
                } else {
                    data = tryCharset(page, charset, checkedCharsets, decoded);
                }
                if (data != null) {
                    AppUtils.logDebug("WebPage", "○文字コード(＠charset取得)：" + charset);
                    return new String[]{data, charset};
                }

                AppUtils.logDebug("WebPage", "×＠charsetタグで取得した文字コードが間違っている："
                        + charset);
            }
            // Stylesheets without @charset inherit the charset settled for the referring page,
            // which is read from the parent loader.
            if (parent != null && parent.getCharset() != null) {
                charset = parent.getCharset();

                bytesCharsets.add(charset);
                String data;
                if (!"utf-8".equals(charset)) {
                    data = tryCharset(page, charset, checkedCharsets, null);
                } else {
                    data = tryCharset(page, charset, checkedCharsets, decoded);
                }
                if (data != null) {
                    AppUtils.logDebug("WebPage", "○文字コード(リファラの文字コード)：" + charset);
                    return new String[]{data, charset};
                }

                AppUtils.logDebug("WebPage", "×リファラで取得した文字コードが間違っている："
                        + charset);
            }
        }

        // If the header already named "utf-8" and it failed, checkedCharsets makes this test
        // return null at once.
        if (tryCharset(page, "utf-8", checkedCharsets, decoded) != null) {
            AppUtils.logDebug(
                    "WebPage",
                    "●文字コード(データ内容をUTF-8で変換)：" + "utf-8");
            return new String[]{decoded, "utf-8"};
        }
        bytesCharsets.add("utf-8");

        // Names are tried in the downloader's list order; the first one that round-trips exactly
        // wins.
        final List<String> charsets = getDownloader().getCharsets();
        for (String checkCharset : charsets) {
            bytesCharsets.add(checkCharset);
            String data = tryCharset(page, checkCharset, checkedCharsets, null);
            if (data != null) {
                AppUtils.logDebug("WebPage", "△文字コード(データ内容を色々な文字コードで変換)："
                        + checkCharset);
                return new String[]{data, checkCharset};
            }
        }

        // Lenient fallback: the first supported name wins even though its round-trip failed, so
        // some characters may be replaced in the result.
        for (String bytesCharset : bytesCharsets) {
            String data = decode(page, bytesCharset);
            if (data != null) {
                AppUtils.logDebug("WebPage", "▲文字コード(最後まで文字コードがきまらず厳密チェックせずに決定した文字コードで変換)："
                        + bytesCharset);
                return new String[]{data, bytesCharset};
            }
        }
        return null;
    }

    /**
     * Takes the first <title> element, unescapes HTML entities and numeric references, trims, and
     * cuts it to 75 characters plus "...", so a 100-character title becomes 78 characters. A null
     * html gives null; any exception gives the URL instead.
     */
    private String extractTitle(String url, String html) {
        String title = null;

        try {
            if (html != null) {
                Matcher m = Pattern.compile("(<title>|<title[ \\n].*?>)(.*?)(</title>)",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
                if (m.find()) {
                    title = AppUtils.decodeNumericEntities(AppUtils.unescapeHtml(("" + m.group(2))));
                }
            }

            if (title != null) {
                title = title.trim();
                if (title.length() > 75) {
                    title = title.substring(0, 75) + "...";
                }
            }
        } catch (Exception e) {
            title = url;
        }
        return title;
    }

    /**
     * Inserts <meta charset="..."> right after the first <head> tag ($0 keeps the tag). The
     * pattern needs ">" or a space or newline after "head", so <header> does not match.
     */
    private String injectCharsetMeta(String html, String kind, String charset) {
        try {
            if (kind.equals("html") && charset != null) {
                return Pattern.compile("<head>|<head[ \\n].*?>",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html)
                        .replaceFirst(
                                "$0<meta charset=\"" + this.charset + "\" />");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Despite its name, path is a link URL. It counts as cached only after an earlier run, when
     * its extension is one of the listed binary or data types and the cache already has the key;
     * HTML, CSS and JS links are therefore queued again on every run.
     */
    private boolean isCached(String path) throws MalformedURLException {
        if (downloader.getSettings().getLastTimestamp() == 0) {
            return false;
        }

        String kind = AppUtils.getUrlExtension(path);

        if (kind == null) {
            return false;
        }

        Pattern p = Pattern.compile("png|jpeg|jpg|gif|mpeg|xml|json|pdf|swf|xls|doc|ppt");
        if (!p.matcher(kind).find()) {
            return false;
        }
        if (!this.getDownloader().getCache().hasKey(path)) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether the rewritten text, encoded in charset, matches the file already saved for
     * this URL byte for byte. The checks run in order: an earlier run exists, the URL is in the
     * cache, the file exists, then both streams are read in chunks of lengthToUse and compared.
     * Any exception counts as "not current".
     */
    private boolean isLocalCopyCurrent(String text, String charset) {
        if (downloader.getSettings().getLastTimestamp() == 0) {
            if (AppUtils.isDebugEnabled()) {
                cacheCheckResult = "False:前回ダウンロードした時間がゼロ";
            }
            return false;
        }
        if (!this.getDownloader().getCache().hasKey(url)) {
            if (AppUtils.isDebugEnabled()) {
                cacheCheckResult = "False:キャッシュに存在しない";
            }
            return false;
        }
        final String fileName = getBaseDir() + getLocalPath();
        final File file = new File(fileName);
        if (!file.exists()) {
            if (AppUtils.isDebugEnabled()) {
                cacheCheckResult = "False:ローカルファイル存在なし";
            }
            return false;
        }
        Exception error = null;
        BufferedInputStream bin = null;
        ByteArrayInputStream bais = null;
        try {
            final int len = text.length();
            final int lengthToUse = (len > 0 && len < 10000) ? len : 10000;
            bin = new BufferedInputStream(new FileInputStream(file), lengthToUse);
            bais = new ByteArrayInputStream(text.getBytes(charset));
            byte[] b1 = new byte[lengthToUse];
            byte[] b2 = new byte[lengthToUse];
            while (true) {
                int retSize1 = bin.read(b1);
                int retSize2 = bais.read(b2);
                // Both streams ended together after equal chunks, so the contents are the same.
                if (retSize1 == -1 && retSize2 == -1) {
                    if (AppUtils.isDebugEnabled()) {
                        cacheCheckResult = "True:ローカルファイル同一";
                    }
                    return true;
                }
                if (retSize1 != retSize2) {
                    if (AppUtils.isDebugEnabled()) {
                        cacheCheckResult = "False:バイト長相違";
                    }
                    return false;
                }

                for (int i = 0; i < lengthToUse; i++) {
                    if (b1[i] != b2[i]) {
                        if (AppUtils.isDebugEnabled()) {
                            cacheCheckResult = "False:" + i + "バイト目相違";
                        }
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            error = e;
            cacheCheckResult = "False:" + error.toString();
            return false;
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e2) {
                // 無視
            }
        }
    }

    /**
     * Only an exact "<!DOCTYPE>" at the very start (\A) is replaced, which is why stripBom runs
     * first.
     */
    private String fixDoctype(String html, String kind) {
        try {
            if (kind.equals("html")) {
                return Pattern.compile("\\A<!DOCTYPE>",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html)
                        .replaceFirst("<!DOCTYPE html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Replaces a leading "<?xml" with "<html", so <?xml version="1.0"?> becomes <html
     * version="1.0"?>; it runs before fixDoctype in execute().
     */
    private String fixXmlDeclaration(String html, String kind) {
        try {
            if (kind.equals("html")) {
                return Pattern.compile("\\A<\\?xml",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html)
                        .replaceFirst("<html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Runs the whole fetch for this URL and catches every exception, logging it and writing it to
     * the exception log under the root folder, so one failed URL never stops the caller. Each
     * early return leaves the cache file as it was, except for a redirect, which writes a stub.
     */
    public void execute() {
        AppUtils.logDebug("WebPage", "");
        AppUtils.logDebug("WebPage", "■---------------------------------------------------------------");
        AppUtils.logDebug("WebPage", "ＵＲＬ:" + url);
        AppUtils.logDebug("WebPage", "リファラー:" + (parent == null ? "" : parent.getUrl()));

        if (AppUtils.isDebugEnabled())
            timings[0] = System.currentTimeMillis();

        HttpURLConnection connection = null;
        try {
            final URL urlC = new URL(url);
            // kind comes from the URL before any response, since the redirect stub below chooses
            // its format from it.
            kind = AppUtils.getUrlExtension(urlC);
            connection = (HttpURLConnection) urlC.openConnection();
            connection.setRequestProperty("User-Agent",
                    getDownloader().getUserAgent());
            connection.setRequestProperty("Accept-Language",
                    getDownloader().getAcceptLanguage());

            // Only child loaders send a Referer, namely their parent's URL.
            if (this.parent != null) {
                connection.setRequestProperty("Referer",
                        parent != null ? parent.getUrl() : "");
            }

            connection.setInstanceFollowRedirects(true);

            // If-Modified-Since is sent only for URLs already in the cache from an earlier run,
            // which lets the server answer 304.
            if (getDownloader().getSettings().getLastTimestamp() != 0) {
                if (this.getDownloader().getCache().hasKey(url)) {
                    connection.setIfModifiedSince(getDownloader().getSettings()
                            .getLastTimestamp());
                }
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // The callback receives the connection before connect(), while request properties can
            // still be changed.
            callback.beforeConnect(connection);
            connection.connect();

            if (AppUtils.isDebugEnabled())
                timings[1] = System.currentTimeMillis();

            responseCode = connection.getResponseCode();

            if (AppUtils.isDebugEnabled())
                timings[2] = System.currentTimeMillis();

            callback.afterResponse(connection);

            if (AppUtils.isDebugEnabled())
                timings[3] = System.currentTimeMillis();

            // HttpURLConnection does not follow redirects that switch protocol, such as http to
            // https, so 301 and 302 can still arrive here despite
            // setInstanceFollowRedirects(true).
            boolean redirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP |
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM;
            if (redirect) {

                String newPath = AppUtils.getAbsoluteUrl(url, connection
                        .getHeaderField("location"));

                // Child loaders give up on a redirect to another domain and save nothing; the top
                // loader follows any redirect.
                if (this.parent != null && !AppUtils.isSameDomain(url, newPath)) {
                    return;
                }
                // A stub pointing at the target's cache name is saved under this URL's cache path:
                // a script tag for js, an @import for css (for example "@import 'b.css';"), and a
                // zero-delay meta refresh otherwise. The target URL is then queued.
                String cachePath = AppUtils.toCacheFileName(newPath);

                String content;
                if ("js".equals(kind)) {
                    content = "<script type='text/javascript' src='" + cachePath
                            + "'></script>";
                } else if ("css".equals(kind)) {
                    content = "@import '" + cachePath + "';";
                } else {
                    content = "<HTML><HEAD><META HTTP-EQUIV='REFRESH' CONTENT='0; URL="
                            + cachePath + "'></HEAD><BODY></BODY></HTML>";
                }
                saveText(content, null);
                getDownloader().addInternalPageUnchecked(this, newPath);

                AppUtils.logDebug("WebPage", "接続結果:リダイレクト。" + newPath.toString());
                return;
            } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                AppUtils.logDebug("WebPage", "接続結果:変更なし");
                return;
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                final String message = connection.getResponseMessage()
                        + " (ErrorCode=" + responseCode + ",URL=" + url + ")";
                AppUtils.logInfo("WebPage", "出力NG:接続結果異常" + message);
                return;
            }
            // Lowercased here, so detectContentType and detectCharset see lowercase input. A
            // missing header stays null, which both of them take.
            final String contentType = connection.getContentType() == null ? null
                    : connection.getContentType().toLowerCase();

            this.contentType = detectContentType(contentType, kind);

            if (kind == null && this.contentType.equals("html")) {
                kind = "html";
            }

            if (AppUtils.isDebugEnabled())
                lastModified = connection.getHeaderField("Last-Modified");

            String html = null;
            // Only HTML and CSS are decoded and rewritten; JavaScript, images and everything else
            // are stored exactly as received.
            if (this.contentType.equals("html")
                    || this.contentType.equals("css")) {
                byte[] bytes = readBytes(connection);

                if (AppUtils.isDebugEnabled())
                    timings[4] = System.currentTimeMillis();

                // disconnectしてもreadBytesで読み込んでるので問題なし。
                connection.disconnect();

                final String[] codeAndCharset = detectCharset(contentType,
                        this.contentType, bytes);

                if (AppUtils.isDebugEnabled())
                    timings[5] = System.currentTimeMillis();

                if (codeAndCharset != null) {
                    html = codeAndCharset[0];
                    this.charset = codeAndCharset[1];

                    html = stripBom(html);

                    // Fresh lists are needed here because rewriteLinks adds to them through
                    // addPageUrl and addAssetUrl.
                    pageUrls = new ArrayList<String>();
                    assetUrls = new ArrayList<String>();

                    html = rewriteLinks(html, this.contentType, url);

                    if (AppUtils.isDebugEnabled())
                        timings[6] = System.currentTimeMillis();

                    html = fixXmlDeclaration(html, this.contentType);

                    html = fixDoctype(html, this.contentType);

                    html = injectCharsetMeta(html, this.contentType, this.charset);

                    // When the result equals the saved copy, nothing is queued or written, and the
                    // found links are only counted as skips, assets as internal and pages as
                    // external.
                    if (isLocalCopyCurrent(html, this.charset)) {
                        getDownloader().addInternalSkips(assetUrls.size());
                        getDownloader().addExternalSkips(pageUrls.size());
                    } else {
                        // Links already cached count as skips; the rest are queued with this
                        // loader as parent, and the file is written after queuing.
                        for (String link : assetUrls) {
                            if (isCached(link)) {
                                getDownloader().addInternalSkips(1);
                            } else {
                                getDownloader().addInternalPage(this, link);
                            }
                        }
                        for (String link : pageUrls) {
                            if (isCached(link)) {
                                getDownloader().addExternalSkips(1);
                            } else {
                                getDownloader().addExternalPage(this, link);
                            }
                        }

                        saveText(html, this.charset);
                    }
                    // Emptied once queued, since the downloader received each URL through the add
                    // calls.
                    assetUrls.clear();
                    pageUrls.clear();

                    if (AppUtils.isDebugEnabled())
                        timings[7] = System.currentTimeMillis();
                } else {
                    // With no usable charset the original bytes are saved unchanged.
                    saveBytes(bytes);

                    if (AppUtils.isDebugEnabled())
                        timings[6] = System.currentTimeMillis();
                }

            } else {

                // Non-text bodies go straight from the connection to disk without being held in
                // memory.
                saveStream(connection);

                if (AppUtils.isDebugEnabled())
                    timings[4] = System.currentTimeMillis();

                connection.disconnect();

            }

            // Only the top loader sets the page title; for non-HTML bodies html is null, and
            // so is the title.
            if (this.parent == null) {
                // ルートの場合だけ
                String pageTitle = extractTitle(url, html);

                getDownloader().setPageTitle(pageTitle);
            }
        } catch (UnknownHostException e) {
            AppUtils.logInfoWithError("WebPage", "execute例外", e);
            AppUtils.writeExceptionLog(getDownloader().getRootFolder(), "WebPage.execute", this.url, e);
        } catch (SocketException e) {
            AppUtils.logInfoWithError("WebPage", "execute例外", e);
            AppUtils.writeExceptionLog(getDownloader().getRootFolder(), "WebPage.execute", this.url, e);
            // On socket errors the thread also pauses through AppUtils.sleep(10000) before
            // execute() returns.
            AppUtils.sleep(10000);
        } catch (Exception e) {
            AppUtils.logInfoWithError("WebPage", "execute例外", e);
            AppUtils.writeExceptionLog(getDownloader().getRootFolder(), "WebPage.execute", this.url, e);
        } finally {
            // Runs on every path; disconnect() may be called again even though the text and stream
            // branches already disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    String getLocalPath() {
        return localPath;
    }

    String getCharset() {
        return charset;
    }

    DownloadState getCallback() {
        return callback;
    }

    CacheDownloader getDownloader() {
        return downloader;
    }

    boolean isRoot() {
        return root;
    }

    /**
     * Counts the loaders in the chain, this one included, whose root flag is true, minus one. A
     * top loader returns 0; for top → child(root=false) → grandchild(root=true) the grandchild
     * gets -1 + 1 + 0 + 1 = 1.
     */
    int depth() {
        int depth = -1;
        PageLoader p = this;
        do {
            if (p.isRoot()) {
                depth += 1;
            }
            p = p.getParent();
        } while (p != null);
        return depth;
    }

    /**
     * Joined with getLocalPath() by plain concatenation in the save and compare methods.
     */
    String getBaseDir() {
        return downloader.getCacheDir();
    }

    PageLoader getParent() {
        return parent;
    }

    String getUrl() {
        return url;
    }

    /**
     * Builds one tab-separated debug line. Each executeTimeN is timings[N] minus timings[N-1], or
     * 0 when slot N is unset; for example, timings 1000, 1200 and 1250 give executeTime1=200 and
     * executeTime2=50. The end time is the last non-zero slot, and with debug off every value is
     * 0.
     */
    @Override
    public String toString() {

        final String referer = (parent != null ? parent.getUrl() : null);
        final StringBuilder builder = new StringBuilder();

        builder.append(
                "url=\t").append(url).append(
                "\t file=\t").append(localPath).append(
                "\t referer=\t").append(referer).append(
                "\t response=\t").append(responseCode).append(
                "\t charcode=\t").append(charset).append(
                "\t contentFileType=\t").append(contentType).append(
                "\t lastModified=\t").append(lastModified).append(
                "\t ExistsFile=\t").append(cacheCheckResult);

        long startTime = timings[0];
        long endTime = timings[0];
        for (int i = 1; i < timings.length; i++) {
            if (timings[i] == 0) {
                builder.append("\t executeTime" + i + "=\t");
                builder.append(0);
            } else {
                builder.append("\t executeTime" + i + "=\t");
                builder.append(timings[i] - timings[i - 1]);
                endTime = timings[i];
            }
        }
        builder.append("\t executeTime(開始)=\t").append(AppUtils.formatTime24h(startTime));
        builder.append("\t executeTime(終了)=\t").append(AppUtils.formatTime24h(endTime));
        builder.append("\t executeTime(経過)=\t").append(endTime - startTime);

        return builder.toString();
    }

}
