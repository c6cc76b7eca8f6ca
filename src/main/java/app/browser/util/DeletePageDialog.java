/*
 * Asks the user to confirm deleting one page, showing its title after the confirmation text.
 * Pressing OK passes the page's URL, not its title, to DownloadWorkder.startDelete; the second
 * button or a back press only closes the dialog. Everything is set up in the constructor, so
 * callers construct it and call show.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miretec.DownloadWorkder;
import com.miretec.R;

public class DeletePageDialog {
	private Context context;
	private AlertDialog dialog;
	private DownloadSettings page;

	public DeletePageDialog(Context context, DownloadSettings page) {
		this.context = context;
		this.page = page;
		this.dialog = new AlertDialog.Builder(context).create();
		this.dialog.setCancelable(true);
		this.dialog.setTitle(context.getString(R.string.dialog_title_confirm));
		this.dialog.setMessage(context.getString(R.string.delete_confirm)
				+ page.getTitle());
		this.dialog.setButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				DownloadWorkder.startDelete(DeletePageDialog.this.context, DeletePageDialog.this.page.getUrl());
			}
		});
		this.dialog.setButton2(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
	}

	public void show() {
		this.dialog.show();
	}
}
