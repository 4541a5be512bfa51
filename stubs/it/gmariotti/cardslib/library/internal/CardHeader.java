package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/** Stand-in for cardslib's CardHeader: a title and the layout that shows it. */
public class CardHeader {
    /** The title. */
    protected String mTitle;
    private final int layoutId;

    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the header to its inflated layout. */
    public void setupInnerViewElements(View view) {
    }
}
