package com.wellaren.activity;

import com.wellaren.context.ApplicationContext;

/** Plays the source that the app's media player holds, under its title. */
public final class MediaPlayerActivity extends ExoMediaPlayerActivity {
    @Override
    protected String getSource() {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        setTitle(appContext.mediaPlayer.title);
        return appContext.mediaPlayer.source;
    }
}
