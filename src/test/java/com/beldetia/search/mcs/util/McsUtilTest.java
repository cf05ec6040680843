/*
 * Tests of the MCS helpers: deriving SSS options from MCS options, turning a bond mapping into an
 * atom mapping, growing and pruning mappings, and the bond graph tools. Mapping arrays are indexed
 * by query bond or atom and hold the target index, or -1 when unmapped. The growing and pruning
 * helpers change the arrays in place and return whether they changed anything.
 */
package com.beldetia.search.mcs.util;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static com.beldetia.search.TestMolecules.ring;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.matchers.MatcherAggregateFactory;
import com.beldetia.search.mcs.matchers.RingMatcherFactory;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.List;

import org.junit.jupiter.api.Test;

class McsUtilTest {

    /**
     * Every matcher here uses the SSS options derived from the default MCS options.
     */
    private static Matcher matcher(Molecule query, Molecule target) {
        return new Matcher(query, target, McsSearchUtil.createCompatibleSssSearchOptions(McsSearchOptions.getDefault()));
    }

    @Test
    void compatibleSssOptionsCarryTheMatchingAndRingHandling() {
        McsSearchOptions keepRings = new McsSearchOptions.Builder().chargeMatching(true)
                .ringHandlingMode(RingHandlingMode.KEEP_RINGS).build();
        // Charge matching carries over while implicit H and query property matching are off, and
        // KEEP_RINGS brings a RingMatcherFactory as custom matching where the defaults bring none.
        SssSearchOptions options = McsSearchUtil.createCompatibleSssSearchOptions(keepRings);
        assertTrue(options.isChargeMatching());
        assertFalse(options.isImplicitHMatchingEnabled());
        assertFalse(options.isQueryPropertyMatching());
        assertTrue(options.getCustomMatching() instanceof RingMatcherFactory);
        assertNull(McsSearchUtil.createCompatibleSssSearchOptions(McsSearchOptions.getDefault()).getCustomMatching());
        // Combining KEEP_RINGS with a custom matcher of its own wraps both in a
        // MatcherAggregateFactory.
        McsSearchOptions custom = new McsSearchOptions.Builder(keepRings).customMatching(new RingMatcherFactory(3)).build();
        assertTrue(McsSearchUtil.createCompatibleSssSearchOptions(custom).getCustomMatching()
                instanceof MatcherAggregateFactory);
    }

    @Test
    void atomMappingFollowsTheBondMapping() {
        // query C0-C1-O2, target O0-C1-C2
        Molecule query = mol(new int[] {6, 6, 8}, 0, 1, 1, 1, 2, 1);
        Molecule target = mol(new int[] {8, 6, 6}, 0, 1, 1, 1, 2, 1);
        // Query bond C0-C1 maps to target C1-C2 and C1-O2 to O0-C1, so the shared C1 goes to C1,
        // C0 to C2 and O2 to O0, giving {2, 1, 0}.
        int[] bondMapping = {1, 0};
        assertArrayEquals(new int[] {2, 1, 0}, MappingUtil.createAtomMapping(matcher(query, target), bondMapping));
        // a lone bond is turned so that its atoms match
        Molecule co = mol(new int[] {6, 8}, 0, 1, 1);
        Molecule oc = mol(new int[] {8, 6}, 0, 1, 1);
        // C-O onto O-C: the pairing follows the elements, so atom 0 goes to 1 and atom 1 to 0.
        assertArrayEquals(new int[] {1, 0}, MappingUtil.createAtomMapping(matcher(co, oc), new int[] {0}));
    }

    @Test
    void expansionGrowsTheMappingOverMatchingNeighbours() {
        Molecule query = ring(6);
        Molecule target = ring(6);
        // Only bond 0 is mapped at first, and the expansion adds each neighbouring bond whose
        // atoms and bond match.
        int[] bondMapping = {0, -1, -1, -1, -1, -1};
        int[] atomMapping = MappingUtil.createAtomMapping(matcher(query, target), bondMapping);
        assertTrue(MappingUtil.expandSubstructure(matcher(query, target), atomMapping, bondMapping));
        // the ring is closed by the bond between two atoms mapped already
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, bondMapping);
        // A second call finds nothing to add and returns false, and arrays shorter than the
        // query's atom or bond count are refused.
        assertFalse(MappingUtil.expandSubstructure(matcher(query, target), atomMapping, bondMapping));
        assertThrows(IllegalArgumentException.class,
                () -> MappingUtil.expandSubstructure(matcher(query, target), new int[5], bondMapping));
        assertThrows(IllegalArgumentException.class,
                () -> MappingUtil.expandSubstructure(matcher(query, target), atomMapping, new int[5]));
    }

    @Test
    void smallFragmentsAreRemovedButNeverTheLargest() {
        // chain of 7: bonds 0 and 1 form one fragment, bonds 3 to 5 another
        Molecule query = chain(7);
        Matcher matcher = matcher(query, chain(7));
        int[] bondMapping = {0, 1, -1, 3, 4, 5};
        // Each query bond gets a fragment index: the first two bonds share 0, the last three share
        // 1, and the unmapped bond keeps -1.
        assertArrayEquals(new int[] {0, 0, -1, 1, 1, 1}, MappingUtil.findBondFragments(query, bondMapping));
        assertEquals(2, MappingUtil.countFragments(query, bondMapping));
        int[] atomMapping = {0, 1, 2, 3, 4, 5, 6};
        // The fragments have 2 and 3 bonds, so a minimum of 2 changes nothing. With 3 the two-bond
        // fragment goes, and atoms 0 to 2 lose their mapping because no mapped bond touches them
        // any more.
        assertFalse(MappingUtil.removeSmallExtraFragments(matcher, atomMapping, bondMapping, 2));
        assertTrue(MappingUtil.removeSmallExtraFragments(matcher, atomMapping, bondMapping, 3));
        assertArrayEquals(new int[] {-1, -1, -1, 3, 4, 5}, bondMapping);
        assertArrayEquals(new int[] {-1, -1, -1, 3, 4, 5, 6}, atomMapping);
        int[] single = {0, -1, -1, -1, -1, -1};
        // The only fragment is also the largest, so it stays even below the minimum size of 6.
        assertFalse(MappingUtil.removeSmallExtraFragments(matcher, atomMapping, single, 6));
        int[] two = {0, 1, -1, 3, 4, 5};
        // Keeps only the largest fragment, whatever its size.
        assertTrue(MappingUtil.removeAllExtraFragments(matcher, new int[7], two));
        assertArrayEquals(new int[] {-1, -1, -1, 3, 4, 5}, two);
    }

    @Test
    void brokenRingsAreRemoved() {
        Molecule query = ring(6);
        Matcher matcher = matcher(query, ring(6));
        int[] whole = {0, 1, 2, 3, 4, 5};
        // A fully mapped six-ring is whole, so nothing changes with ring size 8.
        assertFalse(MappingUtil.removeBrokenRings(matcher, new int[] {0, 1, 2, 3, 4, 5}, whole, 8));
        int[] broken = {0, 1, 2, 3, 4, -1};
        int[] atoms = {0, 1, 2, 3, 4, 5};
        // Leaving bond 5 unmapped breaks the ring, so all its bonds and atoms lose their mapping.
        assertTrue(MappingUtil.removeBrokenRings(matcher, atoms, broken, 8));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, broken);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, atoms);
        // a ring larger than the size taken into account is left as it is
        int[] large = {0, 1, 2, 3, 4, -1};
        assertFalse(MappingUtil.removeBrokenRings(matcher, new int[6], large, 5));
    }

    @Test
    void ringBondsAmongTheCandidates() {
        // a six-ring with a tail of one bond
        Molecule mol = ring(6);
        mol.add(new MolAtom(6));
        mol.add(new MolBond(mol.getAtom(0), mol.getAtom(6), 1));
        boolean[] all = {true, true, true, true, true, true, true};
        // Ring bonds are searched among the candidates only: with every bond a candidate, the six
        // ring bonds count and the tail bond does not.
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, false}, RingBondFinder.findRingBonds(mol, all));
        boolean[] open = {true, true, false, true, true, true, true};
        // Leaving bond 2 out of the candidates breaks the only cycle, so no bond counts as a ring
        // bond.
        assertArrayEquals(new boolean[7], RingBondFinder.findRingBonds(mol, open));
    }

    @Test
    void bondDistances() {
        Molecule mol = chain(4);
        mol.add(new MolAtom(6));
        mol.add(new MolAtom(6));
        mol.add(new MolBond(mol.getAtom(4), mol.getAtom(5), 1));
        int[][] distances = BondGraphUtil.getDistanceMatrix(mol, -1);
        // Distances are counted in bonds, 0 for the bond itself, and -1 for bond 3, which lies on
        // a separate piece.
        assertArrayEquals(new int[] {0, 1, 2, -1}, distances[0]);
        assertArrayEquals(new int[] {-1, -1, -1, 0}, distances[3]);
        // The neighbours of bond 1 are the bonds sharing an atom with it, bonds 0 and 2, in that
        // order.
        List<MolBond> neighbours = BondGraphUtil.getNeighboringBonds(mol.getBond(1));
        assertEquals(List.of(mol.getBond(0), mol.getBond(2)), neighbours);
    }
}
