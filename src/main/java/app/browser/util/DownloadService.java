/*
 * Runs each start command as a brief foreground service: it posts a notification on its own
 * channel, passes the intent's EXTRA_TEXT to DownloadWorkder.startDownload, sets the next
 * auto-update alarm, then removes the notification and stops. The work itself runs after this
 * method returns, so the service only needs to live for the hand-off.
 */
package app.browser.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.miretec.AutoUpdateAlarmManager;
import com.miretec.DownloadWorkder;
import com.miretec.R;

/**
 * Hands the command in EXTRA_TEXT (a page URL, or "all:" + tags) to the download worker and stops.
 */
public class DownloadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground first.
		NotificationChannel channel = new NotificationChannel("download_channel", "DemoWorker",
				NotificationManager.IMPORTANCE_DEFAULT);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
		startForeground(1, new NotificationCompat.Builder(this, "download_channel")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.updating))
				.build());

		DownloadWorkder.startDownload(this, intent.getStringExtra(Intent.EXTRA_TEXT));
		// the auto-update alarm fires once: the next one is set from here
		new AutoUpdateAlarmManager().scheduleAlarm(this);
		stopForeground(STOP_FOREGROUND_REMOVE);
		// Stopping with this startId leaves the service running if a newer start arrived
		// meanwhile, and START_NOT_STICKY keeps a killed service from being restarted with a null
		// intent.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
