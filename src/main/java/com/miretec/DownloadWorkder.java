/*
 * Runs page-cache commands that arrive as strings in WorkManager input data: download or update
 * one page, download every stored page (optionally filtered by groups), clear a page's cached
 * files, or delete one or all pages. The static start methods add a prefix to the URL ("clear:",
 * "del:", "all:", or none) and enqueue it under one unique name and tag. doWork opens the page
 * database, reads the prefix, calls the matching helper and closes the database in a finally
 * block. preferences, pageStore, pageDownloader and currentPage are set during doWork and shared
 * by the helpers, and onStopped passes cancellation to the download in progress.
 */
package com.miretec;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.browser.util.AppUtils;
import app.browser.util.CacheDownloader;
import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Each instance handles exactly one command string, so a batch such as "all:" runs its pages one
 * after another inside a single doWork call.
 */
public class DownloadWorkder extends Worker {
    /**
     * Kept for resource strings, preferences, the database and system services, all of which the
     * helpers need after construction.
     */
    private Context context;

    public DownloadWorkder(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * Every request built by enqueueWork carries this tag, so this reaches queued commands as well
     * as a running one; a running worker then gets onStopped, which cancels its downloader.
     */
    public static void cancelAllDownloads(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag("DWONLOAD");
    }

    /**
     * The command is the URL left after doWork strips "clear:". An unknown URL does nothing and
     * shows no notification. A locked entry (lock flag not 0) only gets a "locked" notice.
     * Otherwise the database entry is kept and only its cached files go.
     */
    private void clearPageCache(String command) {

        Log.e("DownloadWorker", "キャッシュクリア 開始");
        DownloadSettings ci = pageStore.getEntryByUrl(command);
        if (ci != null) {
            if (ci.getLockFlag() == 0) {
                showNotification(context.getText(R.string.app_name), context.getText(R.string.clearing) + " " + ci.getTitle(), android.R.drawable.stat_sys_download, 0, true);
                // Resetting the last timestamp to 0 and saving it before the files are removed
                // keeps the entry in the list while no longer recording an update time for it.
                ci.setLastTimestamp(0);
                pageStore.updateEntry(ci);
                // The root string and the entry's folder are joined with no separator, as in the
                // top-page path built in downloadPage, so the root from preferences must already
                // end with one.
                AppUtils.deleteRecursively(getCacheRootFolder() + ci.getCacheFolder());
                showNotification(context.getText(R.string.app_name), context.getText(R.string.cleared) + " " + ci.getTitle(), android.R.drawable.stat_sys_download_done, 0, false);
                Log.e("DownloadWorker", "キャッシュクリア 完了");

            } else {
                showNotification(context.getText(R.string.app_name), context.getText(R.string.locked) + " " + ci.getTitle(), android.R.drawable.stat_sys_download_done, 0, false);
            }
        }
    }

    /**
     * Same lookup and lock rules as clearPageCache, but the database entry is removed before its
     * folder, so the entry is gone from the list even if deleting the files stops partway.
     */
    private void deletePage(String command) {
        Log.e("DownloadWorker", "削除 開始");
        DownloadSettings ci = pageStore.getEntryByUrl(command);
        if (ci != null) {
            if (ci.getLockFlag() == 0) {
                showNotification(context.getText(R.string.app_name), context.getText(R.string.deleting) + " " + ci.getTitle(), android.R.drawable.stat_sys_download, 0, true);
                pageStore.deleteEntry(ci);
                AppUtils.deleteRecursively(getCacheRootFolder() + ci.getCacheFolder());
                showNotification(context.getText(R.string.app_name), context.getText(R.string.deleted) + " " + ci.getTitle(), android.R.drawable.stat_sys_download_done, 0, false);
                Log.e("DownloadWorker", "削除 完了");

            } else {
                showNotification(context.getText(R.string.app_name), context.getText(R.string.locked) + " " + ci.getTitle(), android.R.drawable.stat_sys_download_done, 0, false);
            }
        }
    }

    /**
     * The command is stored under "UrlCommand", the key doWork reads back.
     */
    private static void enqueueWork(Context context, String command) {

        Data inputData = new Data.Builder()
                .putString("UrlCommand", command)
                .build();

        OneTimeWorkRequest downloadWorkRequest =
                new OneTimeWorkRequest.Builder(DownloadWorkder.class).setInputData(inputData).addTag("DWONLOAD")
                        .build();
        //任意の Worker を ID でキューに追加します。すでにリクエストが存在する場合は、既存のリクエストを ExistingWorkPolicy に応じて置換します。
        // A command given while another is queued or running runs after it; after a cancelled or
        // failed one it starts anew.
        WorkManager.getInstance(context).enqueueUniqueWork("DWONLOAD", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWorkRequest);

    }

    /**
     * Checks run in a fixed order, and each runs only while no earlier one has failed, so the
     * first failure's message is the one shown. For example, a URL that normalizes to null gets
     * the update_error_url text and skips every later check. Exceptions caught below set iserror
     * too; unless a message was already set, they fall back to the generic update_error text in
     * one final error notification.
     */
    private void downloadPage(String requestUrl) {

        Log.d("DownloadWorker", "ダウンロード 開始");
        String url = requestUrl;
        String msgerror = null;
        boolean iserror = false;
        try {
            //URL正規化
            url = AppUtils.getNormalizeUrl(url);
            if (url == null) {
                iserror = true;
                msgerror = context.getText(R.string.update_error_url).toString();
                Log.e("DownloadWorker", msgerror + url);
            }
            String host = AppUtils.getHostFromUrl(url);
            // Every remaining step, from the host check to the download itself, is gated on the
            // URL having normalized.
            if (!iserror) {
                if (!iserror && host == null) {
                    iserror = true;
                    msgerror = context.getText(R.string.update_error_urlhost).toString();
                    Log.e("DownloadWorker", msgerror + url);
                }
                if (!iserror && !AppUtils.isPlainWebUrl(url)) {
                    iserror = true;
                    msgerror = context.getText(R.string.save_page_notsupport).toString();
                    Log.e("DownloadWorker", msgerror + url);
                }
                if (!iserror && !AppUtils.isOnline(context)) {
                    iserror = true;
                    msgerror = context.getText(R.string.update_error_network).toString();
                    Log.e("DownloadWorker", msgerror);
                }
                if (!iserror && !AppUtils.canDownloadOnCurrentNetwork(context)) {
                    iserror = true;
                    msgerror = context.getText(R.string.update_error_wifionly).toString();
                    Log.e("DownloadWorker", msgerror);
                }
                if (!iserror && !AppUtils.hasFreeStorage(getCacheRootFolder())) {
                    iserror = true;
                    msgerror = context.getText(R.string.update_error_storage).toString();
                    Log.e("DownloadWorker", msgerror);
                }
                if (!iserror) {
                    // Taken before the download starts; it becomes the saved update time and the
                    // base for elapsed seconds, where integer division gives, for example, 12,700
                    // ms → 12 sec.
                    long loadStartTime = System.currentTimeMillis();

                    // An existing entry is updated in place; a URL with no entry gets a new one,
                    // created and saved only after its top page is found on disk.
                    currentPage = this.pageStore.getEntryByUrl(url);

                    if (currentPage != null) {
                        if (currentPage.getLockFlag() == 0) {

                                showNotification(context.getText(R.string.app_name), context.getText(R.string.updating) + " " + currentPage.getTitle(), android.R.drawable.stat_sys_download, 0, true);

                                //ダウンローダ起動
                                pageDownloader = new CacheDownloader(this, context, preferences, this.currentPage);
                                // The downloader got this worker and the current entry; while
                                // download() runs, pageDownloader is what cancel() reaches.
                                pageDownloader.download();

                                currentPage.setLastTimestamp(loadStartTime);//更新した日時
                                // Status 1 is written only on this success path; a failure leaves
                                // the stored status as it was.
                                currentPage.setStatus(1);//最終ステータスは正常
                                this.pageStore.updateEntry(currentPage);
                                long time = (System.currentTimeMillis() - loadStartTime) / 1000;
                                showNotification(context.getText(R.string.app_name), context.getText(R.string.updateded) + " " + currentPage.getTitle() + " " + time + "sec", android.R.drawable.stat_sys_download_done, currentPage.getId(), false);

                                Log.d("DownloadWorker", "ダウンロード完了！" + url);
                                Log.d("DownloadWorker", "ダウンロード時間：" + time + "秒");
                        } else {
                                showNotification(context.getText(R.string.app_name), context.getText(R.string.locked) + " " + currentPage.getTitle(), android.R.drawable.stat_sys_download_done, currentPage.getId(), false);
                                Log.d("DownloadWorker", "ロックされているページため、ダウンロードスキップ！" + url);
                            }
                    } else {
                        showNotification(context.getText(R.string.app_name), context.getText(R.string.updating) + " " + host, android.R.drawable.stat_sys_download, 0, true);
                        // The title starts empty and is filled in once the download shows a
                        // readable top page; the URL checksum here is also the folder name used
                        // for that top-page path.
                        currentPage = new DownloadSettings(0L, "", url, 0, AppUtils.checksum(url), 1, loadStartTime, 1,
                                0, 0);
                        //ダウンローダ起動
                        pageDownloader = new CacheDownloader(this, context, preferences, this.currentPage);
                        pageDownloader.download();

                        String indexfile = AppUtils.toCacheFileName(url);

                        String toppagepath = getCacheRootFolder() + AppUtils.checksum(url) + "/" + indexfile;

                        AppUtils.logDebug("DownloadWorker", "toppagepath=" + toppagepath);

                        File top = new File(toppagepath);
                        // A missing or unreadable top page throws, which the RuntimeException
                        // handler catches. The new entry is then never added, and the notice shows
                        // the generic error message.
                        if (top.exists() && top.canRead()) {
                            String pageTitle = pageDownloader.getPageTitle();
                            if (pageTitle != null) {
                                currentPage.setTitle(pageTitle);// 抽出したタイトルを適用する
                            } else {
                                // When the downloader found no title, the host name stands in so
                                // the list entry is never left blank.
                                currentPage.setTitle(host);//hostnameにする
                            }
                        } else {
                            throw new RuntimeException("Can't find Toppage");
                        }
                        this.pageStore.addEntry(currentPage);
                        long time2 = (System.currentTimeMillis() - loadStartTime) / 1000;
                        showNotification(context.getText(R.string.app_name), context.getText(R.string.updateded) + " " + currentPage.getTitle() + " " + time2 + "sec", android.R.drawable.stat_sys_download_done, currentPage.getId(), false);
                        Log.d("DownloadWorker", "ダウンロード完了！" + url);
                        Log.d("DownloadWorker", "ダウンロード時間：" + time2 + "秒");
                    }
                }
            }
        }
        catch (OutOfMemoryError e) {
            iserror = true;
            msgerror = context.getText(R.string.update_error_memory).toString();
            AppUtils.writeExceptionLog(getCacheRootFolder(), "DownloadService", url, e);
            e.printStackTrace();
            Log.e("DownloadWorker", "Packetsave　OutOfMemoryError: " + e.getMessage());
        } catch (IllegalStateException e2) {
            iserror = true;
            AppUtils.writeExceptionLog(getCacheRootFolder(), "DownloadService", url, e2);
            e2.printStackTrace();
            Log.e("DownloadWorker", "Packetsave　Exception: " + e2.getMessage());
        } catch (RuntimeException e3) {
            iserror = true;
            AppUtils.writeExceptionLog(getCacheRootFolder(), "DownloadService", url, e3);
            e3.printStackTrace();
            Log.e("DownloadWorker", "Packetsave　Exception: " + e3.getMessage());
        } catch (IOException e4) {
            iserror = true;
            AppUtils.writeExceptionLog(getCacheRootFolder(), "DownloadService", url, e4);
            e4.printStackTrace();
            Log.e("DownloadWorker", "Packetsave　Exception: " + e4.getMessage());
        } catch (URISyntaxException e5) {
            iserror = true;
            AppUtils.writeExceptionLog(getCacheRootFolder(), "DownloadService", url, e5);
            e5.printStackTrace();
            Log.e("DownloadWorker", "Packetsave　URISyntaxException: " + e5.getMessage());
        } catch (Exception e6) {
            iserror = true;
            AppUtils.writeExceptionLog(getCacheRootFolder(), "DownloadService", url, e6);
            e6.printStackTrace();
            Log.e("DownloadWorker", "Packetsave　Exception: " + e6.getMessage());
        }

        if (iserror) {
            if (msgerror == null) {
                msgerror = context.getText(R.string.update_error).toString();
            }
            // The notice shows the URL as requested, not the normalized form, so the user sees
            // what they asked for.
            showNotification(context.getText(R.string.app_name), msgerror + " " + requestUrl, android.R.drawable.stat_notify_error, 0, false);
            Log.d("DownloadWorker", msgerror + " " + requestUrl);
        }
        // Clearing both fields makes cancel() a no-op between pages and keeps a failed page's
        // entry from carrying over to the next page in a batch.
        pageDownloader = null;
        currentPage = null;
    }

    public static void startDownload(Context context, String url) {
        enqueueWork(context, url);
    }

    public static void startClear(Context context, String url) {
        // "clear:" is six characters, matching the substring(6) in doWork.
        enqueueWork(context, "clear:" + url);

    }

    public static void startDelete(Context context, String url) {
        enqueueWork(context, "del:" + url);

    }

    public static void startDeleteAll(Context context) {
        // doWork checks "del:all" before the general "del:" prefix, so this is never read as
        // deleting a page whose URL is "all".
        enqueueWork(context, "del:all");

    }

    public static void startDownloadAll(Context context) {
        // Nothing follows the prefix, so doWork passes null groups to filterEntries; other callers
        // of enqueueWork could append a comma-separated group list.
        enqueueWork(context, "all:");

    }

    /**
     * Set at the start of doWork; a helper called before that would find it null.
     */
    private SharedPreferences preferences;
    private PageDatabase pageStore;
    private CacheDownloader pageDownloader;
    private DownloadSettings currentPage;

    /**
     * Returns null when the preference has never been set; download, clear and delete paths all
     * build their paths on this value.
     */
    private String getCacheRootFolder() {


        return preferences.getString(context.getString(R.string.pref_cacherootfolder_key), null);
    }

    private NotificationManager notificationManager;

    /**
     * The channel is created once, on the first call of this instance, when the manager is still
     * null. Every call posts under the same ID, 2, so an "updating" notice is replaced by its
     * "done", "locked" or error notice.
     */
    private void showNotification(CharSequence title, CharSequence message, int icon_id, long rowid, boolean updating) {

        NotificationChannel channel = null;

        if (notificationManager == null) {
            channel = new NotificationChannel("download_channel", "DemoWorker", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        int notificationId = 2;
        Intent notificationIntent = new Intent(context, ListViewActivity.class);
        // A positive row id goes into the intent as "_id", so tapping a finished-download notice
        // opens the list activity with that entry's id; other notices send no id.
        if (rowid > 0) {
            notificationIntent.putExtra("_id", rowid);
        }

        int flag;
        // From Android 12 (S), a PendingIntent must state its mutability. On every version,
        // FLAG_UPDATE_CURRENT lets the single request code 0 pick up the latest "_id" extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                flag);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "download_channel");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(icon_id);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setTicker(message);
        mBuilder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notice once the user taps it.
        mBuilder.setAutoCancel(true);

        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Safe to call when no page is downloading: clear, delete and the gaps between batch pages
     * leave pageDownloader null, so only an active download() is interrupted.
     */
    public void cancel() {
        System.out.println("DownloadWorkder.cancel");
        if (pageDownloader == null) {
            return;
        }
        pageDownloader.cancel();
    }
    /**
     * The result is always success once the command has run; a failed page is reported only by its
     * notification, not by the work result.
     */
    @Override
    public Result doWork() {

        try {

            Log.d("DownloadWorker", "DownloadWorkder.doWork[start]"+getInputData().getString("UrlCommand"));
            // Publishes a starting progress record under the download_rowid and download_message
            // keys.
            setProgressAsync(new Data.Builder().putLong("download_rowid",-999L).putString("download_message","").build());
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            pageStore = new PageDatabase(context);
            pageStore.open();


            String command = getInputData().getString("UrlCommand");
            // Prefix order matters: "del:all" must be tested before "del:", and a string matching
            // no prefix is treated as a plain URL to download.
            if (command.startsWith("clear:")) {
                clearPageCache(command.substring(6));
            } else if (command.equals("del:all")) {
                // Pages are deleted in the list's current sort order, and each deletePage looks
                // its entry up again by URL, so locked pages are skipped one by one with a notice
                // each.
                final String sortBy = preferences.getString(context.getString(R.string.pref_listsort_key), "_id");
                final List<DownloadSettings> pages = pageStore.getEntries(sortBy);
                for (DownloadSettings ci : pages) {
                    deletePage(ci.getUrl());
                }
            } else if (command.startsWith("del:")) {
                deletePage(command.substring(4));
            } else if (command.startsWith("all:")) {
                // For example, "all:news,sports" gives the groups ["news", "sports"], while a bare
                // "all:" leaves targetGroups null.
                String work = command.substring(4);
                List<String> targetGroups = null;
                if (!work.equals("")) {
                    String[] splitwork = work.split(",");
                    targetGroups = Arrays.asList(splitwork);
                }

                final String sortBy = preferences.getString(context.getString(R.string.pref_listsort_key), "_id");

                List<DownloadSettings> dsets = pageStore.filterEntries(targetGroups,sortBy);
                for (DownloadSettings ds : dsets) {
                    downloadPage(ds.getUrl());
                }
            } else {
                downloadPage(command);
            }


            Log.d("DownloadWorker", "DownloadWorkder.doWork[end]"+getInputData().getString("UrlCommand"));
            return Result.success();
        } finally {
            // The null check covers the case where the PageDatabase constructor or an earlier line
            // threw before pageStore was set.
            if(pageStore!=null) {
                pageStore.close();
            }

        }
    }


    /**
     * WorkManager calls this when the work is cancelled or stopped; it forwards to cancel so an
     * ongoing page download can stop early.
     */
    @Override
    public void onStopped() {
        cancel();
    }
}
