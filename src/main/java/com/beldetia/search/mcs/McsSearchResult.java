/*
 * Holds one maximum common substructure between a query and a target molecule as index arrays that
 * map query atoms and bonds to target atoms and bonds, with -1 marking unmatched entries. The
 * constructor derives the reverse arrays and the match counts once, and every accessor reads these
 * stored values. Array getters return copies, so callers cannot alter the stored state. The stored
 * molecule is the target: the reverse arrays are sized by its atom and bond counts, and
 * getAsMolecule trims a clone of it down to the matched part.
 */
package com.beldetia.search.mcs;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class McsSearchResult {

    private final Molecule molecule;
    private final int atomCount;
    private final int bondCount;
    private final int fragmentCount;
    /**
     * Indexed by query atom or bond; each value is the matched target index, or negative when
     * unmatched.
     */
    private final int[] atomMapping;
    private final int[] bondMapping;
    private final int[] atomReverseMapping;
    private final int[] bondReverseMapping;

    /**
     * The input arrays are cloned first so that later changes by the caller do not reach this
     * result, and the reverse arrays and counts are derived from the clones. Every non-negative
     * value in atomMap and bondMap must be below the target's atom or bond count, or
     * computeReverseMapping indexes out of range.
     */
    public McsSearchResult(Molecule molecule, int[] atomMap, int[] bondMap, int fragments) {
        this.molecule = molecule;
        this.atomMapping = atomMap.clone();
        this.bondMapping = bondMap.clone();
        this.atomReverseMapping = computeReverseMapping(this.atomMapping, molecule.getAtomCount());
        this.bondReverseMapping = computeReverseMapping(this.bondMapping, molecule.getBondCount());
        this.atomCount = countNonNegativeValues(atomMapping);
        this.bondCount = countNonNegativeValues(bondMapping);
        this.fragmentCount = fragments;
    }

    /**
     * Inverts a forward mapping into an array of size reverseSize filled with -1. For values [1,
     * -1, 0] and size 3 it sets reverse[1]=0 and reverse[0]=2, giving [2, 0, -1]. If two entries
     * name the same target index, the later one wins.
     */
    private static int[] computeReverseMapping(int[] values, int reverseSize) {
        int[] reverse = new int[reverseSize];
        Arrays.fill(reverse, -1);
        for (int i = 0; i < values.length; i++) {
            if (values[i] > -1) {
                reverse[values[i]] = i;
            }
        }
        return reverse;
    }

    private static int countNonNegativeValues(int[] array) {
        int count = 0;
        for (int value : array) {
            if (value >= 0) ++count;
        }
        return count;
    }

    /**
     * Returns true if the result was empty
     * @return true if no bonds are marked as part of the mcs, false otherwise
     */
    public boolean isEmpty() {
        return bondCount == 0;
    }

    /**
     * Returns the atom count of the MCS
     * @return the atom count
     */
    public int getAtomCount() {
        return atomCount;
    }

    /**
     * Returns the bond count of the MCS
     * @return the bond count
     */
    public int getBondCount() {
        return bondCount;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

    /**
     * Returns the maximum common substructure in a mapping array.
     * The ith element is the index of the atom of the molecule edited that is
     * matched against the ith atom of the query.
     *
     * @return the mapping
     */
    public int[] getAtomMapping() {
        return atomMapping.clone();
    }

    /**
     * Returns the maximum common substructure in a reverse mapping array.
     * The ith element is the index of the atom of the query that is matched
     * against the ith atom of the molecule edited.
     *
     * @return the reverse mapping
     */
    public int[] getAtomReverseMapping() {
        return atomReverseMapping.clone();
    }

    /**
     * Returns the maximum common substructure in a mapping array.
     * The ith element is the index of the bond of the molecule edited that is
     * matched against the ith bond of the query.
     *
     * @return the mapping
     */
    public int[] getBondMapping() {
        return bondMapping.clone();
    }

    /**
     * Returns the maximum common substructure in a reverse mapping array.
     * The ith element is the index of the bond of the query that is matched
     * against the ith bond of the molecule edited.
     *
     * @return the reverse mapping
     */
    public int[] getBondReverseMapping() {
        return bondReverseMapping.clone();
    }

    /**
     * Returns the list of matched atom indices on the query
     * @return the list of matched atom indices on the query
     */
    public List<Integer> getMatchedQueryAtoms() {
        List<Integer> atomList = new ArrayList<>();
        // Walks the reverse array, so query indices come out ordered by their target index rather
        // than ascending; the target-side methods below return the positions from the same walk.
        for (int i = 0; i < atomReverseMapping.length; i++) {
            if (atomReverseMapping[i] > -1) {
                atomList.add(atomReverseMapping[i]);
            }
        }
        return atomList;
    }

    /**
     * Returns the list of matched bond indices on the query
     * @return the list of matched bond indices on the query
     */
    public List<Integer> getMatchedQueryBonds() {
        List<Integer> bondList = new ArrayList<>();
        for (int i = 0; i < bondReverseMapping.length; i++) {
            if (bondReverseMapping[i] > -1) {
                bondList.add(bondReverseMapping[i]);
            }
        }
        return bondList;
    }

    /**
     * Returns the list of matched atom indices on the editing target
     * @return the list of matched atom indices on the editing target
     */
    public List<Integer> getMatchedTargetAtoms() {
        List<Integer> atomList = new ArrayList<>();
        for (int i = 0; i < atomReverseMapping.length; i++) {
            if (atomReverseMapping[i] > -1) {
                atomList.add(i);
            }
        }
        return atomList;
    }

    /**
     * Returns the list of matched bond indices on the editing target
     * @return the list of matched bond indices on the editing target
     */
    public List<Integer> getMatchedTargetBonds() {
        List<Integer> bondList = new ArrayList<>();
        for (int i = 0; i < bondReverseMapping.length; i++) {
            if (bondReverseMapping[i] > -1) {
                bondList.add(i);
            }
        }
        return bondList;
    }

    /**
     * Makes a new Molecule object containing only the atoms and bonds that
     * are kept in the mcs. The returned molecule will retain atom and bond
     * ordering.
     *
     * @return a new Molecule object representing the subgraph
     */
    public Molecule getAsMolecule() {
        Molecule clonedMol = molecule.cloneMolecule(); /*this is the editing target*/
        int[] mappedAtoms = getAtomReverseMapping();
        int[] mappedBonds = getBondReverseMapping();

        //order is important, bonds have to be deleted earlier
        for (int i = mappedBonds.length - 1; i >= 0; i--) {
            if (mappedBonds[i] == -1) {
                clonedMol.removeBond(i);
            }
        }

        for (int i = mappedAtoms.length - 1; i >= 0; i--) {
            if (mappedAtoms[i] == -1) {
                clonedMol.removeAtom(i);
            }
        }

        return clonedMol;
    }

    /**
     * Returns jaccard index (number of common edges / number of edges in the union of both molecules).
     * @return the similarity
     */
    public float getSimilarity() {
        // The Jaccard union is the query bond count (the mapping length) plus the target bond
        // count minus the common bonds. With 10 query bonds, 12 target bonds and 8 matched, the
        // union is 14 and the similarity is 8/14, about 0.571. Two molecules without bonds give a
        // zero union and return 0 instead of dividing.
        int unionSize = bondMapping.length + molecule.getBondCount() - bondCount;
        if (unionSize == 0)
            return 0;
        return bondCount / (float)unionSize;
    }

    /**
     * Returns 1 - jaccard index.
     * @return the dissimilarity
     */
    public float getDissimilarity() {
        // Because getSimilarity returns 0 on an empty union, two molecules without bonds have
        // dissimilarity 1.
        return 1.f - getSimilarity();
    }
}
