package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** Stand-in for cardslib's Card, which no registry serves: a card with an optional header. */
public class Card {
    private final Context context;
    protected CardHeader header;
    protected boolean shadow = true;

    public Card(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context getContext() {
        return context;
    }

    /** Shows or hides the card's shadow. */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }
}
