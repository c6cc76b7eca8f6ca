/*
 * Edits the auto-update settings: on/off, time, weekdays and tags. onCreate loads the default
 * preferences into the views and into the weekdayChecked and tagChecked arrays. The weekday and
 * tag dialogs edit copies of those arrays; OK takes a copy over and shows it through label colors
 * or the tag text. Save writes everything back with commit, asks AutoUpdateAlarmManager to book or
 * cancel the alarm from the new values, and closes the screen. Cancel closes the screen without
 * writing anything.
 */
package com.miretec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.browser.util.AppUtils;
import app.browser.util.PageDatabase;

public class AutoUpdateEditActivity extends Activity {
    private Context context;

    private CheckBox enableCheck;
    private TextView timeText;
    private TextView monText;
    private TextView tueText;
    private TextView wedText;
    private TextView thuText;
    private TextView friText;
    private TextView satText;
    private TextView sunText;
    private TextView tagText;
    private View timePickerView = null;
    private View weekdayPickerView = null;
    private View tagPickerView = null;

    private Button saveButton;
    private Button cancelButton;

    private SharedPreferences prefs;

    /** 曜日名 */
    private String[] weekdayNames = { "monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday", "sunday" };
    /**
     * Index 0 is Monday through index 6 for Sunday, the same order as weekdayNames and the
     * autoupdate_*flg keys written on save.
     */
    private boolean[] weekdayChecked = { true, true, true, true, true, true, true };

    /**
     * tagNames holds the "all" label at index 0 and the stored tags after it; tagChecked runs
     * parallel to it, one flag per name.
     */
    private String[] tagNames = null;
    private boolean[] tagChecked = null;

    /** オプション文字列(カンマ区切り)に含まれる項目について、ブール型のチェックフラグに変換する。*/
    private boolean[] toCheckedArray(String[] optionAll, String optionString) {
        // Marks each entry of optionAll that equals one of the comma-separated parts exactly.
        // Example: optionAll [All, news, sports, tech] with "news,tech" gives [false, true, false,
        // true]. Spaces are not trimmed, so "news, tech" marks only news. An entry that appears
        // twice in optionAll is marked at both positions.
        boolean[] checkedArray = new boolean[optionAll.length];
        Arrays.fill(checkedArray, false);

        String[] optString = optionString.split(",");
        for (int i = 0; i < optionAll.length; ++i) {
            String optAll = optionAll[i];
            for (String s : optString) {
                if (optAll.equals(s)) {
                    checkedArray[i] = true;
                    break;
                }
            }
        }
        return checkedArray;
    }

    private String[] loadTagNames(Context context) {
        // The database is opened only for this read and closed again before the list is used.
        PageDatabase pgdb = new PageDatabase(context);
        pgdb.open();
        List<String> tagNames = pgdb.getAllTags();
        pgdb.close();

        // 「すべて」タグ用の名前を追加する。
        tagNames.add(0, this.context.getString(R.string.pref_edittag_all));

        // The "all" label placed at index 0 is what the tag dialog's OK handler tests with
        // tagChecked[0]. It is read through this.context, so onCreate must set that field first.
        return tagNames.toArray(new String[0]);
    }

    /**
     * A null or empty tag, which is what save stores for "all", is shown as the "all" label.
     */
    private String getTagOrAll(String tag) {
        return ((tag != null && !tag.equals("")))
                ? tag
                : context.getString(R.string.pref_edittag_all);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before loadTagNames and getTagOrAll run below, as both read it.
        this.context = this;
        AppUtils.logDebug("AutoUpdateEditActivity", "onCreate");
        setContentView(R.layout.autoupdate_edit);

        // 設定ファイル読み込む
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        enableCheck = findViewById(R.id.autoupdate_edit_enable);
        timeText = findViewById(R.id.autoupdate_edit_time);

        monText = findViewById(R.id.autoupdate_edit_mon);
        tueText = findViewById(R.id.autoupdate_edit_tue);
        wedText = findViewById(R.id.autoupdate_edit_wed);
        thuText = findViewById(R.id.autoupdate_edit_thu);
        friText = findViewById(R.id.autoupdate_edit_fri);
        satText = findViewById(R.id.autoupdate_edit_sat);
        sunText = findViewById(R.id.autoupdate_edit_sun);
        tagText = findViewById(R.id.autoupdate_edit_tag);

        // 設定値を画面に反映
        enableCheck.setChecked(prefs.getBoolean("autoupdate_enableflg", false));
        // These defaults (06:30am, every weekday on) differ from AutoUpdateAlarmManager's, which
        // reads missing weekday keys as off. Because enable defaults to off, nothing is booked
        // until Save writes every key.
        timeText.setText(prefs.getString("autoupdate_time", "06:30am"));
        weekdayChecked[0] = prefs.getBoolean("autoupdate_monflg", true);
        weekdayChecked[1]= prefs.getBoolean("autoupdate_tueflg", true);
        weekdayChecked[2] = prefs.getBoolean("autoupdate_wedflg", true);
        weekdayChecked[3] = prefs.getBoolean("autoupdate_thuflg", true);
        weekdayChecked[4] = prefs.getBoolean("autoupdate_friflg", true);
        weekdayChecked[5] = prefs.getBoolean("autoupdate_satflg", true);
        weekdayChecked[6] = prefs.getBoolean("autoupdate_sunflg", true);

        // 選択された曜日をセットする。
        monText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[0]
                ? R.color.sky_blue
                        : R.color.grey)));
        // As with Monday above, each weekday label is sky blue when set and grey when not. The
        // color resource is read as text and then parsed.
        tueText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[1]
                ? R.color.sky_blue
                        : R.color.grey)));
        wedText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[2]
                ? R.color.sky_blue
                        : R.color.grey)));
        thuText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[3]
                ? R.color.sky_blue
                        : R.color.grey)));
        friText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[4]
                ? R.color.sky_blue
                        : R.color.grey)));
        satText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[5]
                ? R.color.sky_blue
                        : R.color.grey)));
        sunText.setTextColor(Color.parseColor(context.getString(
                weekdayChecked[6]
                ? R.color.sky_blue
                        : R.color.grey)));

        // タグ
        tagText.setText(getTagOrAll(prefs.getString("autoupdate_tag", null)));
        // The tag list is loaded after tagText is set, so toCheckedArray can tick the saved tags.
        // A saved "news,tech" ticks those two names; the "all" label ticks index 0.
        tagNames = loadTagNames(context);
        tagChecked = toCheckedArray(tagNames, tagText.getText().toString());

        timePickerView = findViewById(R.id.autoupdate_edit_timepicker);
        timePickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the time now shown. formatTime12h writes the choice back in
                // the same text form that save stores and parseTime reads.
                int[] t=AppUtils.parseTime(timeText.getText().toString());
                int hour = t[0];
                int minute = t[1];
                TimePickerDialog dialog = new TimePickerDialog(
                        context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minutes) {
                                String str = AppUtils.formatTime12h(hour, minutes);
                                timeText.setText(str);
                            }
                        },
                        hour,  // hour
                        minute,
                        false  // is24HourView
                );
                dialog.show();
            }
        });

        // The localized full names replace the placeholder names before any dialog can show them.
        weekdayNames[0]=getString(R.string.autoupdate_edit_mon_full);
        weekdayNames[1]=getString(R.string.autoupdate_edit_tue_full);
        weekdayNames[2]=getString(R.string.autoupdate_edit_wed_full);
        weekdayNames[3]=getString(R.string.autoupdate_edit_thu_full);
        weekdayNames[4]=getString(R.string.autoupdate_edit_fri_full);
        weekdayNames[5]=getString(R.string.autoupdate_edit_sat_full);
        weekdayNames[6]=getString(R.string.autoupdate_edit_sun_full);

        weekdayPickerView = findViewById(R.id.autoupdate_edit_weekdaypicker);
        weekdayPickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog edits a copy, which only OK takes over.
                final boolean[] picked = weekdayChecked.clone();
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.autoupdate_edit_repeatpicker_title))
                        .setMultiChoiceItems(weekdayNames, picked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which indexes weekdayNames, so it is also the index into
                                // picked.
                                picked[which] = isChecked;
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label colors are redrawn from the new array. A choice with
                                // every day off is kept and saved, and AutoUpdateAlarmManager then
                                // cancels the alarm.
                                weekdayChecked = picked;
                                // 選択された曜日をセットする。
                                monText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[0]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                                tueText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[1]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                                wedText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[2]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                                thuText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[3]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                                friText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[4]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                                satText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[5]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                                sunText.setTextColor(Color.parseColor(context.getString(
                                        weekdayChecked[6]
                                        ? R.color.sky_blue
                                                : R.color.grey)));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        tagPickerView = findViewById(R.id.autoupdate_edit_tagpicker);
        tagPickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog edits a copy, which only OK takes over.
                final boolean[] picked = tagChecked.clone();
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.autoupdate_edit_tagpicker_title))
                        .setMultiChoiceItems(tagNames, picked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is the position in tagNames, so index 0 is the "all"
                                // entry.
                                picked[which] = isChecked;
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Example: picking all plus news gives [true, true, false], which
                                // the next step reduces to [true, false, false]. Picking nothing
                                // gives all false, so index 0 is then set. Picking news and sports
                                // leaves both set, and the text becomes "news,sports".
                                tagChecked = picked;
                                // 「すべてを選択」タグのケア
                                if (tagChecked[0]) {
                                    Arrays.fill(tagChecked, false);
                                    tagChecked[0] = true;
                                }

                                // タグのケア
                                boolean isAllOff = true;
                                // Looks for any checked entry; one is enough to keep the selection
                                // as it is.
                                for (boolean ch : tagChecked) {
                                    if (ch) {
                                        isAllOff = false;
                                        break;
                                    }
                                }
                                if (isAllOff) {
                                    // タグが一つも選択されていない場合は「すべて」を選択扱いとする
                                    tagChecked[0] = true;
                                }

                                // 選択されたタグを、タグ選択テキストにセットする。
                                String s = null;
                                // Joins the checked names with commas in tagNames order. s can't
                                // stay null here, because the steps above leave at least one entry
                                // checked.
                                for (int i = 0; i < tagChecked.length; ++i) {
                                    String tagName = tagNames[i];
                                    if (tagChecked[i]) {
                                        if (s == null) {
                                            s = tagName;
                                        } else {
                                            s += "," + tagName;
                                        }
                                    }
                                }
                                tagText.setText(s);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        // 保存ボタン
        saveButton = findViewById(R.id.autoupdate_edit_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are taken from the views and arrays, not from prefs, so what the dialogs
                // accepted is what gets stored.
                SharedPreferences.Editor ed = prefs.edit();

                ed.putBoolean("autoupdate_enableflg", enableCheck.isChecked());
                // Appending to an empty string turns the CharSequence into a String.
                ed.putString("autoupdate_time", timeText.getText()+"");
                ed.putBoolean("autoupdate_monflg", weekdayChecked[0]);
                ed.putBoolean("autoupdate_tueflg", weekdayChecked[1]);
                ed.putBoolean("autoupdate_wedflg", weekdayChecked[2]);
                ed.putBoolean("autoupdate_thuflg", weekdayChecked[3]);
                ed.putBoolean("autoupdate_friflg", weekdayChecked[4]);
                ed.putBoolean("autoupdate_satflg", weekdayChecked[5]);
                ed.putBoolean("autoupdate_sunflg", weekdayChecked[6]);

                // タグをセットする。「すべて」の場合は空文字(未指定扱い)とする。
                String tag = tagText.getText().toString();
                // The "all" label is stored as an empty string. getTagOrAll turns that back into
                // the label, and AutoUpdateAlarmManager sends it as plain "all:".
                if (tag.equals(context.getString(R.string.pref_edittag_all))) {
                    ed.putString("autoupdate_tag", "");
                } else {
                    ed.putString("autoupdate_tag", tag);
                }

                // commit writes synchronously, so scheduleAlarm, which rereads the preferences,
                // sees the new values.
                ed.commit();

                // アラームを再設定する
                Calendar alarmTime = new AutoUpdateAlarmManager().scheduleAlarm(context);
                // scheduleAlarm returns null when it cancelled the alarm; in debug mode a toast
                // shows either the booked time or the cancel.
                if (AppUtils.isDebugEnabled()) {
                    if (alarmTime != null) {
                        AppUtils.showLongToast(context,
                                "Alarm:"
                                    + AppUtils.formatDate(alarmTime.getTime(), "MM/dd hh:mm aaa"));
                    } else {
                        AppUtils.showLongToast(context, "Alerm：cancel");
                    }
                }
                // The screen closes after saving whether the alarm was booked or cancelled.
                finish();
            }
        });

        // キャンセルボタン
        cancelButton = findViewById(R.id.autoupdate_edit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the preferences and the alarm as they were.
                finish();
            }
        });

        // The banner is requested only when online and when downloads are allowed on the current
        // network.
        if (AppUtils.isOnline(this) && AppUtils.canDownloadOnCurrentNetwork(this)) {
            // バナー広告のフレーム取得
            BaseAdView ad = new AdView(this);
            ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            ad.setAdSize(AdSize.o);

            // 広告フレームをレイアウトに追加
            LinearLayout layout = findViewById(R.id.autoupdate_edit_ad_layout);
            // The ad view is added to the layout before its request is loaded.
            layout.addView(ad);

            // 広告を読み込む
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
