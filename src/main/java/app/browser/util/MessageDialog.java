/*
 * Shows a caller-supplied message under a warning icon with a single OK button; the dialog can
 * also be closed with back.
 */
package app.browser.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miretec.R;

public class MessageDialog {
	private Context context;
	private AlertDialog dialog;

	public MessageDialog(Context context, String message) {
		this.context = context;
		this.dialog = new AlertDialog.Builder(context).create();
		this.dialog.setCancelable(true);
		this.dialog.setIcon(android.R.drawable.ic_dialog_alert);
		this.dialog.setTitle(context.getString(R.string.dialog_title_confirm));
		this.dialog.setMessage(message);
		// No action is needed here, since AlertDialog dismisses itself after a button click.
		this.dialog.setButton(context.getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// the button only closes the dialog
					}
				});
	}

	public void show() {
		this.dialog.show();
	}
}
