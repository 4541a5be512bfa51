package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.learn.english.myanmar.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import forum.ForumServer;

/**
 * Starts the app under Robolectric from its launcher activity, with the forum stand-in running, and
 * shows each module in turn: it prints the texts on screen and writes a picture of each screen to
 * target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ForumServer forum = new ForumServer(ForumServer.PORT, "stubs/forum/forum-data.json").start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView navigation = (ListView) activity.findViewById(R.id.navigation);
            new File("target/screens").mkdirs();
            for (int i = 0; i < navigation.getCount(); i++) {
                navigation.performItemClick(null, i, i);
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                for (int wait = 0; wait < 20; wait++) {
                    // The host's clock moves only when told and draws only here, while Fresco's fade-in
                    // runs from an image's first draw: move the clock and draw as a device would.
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                    screen.draw(new Canvas(bitmap));
                }
                System.out.println("== " + navigation.getItemAtPosition(i) + ": " + activity.getSupportActionBar().getTitle());
                printTexts(activity.findViewById(R.id.content));
                FileOutputStream out = new FileOutputStream("target/screens/module-" + (i + 1) + ".png");
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } finally {
            forum.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
