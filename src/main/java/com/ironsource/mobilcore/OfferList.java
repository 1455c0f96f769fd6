package com.ironsource.mobilcore;

public final class OfferList extends PreSizedList {
    /**
     * Instantiates a new offer list with default list size
     */
    public OfferList() {
        this(12);
    }

    /**
     * Instantiates a new offer list size.
     *
     * @param initialSize the initial size
     */
    private OfferList(final int initialSize) {
        super(initialSize);
    }

    private static final long serialVersionUID = -2701480536780139938L;
}
