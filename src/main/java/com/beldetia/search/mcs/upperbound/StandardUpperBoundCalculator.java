package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Upper bound solver based on atom types, per-atom bond type counts and
 * an assignment between query and target atoms of the same type.
 *
 */
public final class StandardUpperBoundCalculator implements UpperBoundCalculator {
    private int calculateAtomBondBound(
        MolAtom qAtom,
        MolAtom tAtom,
        Matcher matcher,
        Matcher tMatcher)
    {
        // count how many bonds "tAtom" has of each unique bond type
        List<MolBond> uniqueTBonds = new ArrayList<MolBond>();
        List<Integer> uniqueTBondNs = new ArrayList<Integer>();
        for (int i = 0; i < tAtom.getBondCount(); i++) {
            MolBond tBond = tAtom.getBond(i);

            boolean found = false;
            for (int j = 0; j != uniqueTBonds.size(); j++) {
                if (tMatcher.match(tBond, uniqueTBonds.get(j))) {
                    found = true;
                    uniqueTBondNs.set(j, uniqueTBondNs.get(j) + 1);
                    break;
                }
            }
            if (!found) {
                uniqueTBonds.add(tBond);
                uniqueTBondNs.add(1);
            }
        }
        int uniqueCount = uniqueTBondNs.size();

        // count how many bonds "qAtom" has of each unique bond type in the "tAtom"
        int[] matchingQBondNs = new int[uniqueCount];
        for (int i = 0; i < qAtom.getBondCount(); i++) {
            MolBond qBond = qAtom.getBond(i);

            for (int j = 0; j != uniqueCount; j++) {
                if (matcher.match(qBond, uniqueTBonds.get(j))) {
                    matchingQBondNs[j]++;
                }
            }
        }

        // take the sum of the minimum values of "t", "q" bond type counters
        int result = 0;
        for (int mn = 0; mn != uniqueCount; mn++) {
            result += Math.min(uniqueTBondNs.get(mn), matchingQBondNs[mn]);
        }

        return Math.min(result, qAtom.getBondCount());
    }

    private static int solveAssignment(int[][] costs) {
        final int NONE = -1;

        int sizeI = costs.length;
        if (sizeI == 0) {
            return 0;
        }
        int sizeJ = costs[0].length;
        if (sizeJ == 0) {
            return 0;
        }

        int[] f = new int[sizeI];
        Arrays.fill(f, NONE);
        int[] g = new int[sizeJ];
        Arrays.fill(g, NONE);
        int[] potI = new int[sizeI];
        Arrays.fill(potI, 0);
        int[] potJ = new int[sizeJ];

        // the column potentials start from the negated maximal cost
        int maxFineInC = costs[0][0];
        for (int i = 0; i < sizeI; i++) {
            for (int j = 0; j < sizeJ; j++) {
                if (maxFineInC < costs[i][j]) {
                    maxFineInC = costs[i][j];
                }
            }
        }
        Arrays.fill(potJ, -maxFineInC);

        int iters1 = Math.min(sizeI, sizeJ);

        // maximal sum assignment by shortest augmenting paths with potentials,
        // a zero cost means that the row and the column cannot be assigned
        int[] irow_dep = new int[sizeI];
        int[] jcol_dep = new int[sizeJ];
        boolean[] irow_green = new boolean[sizeI]; // reached
        boolean[] jcol_green = new boolean[sizeJ]; // reached
        boolean[] irow_closed = new boolean[sizeI]; // expanded
        boolean[] jcol_closed = new boolean[sizeJ]; // expanded
        int[] dir_i = new int[sizeI]; // column the row was reached from
        int[] dir_j = new int[sizeJ]; // row the column was reached from
        for (int iter1 = 0; iter1 < iters1; iter1++) {
            Arrays.fill(irow_green,   false);
            Arrays.fill(jcol_green,   false);
            Arrays.fill(irow_closed,  false);
            Arrays.fill(jcol_closed,  false);
            Arrays.fill(dir_i, NONE);
            Arrays.fill(dir_j, NONE);

            // start the search from every unassigned row
            for (int i = 0; i < sizeI; i++) {
                if (f[i] == NONE) {
                    irow_green[i] = true;
                    irow_dep[i] = 0;
                }
            }

            // dijkstra-like search: expand the open row or column with the smallest distance
            for (int iter2 = 0; iter2 < sizeI + sizeJ; iter2++) {
                int min_dep_red = NONE;
                for (int i = 0; i < sizeI; i++) {
                    if (irow_green[i] && !irow_closed[i]) {
                        if (min_dep_red == NONE || irow_dep[i] < irow_dep[min_dep_red]) {
                            min_dep_red = i;
                        }
                    }
                }
                int min_dep_blue = NONE;
                for (int j = 0; j < sizeJ; j++) {
                    if (jcol_green[j] && !jcol_closed[j]) {
                        if (min_dep_blue == NONE || jcol_dep[j] < jcol_dep[min_dep_blue]) {
                            min_dep_blue = j;
                        }
                    }
                }
                if (min_dep_red == NONE && min_dep_blue == NONE) {
                    break;
                }
                if (min_dep_blue != NONE && (
                    min_dep_red == NONE ||
                        irow_dep[min_dep_red] > jcol_dep[min_dep_blue])
                ) {
                    int j = min_dep_blue;
                    jcol_closed[j] = true;
                    // a column can only be left through its assigned row
                    if (g[j] != NONE) {
                        int i = g[j];
                        if (!irow_closed[i] && costs[i][j] != 0) {
                            int dep = jcol_dep[j] + costs[i][j] - potI[i] + potJ[j];
                            if (!irow_green[i] || dep < irow_dep[i]) {
                                irow_green[i] = true;
                                irow_dep[i] = dep;
                                dir_i[i] = j;
                            }
                        }
                    }
                } else {
                    int i = min_dep_red;
                    irow_closed[i] = true;
                    // a row can be left through any usable column except its assigned one
                    for (int j = 0; j < sizeJ; j++) {
                        if (!jcol_closed[j] && costs[i][j] != 0 && f[i] != j) {
                            int dep = irow_dep[i] + potI[i] - potJ[j] - costs[i][j];
                            if (!jcol_green[j] || dep < jcol_dep[j]) {
                                jcol_green[j] = true;
                                jcol_dep[j] = dep;
                                dir_j[j] = i;
                            }
                        }
                    }
                }
            }

            // pick the expanded unassigned column with the smallest real distance
            int min_green_open_blue_ind = NONE;
            int min_green_open_blue_dep = 0;
            for (int j = 0; j < sizeJ; j++) {
                if (g[j] == NONE && jcol_closed[j]) {
                    int dep = jcol_dep[j] + potJ[j];
                    if (min_green_open_blue_ind == NONE || dep < min_green_open_blue_dep) {
                        min_green_open_blue_ind = j;
                        min_green_open_blue_dep = dep;
                    }
                }
            }
            // stop when no augmenting path increases the sum
            if (min_green_open_blue_ind == NONE || min_green_open_blue_dep >= 0) {
                break;
            }

            // flip the assignments along the path back to an unassigned row
            int wasred = dir_j[min_green_open_blue_ind];
            g[min_green_open_blue_ind] = wasred;
            f[wasred] = min_green_open_blue_ind;
            while (dir_i[wasred] != NONE) {
                int next_blue = dir_i[wasred];
                wasred = dir_j[next_blue];
                g[next_blue] = wasred;
                f[wasred] = next_blue;
            }

            for (int i = 0; i < sizeI; i++) {
                potI[i] += irow_dep[i];
            }
            for (int j = 0; j < sizeJ; j++) {
                potJ[j] += jcol_dep[j];
            }
        }

        int retval = 0;
        for (int i = 0; i < sizeI; i++) {
            if (f[i] != NONE) {
                retval += (costs[i][f[i]]);
            }
        }

        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int calculate(Molecule qMol, Molecule tMol, McsSearchOptions options) {
        SssSearchOptions sssOptions = McsSearchUtil.createCompatibleSssSearchOptions(
            new McsSearchOptions.Builder(options)
                .customMatching(null)
                .build());

        if (Matcher.hasQueryFeatures(tMol, sssOptions)) {
            throw new IllegalArgumentException(
                "Target molecule cannot contain query features, "
                    + "unless atom/bond type matching search option is set to false "
                    + "or exact query atom/bond matching search option is set to true");
        }
        Matcher matcher = new Matcher(qMol, tMol, sssOptions);
        Matcher tMatcher = new Matcher(tMol, tMol, sssOptions);

        // group the atoms of "tMol" by unique atom type
        List<List<MolAtom>> uniqueAtoms = new ArrayList<List<MolAtom>>();
        for (int i = 0; i < tMol.getAtomCount(); i++) {
            MolAtom tAtom = tMol.getAtom(i);
            boolean found = false;
            for (int j = 0; j != uniqueAtoms.size(); j++) {
                if (tMatcher.match(tAtom, uniqueAtoms.get(j).get(0))) {
                    found = true;
                    uniqueAtoms.get(j).add(tAtom);
                    break;
                }
            }
            if (!found) {
                List<MolAtom> newAtomType = new ArrayList<MolAtom>();
                newAtomType.add(tAtom);
                uniqueAtoms.add(newAtomType);
            }
        }
        int uniqueCount = uniqueAtoms.size();

        // count how many atoms of "qMol" match each unique atom type of "tMol"
        int[] eltnum = new int[uniqueCount];
        Arrays.fill(eltnum, 0);
        for (int i = 0; i < qMol.getAtomCount(); i++) {
            MolAtom qAtom = qMol.getAtom(i);
            for (int j = 0; j < uniqueCount; j++) {
                if (matcher.match(qAtom, uniqueAtoms.get(j).get(0))) {
                    eltnum[j]++;
                }
            }
        }

        // for each atom type, assign the query atoms to the target atoms so that
        // the sum of the per-atom bond bounds is maximal
        int result = 0;
        for (int type = 0; type != uniqueCount; type++) {
            int[][] comat = new int[eltnum[type]][uniqueAtoms.get(type).size()];
            int atomi = 0;
            for (int i = 0; i < qMol.getAtomCount(); i++) {
                MolAtom qAtom = qMol.getAtom(i);
                if (matcher.match(qAtom, uniqueAtoms.get(type).get(0))) {
                    for (int j = 0; j < uniqueAtoms.get(type).size(); j++) {
                        int ab = calculateAtomBondBound(
                                qAtom, uniqueAtoms.get(type).get(j), matcher, tMatcher);

                        comat[atomi][j] = ab;
                    }
                    atomi++;
                    if (atomi == eltnum[type]) {
                        break;
                    }
                }
            }
            result += solveAssignment(comat);
        }

        // every bond was counted at both of its atoms, so halve the sum
        result /= 2;
        return Math.min(result, qMol.getBondCount());
    }
}
