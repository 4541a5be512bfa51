/*
 * Lists the subjects of the forum module's messages, as AccountStore.getMessages returns them.
 */
package com.wellaren.activity.forum;

import com.wellaren.manager.AccountStore;

import java.util.List;

public final class ForumMessageActivity extends ForumListActivity {
    @Override
    protected AccountStore.ApiResult<List<String>> load() throws Exception {
        return appContext.accountStore.getMessages(moduleId);
    }
}
