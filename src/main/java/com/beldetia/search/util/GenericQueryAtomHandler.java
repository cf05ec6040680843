package com.beldetia.search.util;

/**
 * Resolves generic query atoms from their symbols.
 */
public final class GenericQueryAtomHandler {

    private GenericQueryAtomHandler() { }

    /**
     * Returns the generic query atom having the symbol
     * @param symbol symbol of the atom
     * @return the generic query atom, or null for an unknown symbol
     */
    public static GenericQueryAtom fromSymbol(final String symbol) {
        for (final GenericQueryAtom qa : GenericQueryAtom.values()) {
            if (qa.name().equals(symbol)) {
                return qa;
            }
        }
        return null;
    }
}
