/*
 * Tests of the substructure Matcher, mostly made by building one-atom or one-bond molecules and
 * asking match about their first atom or bond pair, with SubstructureSearch hit counts where a
 * whole search is needed. The cases cover element and bond-type matching, atom properties compared
 * only on request, query properties against the target's hydrogens and connections, and custom
 * matchers. They also cover atom lists and generic atoms, pseudo atoms and aliases, exact query
 * matching, query bond types, hasQueryFeatures and the refusal of R-group molecules.
 */
package com.beldetia.search.sss;

import static com.beldetia.search.TestMolecules.atom;
import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.CustomMatcher;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class MatcherTest {

    private static final SssSearchOptions DEFAULT = SssSearchOptions.getDefault();

    /**
     * Builds a fresh Matcher on every call, so options never carry over between checks.
     */
    private static boolean atomsMatch(Molecule q, Molecule t, SssSearchOptions options) {
        return new Matcher(q, t, options).match(q.getAtom(0), t.getAtom(0));
    }

    private static boolean bondsMatch(int queryType, int targetType, SssSearchOptions options) {
        // Both molecules are two carbons and differ only in bond type, so the type alone decides.
        Molecule q = mol(new int[] {6, 6}, 0, 1, queryType);
        Molecule t = mol(new int[] {6, 6}, 0, 1, targetType);
        return new Matcher(q, t, options).match(q.getBond(0), t.getBond(0));
    }

    /**
     * Applies setup to the single atom of a fresh one-atom molecule.
     */
    private static Molecule atomWith(int atno, Consumer<MolAtom> setup) {
        Molecule m = atom(atno);
        setup.accept(m.getAtom(0));
        return m;
    }

    private static Molecule list(int atno, int... elements) {
        return atomWith(atno, a -> a.setList(elements));
    }

    private static Molecule symbol(int atno, String symbol) {
        return atomWith(atno, a -> a.setSymbol(symbol));
    }

    @Test
    void matchesTheSubstructureSearchPairsAndRefusesOthers() {
        assertTrue(atomsMatch(atom(6), atom(6), DEFAULT));
        assertFalse(atomsMatch(atom(6), atom(8), DEFAULT));
        assertTrue(bondsMatch(1, 1, DEFAULT));
        assertFalse(bondsMatch(1, 2, DEFAULT));
        // a bond match takes its atoms along, in either direction
        Molecule co = mol(new int[] {6, 8}, 0, 1, 1);
        Molecule oc = mol(new int[] {8, 6}, 0, 1, 1);
        Matcher matcher = new Matcher(co, oc, DEFAULT);
        // A bond match also pairs the end atoms in whichever direction fits, so C-O matches O-C,
        // while against C-C the oxygen finds no partner.
        assertTrue(matcher.match(co.getBond(0), oc.getBond(0)));
        assertFalse(new Matcher(co, chain(2), DEFAULT).match(co.getBond(0), chain(2).getBond(0)));
    }

    @Test
    void typeMatchingCanBeSwitchedOff() {
        // Carbon against oxygen, or bond type 1 against 2, passes once the respective type
        // matching is switched off.
        assertTrue(atomsMatch(atom(6), atom(8), new SssSearchOptions.Builder().atomTypeMatching(false).build()));
        assertTrue(bondsMatch(1, 2, new SssSearchOptions.Builder().bondTypeMatching(false).build()));
    }

    @Test
    void atomPropertiesAreMatchedOnlyWhenAsked() {
        Molecule cation = atomWith(7, a -> a.setCharge(1));
        Molecule c13 = atomWith(6, a -> a.setMassno(13));
        Molecule radical = atomWith(6, a -> a.setRadical(2));
        Molecule mapped = atomWith(6, a -> a.setAtomMap(3));
        // Each query atom differs from the plain target in one property: all pass by default, and
        // each fails once its matching option is on, unless both atoms carry the same value, as in
        // the mass number 13 pair.
        assertTrue(atomsMatch(cation, atom(7), DEFAULT));
        assertTrue(atomsMatch(c13, atom(6), DEFAULT));
        assertTrue(atomsMatch(radical, atom(6), DEFAULT));
        assertTrue(atomsMatch(mapped, atom(6), DEFAULT));
        assertFalse(atomsMatch(cation, atom(7), new SssSearchOptions.Builder().chargeMatching(true).build()));
        assertFalse(atomsMatch(c13, atom(6), new SssSearchOptions.Builder().isotopeMatching(true).build()));
        assertFalse(atomsMatch(radical, atom(6), new SssSearchOptions.Builder().radicalMatching(true).build()));
        assertFalse(atomsMatch(mapped, atom(6), new SssSearchOptions.Builder().atomMapMatching(true).build()));
        assertTrue(atomsMatch(c13, atomWith(6, a -> a.setMassno(13)), new SssSearchOptions.Builder().isotopeMatching(true).build()));
    }

    @Test
    void queryPropertiesRestrictTheTargetAtom() {
        // C-C-O: atom 0 has three hydrogens, atom 1 two hydrogens and two bonds
        Molecule target = mol(new int[] {6, 6, 8}, 0, 1, 1, 1, 2, 1);
        Molecule connectivity4 = atomWith(6, a -> a.setQProp("X", 4));
        Molecule totalH3 = atomWith(6, a -> a.setQProp("H", 3));
        Molecule implicitH2 = atomWith(6, a -> a.setQProp("h", 2));
        Molecule valence2 = atomWith(8, a -> a.setValenceProp(2));
        Molecule valence3 = atomWith(8, a -> a.setValenceProp(3));
        // X 4 counts connections including hydrogens: atom 0 has 1 + 3 and atom 1 has 2 + 2, so
        // both carbons hit.
        assertEquals(2, count(connectivity4, target, DEFAULT));
        // Only atom 0 has three hydrogens, the h value 2 hits atom 1 alone, and the oxygen has
        // valence 2, so valence 3 finds nothing.
        assertEquals(1, count(totalH3, target, DEFAULT));
        assertEquals(1, count(implicitH2, target, DEFAULT));
        assertEquals(1, count(valence2, target, DEFAULT));
        assertEquals(0, count(valence3, target, DEFAULT));
        // explicit hydrogens count towards the total H
        assertEquals(1, count(atomWith(8, a -> a.setQProp("H", 1)), mol(new int[] {6, 8, 1}, 0, 1, 1, 1, 2, 1), DEFAULT));
        // With query property matching off, the valence 3 requirement is ignored and the oxygen
        // hits.
        assertEquals(1, count(valence3, target, new SssSearchOptions.Builder().queryPropertyMatching(false).build()));
    }

    /**
     * Counts the hits of a full SubstructureSearch of the query in the target under the given
     * options.
     */
    private static int count(Molecule query, Molecule target, SssSearchOptions options) {
        SubstructureSearch search = new SubstructureSearch(options);
        search.setMolecules(query, target);
        return search.findAllHits().size();
    }

    @Test
    void customMatcherHasTheLastWord() {
        SssSearchOptions options = new SssSearchOptions.Builder().customMatching((q, t) -> new CustomMatcher() {
            @Override
            public boolean match(MolAtom qa, MolAtom ta) {
                return ta.getBondCount() == 1;
            }

            @Override
            public boolean match(MolBond qb, MolBond tb) {
                return true;
            }
        }).build();
        // Refusing every target atom without exactly one bond leaves the two end atoms of propane,
        // against all three atoms by default.
        assertEquals(2, count(atom(6), chain(3), options));
        assertEquals(3, count(atom(6), chain(3), DEFAULT));
    }

    @Test
    void atomListsAndGenericQueryAtoms() {
        Molecule nitrogenOrOxygen = list(128, 7, 8);
        Molecule notCarbon = list(129, 6);
        // The list of 7 and 8 accepts oxygen but not carbon, and the list built from 129 and 6
        // behaves the other way round.
        assertTrue(atomsMatch(nitrogenOrOxygen, atom(8), DEFAULT));
        assertFalse(atomsMatch(nitrogenOrOxygen, atom(6), DEFAULT));
        assertTrue(atomsMatch(notCarbon, atom(8), DEFAULT));
        assertFalse(atomsMatch(notCarbon, atom(6), DEFAULT));
        // Generic atoms are told apart by symbol, so the same atom number 131 accepts different
        // elements for A, AH and Q.
        assertTrue(atomsMatch(symbol(131, "A"), atom(6), DEFAULT));
        assertFalse(atomsMatch(symbol(131, "A"), atom(1), DEFAULT));
        assertTrue(atomsMatch(symbol(131, "AH"), atom(1), DEFAULT));
        assertFalse(atomsMatch(symbol(131, "Q"), atom(6), DEFAULT));
        assertTrue(atomsMatch(symbol(131, "Q"), atom(7), DEFAULT));
        assertTrue(atomsMatch(symbol(132, "X"), atom(17), DEFAULT));
        assertFalse(atomsMatch(symbol(132, "X"), atom(8), DEFAULT));
        assertTrue(atomsMatch(symbol(136, "XH"), atom(1), DEFAULT));
        assertFalse(atomsMatch(symbol(136, "Ph"), atom(6), DEFAULT));
        assertTrue(atomsMatch(atom(134), atom(92), DEFAULT));
        // two query atoms match when the elements they stand for meet
        assertTrue(atomsMatch(nitrogenOrOxygen, symbol(131, "Q"), DEFAULT));
        assertFalse(atomsMatch(list(128, 6), symbol(131, "Q"), DEFAULT));
        // a chemical query atom in a query target
        assertTrue(atomsMatch(atom(8), nitrogenOrOxygen, DEFAULT));
    }

    @Test
    void queryHydrogenAtomsMayBeImplicitHydrogens() {
        // C-[H,Cl] and C-AH find the hydrogens of methane
        Molecule listHydrogen = mol(new int[] {6, 128}, 0, 1, 1);
        listHydrogen.getAtom(1).setList(new int[] {1, 17});
        Molecule genericHydrogen = mol(new int[] {6, 131}, 0, 1, 1);
        genericHydrogen.getAtom(1).setSymbol("AH");
        // The single carbon has no hydrogen atoms, so each of these hits pairs the query hydrogen
        // with one of its implicit hydrogens.
        assertEquals(1, count(listHydrogen, atom(6), DEFAULT));
        assertEquals(1, count(genericHydrogen, atom(6), DEFAULT));
        // C-Q stands for no hydrogen
        assertEquals(0, count(mol(new int[] {6, 131}, 0, 1, 1), atom(6), DEFAULT));
    }

    @Test
    void pseudoAtomsAndAliasesMatchBySymbol() {
        // Pseudo atoms match by symbol only, R1 with R1 but not R2 or carbon, and aliases compare
        // the same way under exact matching.
        assertTrue(atomsMatch(symbol(135, "R1"), symbol(135, "R1"), DEFAULT));
        assertFalse(atomsMatch(symbol(135, "R1"), symbol(135, "R2"), DEFAULT));
        assertFalse(atomsMatch(symbol(135, "R1"), atom(6), DEFAULT));
        SssSearchOptions exact = new SssSearchOptions.Builder().exactQueryAtomMatching(true).build();
        assertTrue(atomsMatch(atomWith(136, a -> a.setAliasstr("Et")), atomWith(136, a -> a.setAliasstr("Et")), exact));
        assertFalse(atomsMatch(atomWith(136, a -> a.setAliasstr("Et")), atomWith(136, a -> a.setAliasstr("Me")), exact));
    }

    @Test
    void exactMatchingComparesQueryFeaturesThemselves() {
        SssSearchOptions exactAtoms = new SssSearchOptions.Builder().exactQueryAtomMatching(true).build();
        // Exact atom matching compares the lists as sets of elements: order does not matter, but a
        // plain oxygen no longer matches.
        assertFalse(atomsMatch(list(128, 7, 8), atom(8), exactAtoms));
        assertTrue(atomsMatch(list(128, 7, 8), list(128, 8, 7), exactAtoms));
        assertFalse(atomsMatch(list(128, 7, 8), list(128, 7, 9), exactAtoms));
        SssSearchOptions exactBonds = new SssSearchOptions.Builder().exactQueryBondMatching(true).build();
        // Bond type 5 accepts a type 1 bond by default, but under exact bond matching it accepts
        // only another type 5 bond.
        assertTrue(bondsMatch(5, 1, DEFAULT));
        assertFalse(bondsMatch(5, 1, exactBonds));
        assertTrue(bondsMatch(5, 5, exactBonds));
    }

    @Test
    void queryBondTypes() {
        assertTrue(bondsMatch(0, 3, DEFAULT));
        assertTrue(bondsMatch(5, 2, DEFAULT));
        assertFalse(bondsMatch(5, 4, DEFAULT));
        assertTrue(bondsMatch(6, 4, DEFAULT));
        assertFalse(bondsMatch(6, 2, DEFAULT));
        assertTrue(bondsMatch(7, 2, DEFAULT));
        assertFalse(bondsMatch(7, 1, DEFAULT));
        assertTrue(bondsMatch(8, 8, DEFAULT));
        assertFalse(bondsMatch(9, 1, DEFAULT));
        assertTrue(bondsMatch(9, 9, DEFAULT));
    }

    @Test
    void queryFeaturesAreFoundUnlessMatchedExactly() {
        // A list atom or a bond of type 6 counts as a query feature by default, while a plain
        // chain or an R1 pseudo atom does not. Exact atom matching hides the list, and a type 0
        // bond stops counting once bond types are not matched.
        assertTrue(Matcher.hasQueryFeatures(list(128, 7, 8), DEFAULT));
        assertTrue(Matcher.hasQueryFeatures(mol(new int[] {6, 6}, 0, 1, 6), DEFAULT));
        assertFalse(Matcher.hasQueryFeatures(chain(3), DEFAULT));
        assertFalse(Matcher.hasQueryFeatures(symbol(135, "R1"), DEFAULT));
        assertFalse(Matcher.hasQueryFeatures(list(128, 7, 8),
                new SssSearchOptions.Builder().exactQueryAtomMatching(true).build()));
        assertFalse(Matcher.hasQueryFeatures(mol(new int[] {6, 6}, 0, 1, 0),
                new SssSearchOptions.Builder().bondTypeMatching(false).build()));
    }

    @Test
    void markushStructuresAreRefused() {
        RgMolecule markush = new RgMolecule();
        markush.add(new MolAtom(6));
        // An RgMolecule without R-groups is accepted, but once one is added the constructor
        // refuses it as query or as target.
        new Matcher(markush, chain(1), DEFAULT);
        markush.addRgroup(chain(1));
        assertThrows(IllegalArgumentException.class, () -> new Matcher(markush, chain(1), DEFAULT));
        assertThrows(IllegalArgumentException.class, () -> new Matcher(chain(1), markush, DEFAULT));
    }
}
