package com.miretec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.browser.util.AppUtils;
import app.browser.util.MessageDialog;

/**
 * Web検索アクティビティクラスです。
 * Googleトップページから閲覧を開始します。
 *
 */
public class WebViewWebSearchActivity extends AppCompatActivity{

    // ローカルブラウザ
    private WebView webView;

    // パラメータ
    private Context context;


    // 保存ボタン
    private FloatingActionButton saveButton;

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
     * onCreateメソッド
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // コンテキストの取得
        context = this;

        // The layout must provide the toolbar, webview, fabPageSave, progressBar and
        // webview_websearch_Layout views looked up in this class.
        setContentView(R.layout.webview_websearch);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // タイトルの表示
        setTitle(R.string.listview_menu_websearch);

        // HOMEアイコンを「←」とする
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The WebView must be set up before the first loadUrl further down.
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

        // 明示的にWebViewの接続可否を設定
        webView.setNetworkAvailable(true);

        // カスタムクラスを適用
        webView.setWebViewClient(new SearchWebViewClient());

        //プログレスを表示
        webView.setWebChromeClient(new SearchProgressChromeClient());

        // 検索トップページを表示
        webView.loadUrl("https://www.google.com");

        // The save checks run in a fixed order: online, download allowed on this network, a page
        // shown, and a plain web URL. Each failed check ends the click, with a dialog for every
        // check except the missing URL.
        saveButton = findViewById(R.id.fabPageSave);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ネットワークエラー
                if(!AppUtils.isOnline(context)) {
                    MessageDialog dialog = new MessageDialog(context, context.getString(R.string.dialog_error_network));
                    dialog.show();
                    return;
                }

                // Webサーバ接続可能であるかのバリデーションを実施する。
                if (!AppUtils.canDownloadOnCurrentNetwork(context)) {
                    MessageDialog dialog = new MessageDialog(context, context.getString(R.string.dialog_error_wifionly));
                    dialog.show();
                    return;
                }

                // 表示中URLが無い場合は、バリデーションを実施しない
                final String url = webView.getUrl();
                // Before the first page has loaded, getUrl() is null and the button does nothing.
                if (url == null) {
                    return;
                }
                // The URL is read when the button is tapped and held as a final value, so the
                // download uses it even if the page changes before OK is pressed.
                AppUtils.logDebug("WebViewWebSearchActivity", "url=" + url);

                // 保存対象外のURLの場合は警告メッセージ
                if (!AppUtils.isPlainWebUrl(url)) {
                    // URLs rejected by isPlainWebUrl are not offered for saving.
                    MessageDialog dialog = new MessageDialog(context, context.getString(R.string.save_page_notsupport));
                    dialog.show();
                    return;
                }

                // 確認ダイアログ
                new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setTitle(context.getString(R.string.dialog_title_confirm))
                        .setMessage(context.getString(R.string.save_page_confirm))
                        .setPositiveButton(context.getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    /**
                                     * 表示中URLのダウンロードを開始する。
                                     */
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // ダウンロード処理を開始します。
                                        DownloadWorkder.startDownload(context, url);
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    // Cancel only closes the dialog, and no download starts.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 何もしない
                                        dialog.dismiss();
                                    }
                                }
                        ).show();
            }

        });
    }

    /**
     * onCreateOptionsMenuメソッド
     * （メニューを表示させる）
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Supplies the inputurl item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.webview_websearch_menu, menu);
        return true;

    }

    /**
     * onDestroyメソッド
     *
     */
    @Override
    protected void onDestroy() {

        AppUtils.logDebug("WebViewWebSearchActivity", "onDestroy");

        super.onDestroy();

        // The null check and the reset at the end keep the teardown to a single run.
        if (webView != null) {
            webView.stopLoading();

            // The parent layout id differs from the one in the offline viewer. The WebView is
            // removed from it before its clients are cleared and destroy() is called.
            webViewLayout = this.findViewById(R.id.webview_websearch_Layout);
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
        // 「戻る」ボタンが押されたとき、かつブラウザで戻れる場合
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && webView.canGoBack()) {
            //　ブラウザバック
            webView.goBack();
            // The back key is handled here only while the WebView can go back. Otherwise it falls
            // through to the default handling below.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * onOptionsItemSelected
     * （メニューの選択処理）
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch ends at return true, so every item, known or not, is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home固有処理
                finish();
                break;
            case R.id.webview_websearch_menu_inputurl:
                // URL直接表示
                final EditText inputField = new EditText(this);
                inputField.setText("http://");
                inputField.setMaxLines(1);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setView(inputField)
                    .setTitle(context.getString(R.string.webview_websearch_menu_inputurl))
                    .setPositiveButton(context.getString(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {
                                /**
                                 * 入力されたURLを表示する。
                                 */
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // 入力URL取得
                                    String url = inputField.getText().toString();
                                    // http付与
                                    if (!url.toLowerCase().startsWith("http")) {
                                        url = "http://" + url;
                                    }
                                    // ページ表示
                                    webView.loadUrl(url);
                                }

                            }
                            )
                    .setNegativeButton(context.getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel just closes the dialog, and no page is loaded.
                                    dialog.dismiss();
                                }
                            }
                    ).show();
                // The dialog is asynchronous, so the switch ends before the user answers.
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * WebChromeClient
     */
    final class SearchProgressChromeClient extends WebChromeClient {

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
    final class SearchWebViewClient extends WebViewClient {
        /**
         * It overrides nothing, so links load inside this WebView with the default WebViewClient
         * behavior.
         */
        public SearchWebViewClient() {
            super();
        }
    }
}
