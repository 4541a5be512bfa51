/*
 * Opens the image, video or audio at the "URL" extra in a bare WebView that fills the screen.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/** Shows the image, video or audio at the "URL" extra. */
public final class WebActionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Lets media start without the user tapping it first; JavaScript stays at WebView's
        // default of off.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
