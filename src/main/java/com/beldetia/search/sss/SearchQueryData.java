package com.beldetia.search.sss;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;

import java.util.Arrays;

/**
 * Stores helper data for searching with a query molecule: the search order of the atoms,
 * the neighbor lists and the implicit H handling.
 */
final class SearchQueryData {

    private static final float[] ATOM_SCORES = new float[36];
    private static final float DEFAULT_ATOM_SCORE = 100;
    static {
        Arrays.fill(ATOM_SCORES, DEFAULT_ATOM_SCORE);
        ATOM_SCORES[1] = 1;
        ATOM_SCORES[6] = 3;
        ATOM_SCORES[7] = 20;
        ATOM_SCORES[8] = 15;
        ATOM_SCORES[9] = 40;
        ATOM_SCORES[15] = 40;
        ATOM_SCORES[16] = 35;
        ATOM_SCORES[17] = 50;
        ATOM_SCORES[35] = 55;
    }

    private static final float[] BOND_COUNT_FACTOR = { 0.001f, 1f, 1.2f, 1.5f, 2f, 4f };

    private static final float HYDROGEN_FACTOR = 0.001f;

    private static final float FIXED_MATCHING_SCORE = Float.MAX_VALUE;

    int atomCount;
    int bondCount;
    int[] searchOrder;
    int[] orderIndex;
    MolAtom[] orderedAtoms;
    int[][] neighborIndices;
    MolBond[][] neighborBonds;

    int nonImplicitHAtomCount;
    
    /**
     * Stores number of matched bonds which both are real (not implicit H).
     */
    int matchedBondCount;

    /**
     * Stores the degree of each atom in search order (i.e. the number of non-implicitH
     * neighbors).
     */
    int[] atomDegrees;

    /**
     * <tt>true</tt> if some atoms of the molecule can be matched as implicit H atoms. This
     * is possible only if implicit H matching and atom type matching are enabled in the
     * SSS options.
     */
    boolean hasImplicitHAtoms;

    /**
     * Tells for each atom in search order whether it can be matched as an implicit H. If
     * implicit H handling is disabled, then this array is always <tt>null</tt>.
     */
    boolean[] implicitHAbsorbed;

    /**
     * @param query query molecule
     * @param options SSS options
     * @param fixedMapping fixed mapping of the query atoms, -1 for unmapped atoms; may be
     *            null
     * @throws NullPointerException if query or options is null
     */
    SearchQueryData(Molecule query, SssSearchOptions options, int[] fixedMapping) {
        this.atomCount = query.getAtomCount();
        this.bondCount = query.getBondCount();

        buildSearchOrder(query, options, fixedMapping);

        buildNeighborLists(query);
        
        initAtomDegrees(query, options);
    }

    /**
     * Determines the search order of the atoms.
     */
    private void buildSearchOrder(Molecule query, SssSearchOptions opt, int[] fixedMapping) {
        this.orderIndex = new int[atomCount];
        this.searchOrder = new int[atomCount];

        float[] rank = computeAtomScores(query, opt);

        boolean[] processed = new boolean[atomCount];
        int[] stack = new int[atomCount];
        int stackSize = 0;

        // indices of atoms which are already matched to fixed atoms have the highest
        // rank
        if (fixedMapping != null) {
            for (int i = 0; i < atomCount; i++) {
                if (fixedMapping[i] > -1) {
                    rank[i] = FIXED_MATCHING_SCORE;
                    processed[i] = true;
                    stack[stackSize++] = i;
                }
            }
        }

        for (int k = 0; k < atomCount;) {
            if (stackSize == 0) {
                // in the next component find the highest ranked atom
                int queryRoot = -1;
                float highestRank = Float.MIN_VALUE;
                for (int i = 0; i < atomCount; i++) {
                    if (!processed[i] && rank[i] > highestRank) {
                        queryRoot = i;
                        highestRank = rank[i];
                    }
                }
                processed[queryRoot] = true;
                stack[stackSize++] = queryRoot;
            }

            while (stackSize > 0) {
                // find the next highest ranked atom in the stack
                int bestInd = 0;
                for (int i = 1; i < stackSize; i++) {
                    if (rank[stack[i]] > rank[stack[bestInd]]) {
                        bestInd = i;
                    }
                }
                int ra = stack[bestInd];
                stackSize--;
                stack[bestInd] = stack[stackSize];

                MolAtom a = query.getAtom(ra);
                for (int ni = 0; ni < a.getBondCount(); ni++) {
                    int na = query.indexOf(a.getLigand(ni));
                    if (!processed[na]) {
                        processed[na] = true;
                        stack[stackSize++] = na;
                    }
                }
                searchOrder[k] = ra;
                orderIndex[ra] = k;
                k++;
            }
        }

        this.orderedAtoms = new MolAtom[atomCount];
        for (int i = 0; i < orderedAtoms.length; i++) {
            orderedAtoms[i] = query.getAtom(searchOrder[i]);
        }
    }

    private float[] computeAtomScores(Molecule query, SssSearchOptions options) {
        float[] rank = new float[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = query.getAtom(i);
            // the less common element the better
            rank[i] = options.isAtomTypeMatching() && a.getAtno() < ATOM_SCORES.length ? ATOM_SCORES[a
                    .getAtno()] : DEFAULT_ATOM_SCORE;
            // slightly more good if the atoms have more bonds
            rank[i] *= a.getBondCount() < BOND_COUNT_FACTOR.length ? BOND_COUNT_FACTOR[a.getBondCount()]
                    : BOND_COUNT_FACTOR[BOND_COUNT_FACTOR.length - 1];
            // H atom's score is always very low
            if (AtomTypeClassifier.isHydrogen(a) != TernaryBoolean.FALSE) {
                rank[i] *= HYDROGEN_FACTOR;
            }
        }
        return rank;
    }

    /**
     * For each atom in search order collects the neighbor atoms which come earlier in the
     * search order, together with the connecting bonds.
     */
    private void buildNeighborLists(Molecule query) {
        this.neighborIndices = new int[atomCount][];
        this.neighborBonds = new MolBond[atomCount][];

        int[] cnInds = new int[atomCount];
        MolBond[] cnBonds = new MolBond[atomCount];

        for (int i = 0; i < atomCount; i++) {
            MolAtom a = orderedAtoms[i];
            int ndi = 0;
            for (int ni = 0; ni < a.getBondCount(); ni++) {
                int nai = orderIndex[query.indexOf(a.getLigand(ni))];
                if (nai < i) {
                    cnInds[ndi] = nai;
                    cnBonds[ndi] = a.getBond(ni);
                    ndi++;
                }
            }
            neighborIndices[i] = new int[ndi];
            neighborBonds[i] = new MolBond[ndi];
            if (ndi > 0) {
                for (int j = 0; j < ndi; j++) {
                    neighborIndices[i][j] = cnInds[j];
                    neighborBonds[i][j] = cnBonds[j];
                }
            }
        }
    }

    /**
     * Determines the properties of the molecule: degree of atoms, real atom count, real
     * bond count.
     * 
     * Handles implicit H mapping if it is enabled in the SSS options together with atom
     * type matching.
     */
    private void initAtomDegrees(Molecule molecule, SssSearchOptions options) {
        this.atomDegrees = new int[atomCount];

        BondTypeClassifier btClassifier = new BondTypeClassifier(true);

        if (!options.isImplicitHMatchingEnabled() || !options.isAtomTypeMatching()) {
            this.nonImplicitHAtomCount = atomCount;
            this.matchedBondCount = bondCount;
            this.implicitHAbsorbed = null;
            for (int i = 0; i < atomCount; i++) {
                atomDegrees[i] = orderedAtoms[i].getBondCount();
            }
        } else {
            this.implicitHAbsorbed = new boolean[atomCount];
            this.nonImplicitHAtomCount = 0;
            for (int i = 0; i < atomCount; i++) {
                implicitHAbsorbed[i] = canMatchImplicitH(orderedAtoms[i], options, btClassifier);
                if (!implicitHAbsorbed[i]) {
                    nonImplicitHAtomCount++;
                }
            }
            this.matchedBondCount = 0;
            for (int i = 0; i < atomCount; i++) {
                MolAtom a = orderedAtoms[i];
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (!implicitHAbsorbed[orderIndex[molecule.indexOf(a.getLigand(j))]]) {
                        atomDegrees[i]++;
                        if (!implicitHAbsorbed[i]) {
                            matchedBondCount++;
                        }
                    }
                }
            }
            matchedBondCount /= 2;
        }

        this.hasImplicitHAtoms = nonImplicitHAtomCount < atomCount;
    }

    /**
     * Determines whether an atom can be matched as part of an implicit hydrogen. If an atom
     * is allowed to match as an implicit H, then it cannot be matched as a real, independent
     * atom. Thus these atoms should be counted as a property of another matched atom.
     * 
     * An atom is not allowed to match as an implicit H if it has a property (e.g. charge)
     * which forbids its incorporation to an other atom.
     */
    private static boolean canMatchImplicitH(MolAtom atom, SssSearchOptions options,
            BondTypeClassifier btClassifier) {
        boolean isH = AtomTypeClassifier.isHydrogen(atom) != TernaryBoolean.FALSE;

        return atom.getBondCount() == 1 && (!options.isBondTypeMatching() || btClassifier.isSingle(atom.getBond(0)) != TernaryBoolean.FALSE)
                && (!options.isChargeMatching() || atom.getCharge() == 0)
                && (!options.isIsotopeMatching() || atom.getMassno() == 0)
                && (!options.isRadicalMatching() || atom.getRadical() == 0)
                && (!options.isAtomMapMatching() || atom.getAtomMap() == 0) && isH;
    }
}
