/*
 * Stores DownloadSettings entries in a SQLite table named entries and maps rows back to objects.
 * open must run before any other method, because it creates the helper and the writable database
 * that every query uses; close releases them. Every read selects the same 19 columns in a fixed
 * order, which cursorToEntry reads by index. deleteTag and renameTag load every entry, change
 * matching slots in memory and write each changed entry back through updateEntry. filterEntries
 * and getEntriesByTag likewise filter in Java rather than in SQL.
 */
package app.browser.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.miretec.R;

import java.util.ArrayList;
import java.util.List;

public class PageDatabase {

	/**
	 * Creates the schema on first use and migrates the table when the stored version is below
	 * DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The timestamp column is spelled lasttimestamp here, while KEY_LAST_TIMESTAMP is
			// lastTimestamp. SQLite matches column names case-insensitively, so both name the same
			// column. The tag, useragent and lockflg columns allow NULL, which is how empty tag
			// slots are stored.
			db.execSQL("create table entries (_id integer primary key autoincrement, " + KEY_TITLE
					+ " text not null, " + KEY_URL + " text not null, " + KEY_LINKDEPTH
					+ " integer not null, " + KEY_CACHEFOLDER + " text not null, "
					+ KEY_CACHESIZE + " integer not null, " + "lasttimestamp"
					+ " long not null," + KEY_STATUS + " int not null," + KEY_TAG1
					+ " text ," + KEY_TAG2 + " text ," + KEY_TAG3 + " text ,"
					+ KEY_TAG4 + " text ," + KEY_TAG5 + " text ," + KEY_TAG6
					+ " text ," + KEY_TAG7 + " text ," + KEY_TAG8 + " text ," + KEY_TAG9
					+ " text ," + KEY_USERAGENT + " integer," + KEY_LOCKFLG + " integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			if (oldVersion <= 4) {
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG1 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG2 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG3 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG4 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG5 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG6 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG7 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG8 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_TAG9 + " text ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_USERAGENT + " integer ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_LOCKFLG + " integer");
			}
			if (oldVersion == 5) {
				db.execSQL("ALTER TABLE entries ADD " + KEY_USERAGENT + " integer ");
				db.execSQL("ALTER TABLE entries ADD " + KEY_LOCKFLG + " integer");
			}

			if (oldVersion == 6) {
				// 1つずれる
				db.execSQL("UPDATE entries SET " + KEY_USERAGENT + "=0"
						+ " WHERE " + KEY_USERAGENT + "=1");
				db.execSQL("UPDATE entries SET " + KEY_USERAGENT + "=1"
						+ " WHERE " + KEY_USERAGENT + "=2");
				db.execSQL("UPDATE entries SET " + KEY_USERAGENT + "=2"
						+ " WHERE " + KEY_USERAGENT + "=3");
				db.execSQL("ALTER TABLE entries ADD " + KEY_LOCKFLG + " integer");
			}
			if (oldVersion == 7) {
				db.execSQL("ALTER TABLE entries ADD " + KEY_LOCKFLG + " integer");
			}
		}
	}

	/**
	 * Reads columns by position, so it depends on the projection order used in getEntries,
	 * getEntryById and getEntryByUrl; changing any of those arrays means changing these indexes.
	 * useragent and lockflg are NULL in rows that existed before those columns were added, and are
	 * read as 0 in that case.
	 */
	private DownloadSettings cursorToEntry(Cursor cursor) {
		DownloadSettings result = new DownloadSettings(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
				cursor.getInt(3), cursor.getString(4), cursor.getInt(5), cursor.getLong(6), cursor.getInt(7),
				cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
				cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15),
				cursor.getString(16), cursor.isNull(17) ? 0 : cursor.getInt(17),
				cursor.isNull(18) ? 0 : cursor.getInt(18));
		return result;
	}

	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this makes the next open call onUpgrade, with the stored version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 8;
	private static final String KEY_CACHEFOLDER = "cachefolder";
	private static final String KEY_CACHESIZE = "cachesize";

	private static final String KEY_LAST_TIMESTAMP = "lastTimestamp";
	private static final String KEY_LINKDEPTH = "linkdepth";
	private static final String KEY_LOCKFLG = "lockflg";

	public static final String KEY_ROWID = "_id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TAG1 = "tag1";
	private static final String KEY_TAG2 = "tag2";
	private static final String KEY_TAG3 = "tag3";
	private static final String KEY_TAG4 = "tag4";
	private static final String KEY_TAG5 = "tag5";
	private static final String KEY_TAG6 = "tag6";
	private static final String KEY_TAG7 = "tag7";
	private static final String KEY_TAG8 = "tag8";
	private static final String KEY_TAG9 = "tag9";
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";
	private static final String KEY_USERAGENT = "useragent";

	/**
	 * UNION merges the nine tag columns into one list without duplicates, sorted by its single
	 * column. SQLite resolves the upper-case names the same as the lower-case keys. Empty slots
	 * contribute a NULL row, which getAllTags skips.
	 */
	public static final String select_all_tag = "SELECT TAG1 FROM entries UNION SELECT TAG2 FROM entries "
			+ "UNION SELECT TAG3 FROM entries UNION SELECT TAG4 FROM entries UNION SELECT TAG5 FROM entries "
			+ "UNION SELECT TAG6 FROM entries UNION SELECT TAG7 FROM entries UNION SELECT TAG8 FROM entries "
			+ "UNION SELECT TAG9 FROM entries order by 1";

	private static final String TAG = "WebDbAdapter";

	/**
	 * Both stay null until open is called.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	private final Context context;

	public PageDatabase(Context ctx) {
		this.context = ctx;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The entry's own id is not written; the autoincrement _id column assigns one. insert returns
	 * the new row id, or -1 if the insert failed.
	 */
	public long addEntry(DownloadSettings settings) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, settings.getTitle());
		initialValues.put(KEY_URL, settings.getUrl());
		initialValues.put(KEY_LINKDEPTH, settings.getLinkDepth());
		initialValues.put(KEY_CACHEFOLDER, settings.getCacheFolder());
		initialValues.put(KEY_CACHESIZE, settings.getCacheSize());
		initialValues.put(KEY_LAST_TIMESTAMP, settings.getLastTimestamp());
		initialValues.put(KEY_STATUS, settings.getStatus());
		initialValues.put(KEY_TAG1, settings.getTag1());
		initialValues.put(KEY_TAG2, settings.getTag2());
		initialValues.put(KEY_TAG3, settings.getTag3());
		initialValues.put(KEY_TAG4, settings.getTag4());
		initialValues.put(KEY_TAG5, settings.getTag5());
		initialValues.put(KEY_TAG6, settings.getTag6());
		initialValues.put(KEY_TAG7, settings.getTag7());
		initialValues.put(KEY_TAG8, settings.getTag8());
		initialValues.put(KEY_TAG9, settings.getTag9());
		initialValues.put(KEY_USERAGENT, settings.getUserAgent());
		initialValues.put(KEY_LOCKFLG, settings.getLockFlag());
		return database.insert("entries", null, initialValues);
	}

	/**
	 * 管理用DB上のエントリ削除
	 */
	public boolean deleteEntry(DownloadSettings settings) {
		// Deletes by row id only. A null entry, a missing row and any exception all yield false.
		boolean result = false;
		if (settings != null) {
			try {
				Log.d(TAG, "Deleting : " + settings.getTitle());
				result = database.delete("entries", KEY_ROWID + "=" + settings.getId(), null) > 0;
			} catch (Exception ex) {
				Log.d(TAG, "Exception deleting : " + ex.getMessage());
				result = false;
			}

		}
		return result;
	}

	/**
	 * Rejects null or empty names. Clears every slot equal to the name in every entry, compacts
	 * the remaining tags so they start at tag1 again, and writes back only the entries that
	 * changed. Entries are written one by one, with no enclosing transaction.
	 */
	public void deleteTag(String deleteTagName) {
		if (deleteTagName == null || deleteTagName.equals(""))
			throw new IllegalArgumentException();

		List<DownloadSettings> entries = getEntries(null);
		for (DownloadSettings entory : entries) {
			boolean updateFlg = false;
			if (deleteTagName.equals(entory.getTag1())) {
				entory.setTag1(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag2())) {
				entory.setTag2(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag3())) {
				entory.setTag3(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag4())) {
				entory.setTag4(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag5())) {
				entory.setTag5(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag6())) {
				entory.setTag6(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag7())) {
				entory.setTag7(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag8())) {
				entory.setTag8(null);
				updateFlg = true;
			}
			if (deleteTagName.equals(entory.getTag9())) {
				entory.setTag9(null);
				updateFlg = true;
			}

			if (updateFlg) {
				entory.compactTags();
				updateEntry(entory);
			}
		}
	}

	/**
	 * Return the list of all entries in the database
	 * 
	 * @return all entries, ordered by orderBy (or by row id if null)
	 */
	public List<DownloadSettings> getEntries(String orderBy) {
		// A null orderBy sorts by row id; any other value is passed as the ORDER BY clause exactly
		// as given.
		if (orderBy == null)
			orderBy = KEY_ROWID;

		List<DownloadSettings> result = new ArrayList<DownloadSettings>();

		Cursor cursor = database.query("entries",
				new String[] { KEY_ROWID, KEY_TITLE, KEY_URL, KEY_LINKDEPTH, KEY_CACHEFOLDER, KEY_CACHESIZE,
						KEY_LAST_TIMESTAMP, KEY_STATUS, KEY_TAG1, KEY_TAG2, KEY_TAG3, KEY_TAG4, KEY_TAG5, KEY_TAG6,
						KEY_TAG7, KEY_TAG8, KEY_TAG9, KEY_USERAGENT, KEY_LOCKFLG }, null, null, null, null, orderBy);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// moveToNext starts from before the first row, so the loop visits every row. The
				// count check only skips the loop when the result is empty.
				while (cursor.moveToNext()) {
					result.add(cursorToEntry(cursor));
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * タグ指定でエントリを取得
	 */
	public List<DownloadSettings> getEntriesByTag(String tagName, String orderBy) {
		// A null tagName leaves the list empty, which filterEntries treats as no filter, so every
		// entry is returned.
		List<String> tagNames = new ArrayList<String>();
		if (tagName != null) {
			tagNames.add(tagName);
		}
		return filterEntries(tagNames, orderBy);
	}

	public List<DownloadSettings> filterEntries(List<String> tagNames, String orderBy) {
		List<DownloadSettings> result = getEntries(orderBy);
		// Every entry is loaded first. A null or empty list, or one that contains the localized
		// all-tags label, returns all entries unfiltered.
		if (tagNames == null || tagNames.size() == 0 || tagNames.contains(context.getString(R.string.pref_edittag_all)))
			return result;

		List<DownloadSettings> returnList = new ArrayList<DownloadSettings>();
		for (DownloadSettings entry : result) {
			// An entry matches if any of the given names equals any of its slots. break stops at
			// the first match, so an entry with tags a and b, filtered by [a, b], is added once.
			// The result keeps the order given by orderBy.
			for (String tagName : tagNames) {
				if (tagName.equals(entry.getTag1()) || tagName.equals(entry.getTag2())
						|| tagName.equals(entry.getTag3()) || tagName.equals(entry.getTag4())
						|| tagName.equals(entry.getTag5()) || tagName.equals(entry.getTag6())
						|| tagName.equals(entry.getTag7()) || tagName.equals(entry.getTag8())
						|| tagName.equals(entry.getTag9())) {
					returnList.add(entry);
					break;
				}
			}
		}
		return returnList;
	}

	/**
	 * ID指定でエントリを取得
	 */
	public DownloadSettings getEntryById(long id) {
		// Concatenates the numeric id into the WHERE clause. When no row matches, the fresh cursor
		// reports isAfterLast, so null is returned.
		final Cursor cursor = database.query(true, "entries",
				new String[] { KEY_ROWID, KEY_TITLE, KEY_URL, KEY_LINKDEPTH, KEY_CACHEFOLDER, KEY_CACHESIZE,
						KEY_LAST_TIMESTAMP, KEY_STATUS, KEY_TAG1, KEY_TAG2, KEY_TAG3, KEY_TAG4, KEY_TAG5, KEY_TAG6,
						KEY_TAG7, KEY_TAG8, KEY_TAG9, KEY_USERAGENT, KEY_LOCKFLG }, KEY_ROWID + "=" + id, null, null,
				null, null, null);
		if (cursor != null) {
			if (cursor.isAfterLast()) {// 該当データなし
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			DownloadSettings result = cursorToEntry(cursor);
			cursor.close();
			return result;
		} else {
			return null;
		}
	}

	/**
	 * URL指定でエントリを取得
	 */
	public DownloadSettings getEntryByUrl(String url) {
		// Binds the URL as a parameter; String.valueOf turns a null url into the text null. If
		// several rows share a URL, only the first returned row is used.
		final Cursor cursor = database
				.query("entries",
						new String[] { KEY_ROWID, KEY_TITLE, KEY_URL, KEY_LINKDEPTH, KEY_CACHEFOLDER, KEY_CACHESIZE,
								KEY_LAST_TIMESTAMP, KEY_STATUS, KEY_TAG1, KEY_TAG2, KEY_TAG3, KEY_TAG4, KEY_TAG5,
								KEY_TAG6, KEY_TAG7, KEY_TAG8, KEY_TAG9, KEY_USERAGENT, KEY_LOCKFLG }, KEY_URL + "=?",
						new String[] { String.valueOf(url) }, null, null, null, null);
		if (cursor != null) {
			if (cursor.isAfterLast()) {// 該当データなし
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			DownloadSettings result = cursorToEntry(cursor);
			cursor.close();
			return result;
		} else {
			return null;
		}
	}

	/**
	 * すべてのタグを取得する
	 */
	public List<String> getAllTags() {
		// Skips the NULL row that empty tag slots add to the union, so the list holds only
		// distinct, ordered tag names.
		List<String> tagNames = new ArrayList<String>();
		Cursor cursor = database.rawQuery(select_all_tag, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String tag = cursor.getString(0);
					if (tag != null) {
						tagNames.add(tag);
					}
				}
			}
			cursor.close();
		}
		cursor.close();
		return tagNames;
	}

	public PageDatabase open() {
		// On its first call, getWritableDatabase creates the file or runs onCreate or onUpgrade as
		// needed. Returns this so that a caller can chain open with a query.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;

	}

	/**
	 * 管理用DB上のエントリアップデート
	 * 
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateEntry(DownloadSettings settings) {
		// Overwrites every stored column of the row that has the entry's id. Returns false when no
		// row has that id.
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, settings.getTitle());
		args.put(KEY_URL, settings.getUrl());
		args.put(KEY_LINKDEPTH, settings.getLinkDepth());
		args.put(KEY_CACHEFOLDER, settings.getCacheFolder());
		args.put(KEY_CACHESIZE, settings.getCacheSize());
		args.put(KEY_LAST_TIMESTAMP, settings.getLastTimestamp());
		args.put(KEY_STATUS, settings.getStatus());
		args.put(KEY_TAG1, settings.getTag1());
		args.put(KEY_TAG2, settings.getTag2());
		args.put(KEY_TAG3, settings.getTag3());
		args.put(KEY_TAG4, settings.getTag4());
		args.put(KEY_TAG5, settings.getTag5());
		args.put(KEY_TAG6, settings.getTag6());
		args.put(KEY_TAG7, settings.getTag7());
		args.put(KEY_TAG8, settings.getTag8());
		args.put(KEY_TAG9, settings.getTag9());
		args.put(KEY_USERAGENT, settings.getUserAgent());
		args.put(KEY_LOCKFLG, settings.getLockFlag());

		return database.update("entries", args, KEY_ROWID + "=" + settings.getId(), null) > 0;
	}

	/**
	 * Both names must be non-empty. Every slot equal to oldTagName gets newTagName in place, so
	 * slot positions do not change and no compacting is done. Only entries that changed are
	 * written back.
	 */
	public void renameTag(String oldTagName, String newTagName) {
		if (oldTagName == null || oldTagName.equals(""))
			throw new IllegalArgumentException("oldTagName is invalid");
		if (newTagName == null || newTagName.equals(""))
			throw new IllegalArgumentException();

		List<DownloadSettings> entries = getEntries(null);
		for (DownloadSettings entory : entries) {
			boolean updateFlg = false;
			if (oldTagName.equals(entory.getTag1())) {
				entory.setTag1(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag2())) {
				entory.setTag2(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag3())) {
				entory.setTag3(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag4())) {
				entory.setTag4(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag5())) {
				entory.setTag5(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag6())) {
				entory.setTag6(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag7())) {
				entory.setTag7(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag8())) {
				entory.setTag8(newTagName);
				updateFlg = true;
			}
			if (oldTagName.equals(entory.getTag9())) {
				entory.setTag9(newTagName);
				updateFlg = true;
			}
			if (updateFlg) {
				updateEntry(entory);

			}
		}
	}

}
