package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** Stand-in for cardslib's CardWithList: a card whose rows come from a list of objects. */
public abstract class CardWithList extends Card {
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** Binds one row's object to its inflated row layout. */
    public abstract View setupChildView(ListObject object, View view);

    public abstract int getChildLayoutId();

    /** Builds the header, the card and the rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<ListObject> getChildren() {
        return children;
    }

    public boolean hasShadow() {
        return shadow;
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * The parent card is ignored in this stub, unlike cardslib's DefaultListObject, which
         * keeps it as the row's parent card.
         */
        public DefaultListObject(Card parent) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
