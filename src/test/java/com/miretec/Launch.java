/*
 * Boots the app under Robolectric as a device would, draws the resulting window into a PNG and
 * prints every visible text, as a manual smoke run with no assertions. The startup provider is
 * created before the activity so its initializers have run when the activity is built.
 */
package com.miretec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a device would: WorkManager's provider, then the
 * launcher activity. Writes target/list-screen.png and prints the texts on screen.
 * Run only when asked: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class)
                .create().start().resume().visible().get();
        // Advances the paused main looper's clock by four seconds so posted and delayed work runs
        // before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start where a target
        // folder exists.
        try (FileOutputStream out = new FileOutputStream("target/list-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/list-screen.png");
        printTexts(screen);
    }

    /**
     * Depth-first walk in child order; isShown skips views hidden themselves or under a hidden
     * ancestor, and TextView subclasses such as buttons print too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
