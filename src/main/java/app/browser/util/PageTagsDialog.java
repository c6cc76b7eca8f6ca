/*
 * Lets the user choose which tags one page carries. Every tag from TagStore is listed, and those
 * the page already has are pre-checked. OK rewrites the page's tags from the checks, saves the
 * page and refreshes the calling screen.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miretec.PreferenceEditpageActivity;
import com.miretec.R;

public class PageTagsDialog {
	/**
	 * Parallel arrays: checked[i] records whether tags[i] is selected, so both keep the order
	 * TagStore returned.
	 */
	private String[] tags = null;
	private boolean[] checked = null;
	private Context context;
	private AlertDialog dialog;

	private DownloadSettings page;

	public PageTagsDialog(Context context, DownloadSettings page) {
		this.context = context;
		this.page = page;
		TagStore ts = new TagStore(context);
		this.tags = ts.getTagArray();
		this.checked = new boolean[this.tags.length];

		for (int i = 0; i < this.tags.length; i++) {
			if (page.hasTag(tags[i]))
				this.checked[i] = true;
		}
		dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.pref_tag_title))
				.setMultiChoiceItems(tags, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setNegativeButton(context.getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).setPositiveButton(context.getText(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing first and then re-adding only the checked tags makes the result
						// exactly the selection, so unchecked tags are dropped.
						PageTagsDialog.this.page.clearTags();
						for (int i = 0; i < tags.length; i++) {
							if (checked[i]) {
								PageTagsDialog.this.page.addTag(tags[i]);
							}
						}
						// After saving, the context is cast to PreferenceEditpageActivity, so the
						// dialog must be built from that activity or OK throws ClassCastException.
						PageDatabase db = new PageDatabase(PageTagsDialog.this.context);
						db.open();
						db.updateEntry(PageTagsDialog.this.page);
						db.close();

						((PreferenceEditpageActivity) PageTagsDialog.this.context).refreshTagSummary();
					}
				}).create();
	}

	public void show() {
		this.dialog.show();
	}
}
