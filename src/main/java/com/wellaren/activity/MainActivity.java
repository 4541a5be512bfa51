/*
 * Builds the main screen: a drawer ListView with one row per module from the DataManager, and a
 * content area that holds one fragment for the chosen module. A row click or the first launch
 * calls showModule, which records the position in current, checks the row, titles the action bar
 * and swaps in a ForumAccountFragment for "Forum" modules or a WebFragment for any other. The
 * position is saved in the instance state. A returning sign-in or sign-up screen makes the current
 * module show again through refreshNavigation.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.learn.english.myanmar.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import java.util.ArrayList;
import java.util.List;

/** The launcher: a navigation of the app's modules beside the module shown. */
public final class MainActivity extends AppCompatActivity {
    private DrawerLayout drawer;
    private ListView navigation;
    private List<Module> modules;
    /**
     * Index into modules of the module on screen; it is written only by showModule and by the
     * restore in onCreate.
     */
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read, so
        // a bad ActionBarBgColor in data.json stops this screen from starting.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.config.theme.ActionBarBgColor)));

        modules = appContext.dataManager.getModules();
        List<String> titles = new ArrayList<String>();
        for (Module module : modules) {
            titles.add(module.getTitle());
        }
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        navigation = (ListView) findViewById(R.id.navigation);
        // The "activated" row layout draws the row marked by setItemChecked as selected, so the
        // drawer shows which module is open.
        navigation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showModule(position);
                drawer.closeDrawer(navigation);
            }
        });
        // On recreation only the index comes back and showModule is not called; the fragment
        // manager restores the fragment already on screen, and a new one here would replace it.
        if (savedInstanceState != null) {
            current = savedInstanceState.getInt("current");
        } else {
            showModule(0);
        }
    }

    private void showModule(int position) {
        current = position;
        navigation.setItemChecked(position, true);
        Module module = modules.get(position);
        Fragment fragment;
        Bundle args = new Bundle();
        // The match is exact and case-sensitive: a type of "forum" would open a WebFragment.
        if (module.getType().equals("Forum")) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", module.getId());
        } else {
            fragment = new WebFragment();
            // The two fragments take the module id under different argument keys, so each key must
            // stay the one its fragment reads.
            args.putLong("ModuleId", module.getId());
        }
        fragment.setArguments(args);
        getSupportActionBar().setTitle(module.getTitle());
        // replace removes whatever fragment the content area held, so only one module is ever
        // shown there.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /** Shows the current module anew, so that it reflects a changed sign-in state. */
    public void refreshNavigation() {
        showModule(current);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 and 7 are the forum's sign-in and sign-up screens.
        if (requestCode == 3 || requestCode == 7) {
            refreshNavigation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate; without it a rotation would leave current at 0 while a later
        // module is still shown.
        outState.putInt("current", current);
    }
}
