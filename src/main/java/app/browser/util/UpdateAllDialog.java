/*
 * Asks the user to confirm updating all pages. Pressing OK calls DownloadWorkder.startDownloadAll;
 * the second button or a back press only closes the dialog. Setup is done entirely in the
 * constructor, so callers just construct it and call show.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miretec.DownloadWorkder;
import com.miretec.R;

public class UpdateAllDialog {
	/**
	 * Held so the OK listener, which fires after construction, can pass it to DownloadWorkder.
	 */
	private Context context;
	private AlertDialog dialog;

	public UpdateAllDialog(Context context, String tagName) {
		this.context = context;
		this.dialog = new AlertDialog.Builder(context).create();
		this.dialog.setCancelable(true);
		this.dialog.setTitle(context.getString(R.string.dialog_title_confirm));
		this.dialog.setMessage(context.getString(R.string.update_all_confirm));
		this.dialog.setButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				DownloadWorkder.startDownloadAll(UpdateAllDialog.this.context);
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
