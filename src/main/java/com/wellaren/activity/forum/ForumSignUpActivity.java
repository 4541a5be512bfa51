package com.wellaren.activity.forum;

import com.wellaren.entity.forum.ForumUser;
import com.wellaren.manager.AccountStore;

/** Signs up to the forum with a new name and password, then works as sign-in does. */
public final class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected AccountStore.ApiResult<ForumUser> submit(String userName, String password) throws Exception {
        return appContext.accountStore.signUp(moduleId, userName, password);
    }
}
