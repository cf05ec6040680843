/*
 * Decides whether a query atom or bond may match a target one.
 */
package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public interface CustomMatcher {
    boolean match(MolAtom q, MolAtom t);
    boolean match(MolBond q, MolBond t);
}
