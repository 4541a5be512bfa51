package com.wellaren;

import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import forum.ForumServer;

/** Runs each test with the forum stand-in, fresh from its data file, at the forum module's URL. */
abstract class ForumTestBase {
    protected ForumServer forum;
    protected final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    @Before
    public void startForum() throws Exception {
        TestSupport.startActivitiesAsBeforeNougat();
        forum = new ForumServer(ForumServer.PORT, "stubs/forum/forum-data.json").start();
    }

    @After
    public void stopForum() {
        if (forum != null) {
            forum.stop();
        }
    }
}
