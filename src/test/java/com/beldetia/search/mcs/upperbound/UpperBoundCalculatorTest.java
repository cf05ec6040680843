/*
 * Tests of the upper bounds on MCS size, both through MaxCommonSubstructure and by calling the two
 * calculators directly with query, target and options. The standard bound looks at the bonds
 * around each atom, the fast bound counts bonds by type, and both refuse a target with query
 * features.
 */
package com.beldetia.search.mcs.upperbound;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static com.beldetia.search.TestMolecules.phenol;
import static com.beldetia.search.TestMolecules.toluene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.struc.Molecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;

import org.junit.jupiter.api.Test;

class UpperBoundCalculatorTest {

    private static final McsSearchOptions DEFAULT = McsSearchOptions.getDefault();

    /** Isobutane: three bonds at one carbon. */
    private static final Molecule STAR = mol(new int[] {6, 6, 6, 6}, 0, 1, 1, 0, 2, 1, 0, 3, 1);

    @Test
    void boundsOfTolueneAndPhenolNeedNoLicence() {
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance();
        // The bound needs molecules, but unlike the search it passes without a licence.
        assertThrows(IllegalStateException.class, mcs::calculateUpperBound);
        mcs.setMolecules(toluene(), phenol());
        assertEquals(6, mcs.calculateUpperBound());
        // The similarity bound is shared bonds over the union of both molecules' bonds: 6 / (7 + 7
        // - 6) = 6/8.
        assertEquals(6f / 8, mcs.calculateSimilarityUpperBound(), 1e-6);
    }

    @Test
    void standardBoundUsesTheBondsOfEachAtom() {
        // no atom of butane has three bonds, so at most two bonds of the star fit
        assertEquals(2, new StandardUpperBoundCalculator().calculate(STAR, chain(4), DEFAULT));
        // The fast bound only counts bonds, three single bonds on each side, so it allows 3.
        assertEquals(3, new FastUpperBoundCalculator().calculate(STAR, chain(4), DEFAULT));
        // the assignment pairs the carbons of the chain with those of the star at best
        assertEquals(2, new StandardUpperBoundCalculator().calculate(chain(4), STAR, DEFAULT));
        // A C-O single bond against O-C=O, whose bonds are one single and one double: only one
        // bond can pair.
        assertEquals(1, new StandardUpperBoundCalculator().calculate(mol(new int[] {6, 8}, 0, 1, 1),
                mol(new int[] {8, 6, 8}, 0, 1, 1, 1, 2, 2), DEFAULT));
    }

    @Test
    void fastBoundCountsBondTypes() {
        Molecule ethene = mol(new int[] {6, 6}, 0, 1, 2);
        // The ethene double bond has no single-bond partner in butane, and with bond types ignored
        // its one bond can map.
        assertEquals(0, new FastUpperBoundCalculator().calculate(ethene, chain(4), DEFAULT));
        assertEquals(1, new FastUpperBoundCalculator().calculate(ethene, chain(4),
                new McsSearchOptions.Builder().bondTypeMatching(false).build()));
        // Propane against pentane: the query's two bonds cap the bound at 2.
        assertEquals(2, new FastUpperBoundCalculator().calculate(chain(3), chain(5), DEFAULT));
    }

    @Test
    void targetWithQueryFeaturesIsRefused() {
        // A target bond of type 0 counts as a query feature, and both calculators refuse it.
        Molecule anyBond = mol(new int[] {6, 6}, 0, 1, 0);
        assertThrows(IllegalArgumentException.class,
                () -> new StandardUpperBoundCalculator().calculate(chain(2), anyBond, DEFAULT));
        assertThrows(IllegalArgumentException.class,
                () -> new FastUpperBoundCalculator().calculate(chain(2), anyBond, DEFAULT));
    }
}
