/*
 * AccountStore.parse fills these from the JSON fields of the same names.
 */
package com.wellaren.entity.forum;

/** The signed-in member. */
public final class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
