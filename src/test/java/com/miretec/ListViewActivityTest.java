package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void firstLaunchWritesDefaultsShowsAllTagAndStartsServer() throws Exception {
        ListViewActivity activity = AppHost.launchList();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", prefs.getString("cacherootfolder", null));
        assertEquals("_id", prefs.getString("listsort", null));
        assertFalse(prefs.getBoolean("wifionly", true));

        RadioGroup tags = activity.findViewById(R.id.radiogroup);
        assertEquals(1, tags.getChildCount());
        assertEquals("All", ((RadioButton) tags.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) tags.getChildAt(0)).isChecked());
        LinearLayout main = activity.findViewById(R.id.mainLinearLayout);
        for (int i = 0; i < 50 && main.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(activity.getString(R.string.no_page), ((TextView) main.getChildAt(0)).getText().toString());

        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/outside").openConnection();
        assertEquals(400, c.getResponseCode());
    }
}
