package com.wellaren.context;

public final class ForumTypes {
    /** Which of a member's topics a list shows. */
    public enum DisplayMode {
        StartedBy, RepliedBy
    }
}
