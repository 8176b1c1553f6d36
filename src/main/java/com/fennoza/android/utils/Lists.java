package com.fennoza.android.utils;

import java.util.ArrayList;

/**
 * Helpers for building lists.
 */
public class Lists {

    /**
     * Creates an empty, mutable {@code ArrayList}.
     */
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
