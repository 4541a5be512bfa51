package com.wellaren.entity.forum;

/** A forum's settings; each flag is "1" when on. */
public final class ForumConfig {
    public String signUpEnabled;
    public String guestPeopleEnabled;
    public String guestSearchEnabled;
    public String peopleHidden;
    public String messageEnabled;
    public String conversationEnabled;
}
