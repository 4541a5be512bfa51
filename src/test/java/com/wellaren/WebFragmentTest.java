/*
 * Drives WebFragment inside MainActivity through Robolectric's ShadowWebView. Each test first
 * shows a module: position 0 is a module whose data is a URL, and position 1 is one whose data is
 * HTML. It then calls the WebView's client, chrome client, download listener or JavaScript bridge
 * directly, as a real WebView would. Finally it checks what the fragment loads, shows, starts,
 * toasts or logs. Menu state is read again through TestSupport.menu after each event, because the
 * menu is rebuilt whenever the fragment invalidates it.
 */
package com.wellaren;

import static com.wellaren.TestSupport.idle;
import static com.wellaren.TestSupport.menu;
import static com.wellaren.TestSupport.showModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.learn.english.myanmar.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.Preferences;
import com.wellaren.web.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    /**
     * Navigation position of the link module; the first test expects dataManager.getModule(1)'s
     * data as the URL loaded at this position.
     */
    private static final int LINK = 0;
    private static final int HTML = 1;

    /**
     * Looked up by id in the activity on every call, so each activity from showModule gets its own
     * WebView.
     */
    private static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.web);
    }

    private static ShadowWebView shadowWeb(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /**
     * The runtime's application is the app's ApplicationContext, whose dataManager, themeManager,
     * mediaPlayer and userAgent the tests read and, for the theme, change.
     */
    private static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Links here start other activities, so each test runs under the pre-7.0 rule that TestSupport
     * sets.
     */
    @Before
    public void startActivitiesAsBeforeNougat() {
        TestSupport.startActivitiesAsBeforeNougat();
    }

    @Test
    public void loadsTheModuleWithLanguageAgentTitleProgressAndTracking() {
        MainActivity activity = showModule(LINK);
        ShadowWebView web = shadowWeb(activity);
        assertEquals(app().dataManager.getModule(1).getData(), web.getLastLoadedUrl());
        // The header reaches the WebView as an extra header passed with loadUrl, not through the
        // settings.
        assertEquals("en-US,en;q=0.8", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(app().userAgent, webView(activity).getSettings().getUserAgentString());
        // Opening the module logs to tag Tracker; the first such line must name this module's
        // string.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("8f1c2a3e-lessons"));

        // A progress below 100 shows the bar, and 100 hides it again.
        web.getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_progress).getVisibility());
        web.getWebChromeClient().onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, activity.findViewById(R.id.web_progress).getVisibility());

        web.getWebChromeClient().onReceivedTitle(webView(activity), "English in Use");
        assertEquals("English in Use", activity.getSupportActionBar().getTitle());
        // An empty page title is ignored, so the previous title stays.
        web.getWebChromeClient().onReceivedTitle(webView(activity), "");
        assertEquals("English in Use", activity.getSupportActionBar().getTitle());

        MainActivity html = showModule(HTML);
        assertEquals("http://wellaren_base", shadowWeb(html).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(app().dataManager.getModule(2).getData(), shadowWeb(html).getLastLoadDataWithBaseURL().data);
        // The HTML module gets its bar title without any title event from the page.
        assertEquals("Myanmar English", html.getSupportActionBar().getTitle());
    }

    @Test
    public void menuFollowsHistoryLoadingStateAndTheme() {
        MainActivity activity = showModule(LINK);
        Menu menu = menu(activity);
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        // With the light theme in force, the cancel item uses the light drawable.
        assertEquals(R.drawable.holo_light_navigation_cancel, shadowOf(menu.findItem(R.id.menu_cancel).getIcon()).getCreatedFromResId());

        ShadowWebView web = shadowWeb(activity);
        // Two history entries plus a finished page give the WebView a page to go back to;
        // onPageFinished is what makes the fragment rebuild the menu.
        web.pushEntryToHistory("https://example.com/1");
        web.pushEntryToHistory("https://example.com/2");
        web.getWebViewClient().onPageFinished(webView(activity), "https://example.com/2");
        assertTrue(menu(activity).findItem(R.id.menu_backward).isVisible());
        // The menu read before the rebuild still routes the back item to the fragment, which calls
        // goBack once.
        menu.performIdentifierAction(R.id.menu_backward, 0);
        assertEquals(1, web.getGoBackInvocations());
        menu = menu(activity);
        // After one step back there is no earlier page but one later page, so only forward shows.
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_forward).isVisible());

        // A started page shows the cancel item until that page finishes.
        web.getWebViewClient().onPageStarted(webView(activity), "https://example.com/3", null);
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        web.getWebViewClient().onPageFinished(webView(activity), "https://example.com/3");
        assertFalse(menu(activity).findItem(R.id.menu_cancel).isVisible());

        MainActivity html = showModule(HTML);
        // Refresh stays hidden for the HTML module.
        assertFalse(menu(html).findItem(R.id.menu_refresh).isVisible());

        // Setting the primary background to "DARK" switches the next shown module's menu to the
        // dark and white icons.
        app().themeManager.colors.PrimaryBgColor = "DARK";
        menu = menu(showModule(LINK));
        assertEquals(R.drawable.holo_dark_navigation_back, shadowOf(menu.findItem(R.id.menu_backward).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndRefreshLoadsTheModuleAgain() {
        MainActivity activity = showModule(LINK);
        ShadowWebView web = shadowWeb(activity);
        // The error is reported for the module URL itself; its description is toasted, and an
        // error page built from the app's two not-found strings is loaded as data.
        web.getWebViewClient().onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", web.getLastLoadedUrl());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(activity.getString(R.string.page_not_found)));
        assertTrue(page.contains(activity.getString(R.string.page_not_found_desc)));

        // Loading about:blank first makes the next check prove that refresh issued a new loadUrl;
        // otherwise the last URL would still be the module's.
        webView(activity).loadUrl("about:blank");
        // The first refresh after the error loads the module URL again without calling reload().
        menu(activity).performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals(app().dataManager.getModule(1).getData(), web.getLastLoadedUrl());
        assertEquals(0, web.getReloadInvocations());
        // The second refresh, with no error pending, calls reload() once.
        menu(activity).performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals(1, web.getReloadInvocations());
    }

    /** The activity or intent that a link opens. */
    private static Intent tap(MainActivity activity, String url) {
        // Every link tried here must be handled by the fragment's client instead of the WebView.
        assertTrue(shadowWeb(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url));
        // Takes the next intent recorded as started and consumes it, so each tap reads only its
        // own.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirScreensAndIntents() {
        MainActivity activity = showModule(HTML);
        // The wellaren.video: prefix is dropped, and the rest goes to the video player as the URL
        // extra.
        Intent video = tap(activity, "wellaren.video:https://example.com/clip.mp4");
        assertEquals(ExoMediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://example.com/clip.mp4", video.getStringExtra("URL"));

        // For audio, the app's media player gets the source and audio mode before its screen
        // opens.
        Intent audio = tap(activity, "wellaren.audio:https://example.com/words.mp3");
        assertEquals(MediaPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("https://example.com/words.mp3", app().mediaPlayer.source);
        assertFalse(app().mediaPlayer.videoMode);

        // Even a link on the HTML module's own base URL opens in WebBrowserActivity rather than in
        // the fragment.
        Intent base = tap(activity, "http://wellaren_base/lesson.html");
        assertEquals(WebBrowserActivity.class.getName(), base.getComponent().getClassName());
        Intent page = tap(activity, "https://example.com/lesson.html");
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/lesson.html", page.getStringExtra("URL"));
        // Links to video, audio and image files each go to WebActionActivity with the link as its
        // URL extra.
        for (String media : new String[]{"https://example.com/a.mp4", "https://example.com/a.ogg", "https://example.com/a.png"}) {
            Intent action = tap(activity, media);
            assertEquals(WebActionActivity.class.getName(), action.getComponent().getClassName());
            assertEquals(media, action.getStringExtra("URL"));
        }

        assertEquals(Intent.ACTION_DIAL, tap(activity, "tel:0123").getAction());
        assertEquals("tel:0123", tap(activity, "wtai://wp/mc;0123").getData().toString());
        assertEquals(Intent.ACTION_SENDTO, tap(activity, "mailto:a@example.com").getAction());
        // market: links pass through unchanged, while wellaren.youtube:abc becomes
        // vnd.youtube:abc.
        assertEquals("market://details?id=x", tap(activity, "market://details?id=x").getData().toString());
        assertEquals("vnd.youtube:abc", tap(activity, "wellaren.youtube:abc").getData().toString());
        assertEquals("market://search?q=pname:com.example.reader",
                tap(activity, "intent://open#Intent;scheme=reader;package=com.example.reader;end").getData().toString());
        // The links above opened screens and loaded no page, so the menu shows no loading.
        activity.supportInvalidateOptionsMenu();
        assertFalse(menu(activity).findItem(R.id.menu_cancel).isVisible());
    }

    @Test
    public void downloadsOnlyWithTheStoragePermission() {
        MainActivity activity = showModule(HTML);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Without the storage permission, the download is not queued and the permission is
        // requested instead.
        shadowWeb(activity).getDownloadListener().onDownloadStart("https://example.com/book.pdf", "agent", null, "application/pdf", 100);
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the same download goes to DownloadManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowWeb(activity).getDownloadListener().onDownloadStart("https://example.com/book.pdf", "agent", null, "application/pdf", 100);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The title and the file name at the destination come from the URL's last segment:
        // book.pdf for .../book.pdf.
        assertEquals("book.pdf", request.getTitle());
        assertEquals("book.pdf", request.getDestination().getLastPathSegment());
        assertEquals("file", request.getDestination().getScheme());
        // With the wifi-only preference off, mobile and wifi are both allowed.
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals("Downloading: book.pdf", ShadowToast.getTextOfLatestToast());

        // commit() writes the preference at once, so the next download already sees it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Preferences.DOWNLOAD_OVER_WIFI_ONLY, true).commit();
        // A .zip link handled by the client is queued as a download, the second request.
        tap(activity, "https://example.com/words.zip");
        assertEquals(2, downloads.getRequestCount());
        request = shadowOf(downloads.getRequest(1));
        assertEquals("words.zip", request.getTitle());
        // With wifi-only on, the request allows wifi alone.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
    }

    @Test
    public void fileChooserAnswersThePageWithTheFileOrNull() {
        MainActivity activity = showModule(HTML);
        final List<Object> answers = new ArrayList<Object>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                // Records the first chosen Uri, or null when the page is answered with no files.
                answers.add(value == null ? null : value[0]);
            }
        };
        shadowWeb(activity).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        // The fragment opens a chooser for a result and keeps the callback until that result
        // comes.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An OK result carrying a Uri is passed to the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/photo.jpg")));
        assertEquals(Uri.parse("file:///sdcard/Download/photo.jpg"), answers.get(0));

        shadowWeb(activity).getWebChromeClient().onShowFileChooser(webView(activity), callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data still answers the callback, with null, so there are two
        // answers.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void pageBridgeShowsToastsAndGivesTheTheme() {
        MainActivity activity = showModule(HTML);
        // The bridge is registered on the WebView under the name WellaRen.
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) shadowWeb(activity).getJavascriptInterface("WellaRen");
        bridge.showToast("Well done");
        assertEquals("Well done", ShadowToast.getTextOfLatestToast());
        // The theme reported to the page is LIGHT, since this test leaves the theme unchanged.
        assertEquals("LIGHT", bridge.getDisplayTheme());
    }

    @Test
    public void disqusLogoutClearsCookiesAndLoginSuccessReloads() {
        MainActivity activity = showModule(LINK);
        // A cookie is set so the logout check has something to clear.
        CookieManager.getInstance().setCookie("https://disqus.com", "session=1");
        ShadowWebView web = shadowWeb(activity);
        // about:blank first, so the check below proves the module URL was loaded again.
        webView(activity).loadUrl("about:blank");
        // When the Disqus logout page finishes, all cookies are cleared and the module is loaded
        // afresh.
        web.getWebViewClient().onPageFinished(webView(activity), "http://disqus.com/logout/");
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(app().dataManager.getModule(1).getData(), web.getLastLoadedUrl());

        webView(activity).loadUrl("about:blank");
        // A finished Disqus login-success page loads the module again as well.
        web.getWebViewClient().onPageFinished(webView(activity), "http://disqus.com/next/login-success/");
        assertEquals(app().dataManager.getModule(1).getData(), web.getLastLoadedUrl());
        idle();
    }
}
