/*
 * Lists every page as a checkbox for one tag, checking those that already carry it. On OK, it adds
 * or removes that tag on each page to match the checks. The full page list and the tagged list are
 * read in the same sort order, taken from preferences. The database is opened separately for
 * loading and for saving.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.miretec.R;

import java.util.List;

public class TagToPagesDialog {
	/**
	 * Parallel arrays indexed by list position: ids[i], names[i] and checked[i] all describe
	 * pages.get(i).
	 */
	private long[] ids = null;
	private String[] names = null;
	private boolean[] checked = null;
	private Context context;
	private AlertDialog dialog;
	private String tag;

	public TagToPagesDialog(Context context, String tag) {
		this.context = context;
		this.tag = tag;
		// The sort column comes from the list-sort preference and falls back to "_id" when it is
		// unset.
		String listSort = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_listsort_key), "_id");

		PageDatabase db = new PageDatabase(context);
		db.open();
		List<DownloadSettings> pages = db.getEntries(listSort);
		List<DownloadSettings> pagesOfTag = db.getEntriesByTag(tag, listSort);
		db.close();

		this.ids = new long[pages.size()];
		this.names = new String[pages.size()];
		this.checked = new boolean[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			this.ids[i] = pages.get(i).getId();
			names[i] = pages.get(i).getTitle();
			this.checked[i] = false;
			// a page is checked when it is among the pages carrying the tag
			for (DownloadSettings ps : pagesOfTag) {
				// Membership is decided by comparing ids, so pages sharing a title are told apart.
				if (this.ids[i] == ps.getId()) {
					this.checked[i] = true;
					break;
				}
			}
		}

		this.dialog = new AlertDialog.Builder(context).setTitle(tag).setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Records each toggle so that OK can compare it against the stored tags.
				TagToPagesDialog.this.checked[which] = isChecked;
			}
		}).setNegativeButton(context.getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setPositiveButton(context.getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				PageDatabase db = new PageDatabase(TagToPagesDialog.this.context);
				db.open();

				// Each page is re-read by id and written only when its membership changes; a
				// checked page already tagged, or an unchecked page without the tag, causes no
				// update.
				for (int i = 0; i < TagToPagesDialog.this.ids.length; i++) {
					DownloadSettings p = db.getEntryById(TagToPagesDialog.this.ids[i]);
					if (TagToPagesDialog.this.checked[i]) {
						if (!p.hasTag(TagToPagesDialog.this.tag)) {
							p.addTag(TagToPagesDialog.this.tag);
							db.updateEntry(p);
						}
					} else {
						if (p.hasTag(TagToPagesDialog.this.tag)) {
							p.removeTag(TagToPagesDialog.this.tag);
							db.updateEntry(p);
						}
					}
				}

				db.close();
			}
		}).create();
	}

	public void show() {
		this.dialog.show();
	}
}
