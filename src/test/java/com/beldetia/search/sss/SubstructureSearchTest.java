/*
 * Tests for SubstructureSearch that build small query and target molecules and check the hits it
 * reports. Most tests go through two helpers that run a fresh search and collect every hit; a few
 * drive one search object by hand to check its call order, iteration state and fixed atom pairs. A
 * hit array holds, at each query atom index, the index of the target atom that query atom lands
 * on.
 */
package com.beldetia.search.sss;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static com.beldetia.search.TestMolecules.toluene;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.List;

import org.junit.jupiter.api.Test;

class SubstructureSearchTest {

    /**
     * Builds a new search for each call, so no fixed pairs or iteration state carry over between
     * assertions.
     */
    private static List<int[]> hits(Molecule query, Molecule target, SssSearchOptions options) {
        SubstructureSearch search = new SubstructureSearch(options);
        search.setMolecules(query, target);
        return search.findAllHits();
    }

    private static int hitCount(Molecule query, Molecule target) {
        return hits(query, target, SssSearchOptions.getDefault()).size();
    }

    @Test
    void findsEachSingleCarbonCarbonBondOfTolueneOnce() {
        Molecule toluene = toluene();
        SubstructureSearch search = new SubstructureSearch();
        search.setQuery(chain(2));
        search.setTarget(toluene);
        int count = 0;
        while (search.hasNextHit()) {
            int[] hit = search.nextHit();
            // Type 1 is a single bond, so every reported pair of target atoms must be joined by a
            // single bond.
            assertEquals(1, toluene.getAtom(hit[0]).getBondTo(toluene.getAtom(hit[1])).getType());
            count++;
        }
        // three single ring bonds and the methyl bond
        assertEquals(4, count);
    }

    @Test
    void hitGivesTheTargetAtomOfEachQueryAtom() {
        // C-O query in C-C-O: the oxygen must land on atom 2 whatever the search order
        List<int[]> found = hits(mol(new int[] {6, 8}, 0, 1, 1), mol(new int[] {6, 6, 8}, 0, 1, 1, 1, 2, 1),
                SssSearchOptions.getDefault());
        assertEquals(1, found.size());
        // Query carbon 0 lands on target carbon 1, next to the oxygen, and query oxygen 1 lands on
        // target atom 2.
        assertArrayEquals(new int[] {1, 2}, found.get(0));
    }

    @Test
    void orderSensitiveSearchKeepsHitsOverTheSameAtoms() {
        // By default the two mappings {0,1} and {1,0} cover the same atoms, so they count as one
        // hit; the order-sensitive search reports both.
        assertEquals(1, hitCount(chain(2), chain(2)));
        SssSearchOptions ordered = new SssSearchOptions.Builder().orderSensitive(true).build();
        assertEquals(2, hits(chain(2), chain(2), ordered).size());
    }

    @Test
    void queryHydrogensMatchImplicitHydrogens() {
        Molecule methyl = mol(new int[] {6, 1, 1, 1}, 0, 1, 1, 0, 2, 1, 0, 3, 1);
        Molecule methane = mol(new int[] {6, 1, 1, 1, 1}, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1);
        // Each ethane carbon has one bond and valence 4, so 4 - 1 = 3 implicit hydrogens, and the
        // query matches once on each carbon.
        assertEquals(2, hitCount(methyl, chain(2)));
        // a carbon of ethane has three hydrogens, not four
        assertEquals(0, hitCount(methane, chain(2)));
        assertEquals(1, hitCount(methane, chain(1)));
        // the OH of methanol, but no OH in an ether
        Molecule hydroxyl = mol(new int[] {8, 1}, 0, 1, 1);
        assertEquals(1, hitCount(hydroxyl, mol(new int[] {6, 8}, 0, 1, 1)));
        // The ether oxygen has two single bonds and valence 2, leaving 0 implicit hydrogens for
        // the query hydrogen.
        assertEquals(0, hitCount(hydroxyl, mol(new int[] {6, 8, 6}, 0, 1, 1, 1, 2, 1)));
        SssSearchOptions noImplicitH = new SssSearchOptions.Builder().implicitHMatchingEnabled(false).build();
        // The methanol oxygen has no explicit hydrogen, so with implicit matching off the query
        // hydrogen finds no atom.
        assertEquals(0, hits(hydroxyl, mol(new int[] {6, 8}, 0, 1, 1), noImplicitH).size());
    }

    @Test
    void disconnectedAndEmptyQueries() {
        assertEquals(2, hitCount(mol(new int[] {6, 8}), mol(new int[] {6, 6, 8}, 0, 1, 1, 1, 2, 1)));
        List<int[]> empty = hits(new Molecule(), chain(1), SssSearchOptions.getDefault());
        // An empty query gives a single hit of length zero, not an empty list.
        assertEquals(1, empty.size());
        assertEquals(0, empty.get(0).length);
        assertEquals(0, hitCount(chain(3), chain(2)));
    }

    @Test
    void findAllHitsStartsOverAfterHasNextHit() {
        SubstructureSearch search = new SubstructureSearch();
        search.setMolecules(chain(2), chain(3));
        assertTrue(search.hasNextHit());
        // Two hits shows that findAllHits restarts rather than continuing from the hit that
        // hasNextHit already looked at; the iteration is then used up.
        assertEquals(2, search.findAllHits().size());
        assertFalse(search.hasNextHit());
    }

    @Test
    void searchErrorPaths() {
        SubstructureSearch search = new SubstructureSearch();
        assertThrows(IllegalArgumentException.class, () -> search.setQuery(null));
        assertThrows(IllegalArgumentException.class, () -> search.setTarget(null));
        search.setQuery(chain(2));
        // Searching needs both a query and a target to be set.
        assertThrows(IllegalStateException.class, search::hasNextHit);
        search.setTarget(chain(2));
        search.nextHit();
        // Ethane in ethane has one hit, so a second nextHit call finds no hit left and throws.
        assertThrows(IllegalStateException.class, search::nextHit);
    }

    @Test
    void fixedMatchRestrictsTheHits() {
        SubstructureSearch search = new SubstructureSearch();
        search.setMolecules(chain(2), chain(3));
        search.setFixedMatch(0, 2);
        List<int[]> found = search.findAllHits();
        assertEquals(1, found.size());
        // Query atom 0 is pinned to target atom 2, which leaves only target atom 1 for query atom
        // 1.
        assertArrayEquals(new int[] {2, 1}, found.get(0));
        // both query atoms on one target atom: no hit
        search.setFixedMatch(1, 2);
        assertEquals(0, search.findAllHits().size());
        // a new target drops the fixed pairs
        search.setTarget(chain(3));
        assertEquals(2, search.findAllHits().size());
    }

    @Test
    void fixedMatchErrorPaths() {
        SubstructureSearch search = new SubstructureSearch();
        search.setQuery(chain(2));
        // A fixed pair needs a target to be set first.
        assertThrows(IllegalStateException.class, () -> search.setFixedMatch(0, 0));
        search.setTarget(chain(3));
        // Both indices are range-checked: query index 2 is past a two-atom query, and target index
        // 3 is past a three-atom target.
        assertThrows(IllegalArgumentException.class, () -> search.setFixedMatch(2, 0));
        assertThrows(IllegalArgumentException.class, () -> search.setFixedMatch(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> search.setFixedMatch(0, 3));
    }

    @Test
    void reactionRolesMustMatch() {
        RxnMolecule query = new RxnMolecule();
        query.addReactant(mol(new int[] {6, 8}, 0, 1, 1));
        RxnMolecule productSide = new RxnMolecule();
        productSide.addReactant(chain(2));
        productSide.addProduct(mol(new int[] {6, 8}, 0, 1, 1));
        RxnMolecule reactantSide = new RxnMolecule();
        reactantSide.addReactant(mol(new int[] {6, 8}, 0, 1, 1));
        assertEquals(0, hitCount(query, productSide));
        assertEquals(1, hitCount(query, reactantSide));
        // a plain molecule query takes no roles into account
        List<int[]> found = hits(mol(new int[] {6, 8}, 0, 1, 1), productSide, SssSearchOptions.getDefault());
        assertEquals(1, found.size());
        // Reaction atom indices run over all components, so chain(2) takes 0 and 1, and the
        // product's carbon and oxygen take 2 and 3.
        assertArrayEquals(new int[] {2, 3}, found.get(0));
    }
}
