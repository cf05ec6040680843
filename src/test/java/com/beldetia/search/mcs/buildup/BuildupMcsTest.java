/*
 * Tests of the build-up MCS search, each run through find, which sets the molecules and then
 * searches with a Matcher built from SSS options derived from the searcher's own MCS options. The
 * cases check the toluene and phenol bond mapping in every search mode and the termination cause
 * reported. They also check that connected mode drops a second fragment and that the topology
 * constraint limits how far the distances between mapped bonds may differ.
 */
package com.beldetia.search.mcs.buildup;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static com.beldetia.search.TestMolecules.phenol;
import static com.beldetia.search.TestMolecules.toluene;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import org.junit.jupiter.api.Test;

class BuildupMcsTest {

    /**
     * setMolecules comes first because the Matcher is built for the same query and target, and the
     * SSS options are derived from the searcher's current options so that the matcher follows
     * them.
     */
    private static McsSearchResult find(BuildupMcs mcs, Molecule query, Molecule target) {
        mcs.setMolecules(query, target);
        return mcs.findMCS(new Matcher(query, target,
                McsSearchUtil.createCompatibleSssSearchOptions(mcs.getSearchOptions())));
    }

    @Test
    void findsTheBenzeneRingOfTolueneAndPhenol() {
        for (SearchMode mode : SearchMode.values()) {
            BuildupMcs mcs = new BuildupMcs(McsSearchOptions.getDefault());
            mcs.setSearchMode(mode);
            McsSearchResult result = find(mcs, toluene(), phenol());
            // Query bond i maps to target bond i for the six ring bonds, and -1 marks the seventh
            // query bond as unmapped.
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, -1}, result.getBondMapping());
            // the methyl bond stays unmapped, so no mapping of all seven bonds was reached
            assertEquals(TerminationCause.FINISHED, mcs.getTerminationCause());
        }
    }

    @Test
    void terminationCauses() {
        BuildupMcs mcs = new BuildupMcs(McsSearchOptions.getDefault());
        // Propane against butane: both bonds of the three-atom query are mapped, so the result is
        // as large as the query can give and the cause is OPTIMAL.
        assertEquals(2, find(mcs, chain(3), chain(4)).getBondCount());
        assertEquals(TerminationCause.OPTIMAL, mcs.getTerminationCause());
        // The limit stays set on the reused instance, and a limit of zero makes the same search
        // end with TIME_LIMIT instead.
        mcs.setTimeLimit(0);
        find(mcs, chain(3), chain(4));
        assertEquals(TerminationCause.TIME_LIMIT, mcs.getTerminationCause());
    }

    @Test
    void connectedModeKeepsOneFragment() {
        // The target puts an atom of element 9 (index 6) between the N and the first O, so the
        // query's N-O bond has no partner. The default search maps C-C-C-N (3 bonds) plus O-O (1
        // bond) for 4, while connected mode keeps only the three-bond part.
        Molecule query = mol(new int[] {6, 6, 6, 7, 8, 8}, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1);
        Molecule target = mol(new int[] {6, 6, 6, 7, 8, 8, 9}, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 6, 1, 6, 4, 1, 4, 5, 1);
        assertEquals(4, find(new BuildupMcs(McsSearchOptions.getDefault()), query, target).getBondCount());
        McsSearchOptions connected = new McsSearchOptions.Builder().connectedMode(true).build();
        assertEquals(3, find(new BuildupMcs(connected), query, target).getBondCount());
    }

    @Test
    void topologyConstraintBoundsTheDistanceDifference() {
        // the two C-C bonds of the target are four bonds apart, in pentane at most three
        Molecule target = mol(new int[] {6, 6, 7, 8, 6, 6}, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1);
        BuildupMcs mcs = new BuildupMcs(McsSearchOptions.getDefault());
        // Pentane places its bonds at most three apart against four in the target, a difference of
        // one. Unconstrained or with a constraint of 1 both C-C bonds map, and with 0 only one
        // bond does.
        assertEquals(2, find(mcs, chain(5), target).getBondCount());
        mcs.setTopologyConstraint(1);
        assertEquals(2, find(mcs, chain(5), target).getBondCount());
        mcs.setTopologyConstraint(0);
        assertEquals(1, find(mcs, chain(5), target).getBondCount());
    }
}
