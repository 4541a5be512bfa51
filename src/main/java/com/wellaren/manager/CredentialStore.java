/*
 * Stores a forum's user name and password under keys ending in the session's module id. Each forum
 * module therefore keeps its own pair in one private preferences file, and a getter returns null
 * when nothing is stored for that module.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumSession;

/** Keeps each forum's user name and password in shared preferences; null removes them. */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumSession session) {
        return preferences.getString("user_name_" + session.moduleId, null);
    }

    public String getPassword(ForumSession session) {
        return preferences.getString("password_" + session.moduleId, null);
    }

    public void setUserName(ForumSession session, String userName) {
        // apply() updates the in-memory values at once and writes to disk later, so a get straight
        // after this sees the new name.
        preferences.edit().putString("user_name_" + session.moduleId, userName).apply();
    }

    public void setPassword(ForumSession session, String password) {
        preferences.edit().putString("password_" + session.moduleId, password).apply();
    }
}
