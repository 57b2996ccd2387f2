/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api.query;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The field ids a query returns, written as QuickBase expects them: 3, 6 and 7 give "3.6.7".
 */
public class CList {

    private final int[] fids;

    public CList(int... fids) {
        this.fids = fids;
    }

    @Override
    public String toString() {
        return Arrays.stream(fids).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
