/*
 * Shows a user-name and password form whose button starts a SubmitTask. The task calls submit on a
 * background thread and, on success, loads the signed-in member into the module's session; back on
 * the UI thread a success saves the name and password in the CredentialStore, sets RESULT_OK and
 * closes the screen. A refusal toasts the server's message, and a thrown exception is only logged.
 * A subclass changes the server call by overriding submit.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.learn.english.myanmar.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.entity.forum.ForumUser;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.AccountStore;
import com.wellaren.util.BaseAsyncTask;

/**
 * Signs in to the forum of the ARG_MODULE_ID extra. Success stores the credentials and returns
 * RESULT_OK; a refusal toasts the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        Button submit = (Button) findViewById(R.id.submit);
        // The button reads the activity's title, so a subclass declared with another label shows
        // its own wording.
        submit.setText(getTitle());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read when tapped, and each tap starts a new task, so two quick
                // taps send two requests.
                new SubmitTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    /**
     * Runs on the background thread; this version ignores moduleId and relies on AccountStore's
     * last-used module.
     */
    protected AccountStore.ApiResult<ForumUser> submit(String userName, String password) throws Exception {
        return appContext.accountStore.signIn(userName, password);
    }

    private final class SubmitTask extends BaseAsyncTask {
        private final String userName;
        private final String password;
        /**
         * Built on the UI thread when the task is created; getSession also marks this module as
         * the one that signIn talks to, just before submit runs.
         */
        private final ForumSession session = appContext.accountStore.getSession(moduleId);

        SubmitTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected Object doInBackground() {
            try {
                AccountStore.ApiResult<ForumUser> result = submit(userName, password);
                if (result.success) {
                    // Fills session.user, which hasCurrentUser and isSignedIn in ForumSession
                    // read; an exception here is caught below, so the whole attempt counts as
                    // failed.
                    appContext.accountStore.loadUser(moduleId);
                }
                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // A null result makes onPostExecute do nothing, so a network or parse error shows
                // no message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object r) {
            AccountStore.ApiResult<ForumUser> result = (AccountStore.ApiResult<ForumUser>) r;
            if (result != null && result.success) {
                // The credentials are stored only after the server accepted them; a refused or
                // failed attempt leaves the saved ones as they were.
                appContext.credentialStore.setUserName(session, userName);
                appContext.credentialStore.setPassword(session, password);
                setResult(RESULT_OK);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
