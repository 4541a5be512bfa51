package com.wellaren;

import static org.junit.Assert.fail;

import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.learn.english.myanmar.R;
import com.wellaren.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts screens as the app does and waits for what they do in the background. */
final class TestSupport {
    /**
     * Holds the app to the rule of the Android versions before 7.0 that its manifest takes: an
     * activity started from outside an activity needs a task of its own.
     */
    static void startActivitiesAsBeforeNougat() {
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;
    }

    /** MainActivity showing the module at this position of its navigation. */
    static MainActivity showModule(int position) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.navigation)).performItemClick(null, position, position);
        idle();
        return activity;
    }

    /** The texts of the views with this id under the view, in screen order. */
    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<String>();
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    /** Taps the card row with this label. */
    static void tapRow(View card, String label) {
        ViewGroup rows = (ViewGroup) card;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), R.id.row_label).contains(label)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        fail("no row " + label);
    }

    /** The ListView's items, once it has them. */
    static List<String> items(final ListView list) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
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

    /** The action bar's menu, as the activity and its fragments last made it. */
    static Menu menu(MainActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }
}
