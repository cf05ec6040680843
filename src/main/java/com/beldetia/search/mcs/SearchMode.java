package com.beldetia.search.mcs;

/**
 * How thoroughly an MCS search explores.
 */
public enum SearchMode {
    /** Quick search with a narrow exploration */
    FAST,
    /** Default search */
    NORMAL
}
