/*
 * Robolectric tests of the forum module's account and forum cards in MainActivity, run against the
 * forum server that the base class exposes as forum. Each test opens the module and waits for the
 * account card to show an expected list of rows. It then taps rows and checks the activities
 * started, the dialogs and toasts shown, and what the credential and account stores hold for
 * session 3. Rows depend on the forum's settings and on whether credentials are stored, so a test
 * changes those before opening the module, or refreshes after changing them.
 */
package com.wellaren;

import static com.wellaren.TestSupport.await;
import static com.wellaren.TestSupport.items;
import static com.wellaren.TestSupport.menu;
import static com.wellaren.TestSupport.showModule;
import static com.wellaren.TestSupport.tapRow;
import static com.wellaren.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.english.myanmar.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.forum.ForumSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends ForumTestBase {
    /**
     * Passed to showModule to open the forum module, whose account session these tests read with
     * id 3.
     */
    private static final int FORUM = 2;
    /**
     * Rows a guest sees when the forum allows both sign-in and sign-up, in this order.
     */
    private static final List<String> GUEST = Arrays.asList("Sign in", "Sign up");
    /**
     * Rows a signed-in member sees when messages and conversations are both enabled.
     */
    private static final List<String> MEMBER = Arrays.asList("Messages", "Conversations", "Profile", "Sign out");

    /**
     * Labels of the row_label views inside the given card, in layout order.
     */
    private static List<String> rows(MainActivity activity, int card) {
        return texts(activity.findViewById(card), R.id.row_label);
    }

    /** The forum module, once its account card shows these rows. */
    private static MainActivity awaitAccount(final MainActivity activity, final List<String> rows) throws Exception {
        // List equality also compares order, so the same rows in another order do not meet the
        // condition.
        await(() -> rows.equals(rows(activity, R.id.card_account)));
        return activity;
    }

    private void storeCredentials(String userName, String password) {
        // Credentials are keyed by this session's module id, as CredentialStore builds its keys.
        ForumSession session = app.accountStore.getSession(3);
        app.credentialStore.setUserName(session, userName);
        app.credentialStore.setPassword(session, password);
    }

    private Intent next() {
        // Each call takes the next activity start recorded on the application, so consecutive
        // calls match consecutive taps.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void guestSeesTheRowsTheForumAllowsAndEachOpensItsScreen() throws Exception {
        MainActivity activity = awaitAccount(showModule(FORUM), GUEST);
        // With the default settings a guest sees both forum rows and the search item.
        assertEquals(Arrays.asList("People", "Statistics"), rows(activity, R.id.card_forum));
        assertEquals(Arrays.asList("Account", "Forum"), texts(activity.findViewById(R.id.content), R.id.card_header_title));
        assertTrue(menu(activity).findItem(R.id.menu_search).isVisible());

        tapRow(activity.findViewById(R.id.card_forum), "Statistics");
        Intent intent = next();
        assertEquals(ForumStatisticsActivity.class.getName(), intent.getComponent().getClassName());
        // The statistics screen receives the forum's module id as a long extra.
        assertEquals(3, intent.getLongExtra("ARG_MODULE_ID", 0));
        tapRow(activity.findViewById(R.id.card_forum), "People");
        assertEquals(ForumPeopleActivity.class.getName(), next().getComponent().getClassName());
        tapRow(activity.findViewById(R.id.card_account), "Sign in");
        // Sign-in and sign-up are started for a result, with request codes 3 and 7 as asserted
        // here.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        tapRow(activity.findViewById(R.id.card_account), "Sign up");
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the host shows the window, so the avatar's drawee fetches its image
    public void memberFromStoredCredentialsSeesTheirRows() throws Exception {
        // Stored before the module opens, so its first load already shows the member's rows.
        storeCredentials("aung", "mingalaba");
        MainActivity activity = awaitAccount(showModule(FORUM), MEMBER);
        assertEquals("aung", texts(activity.findViewById(R.id.card_account), R.id.card_header_title).get(0));
        SimpleDraweeView avatar = (SimpleDraweeView) activity.findViewById(R.id.card_header_ico);
        assertTrue(avatar.getVisibility() == View.VISIBLE);
        // With no avatar of its own, the member's header points at the light default avatar
        // resource.
        assertTrue(avatar.getController().toString().contains("res:/" + R.drawable.default_avatar_light));
        // hasImage becomes true only once the drawee has fetched and set its image.
        await(() -> avatar.getHierarchy().hasImage());

        tapRow(activity.findViewById(R.id.card_account), "Messages");
        assertEquals(ForumMessageActivity.class.getName(), next().getComponent().getClassName());
        tapRow(activity.findViewById(R.id.card_account), "Conversations");
        assertEquals(ForumConversationActivity.class.getName(), next().getComponent().getClassName());
        tapRow(activity.findViewById(R.id.card_account), "Profile");
        Intent profile = next();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the member's name and id as string extras.
        assertEquals("aung", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void rowsFollowTheForumSettings() throws Exception {
        // Each setting set to "0" removes a guest row or the search item. The calls chain because
        // put returns the settings object.
        forum.settings().put("signUpEnabled", "0").put("guestPeopleEnabled", "0").put("guestSearchEnabled", "0")
                .put("messageEnabled", "0").put("conversationEnabled", "0");
        // With sign-up and guest people both off, the guest keeps only Sign in, and the forum card
        // keeps only Statistics.
        MainActivity activity = awaitAccount(showModule(FORUM), Arrays.asList("Sign in"));
        assertEquals(Arrays.asList("Statistics"), rows(activity, R.id.card_forum));
        assertFalse(menu(activity).findItem(R.id.menu_search).isVisible());

        storeCredentials("aung", "mingalaba");
        // Refresh reloads the module, which now finds the credentials stored just above.
        menu(activity).performIdentifierAction(R.id.menu_refresh, 0);
        // Messages and conversations are still off, so the member gets only Profile and Sign out,
        // while People and search come back.
        awaitAccount(activity, Arrays.asList("Profile", "Sign out"));
        assertEquals(Arrays.asList("People", "Statistics"), rows(activity, R.id.card_forum));
        assertTrue(menu(activity).findItem(R.id.menu_search).isVisible());

        forum.settings().put("peopleHidden", "1");
        // The cached config is cleared before the refresh so that the new peopleHidden value is
        // read.
        app.accountStore.getSession(3).config = null;
        menu(activity).performIdentifierAction(R.id.menu_refresh, 0);
        await(() -> rows(activity, R.id.card_forum).equals(Arrays.asList("Statistics")));
    }

    /**
     * Goes from a guest's account row through its screen: the refused name and password toast the
     * server's message, the accepted ones return RESULT_OK to MainActivity, which shows the member.
     */
    private MainActivity signThrough(String row, Class<? extends ForumSignInActivity> type, String refusedName, String refusedPassword,
            String message, String userName, String password) throws Exception {
        MainActivity activity = awaitAccount(showModule(FORUM), GUEST);
        tapRow(activity.findViewById(R.id.card_account), row);
        // The intent MainActivity started for a result. receiveResult needs this same intent to
        // route the result back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // type is ForumSignInActivity or a subclass. It is built from MainActivity's intent, so it
        // sees the same module id.
        ForumSignInActivity screen = Robolectric.buildActivity(type, request).setup().get();
        submit(screen, refusedName, refusedPassword);
        // The refused attempt toasts the server's message, and the screen must stay open.
        await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        submit(screen, userName, password);
        await(screen::isFinishing);
        // The result has to be delivered by hand here, passing the screen's result code to
        // MainActivity.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), null);
        awaitAccount(activity, MEMBER);
        // The accepted password ends up stored for session 3.
        assertEquals(password, app.credentialStore.getPassword(app.accountStore.getSession(3)));
        return activity;
    }

    @Test
    public void signInWithTheRightPasswordShowsTheMemberAndSignOutEndsIt() throws Exception {
        MainActivity activity = signThrough("Sign in", ForumSignInActivity.class, "aung", "wrong", "Wrong name or password.",
                "aung", "mingalaba");

        tapRow(activity.findViewById(R.id.card_account), "Sign out");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling the prompt leaves the stored name in place.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("aung", app.credentialStore.getUserName(app.accountStore.getSession(3)));

        tapRow(activity.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming returns the card to the guest rows.
        awaitAccount(activity, GUEST);
        assertNull(app.credentialStore.getUserName(app.accountStore.getSession(3)));
        // Sign-out also clears the store's token, and the server then reports the member as
        // offline.
        assertNull(app.accountStore.token);
        assertFalse(app.accountStore.getUserProfile(3, "aung", null).data.isOnline);
    }

    private static void submit(Activity screen, String userName, String password) {
        ((EditText) screen.findViewById(R.id.user_name)).setText(userName);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // Sends both fields in one submit, so the screen reads them together.
        screen.findViewById(R.id.submit).performClick();
    }

    @Test
    public void signUpRefusesATakenNameAndSignsTheNewMemberIn() throws Exception {
        // The first attempt uses a name the forum already has. The second uses a new name, which
        // becomes the stored name.
        signThrough("Sign up", ForumSignUpActivity.class, "aung", "secret", "The name aung is taken.", "khin", "secret");
        assertEquals("khin", app.credentialStore.getUserName(app.accountStore.getSession(3)));
    }

    @Test
    public void searchOpensTheTopicsThatMatch() throws Exception {
        MainActivity activity = awaitAccount(showModule(FORUM), GUEST);
        ((SearchView) menu(activity).findItem(R.id.menu_search).getActionView()).setQuery("teeth", true);
        // Submitting the query starts ForumSearchActivity, which is then built from that intent to
        // list matching topics.
        Intent search = next();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        // The results list is the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Arrays.asList("Pronouncing 'th'"), items(list));
    }

    @Test
    public void unreachableForumLeavesTheGuestRows() throws Exception {
        // With no server to reach, the cards fall back to the same rows as when sign-up and guest
        // people are switched off.
        forum.stop();
        forum = null;
        MainActivity activity = awaitAccount(showModule(FORUM), Arrays.asList("Sign in"));
        assertEquals(Arrays.asList("Statistics"), rows(activity, R.id.card_forum));
    }
}
