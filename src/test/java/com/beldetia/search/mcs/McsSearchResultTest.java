/*
 * Checks McsSearchResult on one fixed result: three query atoms mapped onto the C-N-C part of a
 * four-atom target, with two matched bonds. The tests read back the mappings and counts, the
 * matched atoms and bonds, and the matched part as a separate molecule. They also check the
 * bond-based similarity, and an empty result for the zero case.
 */
package com.beldetia.search.mcs;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import java.util.List;

import org.junit.jupiter.api.Test;

class McsSearchResultTest {

    // target C0-N1-C2-O3; query atoms 0, 1, 2 on target atoms 2, 1, 0, query bond 0 on target bond 1
    private static final Molecule TARGET = mol(new int[] {6, 7, 6, 8}, 0, 1, 1, 1, 2, 1, 2, 3, 1);

    private static McsSearchResult result() {
        // Both arrays have one entry per target atom and bond, four and three, with -1 marking an
        // unmatched one.
        return new McsSearchResult(TARGET, new int[] {2, 1, 0, -1}, new int[] {1, 0, -1}, 1);
    }

    @Test
    void mappingsTheirReversesAndCounts() {
        McsSearchResult result = result();
        assertArrayEquals(new int[] {2, 1, 0, -1}, result.getAtomMapping());
        assertArrayEquals(new int[] {2, 1, 0, -1}, result.getAtomReverseMapping());
        assertArrayEquals(new int[] {1, 0, -1}, result.getBondReverseMapping());
        assertEquals(3, result.getAtomCount());
        // Counts come from the non-negative entries: three atoms (2, 1, 0) and two bonds (1, 0).
        assertEquals(2, result.getBondCount());
        assertEquals(1, result.getFragmentCount());
        assertFalse(result.isEmpty());
    }

    @Test
    void matchedAtomsAndBondsWalkTheTarget() {
        McsSearchResult result = result();
        // Lists run in target order: target atoms 0, 1, 2 carry query atoms 2, 1, 0, and target
        // bonds 0, 1 carry query bonds 1, 0.
        assertEquals(List.of(2, 1, 0), result.getMatchedQueryAtoms());
        assertEquals(List.of(0, 1, 2), result.getMatchedTargetAtoms());
        assertEquals(List.of(1, 0), result.getMatchedQueryBonds());
        assertEquals(List.of(0, 1), result.getMatchedTargetBonds());
    }

    @Test
    void asMoleculeIsTheMatchedPartOfTheTarget() {
        // The part holds the three matched atoms and their two bonds, with N at index 1 joined to
        // both carbons; TARGET keeping four atoms shows a new molecule is built.
        Molecule part = result().getAsMolecule();
        assertEquals(3, part.getAtomCount());
        assertEquals(2, part.getBondCount());
        assertEquals(7, part.getAtom(1).getAtno());
        assertEquals(2, part.getAtom(1).getBondCount());
        assertEquals(4, TARGET.getAtomCount());
    }

    @Test
    void similarityIsTheJaccardIndexOfTheBonds() {
        // 3 query bonds, 3 target bonds, 2 common: 2 / 4
        assertEquals(0.5f, result().getSimilarity(), 1e-6);
        // Here the dissimilarity is 1 minus the similarity, 1 - 0.5.
        assertEquals(0.5f, result().getDissimilarity(), 1e-6);
        // chain(1) is a lone carbon with no bonds, so the bond array is empty and the single atom
        // stays unmatched.
        McsSearchResult none = new McsSearchResult(chain(1), new int[] {-1}, new int[0], 0);
        assertTrue(none.isEmpty());
        assertEquals(0f, none.getSimilarity());
        assertEquals(1f, none.getDissimilarity());
    }
}
