package com.miretec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.util.AppUtils;
import app.browser.util.CacheFileManager;
import app.browser.util.DownloadSettings;
import app.browser.util.MessageDialog;
import app.browser.util.PageDatabase;

/**
 * ダウンロードページ表示アクティビティクラスです。
 * オフラインでも表示可能です。
 *
 */
public class WebViewActivity extends AppCompatActivity{

    // ローカルブラウザ
    private WebView webView;

    // パラメータ
    private Context context;

    // ページ情報
    private DownloadSettings pageInfo;

    // キャッシュ先RootPath
    private String cacheRoot;

    // キャッシュファイル管理用
    private CacheFileManager pageDirectory;

    // ローディング中管理
    private boolean loading = false;

    /** 戻る押下時の履歴 */
    private List<HistoryItem> history;

    /**  次表示するページ*/
    private HistoryItem pendingEntry;

    // WebView親
    private LinearLayout webViewLayout;

    /**
     * finish
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * onContextItemSelected
     * （メニュー項目の選択処理）
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu picks go through the options menu switch, so both menus share one handler.
        return onOptionsItemSelected(item);
    }

    /**
     * onCreateメソッド
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテキストの取得
        context = this;

        // 履歴利用
        history = new ArrayList<HistoryItem>();

        // The preferences are read further down for the cache root folder.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.webview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.webview);
        webView.requestFocus();

        WebSettings websettings = webView.getSettings();

        // フォーム履歴は保存しない
        websettings.setSaveFormData(false);

        // ボタンでズーム
        websettings.setSupportZoom(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setDisplayZoomControls(false);

        // JavaScriptを有効に
        websettings.setJavaScriptEnabled(true);

        //　ページ全体を縮小して表示
        websettings.setLoadWithOverviewMode(true);
        //　viewport 有効化
        websettings.setUseWideViewPort(true);

        //　ローカルファイルへのアクセスを有効に
        websettings.setAllowFileAccess(true);

        // 明示的にWebViewの接続可否を設定
        webView.setNetworkAvailable(false);

        // カスタムクラスを適用
        webView.setWebViewClient(new HistoryWebViewClient());

        //プログレスを表示
        webView.setWebChromeClient(new ProgressChromeClient());

        // 対象データ取得
        long rowId = this.getIntent().getLongExtra("_id", -1);
        // When the intent has no "_id" extra, rowId is -1.
        AppUtils.logDebug("WebViewActivity", "Requesting rowId=" + rowId);

        // DB接続
        PageDatabase pageDb = new PageDatabase(this);
        // This connection is closed on the early return below and again after the try/catch, so
        // each path closes it once.
        pageDb.open();

        // ダウンロード設定の取得
        pageInfo = pageDb.getEntryById(rowId);

        // 対象データが存在しない場合
        if(pageInfo == null) {
            // Close here because the return skips the close at the end of onCreate.
            pageDb.close();
            AppUtils.showLongToast(this, "Page is no longer available");
            // The return after finish leaves cacheRoot and pageDirectory unset, so no later code
            // in onCreate runs with a null pageInfo.
            finish();
            return;
        }
        AppUtils.logDebug("WebViewActivity", "m_info="+pageInfo);

        // ページタイトルをActionBarに設定する。
        setTitle(pageInfo.getTitle());

        // キャッシュRootフォルダ取得
        cacheRoot = spf.getString(getString(R.string.pref_cacherootfolder_key), null);
        try {
            // キャッシュファイル一覧を読み込む
            pageDirectory = new CacheFileManager(cacheRoot + pageInfo.getCacheFolder());
            // Loads the cache index; the browser menu item later uses pageDirectory to map a cache
            // file name back to its original URL. Any exception from here to the load falls to the
            // catch, which shows the 404 page.
            pageDirectory.load();

            String toppage;
            // First candidate: the name from getCacheFileName. Each candidate path is cacheRoot +
            // cache folder + "/" + name, and it must both exist and be readable.
            String topPagePathName = AppUtils.getCacheFileName(pageInfo.getUrl());
            // 変換後一致するものがあるか
            String topPagePath;
            topPagePath = cacheRoot + pageInfo.getCacheFolder() + "/" +topPagePathName;
            File topPage = new File(topPagePath);
            if (topPage.exists() && topPage.canRead()) {
                toppage = topPagePath;
            } else {
                // 元ファイル名そのままで一致するものがあるか
                topPagePathName = AppUtils.toCacheFileName(pageInfo.getUrl());
                // Second candidate: the name from toCacheFileName.
                topPagePath = cacheRoot + pageInfo.getCacheFolder() + "/" +topPagePathName;
                File topPage2 = new File(topPagePath);
                if (topPage2.exists() && topPage2.canRead()) {
                    toppage = topPagePath;
                } else {
                    // ----------------------------------
                    // ファイル名末尾が拡張子っぽい場合は
                    // 拡張子抜きで検索対象に含める。
                    // ----------------------------------
                    String filename = AppUtils.toCacheFileName(pageInfo.getUrl());
                    // 最後の"." の位置
                    int lastDotIndex = filename.lastIndexOf(".");
                    // The difference counts the dot itself, so a suffix of up to 8 characters
                    // after the last dot is stripped. For example "index.html" (length 10, dot at
                    // 5, 10-5=5) becomes "index", while "a.0123456789" (length 12, dot at 1,
                    // 12-1=11) is kept whole.
                    if (lastDotIndex == -1 ||  filename.length() - lastDotIndex >= 10){
                        // 文字列長さが10文字以上なら拡張子ではないと判定
                        topPagePathName = filename;
                    } else {
                        // 見つかったが拡張子なので取り除く
                        topPagePathName = filename.substring(0, lastDotIndex);
                    }
                    topPagePath = cacheRoot + pageInfo.getCacheFolder() + "/" + topPagePathName;
                    // TOPページ存在確認（存在しかつ読み込み可か）
                    File topPage3 = new File(topPagePath);
                    if (topPage3.exists() && topPage3.canRead()) {
                        toppage = topPagePath;
                    } else {
                        // None of the three candidates exists, so the 404 branch below runs.
                        toppage = null;
                    }
                }
            }
            // ログ：TOPページパス
            AppUtils.logDebug("WebViewActivity", "toppagepath=" + toppage);

            // Shows the bundled err404 HTML on a dark gray background. The catch block below does
            // the same.
            if (toppage == null) {
                // 読み込み処理
                String errhtml = AppUtils.readRawResource(R.raw.err404, this);
                webView.setBackgroundColor(0xff565656);
                webView.loadData(errhtml, "text/html; charset=utf-8", "utf-8");
            } else {

                Map<String, String> headers = new HashMap<String, String>();
                // キャッシュ先頁の先頭（toppage）を表示する。
                headers.put("Content-Type", "text/html");
                webView.loadUrl("http://localhost:8080" + toppage, headers);

                // ページ状態を更新して保存する。
                pageInfo.setStatus(0);
                // Status 0 is written back only when a top page was found and loaded. The 404
                // paths leave the stored row unchanged.
                pageDb.updateEntry(pageInfo);
            }
        } catch (Exception e) {
            // 読み込み処理
            String errhtml = AppUtils.readRawResource(R.raw.err404, this);
            webView.setBackgroundColor(0xff565656);
            webView.loadData(errhtml, "text/html; charset=utf-8", "utf-8");
        }
        // Reached after both the found and the exception paths.
        pageDb.close();
    }

    /**
     * onCreateOptionsMenuメソッド
     * （メニューを表示させる）
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The inflated menu supplies the edit, browser and share items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.webview_menu, menu);
        return true;
    }

    /**
     * onDestroyメソッド
     *
     */
    @Override
    protected void onDestroy() {

        AppUtils.logDebug("WebViewActivity", "onDestroy");

        super.onDestroy();

        // webView is set to null at the end, so this teardown runs at most once. It is also
        // skipped if the view was never found.
        if (webView != null) {
            webView.stopLoading();

            // The WebView is stopped, removed from its parent layout and cleared of both clients
            // before destroy(), so no callback reaches this activity after it is gone.
            webViewLayout = this.findViewById(R.id.webviewLayout);
            webViewLayout.removeView(webView);

            webView.removeAllViews();

            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * onKeyDownメソッド
     * 「戻る」ボタンが押されたとき
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 「戻る」ボタンが押されたときの処理を行う。
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (history.size() > 0)) {
            //　履歴から次のページ情報取得
            pendingEntry = history.remove(history.size() - 1);

            // URLを表示し、そのページに戻る。
            AppUtils.logDebug("WebViewActivity", "onKeyDown:" + pendingEntry.getUrl());
            // pendingEntry is set before the load so that onPageFinished can match its URL and
            // restore the saved scroll. The entry is removed from history first, so each back
            // press goes one step back.
            webView.loadUrl(pendingEntry.getUrl());
            // 処理済みとする。
            return true;
        } else {
            // With an empty history, or for any other key, the default handling runs.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * onOptionsItemSelected
     * （メニューの選択処理）
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shared by the browser and share cases for the network error dialog.
        MessageDialog dialog;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home固有処理
                finish();
                break;
            case R.id.webview_menu_edit:
                // ページ修正メニュー
                // 対象ページのIDをデータ取得して、ページ修正画面を起動する。
                Intent intent = new Intent(this, PreferenceEditpageActivity.class);
                // Passes the row id under the same "_id" key that onCreate reads.
                intent.putExtra("_id", pageInfo.getId());
                this.startActivity(intent);
                break;
            case R.id.webview_menu_browser:
                // ブラウザ表示メニュー
                // Webサーバ接続可能であるかのバリデーションを実施する。
                if (!AppUtils.canDownloadOnCurrentNetwork(context)) {
                    // The page is not opened when the current network does not allow downloads.
                    dialog = new MessageDialog(context, context.getString(R.string.dialog_error_wifionly));
                    dialog.show();
                    // エラーダイアログを表示し、処理中断
                    return true;
                } else {
                    // 表示中ページがあるか
                    if(webView == null || webView.getUrl() == null) {
                        // Nothing has been loaded yet, so there is nothing to open.
                        return true;
                    }

                    // The File is used only for getName(), the last path segment of the current
                    // URL, which is looked up as a cache file name.
                    File curFile = new File(webView.getUrl());
                    // キャッシュファイル名から元URLを取得する。
                    String url = pageDirectory.getKeyByValue(curFile.getName());

                    // URLが取得できない場合は終了
                    if (url == null) {
                        // The page has no entry in the cache index, so no original URL is known.
                        return true;
                    }
                    // アクティビティを起動する。
                    // 表示中ページを外部ブラウザで表示する。
                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url));
                    // Opens the original web URL, not the cached copy, in another app.
                    this.startActivity(browserIntent);
                }
                break;
            case R.id.webview_menu_share:
                // 共有メニュー
                // Webサーバ接続可能であるかのバリデーションを実施する。
                if (!AppUtils.canDownloadOnCurrentNetwork(context)) {
                    dialog = new MessageDialog(context, context.getString(R.string.dialog_error_wifionly));
                    dialog.show();
                    // エラーダイアログを表示し、処理中断
                    return true;
                } else {

                    final String openurl;
                    // 表示中ページがあるか
                    if(webView == null || (openurl = webView.getUrl()) == null) {
                        return true;
                    }

                    // 実行インテントを作成する。
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Unlike the browser item, this hands the WebView's own local URL to other
                    // apps as text/html.
                    i.setDataAndType(Uri.parse(openurl), "text/html");
                    startActivity(i);
                }
                break;

            default:
                break;
        }
        // Returns true for every item, including unknown ones, so the event is always reported as
        // handled.
        return true;
    }

    /**
     * 戻る押下時の履歴エントリ
     * （URLとスクロール位置）
     */
    class HistoryItem {
        /**
         * URL as returned by WebView.getUrl() just before a link was followed, plus that page's
         * scroll offsets.
         */
        String url;
        int scrollX;
        int scrollY;

        HistoryItem(String url, int scrollX, int scrollY) {
            this.url = url;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
        }

        int getScrollX() {
            return scrollX;
        }

        int getScrollY() {
            return scrollY;
        }

        String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            // Used in the debug log when an entry is added.
            return "url=" + url + ",scrollX=" + scrollX + ",scrollY=" + scrollY;
        }
    }

    /**
     * WebChromeClient
     */
    final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);

            // The bar is hidden at 100% and shown for any lower value.
            ProgressBar progress = findViewById(R.id.progressBar);
            // プログレスバーを表示する
            progress.setProgress(newProgress);
            progress.setVisibility((newProgress == 100)? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * WebViewClient
     * WebViewClient の派生クラス。
     *
     */
    final class HistoryWebViewClient extends WebViewClient {
        public HistoryWebViewClient() {
            super();
        }

        /**
         * Webリンク読み込み
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Runs for link navigation inside the WebView and decides whether it may proceed.
            AppUtils.logDebug("WebViewActivity", "shouldOverrideUrlLoading：url=" + url);
            String convert_url = url;
            try{
                // http://localhost:8080 部分を取り除き、キャッシュパスに変更
                convert_url = url.replaceFirst("http://localhost:8080", "file://");
                // convert_url is declared outside the try, so the catch can log the value it
                // reached.
                AppUtils.logDebug("WebViewActivity", "shouldOverrideUrlLoading：convert_url=" + convert_url);

                // ローカルキャッシュ存在確認を行う
                // キャッシュのみのWebViewのため、見つけた場合は表示する。
                boolean find = isCachedFile(convert_url);

                // An entry is recorded only when no page is loading and the view reports a hit
                // test result, so links followed during a load add no history.
                if(find) {
                    // 現在の状態をエントリーに追加します。
                    if (loading == false && view.getHitTestResult() != null) {
                        //　最後に表示してたURL、スクロール位置を保存する。
                        HistoryItem entry = new HistoryItem(view.getUrl(),
                                view.getScrollX(),
                                view.getScrollY());
                        history.add(entry);
                        AppUtils.logDebug("WebViewActivity", "ヒストリー追加：" + entry);
                    }
                    AppUtils.logDebug("WebViewActivity", "shouldOverrideUrlLoading:end1");
                    // Returning false lets the WebView load the requested URL itself.
                    return false;
                } else {
                    // 対象ページがローカルキャッシュに無い場合
                    if (loading == false && view.getHitTestResult() != null) {
                        // The "no page" toast is shown only outside a load. While a page is
                        // loading, the refusal is just logged.
                        AppUtils.showShortToast(context,
                                context.getString(R.string.webview_linkclick_error_nopage));
                        AppUtils.logDebug("WebViewActivity", "shouldOverrideUrlLoading:end");
                    } else {
                        AppUtils.logDebug("WebViewActivity", "shouldOverrideUrlLoading:pageloading....end2");
                    }
                }
            }catch(Exception e){
                // On any exception the link is refused with a toast and the error is logged.
                AppUtils.showShortToast(context,
                        context.getString(R.string.webview_linkclick_error_nosupportpage));
                AppUtils.logInfoWithError("WebViewActivity",
                        "view=" + view + ", url=" + convert_url , e);
            }
            // Returning true cancels the navigation for every uncached or failed link.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            AppUtils.logDebug("WebViewActivity", "called onPageStarted：url=" + url);

            // Once set, links followed before onPageFinished add no history and show no toasts.
            super.onPageStarted(view, url, favicon);
            // ページ読み込み開始
            loading = true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            AppUtils.logDebug("WebViewActivity", "called onPageFinished：url=" + url);

            // Clears the flag set in onPageStarted, so the next link can add history again.
            super.onPageFinished(view, url);

            // ページ読み込み終了
            loading = false;

            // 現在表示中のページがヒストリーデータの指定されたURLである場合、
            // スクロール位置のみ復元
            if (pendingEntry != null && pendingEntry.getUrl().equals(url)) {
               // Only an exact URL match restores the scroll. pendingEntry is cleared below in
               // every case, so a page that finishes with a different URL discards the saved
               // position.
               AppUtils.logDebug("WebViewActivity", "onPageFinished：ヒストリースクロール位置セット");

                // ヒストリーデータリストから抽出したデータを基に画面スクロール位置を再設定
                view.scrollTo(pendingEntry.getScrollX(), pendingEntry.getScrollY());
            }
            // 遷移先データを初期化する。
            pendingEntry = null;
        }

        /**
         * ローカルにページ存在確認をする。
         * 基底パスが一致 ＝ ローカルファイルであること
         * @param url 変換後のURL
         * @return ローカルにファイルが存在する場合true
         */
        private boolean isCachedFile(final String url) {

            boolean cached = false;


            // URLが "file://" + cacheRoot で始まり、
            // フラグメントを除いたパスのファイルが存在すればシステム内ファイルと判断する。
            if (url.startsWith("file://" + cacheRoot)
            ) {
                String[] prm = AppUtils.splitFragment(url.substring("file://".length()));
                File file = new File(prm[0]);
                if (file.exists()) {
                    cached = true;
                } else {
                    cached = false;
                }
            } else {
                cached = false;
            }
            return cached;
        }
    }
}
