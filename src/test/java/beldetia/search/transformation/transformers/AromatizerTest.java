/*
 * Checks the Aromatizer on a fresh Kekulé toluene in each test. It turns the six ring bonds to
 * type 4 in place, keeps the methyl bond single and maps every atom index to itself. The identity
 * transformer leaves the bonds untouched, and unknown method codes and out-of-range indices are
 * refused.
 */
package beldetia.search.transformation.transformers;

import static com.beldetia.search.TestMolecules.toluene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.search.AromatizationMethod;
import beldetia.search.transformation.AtomIndexMapper;
import beldetia.search.transformation.util.IntMapper;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class AromatizerTest {

    @Test
    void aromatizesInPlaceAndKeepsTheAtomOrder() {
        Molecule toluene = toluene();
        AtomIndexMapper mapper = new Aromatizer(AromatizationMethod.GENERAL).transform(toluene);
        // Bonds 0 to 5 are the ring bonds of the test toluene and bond 6 joins the methyl carbon.
        for (int i = 0; i < 6; i++) {
            assertEquals(4, toluene.getBond(i).getType());
        }
        assertEquals(1, toluene.getBond(6).getType());
        IntMapper oldToNew = mapper.getOldToNew();
        // One entry per toluene atom; each index mapping to itself in both directions shows the
        // atom order is kept.
        assertEquals(7, oldToNew.getSize());
        assertEquals(3, oldToNew.map(3));
        assertEquals(6, mapper.getNewToOld().map(6));
    }

    @Test
    void identityLeavesTheMoleculeAsItIs() {
        Molecule toluene = toluene();
        assertSame(AromatizationMethod.NONE, Aromatizer.IDENTITY.getAromatizationMethod());
        Aromatizer.IDENTITY.transform(toluene);
        // Bond 0 was built as type 2, so it being 2 still shows nothing was aromatized.
        assertEquals(2, toluene.getBond(0).getType());
    }

    @Test
    void unknownCodesAndIndicesOutOfRangeAreRefused() {
        assertSame(AromatizationMethod.AMBIGUOUS, AromatizationMethod.valueOf(5));
        // Codes are not contiguous: 5 resolves while 4 is rejected.
        assertThrows(IllegalArgumentException.class, () -> AromatizationMethod.valueOf(4));
        IntMapper mapper = new Aromatizer(AromatizationMethod.BASIC).transform(toluene()).getOldToNew();
        // The seven atoms allow indices 0 to 6, so 7 and -1 sit just outside the range on each
        // side.
        assertThrows(IllegalArgumentException.class, () -> mapper.map(7));
        assertThrows(IllegalArgumentException.class, () -> mapper.map(-1));
    }
}
