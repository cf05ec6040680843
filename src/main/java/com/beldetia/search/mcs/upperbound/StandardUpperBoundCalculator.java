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

        int[] assignedColumn = new int[sizeI];
        Arrays.fill(assignedColumn, NONE);
        int[] assignedRow = new int[sizeJ];
        Arrays.fill(assignedRow, NONE);
        int[] potI = new int[sizeI];
        Arrays.fill(potI, 0);
        int[] potJ = new int[sizeJ];

        // the column potentials start from the negated maximal cost
        int maxCost = costs[0][0];
        for (int i = 0; i < sizeI; i++) {
            for (int j = 0; j < sizeJ; j++) {
                if (maxCost < costs[i][j]) {
                    maxCost = costs[i][j];
                }
            }
        }
        Arrays.fill(potJ, -maxCost);

        int iterationCount = Math.min(sizeI, sizeJ);

        // maximal sum assignment by shortest augmenting paths with potentials,
        // a zero cost means that the row and the column cannot be assigned
        int[] rowDistance = new int[sizeI];
        int[] columnDistance = new int[sizeJ];
        boolean[] rowReached = new boolean[sizeI];
        boolean[] columnReached = new boolean[sizeJ];
        boolean[] rowExpanded = new boolean[sizeI];
        boolean[] columnExpanded = new boolean[sizeJ];
        int[] rowReachedFrom = new int[sizeI]; // column the row was reached from
        int[] columnReachedFrom = new int[sizeJ]; // row the column was reached from
        for (int iteration = 0; iteration < iterationCount; iteration++) {
            Arrays.fill(rowReached, false);
            Arrays.fill(columnReached, false);
            Arrays.fill(rowExpanded, false);
            Arrays.fill(columnExpanded, false);
            Arrays.fill(rowReachedFrom, NONE);
            Arrays.fill(columnReachedFrom, NONE);

            // start the search from every unassigned row
            for (int i = 0; i < sizeI; i++) {
                if (assignedColumn[i] == NONE) {
                    rowReached[i] = true;
                    rowDistance[i] = 0;
                }
            }

            // dijkstra-like search: expand the open row or column with the smallest distance
            for (int step = 0; step < sizeI + sizeJ; step++) {
                int nearestRow = NONE;
                for (int i = 0; i < sizeI; i++) {
                    if (rowReached[i] && !rowExpanded[i]) {
                        if (nearestRow == NONE || rowDistance[i] < rowDistance[nearestRow]) {
                            nearestRow = i;
                        }
                    }
                }
                int nearestColumn = NONE;
                for (int j = 0; j < sizeJ; j++) {
                    if (columnReached[j] && !columnExpanded[j]) {
                        if (nearestColumn == NONE || columnDistance[j] < columnDistance[nearestColumn]) {
                            nearestColumn = j;
                        }
                    }
                }
                if (nearestRow == NONE && nearestColumn == NONE) {
                    break;
                }
                if (nearestColumn != NONE && (
                    nearestRow == NONE ||
                        rowDistance[nearestRow] > columnDistance[nearestColumn])
                ) {
                    int j = nearestColumn;
                    columnExpanded[j] = true;
                    // a column can only be left through its assigned row
                    if (assignedRow[j] != NONE) {
                        int i = assignedRow[j];
                        if (!rowExpanded[i] && costs[i][j] != 0) {
                            int distance = columnDistance[j] + costs[i][j] - potI[i] + potJ[j];
                            if (!rowReached[i] || distance < rowDistance[i]) {
                                rowReached[i] = true;
                                rowDistance[i] = distance;
                                rowReachedFrom[i] = j;
                            }
                        }
                    }
                } else {
                    int i = nearestRow;
                    rowExpanded[i] = true;
                    // a row can be left through any usable column except its assigned one
                    for (int j = 0; j < sizeJ; j++) {
                        if (!columnExpanded[j] && costs[i][j] != 0 && assignedColumn[i] != j) {
                            int distance = rowDistance[i] + potI[i] - potJ[j] - costs[i][j];
                            if (!columnReached[j] || distance < columnDistance[j]) {
                                columnReached[j] = true;
                                columnDistance[j] = distance;
                                columnReachedFrom[j] = i;
                            }
                        }
                    }
                }
            }

            // pick the expanded unassigned column with the smallest real distance
            int bestColumn = NONE;
            int bestColumnDistance = 0;
            for (int j = 0; j < sizeJ; j++) {
                if (assignedRow[j] == NONE && columnExpanded[j]) {
                    int distance = columnDistance[j] + potJ[j];
                    if (bestColumn == NONE || distance < bestColumnDistance) {
                        bestColumn = j;
                        bestColumnDistance = distance;
                    }
                }
            }
            // stop when no augmenting path increases the sum
            if (bestColumn == NONE || bestColumnDistance >= 0) {
                break;
            }

            // flip the assignments along the path back to an unassigned row
            int row = columnReachedFrom[bestColumn];
            assignedRow[bestColumn] = row;
            assignedColumn[row] = bestColumn;
            while (rowReachedFrom[row] != NONE) {
                int column = rowReachedFrom[row];
                row = columnReachedFrom[column];
                assignedRow[column] = row;
                assignedColumn[row] = column;
            }

            for (int i = 0; i < sizeI; i++) {
                potI[i] += rowDistance[i];
            }
            for (int j = 0; j < sizeJ; j++) {
                potJ[j] += columnDistance[j];
            }
        }

        int result = 0;
        for (int i = 0; i < sizeI; i++) {
            if (assignedColumn[i] != NONE) {
                result += costs[i][assignedColumn[i]];
            }
        }

        return result;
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
        int[] queryAtomCounts = new int[uniqueCount];
        Arrays.fill(queryAtomCounts, 0);
        for (int i = 0; i < qMol.getAtomCount(); i++) {
            MolAtom qAtom = qMol.getAtom(i);
            for (int j = 0; j < uniqueCount; j++) {
                if (matcher.match(qAtom, uniqueAtoms.get(j).get(0))) {
                    queryAtomCounts[j]++;
                }
            }
        }

        // for each atom type, assign the query atoms to the target atoms so that
        // the sum of the per-atom bond bounds is maximal
        int result = 0;
        for (int type = 0; type != uniqueCount; type++) {
            int[][] bounds = new int[queryAtomCounts[type]][uniqueAtoms.get(type).size()];
            int row = 0;
            for (int i = 0; i < qMol.getAtomCount(); i++) {
                MolAtom qAtom = qMol.getAtom(i);
                if (matcher.match(qAtom, uniqueAtoms.get(type).get(0))) {
                    for (int j = 0; j < uniqueAtoms.get(type).size(); j++) {
                        bounds[row][j] = calculateAtomBondBound(
                                qAtom, uniqueAtoms.get(type).get(j), matcher, tMatcher);
                    }
                    row++;
                    if (row == queryAtomCounts[type]) {
                        break;
                    }
                }
            }
            result += solveAssignment(bounds);
        }

        // every bond was counted at both of its atoms, so halve the sum
        result /= 2;
        return Math.min(result, qMol.getBondCount());
    }
}
