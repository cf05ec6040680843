/*
 * Stand-in for the maker's outside toolkit, which can't be had: a three-valued boolean.
 */
package beldetia.common.util;

/**
 * A boolean that may also be unknown.
 */
public enum TernaryBoolean {
    TRUE,
    FALSE,
    UNKNOWN
}
