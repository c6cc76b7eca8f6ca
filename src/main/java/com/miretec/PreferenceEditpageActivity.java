/*
 * Shows and edits the settings of one saved page, chosen by the "_id" long extra. The page is read
 * once from PageDatabase into pageInfo. Each preference shows its current value as its summary.
 * Each change listener updates pageInfo, writes the whole entry back with updateEntry and updates
 * the summary. List preferences hold an index into a string-array resource. refreshTagSummary
 * rereads the page so the tag summary can be brought up to date after tags change.
 */
package com.miretec;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.browser.util.AppUtils;
import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;
import app.browser.util.PageTagsDialog;

public class PreferenceEditpageActivity extends PreferenceActivity {
	private Context context;
	private DownloadSettings pageInfo;//m_info
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// A separate shared preferences file named "editpage" keeps these per-page widget values
		// apart from the app's default preferences.
		getPreferenceManager().setSharedPreferencesName("editpage");
		addPreferencesFromResource(R.xml.editpage);
		this.context = this;

		// Check request details
		long pageId = getIntent().getLongExtra("_id", -1L);
		AppUtils.logDebug("PreferenceEditpageActivity", "Requesting rowId=" + pageId);

		// ページ情報を取得
		PageDatabase store = new PageDatabase(this);
		store.open();
		this.pageInfo = store.getEntryById(pageId);
		store.close();

		// With no page found, a toast is shown and setup stops. The screen stays open with no
		// summaries filled in and no listeners attached.
		if (this.pageInfo == null) {
			AppUtils.showLongToast(this, "Page is no longer available");
			return;
		}
		AppUtils.logDebug("PreferenceEditpageActivity", "m_info=" + this.pageInfo);

		String pageTitle = this.pageInfo.getTitle();

		EditTextPreference editTitle = (EditTextPreference) findPreference(getText(R.string.pref_title_key));
		editTitle.setText(pageTitle);
		editTitle.setSummary(pageTitle);

		editTitle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object obj) {
				// Concatenation turns the new value into a string; a null value would become the
				// text "null".
				String title = "" + obj;
				pref.setSummary(title);
				PreferenceEditpageActivity.this.pageInfo.setTitle(title);
				// The title, link depth, cache size and user agent listeners all set the last
				// timestamp to 0 before saving. The lock listener below does not.
				PreferenceEditpageActivity.this.pageInfo.setLastTimestamp(0L);
				PageDatabase pageDB = new PageDatabase(PreferenceEditpageActivity.this.context);
				pageDB.open();
				pageDB.updateEntry(PreferenceEditpageActivity.this.pageInfo);
				pageDB.close();
				return true;
			}
		});

		// The stored depth is used directly as an array index, so it must lie inside
		// pref_linkdepth_entries. Example: depth 2 sets the value "2" and the summary to entry 2.
		int linkDepth = this.pageInfo.getLinkDepth();
		String[] linkdepthArray = getResources().getStringArray(R.array.pref_linkdepth_entries);
		String linkdepthMoji = linkdepthArray[linkDepth];

		ListPreference lpLinkdepth = (ListPreference) findPreference(getText(R.string.pref_linkdepth_key));
		lpLinkdepth.setValue("" + linkDepth);
		lpLinkdepth.setSummary(linkdepthMoji);

		lpLinkdepth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object obj) {
				// The new value arrives as the entry value string and is parsed back into an
				// index. This only works if the entry values are "0", "1", … in the same order as
				// the entries.
				int index = Integer.parseInt("" + obj);
				String[] linkdepthArray = PreferenceEditpageActivity.this.getResources().getStringArray(R.array.pref_linkdepth_entries);
				pref.setSummary(linkdepthArray[index]);
				PreferenceEditpageActivity.this.pageInfo.setLinkDepth(index);
				PreferenceEditpageActivity.this.pageInfo.setLastTimestamp(0L);
				PageDatabase pageDB = new PageDatabase(PreferenceEditpageActivity.this.context);
				pageDB.open();
				pageDB.updateEntry(PreferenceEditpageActivity.this.pageInfo);
				pageDB.close();
				return true;
			}
		});

		int cacheSize = this.pageInfo.getCacheSize();
		String[] cacheSizeArray = getResources().getStringArray(R.array.pref_cacshesize_entries);
		String cacheMoji = cacheSizeArray[cacheSize];

		ListPreference dpCachesize = (ListPreference) findPreference(getText(R.string.pref_cacshesize_key));
		dpCachesize.setValue("" + cacheSize);
		dpCachesize.setSummary(cacheMoji);

		dpCachesize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object obj) {
				int index = Integer.parseInt("" + obj);
				String[] cacheSizeArray = PreferenceEditpageActivity.this.getResources().getStringArray(R.array.pref_cacshesize_entries);
				pref.setSummary(cacheSizeArray[index]);
				PreferenceEditpageActivity.this.pageInfo.setCacheSize(index);
				PreferenceEditpageActivity.this.pageInfo.setLastTimestamp(0L);
				PageDatabase pageDB = new PageDatabase(PreferenceEditpageActivity.this.context);
				pageDB.open();
				pageDB.updateEntry(PreferenceEditpageActivity.this.pageInfo);
				pageDB.close();
				return true;
			}
		});
		//タグピッカー
		Preference tagPreference = findPreference(getText(R.string.pref_tag_key));
		// The summary lists the page's tags. It is not updated when the dialog below closes;
		// refreshTagSummary rereads the page to do that.
		tagPreference.setSummary(this.pageInfo.getAllTags());

		tagPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				PageTagsDialog dialog = new PageTagsDialog(PreferenceEditpageActivity.this.context, PreferenceEditpageActivity.this.pageInfo);
				dialog.show();
				return true;
			}
		});
		//PC HTML
		int useragent = this.pageInfo.getUserAgent();
		String[] useragentArray = getResources().getStringArray(R.array.pref_useragent_entries);
		String useragentMoji = useragentArray[useragent];

		ListPreference lpUserAgent = (ListPreference) findPreference(getText(R.string.pref_useragent_key));
		lpUserAgent.setValue("" + useragent);
		lpUserAgent.setSummary(useragentMoji);

		lpUserAgent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object obj) {
				int index = Integer.parseInt("" + obj);
				String[] useragentArray = PreferenceEditpageActivity.this.getResources().getStringArray(R.array.pref_useragent_entries);
				pref.setSummary(useragentArray[index]);
				PreferenceEditpageActivity.this.pageInfo.setUserAgent(index);
				PreferenceEditpageActivity.this.pageInfo.setLastTimestamp(0L);
				PageDatabase pageDB = new PageDatabase(PreferenceEditpageActivity.this.context);
				pageDB.open();
				pageDB.updateEntry(PreferenceEditpageActivity.this.pageInfo);
				pageDB.close();
				return true;
			}
		});
		//ロック

		int lockflg = this.pageInfo.getLockFlag();
		String[] lockflgArray = getResources().getStringArray(R.array.pref_lockflg_entries);
		String lockflgMoji = lockflgArray[lockflg];

		ListPreference lpLockFlg = (ListPreference) findPreference(getText(R.string.pref_lockflg_key));
		lpLockFlg.setValue("" + lockflg);
		lpLockFlg.setSummary(lockflgMoji);

		lpLockFlg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object obj) {
				int index = Integer.parseInt("" + obj);
				String[] lockflgArray = PreferenceEditpageActivity.this.getResources().getStringArray(R.array.pref_lockflg_entries);
				pref.setSummary(lockflgArray[index]);
				// A change to the lock flag is saved without clearing the last timestamp, unlike
				// the other list settings.
				PreferenceEditpageActivity.this.pageInfo.setLockFlag(index);
				PageDatabase pageDB = new PageDatabase(PreferenceEditpageActivity.this.context);
				pageDB.open();
				pageDB.updateEntry(PreferenceEditpageActivity.this.pageInfo);
				pageDB.close();
				return true;
			}
		});

		//リンク先設定 link location

		String url = this.pageInfo.getUrl();
		findPreference(getText(R.string.pref_url_key)).setSummary(url);

		// If no root folder has been stored, this is null and the summary begins with the text
		// "null".
		String rootfolder = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.pref_cacherootfolder_key), null);
		String cachefolder = this.pageInfo.getCacheFolder();
		findPreference(getText(R.string.pref_cachefolder_key)).setSummary(rootfolder + cachefolder);

		long epochtime = this.pageInfo.getLastTimestamp();

		// The last fetch time is formatted relative to the current time.
		String timeText = AppUtils.formatDateOrTime(epochtime,System.currentTimeMillis());
		findPreference(getText(R.string.pref_lasttimestamp_key)).setSummary(timeText);
	}

	/**
	 * Rereads the page by its id, replacing pageInfo, so later listener writes start from the
	 * reloaded copy and do not overwrite newer tags. It needs pageInfo to be non-null, that is,
	 * onCreate must have found the page.
	 */
	public void refreshTagSummary() {
		PageDatabase store = new PageDatabase(this.context);
		store.open();
		this.pageInfo = store.getEntryById(this.pageInfo.getId());
		store.close();

		Preference tagPreference = findPreference(getText(R.string.pref_tag_key));
		tagPreference.setSummary(this.pageInfo.getAllTags());
	}
}
