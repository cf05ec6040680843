/*
 * Caches a target molecule's atom count, bond count and connection table, read once at
 * construction into final fields.
 */
package com.beldetia.search.sss;

import beldetia.struc.Molecule;

/**
 * Stores target molecule specific helper data.
 */
final class SearchTargetData {
    final int atomCount;
    final int bondCount;
    final int[][] ctab;

    SearchTargetData(Molecule target) {
        // Counts are copied as ints, so later edits to the target leave them unchanged.
        this.atomCount = target.getAtomCount();
        this.bondCount = target.getBondCount();
        this.ctab = target.getCtab();
    }
}
