package com.ironsource.mobilcore;

import java.util.ArrayList;

/**
 * A list made with room for a given number of entries.
 */
class PreSizedList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 4523087469150307131L;

    PreSizedList(final int initialSize) {
        super(initialSize);
    }
}
