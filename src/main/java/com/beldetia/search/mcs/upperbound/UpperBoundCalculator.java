package com.beldetia.search.mcs.upperbound;

import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;

/**
 * Calculates an upper bound of the bond count of the maximum common substructure.
 */
public interface UpperBoundCalculator {

    /**
     * Calculates an upper bound of the MCS bond count of the two molecules
     * @param query query molecule
     * @param target target molecule
     * @param options MCS search options
     * @return the upper bound of the bond count
     * @throws IllegalArgumentException if the target has query features
     */
    int calculate(Molecule query, Molecule target, McsSearchOptions options);
}
