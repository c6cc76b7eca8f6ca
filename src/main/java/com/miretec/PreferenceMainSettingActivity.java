/*
 * The top-level settings screen. It loads R.xml.settings and wires two clickable entries: one
 * opens DeleteAllDialog, the other starts HelpActivity.
 */
package com.miretec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.browser.util.DeleteAllDialog;

public class PreferenceMainSettingActivity extends PreferenceActivity {
	private Context context;
	private SharedPreferences prefs;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.settings);
		Preference pref = findPreference(getText(R.string.pref_alldelete_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// Returning true marks the click as handled, so the preference runs no default action.
			public boolean onPreferenceClick(Preference pref) {
				DeleteAllDialog dialog = new DeleteAllDialog(PreferenceMainSettingActivity.this);
				dialog.show();
				return true;
			}
		});
		pref = findPreference(getString(R.string.pref_help_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				Intent intent = new Intent(PreferenceMainSettingActivity.this, HelpActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}
}
