/*
 * Tests of the max-clique MCS search through helpers that build a searcher, set its molecules and
 * run findMCS with a Matcher made from SSS options compatible with the searcher's options. The
 * cases cover the state and licence checks on instances from MaxCommonSubstructure.newInstance and
 * the toluene and phenol ring in every search mode. They then check how the connectivity, fragment
 * size, ring handling and custom matching options shape the result, along with the termination
 * causes, the random seed and the molecules that are refused.
 */
package com.beldetia.search.mcs.maxclique;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static com.beldetia.search.TestMolecules.phenol;
import static com.beldetia.search.TestMolecules.ring;
import static com.beldetia.search.TestMolecules.toluene;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import org.junit.jupiter.api.Test;

class MaxCliqueMcsTest {

    /** C-C-C-N and, one bond further on, O-O: the query has the two parts joined by one bond. */
    private static final Molecule SPLIT_QUERY = mol(new int[] {6, 6, 6, 7, 8, 8}, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1);
    /**
     * The same atoms as the query plus an atom of element 9 (index 6) placed between the N and the
     * first O, so the query's N-O bond has no counterpart and the common bonds fall into two
     * parts.
     */
    private static final Molecule SPLIT_TARGET = mol(new int[] {6, 6, 6, 7, 8, 8, 9},
            0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 6, 1, 6, 4, 1, 4, 5, 1);

    /**
     * Builds the searcher and sets its molecules but leaves the search to find, so a test can set
     * the mode, seed or time limit in between.
     */
    private static MaxCliqueMcs mcs(Molecule query, Molecule target, McsSearchOptions options) {
        MaxCliqueMcs mcs = new MaxCliqueMcs(options);
        mcs.setMolecules(query, target);
        return mcs;
    }

    /**
     * Reads the query and target back from the searcher so the Matcher works on exactly the
     * molecules it holds.
     */
    private static McsSearchResult find(MaxCliqueMcs mcs) {
        McsSearchOptions options = mcs.getSearchOptions();
        return mcs.findMCS(new Matcher(mcs.getQuery(), mcs.getTarget(),
                McsSearchUtil.createCompatibleSssSearchOptions(options)));
    }

    private static McsSearchResult find(Molecule query, Molecule target, McsSearchOptions options) {
        return find(mcs(query, target, options));
    }

    @Test
    void newInstanceIsRefusedByTheLicenceCheck() {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance();
        assertTrue(mcs instanceof MaxCliqueMcs);
        // Before molecules are set, the state check fails first with IllegalStateException, and
        // only after setMolecules does the licence check fail with LicenseException.
        assertThrows(IllegalStateException.class, mcs::hasNextResult);
        mcs.setMolecules(toluene(), phenol());
        assertFalse(mcs.isLicensed());
        assertThrows(LicenseException.class, mcs::hasNextResult);
        assertThrows(LicenseException.class, mcs::nextResult);
        McsSearchOptions options = new McsSearchOptions.Builder().connectedMode(true).build();
        // newInstance with options keeps the very options object it was given.
        assertSame(options, MaxCommonSubstructure.newInstance(options).getSearchOptions());
    }

    @Test
    void findsTheBenzeneRingOfTolueneAndPhenol() {
        for (SearchMode mode : SearchMode.values()) {
            MaxCliqueMcs mcs = mcs(toluene(), phenol(), McsSearchOptions.getDefault());
            mcs.setSearchMode(mode);
            McsSearchResult result = find(mcs);
            // The ring gives six bonds, atoms 0 to 5 map onto the same indices and the seventh
            // query atom stays unmapped, reached as OPTIMAL in every mode.
            assertEquals(6, result.getBondCount());
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, -1}, result.getAtomMapping());
            assertEquals(TerminationCause.OPTIMAL, mcs.getTerminationCause());
        }
    }

    @Test
    void fragmentsAreKeptByTheOptions() {
        // The default search keeps both parts, C-C-C-N (3 bonds) and O-O (1 bond): 4 bonds in 2
        // fragments.
        McsSearchResult split = find(SPLIT_QUERY, SPLIT_TARGET, McsSearchOptions.getDefault());
        assertEquals(4, split.getBondCount());
        assertEquals(2, split.getFragmentCount());
        McsSearchResult connected = find(SPLIT_QUERY, SPLIT_TARGET,
                new McsSearchOptions.Builder().connectedMode(true).build());
        // Connected mode keeps only the three-bond part.
        assertEquals(3, connected.getBondCount());
        assertEquals(1, connected.getFragmentCount());
        // A minimum fragment size of 2 drops the one-bond O-O part, leaving query bonds 3 and 4
        // unmapped.
        McsSearchResult large = find(SPLIT_QUERY, SPLIT_TARGET, new McsSearchOptions.Builder().minFragmentSize(2).build());
        assertArrayEquals(new int[] {0, 1, 2, -1, -1}, large.getBondMapping());
    }

    @Test
    void keepRingsMatchesRingBondsWithRingBondsOfTheGivenSize() {
        // Without ring handling, the six-ring and the six-atom chain share five bonds, the ring
        // opened at one bond.
        assertEquals(5, find(ring(6), chain(6), McsSearchOptions.getDefault()).getBondCount());
        McsSearchOptions keepRings = new McsSearchOptions.Builder().ringHandlingMode(RingHandlingMode.KEEP_RINGS).build();
        // KEEP_RINGS pairs ring bonds only with ring bonds, and the chain has none, so nothing
        // maps, while two six-rings share all six bonds.
        assertEquals(0, find(ring(6), chain(6), keepRings).getBondCount());
        assertEquals(6, find(ring(6), ring(6), keepRings).getBondCount());
        // a six-ring is no ring when only rings of five are considered
        McsSearchOptions smallRings = new McsSearchOptions.Builder(keepRings).maxConsideredRingSize(5).build();
        assertEquals(5, find(ring(6), chain(6), smallRings).getBondCount());
    }

    @Test
    void terminationCauses() {
        MaxCliqueMcs fast = mcs(SPLIT_QUERY, SPLIT_TARGET, new McsSearchOptions.Builder().connectedMode(true).build());
        fast.setSearchMode(SearchMode.FAST);
        find(fast);
        // In FAST mode with connected mode on the split pair, the search ends as FINISHED rather
        // than OPTIMAL.
        assertEquals(TerminationCause.FINISHED, fast.getTerminationCause());
        // a long chain against two shorter ones: the connected result stays below the bound
        Molecule twoChains = chain(25);
        // Removing bond 12 of the 25-atom chain leaves pieces of 12 and 11 bonds, so a connected
        // result has at most 12 of the query's 19 bonds, and the limit of 1 ends the search.
        twoChains.removeBond(12);
        MaxCliqueMcs limited = mcs(chain(20), twoChains, new McsSearchOptions.Builder().connectedMode(true).build());
        limited.setTimeLimit(1);
        find(limited);
        assertEquals(TerminationCause.TIME_LIMIT, limited.getTerminationCause());
    }

    @Test
    void customMatchingRestrictsTheResult() {
        McsSearchOptions options = new McsSearchOptions.Builder().customMatching((q, t) -> new CustomMatcher() {
            @Override
            public boolean match(MolAtom qa, MolAtom ta) {
                // Target atoms with three or more bonds are refused, which drops phenol's
                // substituted ring carbon and leaves four ring bonds in a row, with query atom 0
                // unmapped.
                return ta.getBondCount() < 3;
            }

            @Override
            public boolean match(MolBond qb, MolBond tb) {
                return true;
            }
        }).build();
        McsSearchResult result = find(toluene(), phenol(), options);
        assertEquals(4, result.getBondCount());
        assertEquals(-1, result.getAtomMapping()[0]);
    }

    @Test
    void randomSeedIsHandedToTheSearch() {
        // A three-atom chain fits a six-ring equally well at many positions, so the seed picks
        // where query atom 0 lands, and seeds 1 and 3 pick different atoms.
        MaxCliqueMcs first = mcs(chain(3), ring(6), McsSearchOptions.getDefault());
        first.setRandomSeed(1);
        MaxCliqueMcs second = mcs(chain(3), ring(6), McsSearchOptions.getDefault());
        second.setRandomSeed(3);
        assertNotEquals(find(first).getAtomMapping()[0], find(second).getAtomMapping()[0]);
    }

    @Test
    void moleculesAreChecked() {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance();
        // A null query or target is refused at once, before any molecules are set.
        assertThrows(IllegalArgumentException.class, () -> mcs.setQuery(null));
        assertThrows(IllegalArgumentException.class, () -> mcs.setTarget(null));
        Molecule listAtom = mol(new int[] {128});
        listAtom.getAtom(0).setList(new int[] {7, 8});
        // A target holding an atom list, or a bond of type 0, is refused unless the matching
        // option makes such features plain, as exactQueryAtomMatching does for the list on the
        // last line.
        assertThrows(IllegalArgumentException.class, () -> mcs.setTarget(listAtom));
        assertThrows(IllegalArgumentException.class, () -> mcs.setTarget(mol(new int[] {6, 6}, 0, 1, 0)));
        McsSearchOptions exact = new McsSearchOptions.Builder().exactQueryAtomMatching(true).build();
        MaxCommonSubstructure.newInstance(exact).setTarget(listAtom);
    }
}
