/*
 * Creates the app-wide objects once, when the process starts, and keeps them in public fields that
 * activities reach by casting getApplicationContext. Fresco is set up first; then the DataManager
 * reads data.json, and its config feeds the ThemeManager and its modules feed the AccountStore, so
 * these lines must keep this order.
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.data.Config;
import com.wellaren.data.DataManager;
import com.wellaren.manager.AccountStore;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.FileManager;
import com.wellaren.manager.MediaPlayerManager;
import com.wellaren.manager.Preferences;
import com.wellaren.manager.ThemeManager;
import com.wellaren.manager.Tracker;

/**
 * The application: it creates the app-wide managers that the screens read from it.
 */
public final class ApplicationContext extends Application {
    public DataManager dataManager;
    public Config config;
    public ThemeManager themeManager;
    public String userAgent;
    public FileManager fileManager;
    public Preferences preferences;
    public Tracker tracker;
    public MediaPlayerManager mediaPlayer;
    public AccountStore accountStore;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Pools on the Java heap and no native transcoder, so images load where Fresco's native libraries can't.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());

        dataManager = new DataManager(this);
        // DataManager's constructor throws IllegalStateException when data.json cannot be read,
        // which stops the app here.
        config = dataManager.getConfig();
        themeManager = new ThemeManager(config.theme);
        // The system WebView user agent with "WellaRen/" and the app's name appended.
        userAgent = WebSettings.getDefaultUserAgent(this) + " WellaRen/" + getString(com.learn.english.myanmar.R.string.app_name);
        fileManager = new FileManager();
        preferences = new Preferences(this);
        tracker = new Tracker();
        mediaPlayer = new MediaPlayerManager();
        // One AccountStore holds the sessions of all forum modules for the life of the process.
        accountStore = new AccountStore(dataManager);
        credentialStore = new CredentialStore(this);
    }
}
