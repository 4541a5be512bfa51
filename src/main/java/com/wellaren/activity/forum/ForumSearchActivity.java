/*
 * Lists the titles of the topics that match the search query extra.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountStore;

import java.util.List;

/** The topics that match the ARG_SEARCH_QUERY extra. */
public final class ForumSearchActivity extends ForumListActivity {
    @Override
    protected AccountStore.ApiResult<List<String>> load() throws Exception {
        // A missing query extra is sent as a bare "q=", since AccountStore.query writes nothing
        // after the equals sign for null.
        return appContext.accountStore.searchTopics(moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }
}
