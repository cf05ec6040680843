package com.beldetia.search.mcs;

/**
 * Why an MCS search stopped.
 */
public enum TerminationCause {
    /** The result reached the upper bound, no larger one exists */
    OPTIMAL,
    /** The search ran out of steps or options */
    FINISHED,
    /** The time limit ran out */
    TIME_LIMIT
}
