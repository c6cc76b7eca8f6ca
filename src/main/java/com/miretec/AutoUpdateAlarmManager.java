/*
 * Keeps one exact wake-up alarm that starts DownloadService on the next chosen weekday at the
 * saved time. It cancels that alarm when the feature is off, the time is missing or no weekday is
 * chosen. scheduleAlarm loads the default preferences into prefs, picks the date and registers the
 * alarm. onReceive calls scheduleAlarm again on each broadcast, so every firing books the next
 * one. createPendingIntent, and therefore cancelAlarm, read prefs, so scheduleAlarm has to load it
 * first.
 */
package com.miretec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

import app.browser.util.AppUtils;
import app.browser.util.DownloadService;

/**
 * Receiver for Updating Alarm Manager.
 *
 */
public class AutoUpdateAlarmManager extends BroadcastReceiver {
	/**
	 * Set only by scheduleAlarm and read by getTag.
	 */
	private SharedPreferences prefs=null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("AutoUpdateAlarmReciever", "AutoUpdateAlarm Received!" + intent);
		scheduleAlarm(context);
	}

	private PendingIntent createPendingIntent(Context context) {
		Intent i = new Intent(context, DownloadService.class);
		// The extra is "all:" followed by the saved tag, or just "all:" when no tag is stored.
		i.putExtra(Intent.EXTRA_TEXT, "all:" + getTag());
		// Request code 0 and the same component give the same PendingIntent identity. Intent
		// matching ignores extras, so cancelAlarm finds the alarm whatever tag it carried, and
		// FLAG_UPDATE_CURRENT puts the current tag into that PendingIntent.
		return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	private String getTag() {
		String tag = prefs.getString("autoupdate_tag", null);
		return (tag != null) ? tag : "";
	}
	public Calendar cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		am.cancel(createPendingIntent(context));
		// Callers read a null result as "no alarm is set".
		return null;
	}
	public Calendar scheduleAlarm(Context context) {

		// 設定ファイル読み込む
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean alarmEnabled = prefs.getBoolean("autoupdate_enableflg", false);
		if (!alarmEnabled) {
			return cancelAlarm(context);
		}

		String time = prefs.getString("autoupdate_time", null);
		if (time == null) {
			return cancelAlarm(context);
		}
		// parseTime's result is read as hour first, then minute.
		int[] t = AppUtils.parseTime(time);
		int hour = t[0];
		int minute = t[1];

		boolean  monf = prefs.getBoolean("autoupdate_monflg", false);
		boolean  tuef = prefs.getBoolean("autoupdate_tueflg", false);
		boolean  wedf = prefs.getBoolean("autoupdate_wedflg", false);
		boolean  thuf = prefs.getBoolean("autoupdate_thuflg", false);
		boolean  frif = prefs.getBoolean("autoupdate_friflg", false);
		boolean  satf = prefs.getBoolean("autoupdate_satflg", false);
		boolean  sunf = prefs.getBoolean("autoupdate_sunflg", false);
		// With no weekday chosen, the search loop below could never stop, so the alarm is
		// cancelled instead.
		if (monf == false && tuef == false && wedf == false && thuf == false
				&& frif == false && satf == false && sunf == false) {
			return cancelAlarm(context);
		}

		// 当日のアラーム時刻をセット
		final Calendar now = Calendar.getInstance();
		final Calendar alarmTime = Calendar.getInstance();
		alarmTime.set(Calendar.HOUR_OF_DAY, hour);
		alarmTime.set(Calendar.MINUTE, minute);
		alarmTime.set(Calendar.SECOND, 0);

		// アラームの日時を翌日以降にずらしながら、未来の時刻で、曜日指定に合致する日を探す。
		for (;;) {
			if (alarmTime.after(now)) {
				final int dw = alarmTime.get(Calendar.DAY_OF_WEEK);
				if (  (dw == Calendar.MONDAY && monf)
						|| (dw == Calendar.TUESDAY && tuef)
						|| (dw == Calendar.WEDNESDAY && wedf)
						|| (dw == Calendar.THURSDAY && thuf)
						|| (dw == Calendar.FRIDAY && frif)
						|| (dw == Calendar.SATURDAY && satf)
						|| (dw == Calendar.SUNDAY && sunf)) {
					// 条件に合う日付けだったので、アラームイベントに登録する。
					AlarmManager am = (AlarmManager) context.getSystemService(
							Context.ALARM_SERVICE);
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
							alarmTime.getTimeInMillis(),
							createPendingIntent(context));
					break;
				}
			}
			alarmTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The returned calendar holds the booked time.
		return alarmTime;
	}
}
