/*
 * Builds small molecules from atomic numbers and bond triples, then prints the result of each kind
 * of search on them. The searches run in order: a plain substructure search for C-C in toluene, an
 * aromatized search for aromatic benzene in Kekulé toluene, and the bond types of an aromatized
 * toluene copy. Then come a maximum common substructure attempt that may be refused for lack of a
 * license, and a build-up MCS of toluene and phenol. Toluene is only ever aromatized as a clone,
 * so the MCS steps still see it in Kekulé form.
 */
package com.beldetia.search.example;

import beldetia.license.LicenseException;
import beldetia.search.AromatizationMethod;
import beldetia.search.transformation.transformers.Aromatizer;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.buildup.BuildupMcs;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.Arrays;

/**
 * Builds a few small molecules and runs the searches of the library on them.
 */
public final class SearchExample {

    private SearchExample() { }

    /**
     * Builds a molecule
     * @param atoms atomic numbers of the atoms
     * @param bonds triples of first atom index, second atom index and bond type
     * @return the molecule
     */
    private static Molecule molecule(final int[] atoms, final int... bonds) {
        final Molecule mol = new Molecule();
        // Atoms are added first, so the bond loop below can look them up by their position in the
        // atoms array.
        for (final int atno : atoms) {
            mol.add(new MolAtom(atno));
        }
        // Bonds are read three numbers at a time, for example 0, 6, 1 joins atom 0 and atom 6 with
        // bond type 1; a bonds array whose length is not a multiple of three runs past its end and
        // throws.
        for (int i = 0; i < bonds.length; i += 3) {
            mol.add(new MolBond(mol.getAtom(bonds[i]), mol.getAtom(bonds[i + 1]), bonds[i + 2]));
        }
        return mol;
    }

    /**
     * Runs the example
     * @param args not used
     * @throws SearchException on search error
     */
    public static void main(final String[] args) throws SearchException {
        // Kekulé toluene and phenol, aromatic benzene and ethane
        final Molecule toluene = molecule(new int[] {6, 6, 6, 6, 6, 6, 6},
            0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1, 0, 6, 1);
        // Phenol repeats the toluene bonds exactly, with oxygen (8) in place of the methyl carbon
        // at index 6, so the two molecules differ in that one atom only.
        final Molecule phenol = molecule(new int[] {6, 6, 6, 6, 6, 6, 8},
            0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1, 0, 6, 1);
        // All six ring bonds are type 4, aromatic, unlike the alternating types 2 and 1 of the
        // Kekulé rings above.
        final Molecule benzene = molecule(new int[] {6, 6, 6, 6, 6, 6},
            0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 4, 4, 4, 5, 4, 5, 0, 4);
        final Molecule ethane = molecule(new int[] {6, 6}, 0, 1, 1);

        // Runs with default options; the loop prints every hit the search reports, each as one
        // toluene atom index per ethane atom.
        final SubstructureSearch sss = new SubstructureSearch();
        sss.setMolecules(ethane, toluene);
        System.out.println("Substructure search, C-C in toluene:");
        while (sss.hasNextHit()) {
            System.out.println("  hit " + Arrays.toString(sss.nextHit()));
        }

        // This searcher aromatizes its own working copies of query and target, which is what lets
        // the aromatic ring meet the Kekulé one; the null check covers the no-hit case.
        final SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL);
        searcher.setQuery(benzene);
        searcher.setTarget(toluene);
        final SearchHit hit = searcher.findNextHit();
        System.out.println("Aromatized search, aromatic benzene in Kekulé toluene: "
            + (hit == null ? "no hit" : Arrays.toString(hit.getAtomMapping())));

        // Cloned because the Aromatizer changes the molecule in place, and the MCS steps below
        // need toluene as built.
        final Molecule aromatic = toluene.cloneMolecule();
        new Aromatizer(AromatizationMethod.GENERAL).transform(aromatic);
        // Types are listed in bond order, so the six ring bonds come first and the methyl bond
        // last.
        final int[] bondTypes = new int[aromatic.getBondCount()];
        for (int i = 0; i < bondTypes.length; i++) {
            bondTypes[i] = aromatic.getBond(i).getType();
        }
        System.out.println("Aromatized toluene bond types: " + Arrays.toString(bondTypes));

        final MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance();
        mcs.setMolecules(toluene, phenol);
        System.out.println("MCS of toluene and phenol, licensed: " + mcs.isLicensed());
        // hasNextResult is called only to see whether the search is refused with a
        // LicenseException; its return value is dropped.
        try {
            mcs.hasNextResult();
        } catch (final LicenseException e) {
            System.out.println("  refused: " + e.getMessage());
        }
        // Runs whether or not the search above was refused.
        System.out.println("  upper bound of the bond count: " + mcs.calculateUpperBound()
            + ", of the similarity: " + mcs.calculateSimilarityUpperBound());

        // The Matcher gets substructure options derived from the same default MCS options that the
        // build-up search is given.
        final BuildupMcs buildup = new BuildupMcs(McsSearchOptions.getDefault());
        buildup.setMolecules(toluene, phenol);
        final McsSearchResult result = buildup.findMCS(new Matcher(toluene, phenol,
            McsSearchUtil.createCompatibleSssSearchOptions(McsSearchOptions.getDefault())));
        System.out.println("Build-up MCS: " + result.getBondCount() + " bonds, atom mapping "
            + Arrays.toString(result.getAtomMapping()) + ", similarity " + result.getSimilarity()
            + ", " + buildup.getTerminationCause());
    }
}
