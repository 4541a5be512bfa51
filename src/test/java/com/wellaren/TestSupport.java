package com.wellaren;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.learn.english.myanmar.R;
import com.wellaren.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Starts screens as the app does and waits for what they do in the background. */
final class TestSupport {
    /** MainActivity showing the module at this position of its navigation. */
    static MainActivity showModule(int position) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.navigation)).performItemClick(null, position, position);
        idle();
        return activity;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, while background tasks go on. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The action bar's menu, as the activity and its fragments made it. */
    static Menu menu(MainActivity activity) {
        activity.supportInvalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }
}
