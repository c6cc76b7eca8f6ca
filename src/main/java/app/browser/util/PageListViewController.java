/*
 * Drives a page list screen: tag radio buttons filter pages read from PageDatabase, and the
 * matches are shown in a ListView inside the main linear layout, or as a text message when none
 * match. A background thread posts refreshListView to the handler every 3 s, or every 1.5 s while
 * a download row id is set. Each refresh re-reads the database, re-observes WorkManager work under
 * one tag and swaps the update-all and cancel buttons. The pages list and the progress fields
 * written by the observer are shared by the refresh, the buttons, the context menu and the
 * adapter.
 */
package app.browser.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miretec.PreferenceEditTagActivity;
import com.miretec.PreferenceEditpageActivity;
import com.miretec.R;
import com.miretec.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The refresh thread never touches views itself; it only posts refreshListView to the handler, so
 * all list, button and layout changes happen on the handler's thread.
 */
public class PageListViewController {

    private AppCompatActivity activity;
    private FloatingActionButton updateAllButton;
    private FloatingActionButton cancelUpdateButton;
    private RadioGroup tagGroup;
    private ListView listView;
    private PageListAdapter adapter;
    private Handler handler;
    private Thread refreshThread;
    /**
     * Index into pages of the row last long-pressed; the context menu and handleContextMenuAction
     * read it, and a handled action resets it to 0.
     */
    private int selectedPosition = 0;
    /**
     * PageListAdapter is built over this same list instance, so refreshListView refills it in
     * place and then notifies the adapter rather than replacing the list.
     */
    private List<DownloadSettings> pages = new ArrayList<>();
    private Button editTagButton;
    /**
     * Row id of the page the running work reports as in progress; -999, or any negative value,
     * means no work is running, which selects the update-all button and the 3 s refresh interval.
     */
    private long downloadRowId = -999L;
    /**
     * Progress text from the running work, copied into the note of the row whose id equals
     * downloadRowId.
     */
    private String downloadMessage = "";
    /** The work status the list observes; each refresh replaces the one observed before. */
    private LiveData<List<WorkInfo>> workInfos;

    /**
     * Wires both floating buttons and starts the refresh thread; it does not call refreshTagGroup,
     * so refreshes do nothing while no tag is checked.
     */
    public PageListViewController(AppCompatActivity activity) {
        this.activity = activity;
        // Handler() binds to the looper of the thread running this constructor, so every refresh
        // posted by the refresh thread runs on that thread.
        handler = new Handler();

        updateAllButton = this.activity.findViewById(R.id.fabUpdateAll);
        updateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, first any network, then the network-type rule, and only
                // when both pass is the dialog opened with the checked tag name, which is null
                // when no tag is checked.
                if (!AppUtils.isOnline(PageListViewController.this.activity)) {
                    MessageDialog m = new MessageDialog(PageListViewController.this.activity, PageListViewController.this.activity.getString(R.string.dialog_error_network));
                    m.show();
                } else if (!AppUtils.canDownloadOnCurrentNetwork(PageListViewController.this.activity)) {
                    MessageDialog m = new MessageDialog(PageListViewController.this.activity, PageListViewController.this.activity.getString(R.string.dialog_error_wifionly));
                    m.show();
                } else {
                    String tagName = getCheckedTagName(tagGroup);
                    UpdateAllDialog u = new UpdateAllDialog(PageListViewController.this.activity, tagName);
                    u.show();
                }
            }
        });

        cancelUpdateButton = activity.findViewById(R.id.fabUpdateCancel);
        cancelUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel dialog is offered only while the observer reports a running download,
                // that is a non-negative row id.
                if (downloadRowId >= 0) {
                    CancelUpdateDialog u = new CancelUpdateDialog(PageListViewController.this.activity);
                    u.show();
                }
            }
        });

        tagGroup = this.activity.findViewById(R.id.radiogroup);
        editTagButton = this.activity.findViewById(R.id.buttonEditTag);
        startRefreshThread();
    }

    private ListView buildListView() {
        AppUtils.logDebug("ViewController", "buildListView");
        // The list view is created once and reused; refreshListView sets listView to null when the
        // list empties, so the next non-empty refresh builds a fresh one and puts it back in the
        // layout.
        if (listView == null) {
            listView = new ListView(activity);
            listView.setLongClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        DownloadSettings settings = pages.get(position);

                        Intent intent = new Intent(PageListViewController.this.activity, WebViewActivity.class);
                        // The page is passed by its database id under the "_id" extra; an
                        // out-of-range position is caught and only logged.
                        intent.putExtra("_id", settings.getId());
                        PageListViewController.this.activity.startActivity(intent);

                    } catch (Exception error) {
                        AppUtils.logDebugWithError("ViewController", "onItemClick例外", error);
                    }
                }

            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    // Returning false lets the long press go on to build the context menu, which
                    // reads the position stored here.
                    PageListViewController.this.selectedPosition = position;
                    return false;
                }
            });

            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The menu item titles added below are the same strings
                    // handleContextMenuAction compares against to pick an action.
                    DownloadSettings settings = pages.get(selectedPosition);
                    if (settings == null) {
                        return;
                    }

                    menu.setHeaderTitle(settings.getTitle());
                    menu.add(R.string.page_update);
                    menu.add(R.string.page_edit);
                    menu.add(R.string.page_delete);
                    menu.add(R.string.page_clear);
                    menu.add(R.string.page_reportbugs);
                }
            });
        }
        return listView;
    }

    /**
     * The tag's index becomes the button id, so ids run 0..n-1 in group order and never equal
     * View.NO_ID (-1); refreshTagGroup relies on this to check a button by its index.
     */
    private RadioButton buildTagRadioButton(String tag, int tagId) {
        RadioButton radioButton = new RadioButton(activity);
        radioButton.setText(tag);
        radioButton.setId(tagId);
        radioButton.setTextColor(Color.parseColor(activity.getString(R.color.white)));
        // A transparent button drawable hides the radio circle, leaving only the background
        // drawable and the centred text.
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setBackgroundResource(R.drawable.radiobutton);
        radioButton.setMinimumWidth(dpToPx(60));
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));

        RadioGroup.LayoutParams radioButtonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
        radioButtonParams.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(0));
        radioButton.setLayoutParams(radioButtonParams);

        return radioButton;
    }

    /**
     * Finds the checked button's label by matching its id against each child; returns null when
     * nothing is checked or when no child carries that id.
     */
    private String getCheckedTagName(RadioGroup radioGroup) {
        // NO_ID is the RadioGroup value for "no button checked". A null result means no tag is
        // selected.
        int tagId = tagGroup.getCheckedRadioButtonId();
        if (tagId == View.NO_ID) {
            return null;
        } else {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                // Every child is cast to RadioButton, so the group must hold only buttons such as
                // those built by buildTagRadioButton.
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                if (tagId == radioButton.getId()) {
                    return radioButton.getText().toString();
                }
            }
        }

        return null;
    }

    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 1 dp gives
        // 1.5 + 0.5 = 2.0, so 2 px; at density 2.75, 8 dp gives 22.0 + 0.5, cast to 22 px.
        return (int) ((dp * density) + 0.5F);
    }

    private void clearMainLayout() {
        LinearLayout mainLayout = activity.findViewById(R.id.mainLinearLayout);
        mainLayout.removeAllViews();
    }

    /**
     * Rebuilds the tag buttons from TagStore with the all-tags label prepended at index 0, keeping
     * the previous selection by name or falling back to the first button.
     */
    private void refreshTagGroup() {
        TagStore tagList = new TagStore(activity);
        List<String> tags = tagList.getTags();
        tags.add(0, activity.getString(R.string.pref_edittag_all));

        // タググループに変化がなければ、処理をしない
        int nowTagCount = tagGroup.getChildCount();
        List<String> nowTags = new ArrayList<>();
        for (int i = 0; i < nowTagCount; i++) {
            RadioButton radioButton = ((RadioButton) tagGroup.getChildAt(i));
            nowTags.add(radioButton.getText().toString());
        }
        // Comparing the lists' toString forms skips the rebuild when labels and order are
        // unchanged: stored tags [a, b] become [all-label, a, b], and if the group already shows
        // those three labels in that order, the current check and listeners stay as they are.
        if (tags.toString().equals(nowTags.toString())) {
            return;
        }

        // The checked name must be read before clearCheck and removeAllViews erase it.
        String selectedTagName = getCheckedTagName(tagGroup);
        tagGroup.clearCheck();
        tagGroup.removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            RadioButton radioButton = buildTagRadioButton(tags.get(i), i);
            tagGroup.addView(radioButton);
            if (tags.get(i).equals(selectedTagName)) {
                // Because button ids equal indices, check(i) selects the button just added that
                // carries the previous tag name.
                tagGroup.check(i);
            }
        }
        // If the previous tag no longer exists, or nothing was checked, the all-tags button is
        // checked so refreshListView has a tag to filter by.
        if (tagGroup.getCheckedRadioButtonId() == View.NO_ID) {
            tagGroup.check(0);
        }

        // Each change of checked tag reloads the list at once instead of waiting for the next
        // timed refresh.
        tagGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PageListViewController.this.refreshListView();
            }
        });

        editTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PageListViewController.this.activity, PreferenceEditTagActivity.class);
                PageListViewController.this.activity.startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * The main layout holds one view at a time, either the list or the empty-state text.
     */
    private void showInMainLayout(View view) {
        clearMainLayout();
        LinearLayout mainLayout = activity.findViewById(R.id.mainLinearLayout);
        mainLayout.addView(view);
    }

    /**
     * Dispatches a context menu choice by comparing its title with the string resources used to
     * build the menu. It returns false without resetting selectedPosition when the stored position
     * is past the list end, when a page with lock flag 1 is asked to update, delete or clear, or
     * when an update fails a network check; otherwise it returns true, even for a title matching
     * no action.
     */
    public boolean handleContextMenuAction(String s) {
        // A refresh may have refilled or cleared pages since the long press, so the stored index
        // is bounds-checked before use.
        if (pages.size() <= selectedPosition) {
            return false;
        }

        DownloadSettings settings = pages.get(selectedPosition);

        if (settings == null) {
            return false;
        }

        if (s.equals(activity.getString(R.string.page_update))) {

            if (settings.getLockFlag() == 1) {
                MessageDialog m = new MessageDialog(activity, activity.getString(R.string.dialog_error_lock));
                m.show();
                return false;
            }

            if (!AppUtils.isOnline(activity)) {
                MessageDialog m = new MessageDialog(activity, activity.getString(R.string.dialog_error_network));
                m.show();
                return false;
            }

            if (!AppUtils.canDownloadOnCurrentNetwork(activity)) {
                MessageDialog m = new MessageDialog(activity, activity.getString(R.string.dialog_error_wifionly));
                m.show();
                return false;
            }

            String url = settings.getUrl();
            Intent intent = new Intent(activity, DownloadService.class);
            intent.putExtra(Intent.EXTRA_TEXT, url);

            // The page URL is handed to DownloadService as EXTRA_TEXT and the service is started
            // as a foreground service.
            activity.startForegroundService(intent);

        } else if (s.equals(activity.getString(R.string.page_edit))) {
            Intent intent = new Intent(activity, PreferenceEditpageActivity.class);
            intent.putExtra("_id", settings.getId());
            activity.startActivity(intent);

        } else if (s.equals(activity.getString(R.string.page_delete))) {
            if (settings.getLockFlag() == 1) {
                MessageDialog m = new MessageDialog(activity, activity.getString(R.string.dialog_error_lock));
                m.show();
                return false;
            }

            // Deletion is left to the dialog; this method does not change pages, which the next
            // refresh reloads from the database.
            DeletePageDialog d = new DeletePageDialog(activity, settings);
            d.show();

        } else if (s.equals(activity.getString(R.string.page_clear))) {
            if (settings.getLockFlag() == 1) {
                MessageDialog m = new MessageDialog(activity, activity.getString(R.string.dialog_error_lock));
                m.show();
                return false;
            }

            ClearHistoryDialog h = new ClearHistoryDialog(activity, settings);
            h.show();

        } else if (s.equals(activity.getString(R.string.page_reportbugs))) {
            try {
                String title = activity.getString(R.string.page_reportbugs_mailtitle);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

                // Each stored setting is used as an index into its entries array, so each value
                // must lie within that array's range; only NameNotFoundException is caught here.
                int linkDepth = settings.getLinkDepth();
                String linkDepthTitle = activity.getResources().getStringArray(R.array.pref_linkdepth_entries)[linkDepth];
                int cacheSize = settings.getCacheSize();
                String cacheSizeTitle = activity.getResources().getStringArray(R.array.pref_cacshesize_entries)[cacheSize];
                int userAgentValue = settings.getUserAgent();
                String userAgenTitle = activity.getResources().getStringArray(R.array.pref_useragent_entries)[userAgentValue];

                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // The mail body lists the page's settings, the sort, cache folder and Wi-Fi
                // preferences, and device and app version details below a separator line; the sort
                // default "_id" matches the one refreshListView uses.
                String message = activity.getString(R.string.page_reportbugs_mailmessage) + "\n\n"
                        + "\n"
                        + "-------------------------" + "\n"
                        + activity.getString(R.string.pref_titile_title) + ":" + settings.getTitle() + "\n"
                        + activity.getString(R.string.pref_url_title) + ":" + settings.getUrl() + "\n"
                        + activity.getString(R.string.pref_linkdepth_title) + ":" + linkDepthTitle + "\n"
                        + activity.getString(R.string.pref_cacshesize_title) + ":" + cacheSizeTitle + "\n"
                        + activity.getString(R.string.pref_useragent_title) + ":" + userAgenTitle + "\n"
                        + activity.getString(R.string.pref_listsort_title) + ":" + preferences.getString(activity.getString(R.string.pref_listsort_key), "_id") + "\n"
                        + activity.getString(R.string.pref_cacherootfolder_title) + ":" + preferences.getString(activity.getString(R.string.pref_cacherootfolder_key), null) + "\n"
                        + activity.getString(R.string.pref_wifionly_title) + ":" + preferences.getBoolean(activity.getString(R.string.pref_wifionly_key), false) + "\n"
                        + activity.getString(R.string.page_reportbugs_device_title) + ":" + Build.DEVICE + "\n"
                        + activity.getString(R.string.page_reportbugs_model_title) + ":" + Build.MODEL + "\n"
                        + activity.getString(R.string.page_reportbugs_sdkver_title) + ":" + Build.VERSION.SDK + "\n"
                        + activity.getString(R.string.page_reportbugs_appver_title) + ":" + packageInfo.versionName + "\n";

                AppUtils.sendFeedbackMail(activity, title, message);

            } catch (PackageManager.NameNotFoundException error) {
                error.printStackTrace();
            }

        }

        // Reset after a handled action, so a later menu opens on the first row unless a new long
        // press sets the position.
        selectedPosition = 0;
        return true;
    }

    public void onResume() {
    }

    public void onPause() {
        // stopRefreshThread also clears pages.
        stopRefreshThread();
    }

    /**
     * Rebuilds the tag buttons, then starts the refresh thread if onPause stopped it; a thread
     * that is still set is left as it is.
     */
    public void onTagsChanged() {
        refreshTagGroup();
        startRefreshThread();
    }

    /**
     * Reloads pages for the checked tag in the saved sort order, shows the empty-state text or the
     * list, re-registers the work observer and picks which floating button shows from the last
     * reported progress.
     */
    public void refreshListView() {
        AppUtils.logDebug("ViewController", "refreshListView");
        PageDatabase database = new PageDatabase(activity);
        database.open();
        String tagName = getCheckedTagName(tagGroup);
        // With no checked tag nothing is loaded and the view is left unchanged.
        if (tagName == null) {
            database.close();
            return;
        }
        String listSort = PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_listsort_key), "_id");

        pages.clear();
        pages.addAll(database.getEntriesByTag(tagName, listSort));

        database.close();
        // An empty result hides both buttons and replaces the list with a message: no pages at all
        // under the all-tags entry, otherwise no pages with this tag.
        if (pages.size() == 0) {
            updateAllButton.setVisibility(FloatingActionButton.INVISIBLE);
            cancelUpdateButton.setVisibility(FloatingActionButton.GONE);
            listView = null; // 次回の表示時にリストビューを作り直すためnullをセットする。

            TextView tx = new TextView(activity);
            if (tagName.equals(activity.getString(R.string.pref_edittag_all))) {
                tx.setText(activity.getString(R.string.no_page));
            } else {
                tx.setText(activity.getString(R.string.no_tag));
            }
            showInMainLayout(tx);

            return;
        }

        // バックグラウンドのワークのステータス（実行中・終了）が変更されたら、コールバックが呼び出される
        WorkManager workManager = WorkManager.getInstance(activity);
        String WORK_TAG = "DWONLOAD";
        // removeObservers drops every observer this activity registered on the previous LiveData,
        // so observers do not pile up across the repeated refreshes.
        if (workInfos != null) {
            workInfos.removeObservers(activity);
        }
        workInfos = workManager.getWorkInfosByTagLiveData(WORK_TAG);
        workInfos.observe(activity, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> l) {
                if (l != null && l.size() > 0) { // ワーカーが0件の場合は一度も登録されていない
                    // Commands queue one after another under the tag, so the running entry is
                    // used, or else the first.
                    WorkInfo info = l.get(0);
                    for (WorkInfo each : l) {
                        if (each.getState() == WorkInfo.State.RUNNING) {
                            info = each;
                        }
                    }
                    Data data = info.getProgress();

                    // Any state other than RUNNING, such as enqueued, succeeded, failed or
                    // cancelled, restores the -999 sentinel, which switches the buttons back and
                    // slows the timer to 3 s.
                    if (info.getState() != WorkInfo.State.RUNNING) {
                        // ワーカーが実行中でない場合は進捗をリセットする
                        downloadRowId = -999L;
                        downloadMessage = "";
                    } else {
                        // ここでは、Workerで設定された進捗情報を取得できる
                        downloadRowId = data.getLong("download_rowid", -999L);
                        // getLong falls back to -999 when the worker has not set the row id,
                        // keeping the idle state; getString returns null when no message is set.
                        downloadMessage = data.getString("download_message");
                    }

                    System.out.println("DownloadWorker:★★★★★★★★★★★★★★★★★PRGORESS:" + downloadRowId + "," + downloadMessage + "," + "l.size=" + l.size());

                }
            }
        });

        // 更新中の場合は、ボタンの切替を行う。
        if (downloadRowId >= 0) {
            // The check uses the values the observer wrote on earlier callbacks: with
            // downloadRowId 5, the cancel button shows and the page with id 5 gets the message as
            // its note, which the adapter renders in sky blue after the updating label.
            updateAllButton.setVisibility(FloatingActionButton.GONE);
            cancelUpdateButton.setVisibility(FloatingActionButton.VISIBLE);

            for (DownloadSettings obj : pages) {
                if (obj.getId() == downloadRowId) {
                    obj.setNote(downloadMessage);

                    AppUtils.logDebug("ViewController", "Service Message: " + downloadMessage);
                    break;
                }
            }
        } else {
            updateAllButton.setVisibility(FloatingActionButton.VISIBLE);
            cancelUpdateButton.setVisibility(FloatingActionButton.GONE);
        }

        // The first refresh with pages, or the first after an empty result, builds the list and
        // adapter and puts them in the layout; later ones only notify the adapter that pages
        // changed in place.
        if (listView == null) {
            listView = buildListView();
            adapter = new PageListAdapter(activity, pages);
            listView.setAdapter(adapter);
            showInMainLayout(listView);
            listView.requestLayout();
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * interrupt wakes the thread from sleep, and the resulting InterruptedException ends its loop;
     * nulling the field lets startRefreshThread create a new thread later.
     */
    public void stopRefreshThread() {
        if (refreshThread != null) {
            refreshThread.interrupt();
            refreshThread = null;
        }
        pages.clear();
    }

    public void startRefreshThread() {
        AppUtils.logDebug("ViewController", "refreshListViewStart");
        // A call while refreshThread is set does nothing, so at most one thread is started per
        // start and stop cycle.
        if (refreshThread == null) {
            refreshThread = new Thread() {
                @Override
                public void run() {
                    AppUtils.logDebug("ViewController", "refreshListView Thread start");

                    try {
                        while (true) {
                            Runnable refreshListView = new Runnable() {
                                @Override
                                public void run() {
                                    PageListViewController.this.refreshListView();
                                }
                            };

                            // Posting hands the refresh to the handler's thread, so the view work
                            // runs there and not on this background thread.
                            handler.post(refreshListView);
                            // Reads downloadRowId as the observer last wrote it: 3000 ms between
                            // refreshes when idle, 1500 ms while a download reports progress.
                            if (downloadRowId < 0) {
                                sleep(3000);
                            } else {
                                sleep(1500);
                            }
                        }
                    } catch (InterruptedException ignored) {
                        AppUtils.logDebug("ViewController", "refreshListView Thread end");
                    }
                }
            };
            refreshThread.start();
        }
    }

    /**
     * Renders each page row from the listview_row layout, reusing convertView when the list
     * supplies one.
     */
    class PageListAdapter extends ArrayAdapter<DownloadSettings> {

        private LayoutInflater inflater;

        public PageListAdapter(Context context, List<DownloadSettings> objects) {
            super(context, 0, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 受け取ったビュー再利用
            View view = convertView;
            if (null == view) {
                view = inflater.inflate(R.layout.listview_row, null); // なければ生成
            }

            try {
                // ページデータ受け取り, 各ビューに反映
                DownloadSettings settings = getItem(position);
                if (settings != null) {
                    ImageView newFlagImage = view.findViewById(R.id.newFlg_image);
                    // Status 1 shows the new-content flag and any other status hides it; lock flag
                    // 0 hides the lock icon and any other value shows it.
                    if (settings.getStatus() == 1) {
                        newFlagImage.setVisibility(ImageView.VISIBLE);
                    } else {
                        newFlagImage.setVisibility(ImageView.INVISIBLE);
                    }

                    ImageView lockFlagImage = view.findViewById(R.id.lockFlg_image);
                    if (settings.getLockFlag() == 0) {
                        lockFlagImage.setVisibility(ImageView.INVISIBLE);
                    } else {
                        lockFlagImage.setVisibility(ImageView.VISIBLE);
                    }

                    // タイトル
                    String title = settings.getTitle();
                    ((TextView) view.findViewById(R.id.rowTitle)).setText(title);
                    String site = AppUtils.getHostFromUrl(settings.getUrl());
                    String time = AppUtils.formatDateOrTime(settings.getLastTimestamp(), System.currentTimeMillis());
                    String message = settings.getNote();
                    // A null note means no progress for this row, so the time shows the last
                    // timestamp, formatted against the current time, in grey; a non-null note
                    // replaces it with the updating label plus the note in sky blue.
                    if (message == null) {
                        ((TextView) view.findViewById(R.id.rowSite)).setText(site);
                        ((TextView) view.findViewById(R.id.rowTime)).setText(time);
                        ((TextView) view.findViewById(R.id.rowTime)).setTextColor(Color.parseColor(activity.getString(R.color.grey)));
                    } else {
                        ((TextView) view.findViewById(R.id.rowSite)).setText(site);
                        ((TextView) view.findViewById(R.id.rowTime)).setText(activity.getString(R.string.updating_listview) + message);
                        ((TextView) view.findViewById(R.id.rowTime)).setTextColor(Color.parseColor(activity.getString(R.color.sky_blue)));
                    }
                }
            } catch (Exception error) {
                // Any failure while filling a row is logged and the view is returned as far as it
                // was filled, so one bad row does not stop the list from drawing.
                AppUtils.logInfoWithError("ViewController", "ListViewAdapter例外", error);
            }

            return view;
        }
    }

}
