/*
 * Main list screen. On first run it creates the cache root folder under the app's files directory
 * and stores it with default sort and Wi-Fi settings. If creating the folder fails, onCreate stops
 * before any layout is set and controller stays null, which is why the lifecycle methods check it.
 * Otherwise it sets up the toolbar, an optional banner and the PageListViewController, books the
 * auto-update alarm from the saved settings and starts CacheLoader. The options menu opens the
 * other screens, and pause, resume and destroy are passed on to the controller.
 */
package com.miretec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.util.Calendar;

import app.browser.util.AppUtils;
import app.browser.util.CacheLoader;
import app.browser.util.MessageDialog;
import app.browser.util.PageListViewController;

/**
 * メインの一覧画面
 *
 */
public class ListViewActivity extends AppCompatActivity {
    private PageListViewController controller;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu items are dispatched to the controller by their title text, not by id.
        return controller.handleContextMenuAction((String) menuItem.getTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.logDebug("ListActivity", "onCreate called");
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // キャッシュフォルダが未設定なら初期設定を行う
        String rootCacheDir = prefs.getString(getString(R.string.pref_cacherootfolder_key), null);
        // A missing cache root key marks the first launch. The defaults are written once: sort by
        // _id, this folder, and Wi-Fi-only off.
        if (rootCacheDir == null) {
            rootCacheDir = getFilesDir().getAbsolutePath() + "/";
            if (!AppUtils.ensureDirectory(rootCacheDir)) {
                Toast.makeText(this, "ダウンロードフォルダの作成に失敗しました。", Toast.LENGTH_LONG)
                        .show();
                // Returning here skips setContentView and leaves controller null.
                return;
            }
            SharedPreferences.Editor e = prefs.edit();
            e.putString(getString(R.string.pref_listsort_key), "_id");
            e.putString(getString(R.string.pref_cacherootfolder_key), rootCacheDir);
            e.putBoolean(getString(R.string.pref_wifionly_key), false);
            e.commit();
        }

        // Debug mode is set before the checks below and the alarm toast read it.
        AppUtils.setDebugEnabled(false, rootCacheDir);
        if (AppUtils.isDebugEnabled()) {
            AppUtils.showLongToast(this, "Debug mode: true");
            DebugSetup.prepare(this);
            DebugSetup.apply(this);

        }

        // 全画面ビューを宣言
        setContentView(R.layout.listview);

        // ツールバーをアクションバーとして設定
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        if (AppUtils.isOnline(this) && AppUtils.canDownloadOnCurrentNetwork(this)) {
            // バナー広告のフレーム取得
            BaseAdView adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.i);

            // GoogleMobileAdsSdkの初期化
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                }
            });

            // フレームに広告を読み込む
            LinearLayout layout = findViewById(R.id.adLinearLayout);
            layout.addView(adView);

            // 広告を読み込む
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        controller = new PageListViewController(this);

        // 自動アップデートのアラームを設定
        Calendar alarmTime = new AutoUpdateAlarmManager().scheduleAlarm(this);
        if (AppUtils.isDebugEnabled()) {
            AppUtils.showLongToast(this, (alarmTime != null) ?
                    "Alarm:" + AppUtils.formatDate(alarmTime.getTime(), "MM/dd hh:mm aaa")
                    : "Alerm：cancel");
        }

        // An IOException from CacheLoader is printed and the screen stays open.
        try {
            new CacheLoader(this).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.listview_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug("ListActivity", "onDestroy called");
        // controller is null when onCreate returned early after failing to create the folder.
        if (controller == null)
            return;
        // Stops the controller's refresh thread when the screen is destroyed.
        controller.stopRefreshThread();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // intent is left null only on paths that return before startActivity.
        Intent intent = null;
        switch(item.getItemId()) {
        case R.id.mainAutoUpdate:
            intent = new Intent(this, AutoUpdateEditActivity.class);
            break;
        case R.id.mainWebSearch:
            // Web search needs a connection and permission to download on the current network;
            // otherwise a message dialog is shown and no screen starts.
            if (!AppUtils.isOnline(this)) {
                MessageDialog d
                        = new MessageDialog(this, this.getString(R.string.dialog_error_network));
                d.show();
                return true;
             } else if (!AppUtils.canDownloadOnCurrentNetwork(this)) {
                 MessageDialog d = new MessageDialog(this,
                         this.getString(R.string.dialog_error_wifionly)
                 );
                 d.show();
                 return true;
             } else {
                 intent = new Intent(this, WebViewWebSearchActivity.class);
             }
            break;
        case R.id.mainMenuPreferences:
            intent = new Intent(this, PreferenceMainSettingActivity.class);
            break;
        case R.id.mainMenuHelp:
            intent = new Intent(this, HelpActivity.class);
            break;
        // Unknown items are still reported as handled.
        default:
            return true;
        }
        this.startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logDebug("ListActivity", "onPause called");
        if (controller == null)
            return;
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logDebug("ListActivity", "onResume called");
        if (controller == null)
            return;
        // On each return to the screen the controller is told tags may have changed, so tag edits
        // made on other screens show up.
        controller.onTagsChanged();
    }

}
