/*
 * Hosts ForumProfileTabFragment as the whole screen and passes on every extra of the starting
 * intent unchanged as the fragment's arguments.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.ForumProfileTabFragment;

/** Shows ForumProfileTabFragment, with this screen's extras as its arguments. */
public final class ForumProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a rotation the fragment manager restores the fragment by itself, and adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumProfileTabFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
