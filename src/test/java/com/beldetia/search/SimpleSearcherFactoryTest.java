/*
 * Exercises the searchers made by SimpleSearcherFactory through the SimpleSearcher interface. It
 * covers aromatized and plain searches for aromatic benzene in Kekulé toluene, fixed atom pairs
 * from addMatch, a searcher built from another, and the refusal of any search type but 2. Each
 * test sets a query and a target, then calls findNextHit until it returns null.
 */
package com.beldetia.search;

import static com.beldetia.search.TestMolecules.aromaticBenzene;
import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.toluene;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.search.AromatizationMethod;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SimpleSearcherFactoryTest {

    @Test
    void aromatizedSearcherFindsAromaticBenzeneInKekuleToluene() throws Exception {
        Molecule toluene = toluene();
        // Filled with -1 so the copied hit stands apart from untouched entries; only the first six
        // slots, one per query atom, are written.
        int[] indices = new int[toluene.getAtomCount()];
        Arrays.fill(indices, -1);
        SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL);
        searcher.setQuery(aromaticBenzene());
        searcher.setTarget(toluene, indices);
        SearchHit hit = searcher.findNextHit();
        assertNotNull(hit);
        int[] ring = hit.getAtomMapping();
        // Sorted because the atom order of a hit depends on the search; any hit must cover exactly
        // ring carbons 0 to 5 and leave out the methyl carbon 6.
        Arrays.sort(ring);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, ring);
        // The searcher copies each hit's mapping into the array passed with setTarget.
        assertArrayEquals(hit.getAtomMapping(), Arrays.copyOf(indices, 6));
        assertNull(searcher.findNextHit());
        // the caller's target keeps its Kekulé bonds
        assertEquals(2, toluene.getBond(0).getType());

        SimpleSearcher plain = SimpleSearcherFactory.createSearcherWithoutAromatization();
        plain.setQuery(aromaticBenzene());
        plain.setTarget(toluene());
        // Without aromatization the aromatic query bonds meet only Kekulé single and double bonds,
        // so no hit is found.
        assertNull(plain.findNextHit());
    }

    @Test
    void addMatchRestrictsTheHits() throws Exception {
        SimpleSearcher searcher = SimpleSearcherFactory.createSearcherWithoutAromatization(new MolSearchOptions(2));
        searcher.setQuery(chain(2));
        searcher.setTarget(chain(3));
        // Pins query atom 0 to target atom 2, an end of the three-carbon chain, which leaves query
        // atom 1 only target atom 1.
        searcher.addMatch(0, 2);
        assertArrayEquals(new int[] {2, 1}, searcher.findNextHit().getAtomMapping());
        assertNull(searcher.findNextHit());
        // a new target drops the pair
        searcher.setTarget(chain(3));
        assertNotNull(searcher.findNextHit());
        assertNotNull(searcher.findNextHit());
        assertNull(searcher.findNextHit());
    }

    @Test
    void searcherMadeFromAnotherKeepsItsMoleculesAndAromatization() throws Exception {
        SimpleSearcher first = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.BASIC,
                new MolSearchOptions(2));
        first.setQuery(aromaticBenzene());
        first.setTarget(toluene());
        // Built from first, it takes first's transformer as well as its query and target, so it
        // still aromatizes and finds the ring that a plain searcher misses.
        SimpleSearcher second = SimpleSearcherFactory.createSearcherWithoutAromatization(first, new MolSearchOptions(2));
        assertNotNull(second.findNextHit());
    }

    @Test
    void onlySubstructureSearchIsOffered() {
        // Type 1 fails the substructure-only check when the searcher is created.
        assertThrows(IllegalArgumentException.class,
                () -> SimpleSearcherFactory.createSearcherWithoutAromatization(new MolSearchOptions(1)));
    }
}
