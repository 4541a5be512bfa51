/*
 * Shows one content module in a WebView. The module's record holds either a URL (type "Link"),
 * which is loaded with an Accept-Language header, or HTML, which is loaded inline against a fixed
 * base URL. For each navigation a page starts, PageViewClient decides whether the WebView loads
 * it, another screen or app opens it, or DownloadManager fetches it. On load errors it swaps in a
 * built-in error page. The flags pageFinished, pendingRedirect and loadFailed drive the options
 * menu, which onPrepareOptionsMenu rebuilds whenever the page callbacks or menu actions invalidate
 * it. ChromeClient feeds the progress bar and title and starts the file picker, whose result
 * returns through onActivityResult under request code 1, while JsBridge exposes a toast and the
 * theme color to page script.
 */
package com.wellaren.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Web;
import com.wellaren.helper.ColorHelper;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.locale.LanguageUtils;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeUtils;
import com.learn.english.myanmar.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public final class WebFragment extends Fragment {
    private WebView webView;
    private ProgressBar progressBar;
    private Web web;
    private com.wellaren.data.Module module;
    private Long moduleId;
    private ApplicationContext appContext;
    /**
     * True once a load has finished with no redirect outstanding; onPageStarted clears it and
     * onPageFinished sets it, and while it is false the menu shows Cancel instead of Refresh. It
     * starts true so the menu shows Refresh before the first callback.
     */
    boolean pageFinished = true;
    /**
     * Set when shouldOverrideUrlLoading sees a navigation while a page is still loading; it keeps
     * pageFinished false through the next onPageFinished, which clears it, and it makes
     * shouldOverrideUrlLoading load that navigation in place.
     */
    boolean pendingRedirect = false;
    /**
     * Last URL that got past the early checks in shouldOverrideUrlLoading; a second identical
     * request in a row is swallowed. onResume clears it so the same link can be followed again
     * after returning from another screen.
     */
    private String lastUrl;
    /**
     * True while the WebView shows the built-in error page, so Refresh reloads the module content
     * instead of reloading that page.
     */
    private boolean loadFailed;
    /**
     * Base URL for inline module HTML and the error page; navigations starting with it are sent to
     * WebBrowserActivity, and onPageStarted ignores a start on exactly this URL.
     */
    private String baseUrl = "http://wellaren_base";
    /**
     * Pending file-picker callbacks, one per WebView callback style; onActivityResult answers
     * whichever is non-null and then clears both.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbackArray;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be ApplicationContext; its data manager, file
        // manager, preferences, tracker and theme manager are used throughout.
        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();

        // Requires the fragment arguments to carry a long under "ModuleId"; getLong returns 0 when
        // the key is absent. The same id selects both the Web record and the Module record.
        moduleId = this.getArguments().getLong("ModuleId");
        web = appContext.dataManager.getWeb(moduleId);
        module = appContext.dataManager.getModule(moduleId);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Shows the app name until ChromeClient.onReceivedTitle replaces it with a non-empty page
        // title.
        activity.getSupportActionBar().setTitle(R.string.app_name);
        // Without this the options menu callbacks below are not called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root parameters are not resolved against the
        // container; the layout must contain R.id.web_progress and R.id.web.
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any failure during setup is only logged, leaving the view partly configured; onPause,
        // onResume and onPrepareOptionsMenu check webView for null.
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            // Matches the 0 to 100 range that onProgressChanged reports.
            progressBar.setMax(100);
            webView = (WebView) view.findViewById(R.id.web);
            // DOM storage is enabled only where the API exists, API 7 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setDomStorageEnabled(true);
            }
            // Saved form data and passwords, zoom, plugins, multiple windows and geolocation are
            // turned off, while JavaScript stays on for module pages and the bridge.
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // Every request carries the user agent string held by ApplicationContext.
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            webView.getSettings().setUseWideViewPort(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // ChromeClient drives the progress bar, title and file chooser; PageViewClient decides
            // where each navigation goes and maintains the loading flags.
            webView.setWebChromeClient(new ChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new PageViewClient());
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // take focus on touch
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the event to the WebView, so scrolling and taps still
                    // work; the listener only moves focus so fields in the page can take keyboard
                    // input.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!view.hasFocus()) {
                                view.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // start downloads with DownloadManager
            webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Before API 9 DownloadManager does not exist, so the URL goes to whatever app
                    // handles ACTION_VIEW.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        // The download is written to external storage and needs
                        // WRITE_EXTERNAL_STORAGE. Without it, the permission is requested with
                        // code 123 and this download is not started; the user has to start it
                        // again after granting.
                        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(),perms)) {
                            // Makes sure the download folder exists before a destination inside it
                            // is set.
                            appContext.fileManager.prepareDownloadFolder();
                            DownloadManager downloadManager = (DownloadManager)appContext.getSystemService(Context.DOWNLOAD_SERVICE);

                            Uri uri = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(uri);

                            // The file name comes from the URL and the server's MIME type, with no
                            // content disposition passed; the same name is used as the
                            // notification title.
                            String filename = appContext.fileManager.getFileName(null, url, mimetype);
                            request.setDestinationUri(appContext.fileManager.getDownloadUri(filename));

                            // Shows a completion notification where available; older releases only
                            // show the running notification.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            // A user preference limits downloads to Wi-Fi; roaming is disallowed
                            // in both cases.
                            if (appContext.preferences.isDownloadOverWifiOnly()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            }
                            request.setAllowedOverRoaming(false);
                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimetype);


                            // enqueue file
                            downloadManager.enqueue(request);

                            // The toast confirms only the enqueue; the download itself runs in
                            // DownloadManager after this returns.
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }
                    }
                }
            });

            // Pages reach JsBridge as window.WellaRen. Only the @JavascriptInterface methods can be
            // called from script.
            webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");

            try {
                // createInstance must come before CookieSyncManager.getInstance, which throws
                // otherwise. From API 21, where third-party cookies are off by default, they are
                // turned on for this WebView.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // After a configuration change, the WebView restores its back/forward list from the
            // bundle written by onSaveInstanceState. The module content is not loaded again, and
            // loadFailed keeps its default false.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // A "Link" module holds a URL in getData; any other type holds HTML that is loaded
                // inline. The same two-way choice recurs in onOptionsItemSelected and reloadPage.
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    // The header value comes from LanguageUtils, so the page is requested in the
                    // language it reports.
                    extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    // Loading inline with baseUrl gives relative links a base that
                    // shouldOverrideUrlLoading recognises; the history URL argument is passed
                    // empty.
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                loadFailed = false;
            }

            // Tracking runs on every view creation, including restores after a configuration
            // change.
            appContext.tracker.trackModule(module.getGuid());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView!=null) {
            // WebView.onPause is public only from API 11; on older releases it is called through
            // reflection, and any failure is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Clearing lastUrl lets the link that opened another screen be tapped again on return;
        // otherwise the duplicate guard in shouldOverrideUrlLoading would swallow it.
        lastUrl = null;
        if(webView!=null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }else {
            try {
                Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        }
        // Requires the host activity to be MainActivity; the Up button is enabled on every resume.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each action invalidates the menu so onPrepareOptionsMenu recomputes Back, Forward,
        // Refresh and Cancel.
        switch (item.getItemId()) {
            case R.id.menu_backward:
                webView.goBack();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_forward:
                webView.goForward();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_refresh:
                // After an error the WebView holds the inline error page, so a plain reload would
                // only repeat that page; the module content is loaded again from the record and
                // loadFailed is reset. Example: a Link module fails offline, onReceivedError sets
                // loadFailed, and Refresh here reissues loadUrl with the module URL.
                if(loadFailed){
                    if (web.getType().equals("Link")) {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                        webView.loadUrl(web.getData(), extraHeaders);
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                    loadFailed = false;
                } else {
                    // With no failure, a Link module reloads whatever page is current, which may
                    // be one the user navigated to, while inline HTML is always reloaded from the
                    // record.
                    if (web.getType().equals("Link")) {
                        webView.reload();
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                }
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_cancel:
                webView.stopLoading();
                getActivity().supportInvalidateOptionsMenu();
                break;
        }
        // Always defers to super, so the item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource must define menu_backward, menu_forward, menu_refresh and menu_cancel,
        // as onPrepareOptionsMenu and onOptionsItemSelected look each one up.
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Routes navigations and page events on the UI thread, reading and writing the fragment's
     * flags and fields directly.
     */
    class PageViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The platform's error description is shown as a short toast before the page is
            // replaced.
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();

            // Set before the error page loads so Refresh knows to reload the module content.
            loadFailed = true;
            // The error page is loaded against baseUrl, so links in it go through the same
            // wellaren_base handling as inline module HTML.
            webView.loadDataWithBaseURL(baseUrl, "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>"
                    + getString(R.string.page_not_found)
                    + "</title> <style " + "type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;" + "font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} " +
                    ".container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { " +
                    ".container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1> <br /> <p>"
                    + getString(R.string.page_not_found_desc)
                    + "<br></p></div></center> <br /> </div> </center> </body> </html>", "text/html", "UTF-8", "");
        }

        /**
         * Returns true when the navigation is consumed, handled here or sent elsewhere, and false
         * when the WebView should load it itself. The checks run in order and the first match
         * wins, so a new scheme has to go above the generic handlers near the end to be reached.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Redirect tracking must run before any early return below: a navigation that starts
            // before the previous page finished counts as a redirect, so the menu keeps showing
            // Cancel until the redirect target finishes. Only onPageStarted marks a page as
            // loading, as a link consumed here or opened in another screen loads none.
            if (!pageFinished) {
                pendingRedirect = true;
            }

            // Requests for simple-loading.html are swallowed without loading anything.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }

            // RSS feeds go to an external viewer through ACTION_VIEW.
            if (url.endsWith("/latest.rss")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            // Share links and Disqus redirect, account and help pages open in an external app
            // instead of inside the module.
            if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php")
                    || url.startsWith("https://twitter.com/intent/tweet?url=")
                    || url.equals("http://disqus.com/")
                    || url.equals("http://disqus.com/account/")
                    || url.startsWith("http://docs.disqus.com/kb")) {

                // Scheme-relative URLs such as //redirect.disqus.com/... get http: prepended so
                // Uri.parse yields a URL an external app can open.
                if (url.startsWith("//")) {
                    url = "http:" + url;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            if (url == null) {
                return false;
            }

            // Example: the same link fires twice in a row and the second call returns true here,
            // so nothing happens; a different URL in between resets the guard, since lastUrl then
            // holds that URL.
            if (lastUrl != null && lastUrl.equals(url)) {
                return true;
            }
            lastUrl = url;

            try {
                // Handle market:// links
                if (url != null && url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Handle YouTube videos
                try {
                    // Example: wellaren.youtube:abc becomes vnd.youtube:abc, with abc also passed
                    // as VIDEO_ID; a bare wellaren.youtube: with nothing after it falls through.
                    // Exceptions here are logged and the remaining handlers still run.
                    if (url.startsWith("wellaren.youtube:")
                            && url.length() > "wellaren.youtube:".length()) {
                        String videoId = url.substring("wellaren.youtube:".length());
                        String youtubeUrl = "vnd.youtube:" + videoId;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                        intent.putExtra("VIDEO_ID", videoId);
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Handle video
                try {
                    if (url.startsWith("wellaren.video:")) {
                        // replace removes every occurrence of the marker, not only the prefix; the
                        // rest is the media URL handed to ExoMediaPlayerActivity. Any failure in
                        // this step still consumes the navigation.
                        url = url.replace("wellaren.video:", "");

                        Intent intent = new Intent(appContext, ExoMediaPlayerActivity.class);
                        intent.putExtra("URL", url);
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return true;
                }

                // Handle audio
                try {
                    if (url.startsWith("wellaren.audio:")) {
                        url = url.replace("wellaren.audio:", "");
                        // Audio goes through the media player held by ApplicationContext: the
                        // source is set, with the same value for both arguments, and video mode is
                        // turned off before MediaPlayerActivity opens.
                        appContext.mediaPlayer.setSource(url, url);
                        appContext.mediaPlayer.setVideoMode(false);

                        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return true;
                }

                // On return values from this method, we look at the URI and decide
                // what to do with it
                try {
                    if (url.startsWith("http://wellaren_base")) {
                        Intent intent = new Intent(getActivity(),WebBrowserActivity.class);
                        intent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                        getActivity().startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // If our it is a special URL (e.g. wtai dialing), we need to launch
                // it
                // with it's responding event.
                // Begin with wtai (a protocol for dialing calls)
                try {
                    if (url.startsWith("wtai://wp/")) {
                        if (url.startsWith("wtai://wp/mc;")) {
                            String number = url.substring(13);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
                            startActivity(intent);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }

                // Tel - handle intent
                try {
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }

                // Well, it is no wtai: or tel: URL - so what shall we do here?
                // First: let the WebView handle about: URLs
                if (url.startsWith("about:")) {
                    // about: pages load in the WebView itself.
                    return false;
                }

                // Open mail links in a mail app
                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                // Second: Handle redirects to a new URL
                if (pendingRedirect) {
                    try {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));
                        view.loadUrl(url, extraHeaders);
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                // web view cannot handle it so we just attempt to start some
                // external app
                if (!url.startsWith("http://") && !url.startsWith("https://")) {

                    Intent intent;
                    try {
                        // URI_INTENT_SCHEME parses intent: URIs into a full Intent; other schemes
                        // become an ACTION_VIEW intent on that URI. A malformed URI is handed back
                        // to the WebView.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                        return false;
                    }

                    try {
                        // When no app can handle the intent but the URI names a package, the store
                        // is searched for that package instead.
                        if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                            String packagename = intent.getPackage();
                            if (packagename != null) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }

                    // Adding BROWSABLE and clearing the component, and from API 15 the selector's
                    // component, makes the intent resolve only to activities that accept browsable
                    // links, never to a component named in the URI.
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            Intent selector = intent.getSelector();
                            if (selector != null) {
                                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                                selector.setComponent(null);
                            }
                        }
                    }
                    try {
                        // startActivityIfNeeded with -1 returns false when this activity is itself
                        // the best match. In that case, and on ActivityNotFoundException, control
                        // falls through to the external-viewer fallback at the end.
                        if (getActivity().startActivityIfNeeded(intent, -1)) {
                            return true;
                        }
                    } catch (ActivityNotFoundException ex) {
                        ErrorLogger.log(ex);
                    }
                } else {
                    // so it should be a regular URL and we handle it by our own means
                    String mimeType = MimeUtils.getMimeType(url);
                    if (mimeType != null && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image"))) {
                        Intent intent = new Intent(getActivity(), WebActionActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    } else if (mimeType == null || !mimeType.contains("application") || mimeType.contains("xhtml") || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    } else {
                        // Follows the same download path as the DownloadListener, except that the
                        // MIME type comes from MimeUtils rather than a server response and
                        // DownloadManager is fetched from the activity.
                        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(),perms)) {
                            appContext.fileManager.prepareDownloadFolder();
                            DownloadManager downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                            Uri uri = Uri.parse(url);
                            DownloadManager.Request request = new DownloadManager.Request(uri);

                            String filename = appContext.fileManager.getFileName(null, url, mimeType);
                            request.setDestinationUri(appContext.fileManager.getDownloadUri(filename));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            if (appContext.preferences.isDownloadOverWifiOnly()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            }
                            request.setAllowedOverRoaming(false);
                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimeType);

                            // enqueue file
                            downloadManager.enqueue(request);

                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }
                    }
                    // Every http(s) link reaching this branch is consumed, so the module WebView
                    // navigates to such links only through the pendingRedirect path above.
                    return true;
                }
            } catch (Exception ex) {
                // Any unexpected exception is logged and the external fallback below is tried.
                ErrorLogger.log(ex);
            }

            // Fall back to an external viewer
            try {
                // Last resort for anything not returned above; if no app accepts it either,
                // returning false lets the WebView try the URL.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(i);
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        /**
         * Puts the module's own content back, using the same Link or inline choice as
         * onViewCreated; failures are only logged. Used after comment links and Disqus login or
         * logout.
         */
        private void reloadPage(WebView view) {
            try {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageUtils.getAcceptLanguage(appContext));

                    view.loadUrl(web.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every start, including those ignored below, marks the page as loading and refreshes
            // the menu so Cancel replaces Refresh; getActivity is checked because the fragment may
            // already be detached.
            pageFinished = false;
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }

            // Ignore app base url
            if (url.equals("http://wellaren_base")) {
                return;
            }

            // Reload the page for comment links
            if (url.startsWith("http://comment")) {
                reloadPage(view);
                return;
            }

            // Only the Disqus Google and Facebook completion pages reach the superclass; every
            // other start returns here.
            if (!url.startsWith("http://disqus.com/_ax/google/complete/")
                    && !url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                return;
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finished
            if (!pendingRedirect) {
                pageFinished = true;
            }

            if (pageFinished && !pendingRedirect) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                pendingRedirect = false;
            }

            // Disqus Logout
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager.getInstance().removeAllCookie();
                reloadPage(view);
                webView.clearHistory();
                return;
            }

            // After a Disqus login or Twitter completion, the module content is shown again and
            // history is cleared, so Back does not step into the login flow.
            if (url.startsWith("http://disqus.com/next/login-success/")
                    || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                reloadPage(view);
                webView.clearHistory();
                return;
            }
        }
    }

    /**
     * Handles progress, title, the video loading view and file choosing. It keeps its own
     * appContext, taken from the activity passed in.
     */
    class ChromeClient extends WebChromeClient {
        /**
         * Created on first request and reused for every later video load.
         */
        private ProgressBar videoProgressView;
        private final FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        private AppCompatActivity activity;
        private ApplicationContext appContext;

        public ChromeClient(AppCompatActivity activity) {
            this.activity = activity;
            appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // Started from the fragment rather than the activity, so the result arrives in
            // WebFragment.onActivityResult under request code 1.
            WebFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * Inside this method filePathCallback is the parameter, not the fragment's single-Uri
         * field, so it is stored in filePathCallbackArray. Returning true tells the WebView the
         * callback will be answered, which onActivityResult does with one Uri or null.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            filePathCallbackArray = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            return true;
        }

        public View getVideoLoadingProgressView() {
            if (videoProgressView == null) {
                videoProgressView = new ProgressBar(appContext);
            }
            return videoProgressView;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Below 100 the bar shows the percentage; at 100 it hides and resets to 0 so the next
            // load starts from empty.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                // Empty titles keep the current action bar title; errors, such as a null activity
                // after detach, are only logged.
                if (!TextUtils.isEmpty(title)) {
                    final AppCompatActivity activity = (AppCompatActivity) getActivity();
                    activity.getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Back and Forward follow the WebView history; both are hidden if webView was never
        // created.
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }
        if (webView != null && webView.canGoForward()){
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // While loading, or while a redirect is pending, Cancel replaces Refresh.
        if (pageFinished && !pendingRedirect) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem itemReload = menu.findItem(R.id.menu_refresh);
        MenuItem itemStop = menu.findItem(R.id.menu_cancel);
        MenuItem itemForward = menu.findItem(R.id.menu_forward);
        MenuItem itemBackward = menu.findItem(R.id.menu_backward);

        // White and dark icon variants go with the Dark theme, light variants with every other
        // mode.
        if (appContext.themeManager.getThemeMode() == ColorHelper.ThemeMode.Dark) {
            itemReload.setIcon(R.drawable.ic_refresh_white_24dp);
            itemStop.setIcon(R.drawable.holo_dark_navigation_cancel);
            itemForward.setIcon(R.drawable.holo_dark_navigation_forward);
            itemBackward.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            itemReload.setIcon(R.drawable.ic_refresh_black_24dp);
            itemStop.setIcon(R.drawable.holo_light_navigation_cancel);
            itemForward.setIcon(R.drawable.holo_light_navigation_forward);
            itemBackward.setIcon(R.drawable.holo_light_navigation_back);
        }

        // Runs after the loading toggle and alone decides Refresh visibility: a Link module always
        // shows Refresh, even while Cancel is also shown, and inline HTML never does.
        if (web.getType().equals("Link")) {
            itemReload.setVisible(true);
        } else {
            itemReload.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history in the bundle that onViewCreated later passes to
        // restoreState; webView must exist when this runs.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the chooser started by ChromeClient. A cancelled pick or missing data
        // still answers the callback with null, which the WebView needs before it will offer a
        // chooser again.
        if (requestCode == 1) {
            if (filePathCallback != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    // The content Uri is turned into a filesystem path by FileUtils and handed
                    // back as a file Uri.
                    String path = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallback.onReceiveValue(uri);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }

            if (filePathCallbackArray != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallbackArray.onReceiveValue(new Uri[]{uri});
                } else {
                    filePathCallbackArray.onReceiveValue(null);
                }
            }

            // Both are cleared so a later result cannot answer the same callback twice.
            filePathCallback = null;
            filePathCallbackArray = null;
        }
    }

    // Local Javascript Interface
    public final class JsBridge {
        /**
         * Used for toasts; onViewCreated passes the hosting activity.
         */
        Context context;

        JsBridge(Context context){
            this.context = context;
        }

        /**
         * Lets page script show a short toast with any text it passes.
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(this.context, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns the current theme's primary background color string from the fragment's
         * appContext, so page script can match the app's colors.
         */
        @JavascriptInterface
        public String getDisplayTheme() {
            return appContext.themeManager.colors.PrimaryBgColor;
        }
    }
}
