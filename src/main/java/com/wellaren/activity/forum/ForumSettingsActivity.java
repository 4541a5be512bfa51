/*
 * Shows each public field of the module's ForumConfig as a "name: value" row, fetching the
 * settings first when the session has none.
 */
package com.wellaren.activity.forum;

import com.wellaren.entity.forum.ForumConfig;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.manager.AccountStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The forum's settings as the session holds them, one "name: value" row each. */
public final class ForumSettingsActivity extends ForumListActivity {
    @Override
    protected AccountStore.ApiResult<List<String>> load() throws Exception {
        ForumSession session = appContext.accountStore.getSession(moduleId);
        if (session.config == null) {
            // loadConfig stores the settings in this same session object only on success, so the
            // check below tells whether the fetch worked.
            appContext.accountStore.loadConfig(moduleId);
        }
        AccountStore.ApiResult<List<String>> result = new AccountStore.ApiResult<List<String>>();
        result.success = session.config != null;
        result.data = new ArrayList<String>();
        // On failure no rows are added and message stays null, so ForumListLoader shows an empty
        // list without a toast.
        for (Field field : result.success ? ForumConfig.class.getFields() : new Field[0]) {
            result.data.add(field.getName() + ": " + field.get(session.config));
        }
        return result;
    }
}
