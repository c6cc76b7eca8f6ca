/*
 * Mirrors a web site into a local cache folder by crawling its links with a pool of worker
 * threads. download() loads and trims the CacheFileManager and seeds the external queue with the
 * start URL. It then hands queued PageLoader objects one by one to idle DownloadThread workers
 * until both queues are used up and no worker holds a task, or until cancel() is called. New links
 * come back through the synchronized add methods, which share the visited list, the two queues and
 * the skip counts with nextPage(). After the workers are joined, every queued page is recorded in
 * the cache index, which is then stored.
 */
package app.browser.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.Worker;

import com.miretec.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * キャッシュダウンローダ
 *
 */
public class CacheDownloader {
    /**
     * Holds every URL ever queued, the start URL included; the add methods consult it so a URL is
     * queued once, except through addInternalPageUnchecked.
     */
    private List<String> visitedUrls; // 履歴(URL)
    private List<PageLoader> internalPages; // リンク(内部) このサイトへのリンク
    private List<PageLoader> externalPages; // リンク(外部) 外部サイトへのリンク
    /**
     * Skip counts lower the queue caps: with maxInternalPages 500 and a skip count of 100,
     * addInternalPage stops accepting at 400 queued pages.
     */
    private int internalSkipCount = 0; // リンク(内部) skip count
    private int externalSkipCount = 0; // リンク(外部) skip count
    private String pageTitle;
    private CacheFileManager cache;
    /**
     * These defaults apply only when the cache size setting is outside 0 to 3; otherwise the
     * constructor's switch replaces all four limits.
     */
    private long maxCacheSize = 50 * 1000 * 1000;
    private int maxExternalPages = 100; // リンク(外部)
    private int maxInternalPages = 500;
    private int maxInternalPagesLimit = 750;
    /**
     * Read positions into the two queues; pages are never removed, so entries below an index have
     * been handed out and the lists stay complete for the final cache write.
     */
    private int internalIndex = 0;
    private int externalIndex = 0;
    private String userAgent;
    private String acceptLanguage;
    private String rootFolder;
    private String cacheDir;
    private int threadCount = 5;
    private List<DownloadThread> workers;
    private boolean finished = false;
    /**
     * Volatile so that a cancel() from another thread is seen by the polling loops in download().
     */
    private volatile boolean cancelled = false;
    private List<String> supportedCharsets;
    private DownloadSettings settings;
    private DownloadState state;
    private List<String> log = new ArrayList<String>();
    private Worker worker;

    public CacheDownloader(Worker worker, Context context, SharedPreferences prefs, DownloadSettings settings) {
        this.worker = worker;

        this.rootFolder = prefs.getString(context.getString(R.string.pref_cacherootfolder_key), null);

        // cacheDir always ends with '/', so file names are appended to it directly elsewhere in
        // this class.
        this.cacheDir = this.rootFolder + settings.getCacheFolder() + "/";

        try {
            // Any failure here, including a user-agent index outside the array, falls back to the
            // default string.
            this.userAgent = context.getResources().getStringArray(R.array.pref_useragent_values2)
                [settings.getUserAgent()];
        } catch (Exception e) {
            // default
            this.userAgent = context.getString(R.string.http_useragent);
        }

        this.acceptLanguage = context.getString(R.string.http_acceptlanguage);

        this.supportedCharsets = new ArrayList<String>();

        String listCharsets[] = context.getResources().getStringArray(R.array.http_charset);

        for (String charset : listCharsets) {
            // Only charsets this runtime supports are kept, so getCharsets() returns a subset of
            // the resource list in its original order.
            if (Charset.isSupported(charset)) {
                this.supportedCharsets.add(charset);
            }
        }

        this.settings = settings;

        // Each level sets the byte limit and the queue caps together; level 2, for example, allows
        // 100,000,000 bytes, 1000 external and 4000 internal pages.
        switch (settings.getCacheSize()) {
            case 0:
                this.maxCacheSize = 10 * 1000 * 1000;
                this.maxExternalPages = 50;
                this.maxInternalPages = 200;
                this.maxInternalPagesLimit = 300;
                break;

            case 1:
                this.maxCacheSize = 20 * 1000 * 1000;
                this.maxExternalPages = 100;
                this.maxInternalPages = 500;
                this.maxInternalPagesLimit = 750;
                break;

            case 2:
                this.maxCacheSize = 100 * 1000 * 1000;
                this.maxExternalPages = 1000;
                this.maxInternalPages = 4000;
                this.maxInternalPagesLimit = 4000;
                break;

            case 3:
                this.maxCacheSize = 500 * 1000 * 1000;
                this.maxExternalPages = 5000;
                this.maxInternalPages = 25000;
                this.maxInternalPagesLimit = 25000;
                break;
        }
    }

    /**
     * get a thread that is in IDLE state
     *
     * @return a DownloadThread which in IDLE state, otherwise null.
     */
    private DownloadThread findIdleWorker() {
        // The first worker in list order without a task is chosen; within this class only
        // download() assigns tasks, so no lock is taken here.
        for (DownloadThread worker : this.workers) {
            if (worker.getTask() == null) {
                return worker;
            }
        }

        return null;
    }

    /**
     * Internal links always win: the external queue is read only after every queued internal page
     * has been handed out. Synchronized with the add methods so an index never moves while a list
     * grows.
     */
    private synchronized PageLoader nextPage() {
        if (this.internalPages.size() > this.internalIndex) {
            return this.internalPages.get(this.internalIndex++);
        } else if (this.externalPages.size() > this.externalIndex) {
            return this.externalPages.get(this.externalIndex++);
        }

        return null;
    }

    private boolean isDone() {
        // 1000ページ毎にストレージサイズを確認して対応
        if ((this.externalIndex > 1000) && ((this.externalIndex % 1000) == 1)) {
            if (!AppUtils.hasFreeStorage(this.getCacheDir())) {
                // ストレージほぼフル
                // 処理を終了する
                this.log.add("isEnd:true(AppUtils.checkStorageSize:false)");
                return true;
            }
        }

        if (this.internalPages.size() > this.internalIndex) {
            return false;
        }
        else if (this.externalPages.size() > this.externalIndex) {
            return false;
        }
        // 実行中スレッドの存在を確認する
        if (this.workers != null) {
            for (DownloadThread worker : this.workers) {
                if (worker.getTask() != null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 実行ログを保存
     *
     * @throws FileNotFoundException
     */
    private void writeExecuteLogs() throws FileNotFoundException {
        if (!AppUtils.isDebugEnabled()) {
            return;
        }
        // The same log is written twice, to the root folder and to this download's folder.
        String FILE_NAME = "_execute.log";

        final String cacheDir = this.getCacheDir();

        String fileName = null;
        fileName = this.getRootFolder();
        fileName += FILE_NAME;
        writeLogFile(fileName);

        fileName = cacheDir;
        fileName += FILE_NAME;
        writeLogFile(fileName);
    }

    /**
     * ログファイル書き込み
     *
     * @param fileName
     * @throws FileNotFoundException
     */
    private void writeLogFile(String fileName) throws FileNotFoundException {
        if (!AppUtils.isDebugEnabled()) {
            return;
        }
        // FileOutputStream without append truncates the file; log lines come first, then every
        // external and then every internal page in queue order, as rendered by
        // PageLoader.toString().
        PrintWriter out = new PrintWriter(
            new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName))));

        for (String ex : this.log) {
            out.println(ex);
        }

        for (PageLoader page : this.externalPages) {
            out.println(page);
        }

        for (PageLoader page : this.internalPages) {
            out.println(page);
        }

        out.close();
    }

    /**
     * リンク(外部) ページ追加
     *
     * @param parent
     * @param url
     */
    synchronized void addExternalPage(PageLoader parent, String url) throws MalformedURLException {
        // リンク(外部) が設定件数を超えたら追加しない
        if (this.externalPages.size() >= (this.maxExternalPages - this.externalSkipCount)) {
            return;
        }

        // 訪問済みの場合は追加しない
        if (this.visitedUrls.contains(url)) {
            return;
        }

        PageLoader newPage = new PageLoader(parent, url, true);
        this.externalPages.add(newPage);
        this.visitedUrls.add(url);
    }

    /**
     * リンク(外部)SkipCount加算
     *
     * @param addCount
     */
    synchronized void addExternalSkips(int addCount) {
        this.externalSkipCount += addCount;
    }

    /**
     * リンク(内部) ページ追加
     *
     * @param parent
     * @param url
     */
    synchronized void addInternalPage(PageLoader parent, String url) throws MalformedURLException {
        // リンク(内部) が設定件数を超えたら追加しない
        if (this.internalPages.size() >= (this.maxInternalPages - this.internalSkipCount)) {
            return;
        }

        // 訪問済みの場合は追加しない
        if (this.visitedUrls.contains(url)) {
            return;
        }

        PageLoader newPage = new PageLoader(parent, url, false);
        this.internalPages.add(newPage);
        this.visitedUrls.add(url);
    }

    /**
     * リンク(内部) ページ追加 訪問済みチェック無し
     *
     * @param parent
     * @param url
     */
    synchronized void addInternalPageUnchecked(PageLoader parent, String url)
        throws MalformedURLException {
        // リンク(内部) が設定件数を超えたら追加しない
        if (this.internalPages.size() >= (this.maxInternalPagesLimit - this.internalSkipCount)) {
            return;
        }

        PageLoader newPage = new PageLoader(parent, url, false);
        this.internalPages.add(newPage);
        this.visitedUrls.add(url);
    }

    /**
     * リンク(内部)SkipCount加算
     *
     * @param addCount
     */
    synchronized void addInternalSkips(int addCount) {
        this.internalSkipCount += addCount;
    }

    /**
     * download() stops handing out pages once this is set. It waits for the pages already handed
     * out, still stores the index and then throws.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * キャッシュダウンロード ＆ ファイル作成
     *
     * @throws IOException
     */
    public void download() throws IOException, URISyntaxException {
        // 開始時刻確保
        long nStart = System.currentTimeMillis();

        // ディレクトリは無い場合は作成
        File directory = new File(this.getCacheDir());
        if (directory.exists() == false) {
            directory.mkdirs();
        }

        // CacheFileManager作成＆ロード
        this.cache = new CacheFileManager(this.getCacheDir());

        // Loading before trimming lets trimCache see files from earlier runs; a positive return is
        // logged as a deletion count, otherwise the entry count is logged.
        this.cache.load();
        if (AppUtils.isDebugEnabled()) {
            this.log.add("キャッシュサイズ:" + this.cache.getTotalSize());
        }

        int count = 0;
        count = this.cache.trimCache(this.maxCacheSize);
        if (count > 0) {
            // 削除時間と件数
            this.log.add("キャッシュ削除時間:" + (System.currentTimeMillis() - nStart));
            this.log.add("キャッシュ削除件数＝" + count);
        } else {
            // 作成時間と件数
            this.log.add("キャッシュ作成時間:" + (System.currentTimeMillis() - nStart));
            this.log.add("キャッシュ作成件数＝" + this.cache.size());
        }

        File file = new File(this.getCacheDir() + "null");
        // createNewFile does nothing and returns false if the file already exists.
        file.createNewFile();

        // Queues and the visited list are rebuilt on each call, while skip counts and the two
        // indices keep their values.
        this.internalPages = new LinkedList<PageLoader>();
        this.externalPages = new LinkedList<PageLoader>();
        this.visitedUrls = new ArrayList<String>();

        this.state = new DownloadState();

        // The start page is built with its own constructor taking this downloader and the shared
        // DownloadState, and is queued as external; with the internal queue still empty it is
        // handed out first.
        PageLoader startPage = new PageLoader(this, this.settings.getUrl(), this.state);

        // Marking the start URL visited stops links back to it from being queued again.
        this.visitedUrls.add(this.settings.getUrl());

        // 最初のページ
        this.externalPages.add(startPage);

        this.workers = new ArrayList<DownloadThread>();

        // Workers are started before any task exists; a worker whose task is null counts as idle
        // for findIdleWorker().
        for (int i = 0; i < this.threadCount; i++) {
            DownloadThread thread = new DownloadThread("DownloadThread" + i);

            thread.start();

            this.workers.add(thread);
        }

        try {
            while (!this.finished && !this.cancelled) {
                PageLoader currentPage = null;

                // Polls every 100 ms; an empty queue is not final while workers may still add
                // links, so isDone() decides when to stop.
                while (!this.finished && !this.cancelled) {
                    currentPage = this.nextPage();

                    if (currentPage == null) {
                        // There will be more link in the queue.
                        AppUtils.sleep(100);

                        this.finished = isDone();
                    } else {
                        break;
                    }
                }

                if (this.finished || this.cancelled) {
                    break;
                }

                while (true) {
                    DownloadThread worker = this.findIdleWorker();

                    if (worker == null) {
                        // wait for an idle thread
                        AppUtils.sleep(100);
                    } else {
                        // The flags are checked again after waiting for a worker, since cancel()
                        // may arrive during the wait; the page already taken is then not handed
                        // out.
                        if ((this.finished) || (this.cancelled)) {
                            break;
                        }

                        worker.setTask(currentPage);

                        if (this.worker != null) {
                            // Progress covers only the external queue, for example "3/10" after
                            // three of ten external pages were handed out.
                            this.worker.setProgressAsync(
                                new Data.Builder()
                                    .putLong("download_rowid", settings.getId())
                                    .putString("download_message", getProgress())
                                    .build()
                            );
                        }

                        break;
                    }
                }
            }
        } finally {
            for (DownloadThread worker : this.workers) {
                worker.requestStop();
            }
            // A worker finishes the page it holds, which can still queue links, so the queues are
            // read below only after every worker has ended.
            for (DownloadThread worker : this.workers) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Every queued page is recorded, including pages never handed out when the run was
        // cancelled.
        for (PageLoader page : this.externalPages) {
            this.cache.put(page.getUrl(), page.getLocalPath());
        }

        for (PageLoader page : this.internalPages) {
            this.cache.put(page.getUrl(), page.getLocalPath());
        }

        // The start page's file is copied to the name derived from its URL, and that name is put
        // for the start URL after the loops above.
        String startPageName = AppUtils.getCacheFileName(startPage.getUrl());
        String srcFile = this.cacheDir + startPage.getLocalPath();
        String destFile = this.cacheDir + startPageName;

        File src = new File(srcFile);
        if (src.exists() || src.canRead()) {
            AppUtils.copyFile(srcFile, destFile);

            this.cache.put(startPage.getUrl(), startPageName);

            this.log.add("スタートページ:" + startPageName + "を作成しました。");
        }

        this.cache.store();

        // 内部で上限を超えてスキップしたカウント
        if (AppUtils.isDebugEnabled()) {
            this.log.add("m_lstInternalPageSkipCount:" + this.internalSkipCount);
            this.log.add("m_lstExternalPageSkipCount:" + this.externalSkipCount);
            this.log.add("m_lstInternalPageIndex:" + this.internalIndex);
            this.log.add("m_lstExternalPageIndex:" + this.externalIndex);
        }
        this.writeExecuteLogs();

        // Thrown only after the cache and logs are written, as a RuntimeException rather than one
        // of the declared exceptions.
        if (this.cancelled) {
            throw new RuntimeException("Catch update cancel event from user.");
        }
    }

    public String getAcceptLanguage() {
        return this.acceptLanguage;
    }

    public CacheFileManager getCache() {
        return this.cache;
    }

    public String getCacheDir() {
        return this.cacheDir;
    }

    public String getRootFolder() {
        return this.rootFolder;
    }

    public List<String> getCharsets() {
        return this.supportedCharsets;
    }

    public String getProgress() {
        // externalPages is null until download() runs, so this returns "0/0" before then.
        return this.externalIndex + "/" + (this.externalPages == null
            ? 0 : this.externalPages.size());
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public DownloadSettings getSettings() {
        return this.settings;
    }

    public String getPageTitle() {
        return this.pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
}
