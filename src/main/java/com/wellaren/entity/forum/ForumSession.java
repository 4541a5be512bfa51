/*
 * Holds one forum module's state, which AccountStore keeps and updates: the settings, the member
 * loaded by loadUser and the guest key from initSession.
 */
package com.wellaren.entity.forum;

/** What the app knows of one forum module: its settings, the signed-in member and the guest key. */
public final class ForumSession {
    public final long moduleId;
    public ForumConfig config;
    public ForumUser user;
    public String apiKey;

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean hasCurrentUser() {
        // Stricter than isSignedIn: a loaded member with neither a name nor an id does not count.
        return user != null && (user.userName != null || user.userId != null);
    }

    public boolean isGuestSearchEnabled() {
        // Each flag reads false until the config has loaded, and for any value other than the
        // string "1".
        return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean isPeopleHidden() {
        return config != null && "1".equals(config.peopleHidden);
    }

    public boolean isMessageEnabled() {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return config != null && "1".equals(config.conversationEnabled);
    }
}
