/*
 * Asks the user to confirm stopping downloads in progress. Pressing OK calls
 * DownloadWorkder.cancelAllDownloads; the second button or a back press leaves the downloads
 * running. All setup happens in the constructor, so callers only construct the dialog and call
 * show.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miretec.DownloadWorkder;
import com.miretec.R;

public class CancelUpdateDialog {
	/**
	 * Held so the OK listener, which fires after the constructor returns, can pass it to
	 * DownloadWorkder.
	 */
	private Context context;
	private AlertDialog dialog;

	public CancelUpdateDialog(Context context) {
		this.context = context;
		this.dialog = new AlertDialog.Builder(context).create();
		this.dialog.setCancelable(true);
		this.dialog.setTitle(context.getString(R.string.dialog_title_confirm));
		this.dialog.setMessage(context.getString(R.string.update_cancel_confirm));
		this.dialog.setButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				DownloadWorkder.cancelAllDownloads(CancelUpdateDialog.this.context);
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
