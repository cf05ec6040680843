/*
 * Combines several matchers into one that accepts an atom or bond pair only when every wrapped
 * matcher accepts it, checking them in array order.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.search.CustomMatcher;

public final class MatcherAggregate implements CustomMatcher {

    private final CustomMatcher[] matchers;

    public MatcherAggregate(CustomMatcher[] matchers) {
        this.matchers = matchers.clone();
    }

    @Override
    public boolean match(MolAtom qAtom, MolAtom tAtom) {
        // Stops at the first matcher that rejects, so later matchers are not called; an empty
        // array accepts every pair.
        for (CustomMatcher matcher : matchers) {
            if (!matcher.match(qAtom, tAtom)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean match(MolBond qBond, MolBond tBond) {
        for (CustomMatcher matcher : matchers) {
            if (!matcher.match(qBond, tBond)) {
                return false;
            }
        }
        return true;
    }
}
