/*
 * Tests the auto-update editor end to end along with AutoUpdateAlarmManager's scheduling rules.
 * The editor writes preferences, and saving sets an alarm whose intent starts DownloadService with
 * "all:" plus the tags. Running the service sets the following alarm, and a boot broadcast sets it
 * again after it is cancelled. AppHost supplies the app start-up, and reset runs after every test.
 */
package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.browser.util.AppUtils;
import app.browser.util.DownloadService;
import app.browser.util.DownloadSettings;
import app.browser.util.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateEditActivityTest {
    /**
     * These are the text colours of the weekday labels: sky blue for a chosen day, grey for a day
     * left out.
     */
    private static final int SKY_BLUE = Color.parseColor("#29B6F6");
    private static final int GREY = Color.parseColor("#808080");
    /**
     * Listed Monday to Sunday, the same item order the weekday dialog uses, so index 0 in pick is
     * Monday.
     */
    private static final int[] DAYS = {R.id.autoupdate_edit_mon, R.id.autoupdate_edit_tue, R.id.autoupdate_edit_wed,
            R.id.autoupdate_edit_thu, R.id.autoupdate_edit_fri, R.id.autoupdate_edit_sat, R.id.autoupdate_edit_sun};

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Idles first so the dialog opened by the click exists, then clicks each item, toggling it,
     * and presses OK.
     */
    private static void pick(int... items) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            shadowOf(dialog).clickOnItem(item);
        }
        AppHost.confirm();
    }

    @Test
    public void savedSettingsScheduleTheAlarmThatStartsTheTaggedUpdate() throws Exception {
        ListViewActivity list = AppHost.launchList();
        PageDatabase db = new PageDatabase(list).open();
        // One page tagged news gives the tag picker a choice besides All.
        db.addEntry(new DownloadSettings(0L, "News", "http://127.0.0.1:9/", 0, "1", 1, 0L, 1,
                "news", null, null, null, null, null, null, null, null, 0, 0));
        db.close();
        AppHost.refreshList();
        shadowOf(list).clickMenuItem(R.id.mainAutoUpdate);
        // The editor is started from the intent the list fired, as the system would start it.
        AutoUpdateEditActivity edit = Robolectric.buildActivity(AutoUpdateEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        CheckBox enable = edit.findViewById(R.id.autoupdate_edit_enable);
        TextView time = edit.findViewById(R.id.autoupdate_edit_time);
        TextView tag = edit.findViewById(R.id.autoupdate_edit_tag);
        // The defaults before anything is saved: disabled, 06:30am, All and every weekday chosen.
        assertFalse(enable.isChecked());
        assertEquals("06:30am", time.getText().toString());
        assertEquals("All", tag.getText().toString());
        for (int day : DAYS) {
            assertEquals(SKY_BLUE, ((TextView) edit.findViewById(day)).getCurrentTextColor());
        }

        edit.findViewById(R.id.autoupdate_edit_timepicker).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 13:05 is shown in twelve-hour form as 01:05pm.
        picker.updateTime(13, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("01:05pm", time.getText().toString());

        edit.findViewById(R.id.autoupdate_edit_weekdaypicker).performClick();
        // Every day starts chosen, so toggling every item except 1 leaves only Tuesday.
        pick(0, 2, 3, 4, 5, 6);
        assertEquals(GREY, ((TextView) edit.findViewById(R.id.autoupdate_edit_mon)).getCurrentTextColor());
        assertEquals(SKY_BLUE, ((TextView) edit.findViewById(R.id.autoupdate_edit_tue)).getCurrentTextColor());
        // a change left with Cancel is dropped
        edit.findViewById(R.id.autoupdate_edit_weekdaypicker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is toggled and then Cancel is pressed; the saved tueflg below confirms that
        // Tuesday stayed chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        edit.findViewById(R.id.autoupdate_edit_tagpicker).performClick();
        // Item 1 alone still shows All, while items 0 and 1 together give news.
        pick(1);
        assertEquals("All", tag.getText().toString());
        edit.findViewById(R.id.autoupdate_edit_tagpicker).performClick();
        pick(0, 1);
        assertEquals("news", tag.getText().toString());

        enable.setChecked(true);
        edit.findViewById(R.id.autoupdate_edit_save).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        assertEquals("01:05pm", prefs.getString("autoupdate_time", null));
        assertEquals("news", prefs.getString("autoupdate_tag", null));
        // Each default is the opposite of the expected value, which proves the key was really
        // written.
        assertFalse(prefs.getBoolean("autoupdate_monflg", true));
        assertTrue(prefs.getBoolean("autoupdate_tueflg", false));
        assertTrue(edit.isFinishing());

        AlarmManager alarms = list.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        // The next alarm falls on Tuesday at 13:05, the only chosen day.
        assertEquals(Calendar.TUESDAY, when.get(Calendar.DAY_OF_WEEK));
        assertEquals(13, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, when.get(Calendar.MINUTE));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DownloadService.class.getName(), fired.getComponent().getClassName());
        // The alarm's PendingIntent carries the service intent, with "all:" followed by the chosen
        // tag.
        assertEquals("all:news", fired.getStringExtra(Intent.EXTRA_TEXT));

        // the alarm goes off: the update starts and the following alarm is set
        shadowOf(alarms).fireAlarm(alarm);
        // Firing the alarm only records a started service, so the service is built from that
        // intent and its start is run by hand with flags 0 and startId 1.
        Robolectric.buildService(DownloadService.class, shadowOf(list).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(1, androidx.work.WorkManager.getInstance(list).getWorkInfosByTag("DWONLOAD").get().size());
        // Compared in whole seconds, because the rebuilt trigger time keeps the current
        // milliseconds.
        assertEquals(alarm.getTriggerAtMs() / 1000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() / 1000);

        // after a reboot the receiver sets it again
        alarms.cancel(alarm.operation);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The boot broadcast, sent to the app's own package, has to set the same alarm time again
        // after the cancel.
        list.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(list.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alarm.getTriggerAtMs() / 1000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    @Test
    public void alarmRules() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first.
        String[] flags = {"autoupdate_sunflg", "autoupdate_monflg", "autoupdate_tueflg", "autoupdate_wedflg",
                "autoupdate_thuflg", "autoupdate_friflg", "autoupdate_satflg"};
        AutoUpdateAlarmManager manager = new AutoUpdateAlarmManager();

        // today's time has passed: the same weekday next week
        Calendar past = Calendar.getInstance();
        // Two minutes ago, so today's slot has already passed.
        past.add(Calendar.MINUTE, -2);
        prefs.edit().putBoolean("autoupdate_enableflg", true)
                .putString("autoupdate_time", AppUtils.formatTime12h(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE)))
                .putBoolean(flags[past.get(Calendar.DAY_OF_WEEK) - 1], true).commit();
        // scheduleAlarm returns the Calendar it scheduled, or null when it schedules nothing.
        Calendar alarm = manager.scheduleAlarm(AppHost.app());
        past.set(Calendar.SECOND, 0);
        // The expected alarm is the same time with seconds zeroed, seven days later. For example,
        // running at 10:02 on a Wednesday gives 10:00 on the next Wednesday.
        past.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(past.getTimeInMillis() / 1000, alarm.getTimeInMillis() / 1000);

        // the next chosen weekday
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SharedPreferences.Editor only = prefs.edit().putString("autoupdate_time", "06:30am");
        // Only tomorrow's flag stays on; this loop also clears today's flag from the case above.
        for (int i = 0; i < 7; i++) {
            only.putBoolean(flags[i], i == tomorrow.get(Calendar.DAY_OF_WEEK) - 1);
        }
        only.commit();
        alarm = manager.scheduleAlarm(AppHost.app());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));

        // no weekday, or turned off: cancelled
        prefs.edit().putBoolean(flags[tomorrow.get(Calendar.DAY_OF_WEEK) - 1], false).commit();
        assertNull(manager.scheduleAlarm(AppHost.app()));
        // A chosen day with the feature disabled also gives null, and no alarm is left pending.
        prefs.edit().putBoolean(flags[0], true).putBoolean("autoupdate_enableflg", false).commit();
        assertNull(manager.scheduleAlarm(AppHost.app()));
        assertNull(shadowOf(AppHost.app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void timeTextRules() {
        // Hour 0 is 12am, 12 is 12pm and 13 is 01pm. parseTime reverses this, returning the hour
        // and then the minute.
        assertEquals("12:05am", AppUtils.formatTime12h(0, 5));
        assertEquals("12:00pm", AppUtils.formatTime12h(12, 0));
        assertEquals("01:05pm", AppUtils.formatTime12h(13, 5));
        assertEquals("11:59pm", AppUtils.formatTime12h(23, 59));
        assertEquals(0, AppUtils.parseTime("12:30am")[0]);
        assertEquals(12, AppUtils.parseTime("12:05pm")[0]);
        assertEquals(13, AppUtils.parseTime("01:15pm")[0]);
        assertEquals(15, AppUtils.parseTime("01:15pm")[1]);
        assertEquals(9, AppUtils.parseTime("09:00am")[0]);
    }
}
