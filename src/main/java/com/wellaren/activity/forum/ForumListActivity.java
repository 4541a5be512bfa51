/*
 * Base for the forum list screens: onCreate reads the module id, shows an empty ListView and
 * starts a ForumListLoader, which calls this activity's load on a background thread and fills the
 * list. A subclass supplies only load.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.ForumListLoader;
import com.wellaren.manager.AccountStore;

import java.util.List;

/** A screen that lists what load() fetches for the forum module in the ARG_MODULE_ID extra. */
public abstract class ForumListActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0, which AccountStore then looks up like any other id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        ListView listView = new ListView(this);
        setContentView(listView);
        new ForumListLoader(listView) {
            @Override
            protected AccountStore.ApiResult<List<String>> load() throws Exception {
                // Runs off the UI thread, so a subclass's load must not touch views.
                return ForumListActivity.this.load();
            }
        }.execute();
    }

    protected abstract AccountStore.ApiResult<List<String>> load() throws Exception;
}
