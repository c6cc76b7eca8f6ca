/*
 * Hands the URL from the intent's EXTRA_TEXT to DownloadWorkder.startDownload, reports RESULT_OK
 * and closes at once without setting a layout.
 */
package com.miretec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * ダウンロードを開始してすぐに終了するアクティビティ。
 *
 */
public class DownloaderActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        DownloadWorkder.startDownload(this, url);

        // 結果を返して終了する
        setResult(RESULT_OK, null);
        finish();
    }
}
