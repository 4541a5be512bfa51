/*
 * Plays one video full-screen in a VideoView with on-screen playback controls, taking its source
 * from getSource, which reads the "URL" extra unless a subclass overrides it.
 */
package com.wellaren.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the video at the "URL" extra, with Android's VideoView. */
public class ExoMediaPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        // getSource runs only after the view is in place, so an override may also touch the screen
        // (for example its title); a null source makes Uri.parse throw.
        videoView.setVideoURI(Uri.parse(getSource()));
        videoView.start();
    }

    protected String getSource() {
        return getIntent().getStringExtra("URL");
    }
}
