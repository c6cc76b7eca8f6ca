/*
 * Asks the user to confirm clearing one page, naming that page by appending its title to the
 * confirmation text. Pressing OK starts the clear through DownloadWorkder and identifies the page
 * by its URL rather than its title. The second button or a back press does nothing more than close
 * the dialog.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miretec.DownloadWorkder;
import com.miretec.R;

public class ClearHistoryDialog {
	private Context context;
	private AlertDialog dialog;
	private DownloadSettings page;

	public ClearHistoryDialog(Context context, DownloadSettings page) {
		this.context = context;
		this.page = page;
		this.dialog = new AlertDialog.Builder(context).create();
		this.dialog.setCancelable(true);
		this.dialog.setTitle(context.getString(R.string.dialog_title_confirm));
		this.dialog.setMessage(context.getString(R.string.clear_confirm)
				+ page.getTitle());
		this.dialog.setButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				DownloadWorkder.startClear(ClearHistoryDialog.this.context, ClearHistoryDialog.this.page.getUrl());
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
