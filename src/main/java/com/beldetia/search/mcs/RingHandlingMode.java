package com.beldetia.search.mcs;

/**
 * How an MCS search treats rings.
 */
public enum RingHandlingMode {
    /** Rings get no special treatment */
    IGNORE,
    /** Ring bonds match only ring bonds, and broken rings are left out of the result */
    KEEP_RINGS
}
