package com.miretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    @Test
    public void firstLaunchWritesDefaultsShowsAllTagAndStartsServer() throws Exception {
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class).setup().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", prefs.getString("cacherootfolder", null));
        assertEquals("_id", prefs.getString("listsort", null));
        assertFalse(prefs.getBoolean("wifionly", true));

        RadioGroup tags = activity.findViewById(R.id.radiogroup);
        assertEquals("All", ((RadioButton) tags.getChildAt(0)).getText().toString());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        LinearLayout main = activity.findViewById(R.id.mainLinearLayout);
        assertEquals(activity.getString(R.string.no_page), ((TextView) main.getChildAt(0)).getText().toString());

        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/outside").openConnection();
        assertEquals(400, c.getResponseCode());
    }
}
