/*
 * Lets the user list, add, rename and delete tags. A TagStore supplies the tag list, and
 * TagListViewAdapter shows it. The selectedPosition field is set by a tap or long press on a row,
 * and the context menu and its edit and delete dialogs read the row through it later. Renames and
 * deletes go to PageDatabase first and then to the TagStore; after that the list is reloaded and
 * the adapter is told to redraw. New tags pass the same validateTag check and a limit of nine
 * rows. When the device is online and downloading is allowed, a banner ad is added to the ad
 * layout.
 */
package com.miretec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.util.List;

import app.browser.util.AppUtils;
import app.browser.util.MessageDialog;
import app.browser.util.TagStore;
import app.browser.util.PageDatabase;
import app.browser.util.TagToPagesDialog;

public class PreferenceEditTagActivity extends AppCompatActivity {
	private Context context;
	private ListView tagListView;
	private TagListViewAdapter tagAdapter;
	private Button newTagButton;
	private List<String> tags;
	private TagStore tagStore;
	/**
	 * Index of the row last tapped or long-pressed. The long press comes before the context menu
	 * opens, so the menu handlers find their row only through this field. It is reset to 0 when an
	 * unrecognised menu item is chosen.
	 */
	private int selectedPosition = 0;

	// タグの妥当性をチェック
	private boolean validateTag(String tag) {
		// Returns true only for a non-empty tag that has no comma and equals no row already in the
		// adapter. In every rejected case it shows the message dialog itself, so callers just
		// stop. Example: "a,b" fails on the comma. "Work" passes even when "work" exists, because
		// equals is case-sensitive.
		MessageDialog dialog;
		if (tag.length() == 0) {
			dialog = new MessageDialog(context,context.getString(R.string.dialog_error_invalid));
		} else if (tag.contains(",")) {
			dialog = new MessageDialog(context,context.getString(R.string.dialog_error_invalidChar) + ",");
		} else {
			// Duplicates are found by scanning the adapter's rows one by one, so the check sees
			// exactly what the list shows.
			int count = tagAdapter.getCount();
			for (int i = 0; i < count; i++) {
				if (tagAdapter.getItem(i).equals(tag)) {
					dialog = new MessageDialog(context,context.getString(R.string.dialog_error_invalid));
					dialog.show();
					return false;
				}
			}
			return true;
		}
		dialog.show();
		return false;
	}
	//キャンセルしたときはダイアログはキャンセルされる
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Guards against a stale index. For example, selectedPosition 3 after the list has shrunk
		// to 3 entries returns false without opening a dialog.
		if (tags.size() <= selectedPosition) {
			return false;
		}
		final String tag = tags.get(selectedPosition);
		if (tag == null) {
			return false;
		}
		AlertDialog.Builder dialog;
		// Menu items are told apart by title text rather than by id, because onCreateContextMenu
		// adds them with only a title resource. The titles added there must match the strings
		// compared here.
		if (item.getTitle().equals(context.getString(R.string.pref_edittag_edit))) {
			final EditText input = new EditText(context);
			input.setSingleLine(true);
			dialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(context.getString(R.string.pref_edittag_edit)).setView(input)
					.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String tag = input.getText().toString().trim();
							if (!validateTag(tag)) {
								return;
							}
							// The old name is read again when OK is clicked. The database rename
							// runs before the store update, so pages carrying the old tag are
							// moved to the new name.
							String presentTag = PreferenceEditTagActivity.this.tags.get(selectedPosition);
							PageDatabase database = new PageDatabase(context);
							database.open();
							database.renameTag(presentTag, tag);
							database.close();
							// Replacing the tag at the same index keeps the renamed tag in its
							// place in the list.
							PreferenceEditTagActivity.this.tagStore.set(selectedPosition, tag);
							PreferenceEditTagActivity.this.tags = PreferenceEditTagActivity.this.tagStore.getTags();
							PreferenceEditTagActivity.this.tagAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
		} else
		if (item.getTitle().equals(context.getString(R.string.pref_edittag_delete))) {
			dialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(context.getString(R.string.pref_edittag_delete))
					.setMessage(context.getString(R.string.delete_confirm))
					.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// As with rename, pages lose the tag in the database first, and then
							// the tag is removed from the store at the selected index.
							String presentTag = PreferenceEditTagActivity.this.tags.get(selectedPosition);
							PageDatabase database = new PageDatabase(context);
							database.open();
							database.deleteTag(presentTag);
							database.close();
							PreferenceEditTagActivity.this.tagStore.remove(selectedPosition);
							PreferenceEditTagActivity.this.tags = PreferenceEditTagActivity.this.tagStore.getTags();
							PreferenceEditTagActivity.this.tagAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
		} else {
			// Any other item opens no dialog. It still counts as handled, and the selection goes
			// back to the first row.
			selectedPosition = 0;
			return true;
		}
		dialog.show();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.edit_tag);
		Toolbar toolbar = findViewById(R.id.toolbar_edittag);
		setSupportActionBar(toolbar);
		//表題設定
		setTitle(R.string.pref_edittag_setteing);
		//アクションバーに戻るボタン追加　action bar “home” button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.tagListView = findViewById(R.id.listViewTag);

		// タグの一覧を取得
		this.tagStore = new TagStore(context);
		this.tags = this.tagStore.getTags();

		//タグリストビュー表示準備
		this.tagAdapter = new TagListViewAdapter(context,this.tags);
		this.tagListView.setAdapter(tagAdapter);

		// A tap opens the pages-for-tag dialog only if a fresh TagStore read still contains that
		// tag.
		this.tagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PreferenceEditTagActivity.this.selectedPosition = position;
				String tag = PreferenceEditTagActivity.this.tags.get(selectedPosition);
				TagStore store = new TagStore(context);
				if (store.getTags().contains(tag)) {
					TagToPagesDialog dialog = new TagToPagesDialog(context, tag);
					dialog.show();
				}
			}
		});
		// Returning false lets the long press go on to open the context menu registered below,
		// after the row index has been stored.
		this.tagListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				PreferenceEditTagActivity.this.selectedPosition = position;
				return false;
			}
		});
		this.tagListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				String tag = PreferenceEditTagActivity.this.tags.get(selectedPosition);
				if (tag == null) {
					return;
				}
				menu.setHeaderTitle(tag);
				menu.add(R.string.pref_edittag_edit);
				menu.add(R.string.pref_edittag_delete);
			}
		});

		this.newTagButton = findViewById(R.id.buttonNewTag);
		this.newTagButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At most nine tags: with nine rows already present, the button shows an error
				// instead of the input dialog.
				if (PreferenceEditTagActivity.this.tagAdapter.getCount() >= 9) {
					MessageDialog dialog = new MessageDialog(
							context,
							PreferenceEditTagActivity.this.context.getString(R.string.dialog_error_over));
					dialog.show();
					return;
				}

				final EditText input = new EditText(PreferenceEditTagActivity.this.context);
				input.setSingleLine(true);

				AlertDialog.Builder dialog = new AlertDialog.Builder(PreferenceEditTagActivity.this.context).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(PreferenceEditTagActivity.this.context.getString(R.string.pref_edittag_dialog)).setView(input)
						.setPositiveButton(PreferenceEditTagActivity.this.context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Input is trimmed before validation, so surrounding spaces
								// neither make an empty-looking tag valid nor create a
								// near-duplicate.
								String tag = input.getText().toString().trim();
								if (!PreferenceEditTagActivity.this.validateTag(tag)) {
									return;
								}
								// A new tag has no pages yet, so only the TagStore changes and the
								// database is not touched.
								PreferenceEditTagActivity.this.tagStore.add(tag);
								PreferenceEditTagActivity.this.tags = PreferenceEditTagActivity.this.tagStore.getTags();
								PreferenceEditTagActivity.this.tagAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton(PreferenceEditTagActivity.this.context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				dialog.show();
			}
		});
		// The ad is requested only when both checks pass. Otherwise the ad layout stays empty.
		if (AppUtils.isOnline(this) && AppUtils.canDownloadOnCurrentNetwork(this)) {
			BaseAdView adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.o);
			LinearLayout layout = findViewById(R.id.ad_layout);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button closes the screen. Every item returns true, including ones
		// the switch does not handle.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
		}
		return true;
	}

	// タグの一覧用のアダプタクラス
	class TagListViewAdapter extends ArrayAdapter<String> {
		protected LayoutInflater inflater;

		/**
		 * The resource id 0 is never used for drawing, because getView below inflates edit_tag_row
		 * itself.
		 */
		public TagListViewAdapter(Context context, List<String> tagList) {
			super(context, 0, tagList);

			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row is reused as is, and only its text is replaced.
			if (convertView != null) {
				view = convertView;
			} else {
				view = this.inflater.inflate(R.layout.edit_tag_row, null);
			}
			// A failure while binding is logged rather than thrown. The row is still returned,
			// possibly showing text left over from a recycled view.
			try {
				String tag = getItem(position);
				if (tag != null) {
					TextView textTag = view.findViewById(R.id.rowTagTitle);
					textTag.setText(tag);
				}
			} catch (Exception e) {
				AppUtils.logInfoWithError("PreferenceEditTagActivity", "TagListViewAdapter例外", e);
			}
			return view;
		}
	}
}
