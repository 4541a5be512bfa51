/*
 * Checks MainActivity's navigation drawer. The activity opens on a WebFragment. Tapping the third
 * of its three navigation entries swaps in ForumAccountFragment and titles the bar "Forum". The
 * home button, shown as up, then sets the drawer moving.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.learn.english.myanmar.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFirstModuleAndShowsTheOneChosen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WebFragment);

        ListView navigation = (ListView) activity.findViewById(R.id.navigation);
        assertEquals(3, navigation.getCount());
        // Position 2 and id 2 are the third entry of the list checked just above.
        navigation.performItemClick(null, 2, 2);
        // The fragment swap is posted to the main looper, so it has to be run before the content
        // is read.
        TestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ForumAccountFragment);
        assertEquals("Forum", activity.getSupportActionBar().getTitle());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        final List<Integer> states = new ArrayList<Integer>();
        // Records every drawer state change, so the check below proves the home click reached the
        // drawer.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        });
        // The home button is shown as up before its click is simulated through the activity's
        // menu.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Exactly one change, to settling, has come by this check: the home item started the
        // drawer moving, and it has not yet come to rest.
        assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), states);
    }
}
