/*
 * Robolectric tests that main settings change the list: the sort order reorders rows, and with
 * Wi-Fi only on a mobile network, update-all, single-page update and web search each show a
 * refusal dialog and start nothing. They also check help opens from the list menu and from
 * settings. Settings are built from the intent the list's menu item started, and firstRow
 * refreshes the list before reading its top row.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class PreferenceMainSettingActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private static PreferenceMainSettingActivity openSettings(ListViewActivity list) {
        // clickMenuItem runs the list's options item handler; the intent it started is then built
        // into the real activity.
        shadowOf(list).clickMenuItem(R.id.mainMenuPreferences);
        return Robolectric.buildActivity(PreferenceMainSettingActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String firstRow(ListViewActivity list) throws Exception {
        // Refreshing first makes the list pick up a preference changed since it was drawn.
        AppHost.refreshList();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.mainLinearLayout)).getChildAt(0);
        return ((DownloadSettings) rows.getAdapter().getItem(0)).getTitle();
    }

    @Test
    public void sortOrderAndWifiOnlyChangeTheList() throws Exception {
        ListViewActivity list = AppHost.launchList();
        PageDatabase db = new PageDatabase(list).open();
        db.addEntry(new DownloadSettings(0L, "Zebra", "http://example.com/z", 0, "1", 1, 0L, 1, 0, 0));
        db.addEntry(new DownloadSettings(0L, "Apple", "http://example.com/a", 0, "2", 1, 0L, 1, 0, 0));
        db.close();
        // The default _id order puts Zebra, added first, on top.
        assertEquals("Zebra", firstRow(list));

        PreferenceMainSettingActivity settings = openSettings(list);
        ListPreference sort = (ListPreference) settings.findPreference("listsort");
        // setValue persists the choice; after firstRow refreshes, title order puts Apple first.
        sort.setValue("title");
        assertEquals("Apple", firstRow(list));

        ((CheckBoxPreference) settings.findPreference("wifionly")).setChecked(true);
        AppHost.onMobileNetwork();
        String wifiOnly = list.getString(R.string.dialog_error_wifionly);
        list.findViewById(R.id.fabUpdateAll).performClick();
        assertEquals(wifiOnly, AppHost.dialogMessage());
        AppHost.pageAction(list, R.string.page_update);
        assertEquals(wifiOnly, AppHost.dialogMessage());
        shadowOf(list).clickMenuItem(R.id.mainWebSearch);
        assertEquals(wifiOnly, AppHost.dialogMessage());
        // Null means none of the three refused actions started any service or activity.
        assertEquals(null, shadowOf(list).getNextStartedService());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void helpOpensFromTheMenuAndFromSettings() {
        ListViewActivity list = AppHost.launchList();
        shadowOf(list).clickMenuItem(R.id.mainMenuHelp);
        Intent fromMenu = shadowOf(list).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, fromMenu).setup().get();
        // Help's content is a ScrollView whose single child is a TextView holding help_text.
        ScrollView screen = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(list.getString(R.string.help_text), ((TextView) screen.getChildAt(0)).getText().toString());

        PreferenceMainSettingActivity settings = openSettings(list);
        Preference item = settings.findPreference("help");
        // The listener must report the click handled and start HelpActivity from the settings
        // screen.
        assertTrue(item.getOnPreferenceClickListener().onPreferenceClick(item));
        assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
