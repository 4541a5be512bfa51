/*
 * Robolectric tests of the forum's own screens, each started directly with an intent for module 3
 * instead of through MainActivity. A test first sets up the session state, such as stored
 * credentials, a sign-in, an API key or a stopped server. It then reads the rows, list items or
 * toasts that the screen shows once its load ends. The shared forum server and app come from the
 * base class, as in ForumAccountTest.
 */
package com.wellaren;

import static com.wellaren.TestSupport.await;
import static com.wellaren.TestSupport.items;
import static com.wellaren.TestSupport.tapRow;
import static com.wellaren.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.learn.english.myanmar.R;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.forum.ForumSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest extends ForumTestBase {
    /**
     * extras must come as name and value pairs. The module id is put as a long, matching how the
     * screens read it.
     */
    private <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(app, screen).putExtra("ARG_MODULE_ID", 3L);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup takes the activity through create, start and resume, so each screen begins its
        // load before returning.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static List<String> list(Activity screen) throws Exception {
        // List screens place their ListView as the first child of the content frame.
        return items((ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    private void signInAung() {
        // The same stored pair that ForumAccountTest signs in with, kept under module id 3.
        ForumSession session = app.accountStore.getSession(3);
        app.credentialStore.setUserName(session, "aung");
        app.credentialStore.setPassword(session, "mingalaba");
    }

    private static List<String> awaitRows(Activity screen, int card) throws Exception {
        // Either the card or the empty view counts as finished. For a failed load this returns the
        // card's row values, which may be an empty list.
        await(() -> screen.findViewById(card).getVisibility() == View.VISIBLE || screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        return texts(screen.findViewById(card), R.id.row_value);
    }

    @Test
    public void profileTabsShowTheMembersProfileAndTopics() throws Exception {
        ForumProfileActivity screen = start(ForumProfileActivity.class, "ARG_USER_NAME", "aung", "ARG_USER_ID", "1");
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The pager has three tabs, in this order.
        assertEquals("Profile|Started by|Replies", pager.getAdapter().getPageTitle(0) + "|" + pager.getAdapter().getPageTitle(1)
                + "|" + pager.getAdapter().getPageTitle(2));
        // The expected dates use the same short date-time format, so the test holds in any host
        // locale or time zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The last value is cut to 19 characters plus "...": "Speak English at wo" is 19
        // characters long.
        assertEquals(Arrays.asList("No", format.format(new Date(1733050800000L)), format.format(new Date(1704103200000L)), "2", "2", "1",
                "Yangon", "Burmese", "Speak English at wo..."), awaitRows(screen, R.id.card_profile_stats));
        assertEquals("Aung Min", texts(screen.findViewById(R.id.card_profile_stats), R.id.card_header_title).get(0));
        tapRow(screen.findViewById(R.id.card_profile_stats), "Learning goal");
        // Tapping the cut row toasts its full text.
        assertEquals("Speak English at work every day", ShadowToast.getTextOfLatestToast());

        // The pager's second child is the first topics tab, filled along with the profile.
        assertEquals(Arrays.asList("Present perfect or past simple?"), items((ListView) pager.getChildAt(1)));
        pager.setCurrentItem(2);
        // Idling lets the pager create the third page after setCurrentItem, and that page is then
        // its last child.
        TestSupport.idle();
        assertEquals(Arrays.asList("Daily phrases for the market"), items((ListView) pager.getChildAt(pager.getChildCount() - 1)));
    }

    @Test
    public void ownProfileSignsInFirstAndRefreshLoadsItAgain() throws Exception {
        signInAung();
        // With no member extras, the screen loads the signed-in member's own profile from the
        // stored credentials.
        ForumProfileActivity screen = start(ForumProfileActivity.class);
        assertEquals("Yes", awaitRows(screen, R.id.card_profile_stats).get(0));
        assertEquals("Aung Min", texts(screen.findViewById(R.id.card_profile_stats), R.id.card_header_title).get(0));
        // After sign-out, refresh reloads the profile and its first row value turns to No.
        app.accountStore.signOut(3);
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        await(() -> texts(screen.findViewById(R.id.card_profile_stats), R.id.row_value).get(0).equals("No"));
    }

    @Test
    public void unknownMemberShowsTheServersMessageAndTheEmptyView() throws Exception {
        ForumProfileActivity screen = start(ForumProfileActivity.class, "ARG_USER_NAME", "nobody");
        // An unknown name gives no rows and shows the empty view.
        assertEquals(Arrays.asList(), awaitRows(screen, R.id.card_profile_stats));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals("There is no such member.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsStartASessionAndCountTheForum() throws Exception {
        ForumStatisticsActivity screen = start(ForumStatisticsActivity.class);
        // Loading statistics starts a session, which leaves an API key on session 3.
        assertEquals(Arrays.asList("4", "8", "3", "3", "0", "1"), awaitRows(screen, R.id.card_statistics_stats));
        assertTrue(app.accountStore.getSession(3).apiKey != null);
    }

    @Test
    public void statisticsRefusedOrUnreachableShowTheEmptyView() throws Exception {
        // A key the server refuses gives the empty view and the server's message.
        app.accountStore.getSession(3).apiKey = "ended";
        ForumStatisticsActivity screen = start(ForumStatisticsActivity.class);
        assertEquals(Arrays.asList(), awaitRows(screen, R.id.card_statistics_stats));
        assertEquals("Start a session first.", ShadowToast.getTextOfLatestToast());

        forum.stop();
        forum = null;
        // The key is cleared so the next screen must start a new session, which cannot succeed
        // with the server stopped.
        app.accountStore.getSession(3).apiKey = null;
        assertEquals(Arrays.asList(), awaitRows(start(ForumStatisticsActivity.class), R.id.card_statistics_stats));
    }

    @Test
    public void listsShowPeopleMessagesConversationsAndSettings() throws Exception {
        assertEquals(Arrays.asList("Aung Min", "Thida Win", "Teacher Mary"), list(start(ForumPeopleActivity.class)));
        // Without a sign-in the messages list stays empty and the server's message is toasted.
        assertEquals(Arrays.asList(), list(start(ForumMessageActivity.class)));
        assertEquals("You are not signed in.", ShadowToast.getTextOfLatestToast());
        // The return value is unused. The call is made before signIn, which takes no module id.
        app.accountStore.getSession(3);
        app.accountStore.signIn("aung", "mingalaba");
        assertEquals(Arrays.asList("Your question on tenses", "Study group"), list(start(ForumMessageActivity.class)));
        assertEquals(Arrays.asList("Saturday practice"), list(start(ForumConversationActivity.class)));
        // The settings screen lists each forum setting as name: value, in the server's order.
        assertEquals(Arrays.asList("signUpEnabled: 1", "guestPeopleEnabled: 1", "guestSearchEnabled: 1", "peopleHidden: 0",
                "messageEnabled: 1", "conversationEnabled: 1"), list(start(ForumSettingsActivity.class)));
    }
}
