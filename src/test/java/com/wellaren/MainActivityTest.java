package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.learn.english.myanmar.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFirstModuleAndShowsTheOneChosen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WebFragment);

        ListView navigation = (ListView) activity.findViewById(R.id.navigation);
        assertEquals(3, navigation.getCount());
        navigation.performItemClick(null, 2, 2);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ForumAccountFragment);
        assertEquals("Forum", activity.getSupportActionBar().getTitle());
    }
}
