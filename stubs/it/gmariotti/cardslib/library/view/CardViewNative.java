package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/**
 * Stand-in for cardslib's CardViewNative: lays out a CardWithList as its header's layout over one
 * row layout per child; a tap on a row goes to that row's listener.
 */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        CardWithList list = (CardWithList) card;
        setElevation(list.hasShadow() ? 4 * getResources().getDisplayMetrics().density : 0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (list.getCardHeader() != null) {
            View header = inflater.inflate(list.getCardHeader().getLayoutId(), this, false);
            list.getCardHeader().setupInnerViewElements(header);
            addView(header);
        }
        for (final CardWithList.ListObject child : list.getChildren()) {
            View row = list.setupChildView(child, inflater.inflate(list.getChildLayoutId(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (child.getOnItemClickListener() != null) {
                        child.getOnItemClickListener().onItemClick(child);
                    }
                }
            });
            addView(row);
        }
    }

    /** Shows a new card in place of the old one. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
