/*
 * Static helpers that the test classes call in order: launchList first, then refreshList,
 * pageAction, confirm and runWork while a test drives the app, and reset from @After. Launched
 * list controllers are kept in a static list so that refreshList can reach the latest one and
 * reset can tear all of them down.
 */
package com.miretec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * The host's part that a device plays for the app under Robolectric: WorkManager's start-up
 * provider, free storage, running queued work, and clearing what outlives one test (the list
 * screens' refresh threads, the local server, WorkManager's singletons).
 */
final class AppHost {
    /**
     * This list is static, so reset has to clear it; otherwise the next test would find destroyed
     * controllers in it.
     */
    private static final List<ActivityController<ListViewActivity>> lists = new ArrayList<>();

    private AppHost() {
    }

    /** Starts WorkManager and the list screen as the launcher would. */
    static ListViewActivity launchList() {
        // Creating the start-up provider runs the app's initializers, WorkManager among them, as
        // the process start on a device would.
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        // Registers 90000 free blocks out of 100000 so the worker's free-space check passes. One
        // worker test lowers this figure to force the storage error.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ActivityController<ListViewActivity> list = Robolectric.buildActivity(ListViewActivity.class).setup();
        lists.add(list);
        return list.get();
    }

    /** Leaves and re-enters the list, which refills it at once. */
    static void refreshList() throws Exception {
        // Pausing and then resuming the latest list makes it refill.
        lists.get(lists.size() - 1).pause().resume();
        // The refill runs on another thread, so this gives it about a second, idling the main
        // looper after each pause so that posted view updates are applied.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks an item of the list's long-press menu on its first row. */
    static boolean pageAction(ListViewActivity list, int title) throws Exception {
        refreshList();
        // The menu item is matched by its title text. The result is whatever onContextItemSelected
        // returns, which is false for a locked page.
        return list.onContextItemSelected(new RoboMenuItem().setTitle(list.getString(title)));
    }

    /** Presses OK on the dialog on screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on screen. */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Lets the main looper run until every queued download command has finished. */
    static void runWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Up to 1200 rounds, each advancing the looper by 100 ms and sleeping 50 ms, which is
        // about a minute of real time. The workers run on real threads, so they need the
        // wall-clock time.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Starts as true, so an empty set of DWONLOAD work counts as finished.
            boolean done = true;
            for (WorkInfo info : workManager.getWorkInfosByTag("DWONLOAD").get()) {
                done &= info.getState().isFinished();
            }
            if (done) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("work did not finish");
    }

    /** The device is on a mobile network. */
    static void onMobileNetwork() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The text of the worker's latest notification. */
    static String lastNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads the notification with id 2; the service's foreground notification uses id 1. If
        // none has been posted, this returns null.
        Notification notification = shadowOf(manager).getNotification(2);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ends what one test started and would outlive it. */
    static void reset() throws Exception {
        for (ActivityController<ListViewActivity> list : lists) {
            // Destroying each list stops its refresh work.
            list.pause().stop().destroy();
        }
        lists.clear();
        // The server has no static handle, so the listener thread's runnable is read by reflection
        // and its enclosing server, this$0, is stopped, which frees port 8080 for the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("NanoHttpd Main Listener".equals(thread.getName())) {
                Field target = Thread.class.getDeclaredField("target");
                target.setAccessible(true);
                Object runnable = target.get(thread);
                Field server = runnable.getClass().getDeclaredField("this$0");
                server.setAccessible(true);
                ((NanoHTTPD) server.get(runnable)).stop();
            }
        }
        // Clearing WorkManager's delegate and default instance and the AppInitializer singleton
        // lets the next launchList initialise them again for the new test application.
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
    }
}
