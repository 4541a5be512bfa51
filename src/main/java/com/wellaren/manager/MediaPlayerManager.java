package com.wellaren.manager;

/** What MediaPlayerActivity plays: the source, its title, and whether it is a video. */
public final class MediaPlayerManager {
    public String source;
    public String title;
    public boolean videoMode;

    public void setSource(String source, String title) {
        this.source = source;
        this.title = title;
    }

    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
    }
}
