package com.wellaren.entity.forum;

import com.wellaren.entity.ProfileRow;

import java.util.Date;
import java.util.List;

/** A member's profile; a field the forum doesn't give stays null. */
public final class ForumUserProfile {
    public String displayName;
    public String avatarUrl;
    public Boolean isOnline;
    public Date lastActivity;
    public Date registerDate;
    public Integer postCount;
    public Integer followingCount;
    public Integer followerCount;
    public List<ProfileRow> customFields;
}
