package com.beldetia.search.mcs.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Utility class for bond graphs.
 *
 */
public final class BondGraphUtil {

    private BondGraphUtil() { }

    /**
     * Computes the distances between the bonds of the molecule, where two
     * bonds sharing an atom are at distance 1.
     *
     * @param qMol the molecule
     * @param infinity the distance stored for bonds that cannot be reached
     * @return the bond distance matrix
     * */
    public static int[][] getDistanceMatrix(Molecule qMol, int infinity) {
        int bonds = qMol.getBondCount();
        // neighboring bond indices of each bond
        int[][] neighbor = new int[bonds][];
        for (int i = 0; i < bonds; i++) {
            List<MolBond> neighbors = getNeighboringBonds(qMol.getBond(i));
            neighbor[i] = new int[neighbors.size()];
            for (int j = 0; j < neighbors.size(); j++) {
                int k = qMol.indexOf(neighbors.get(j));
                neighbor[i][j] = k;
            }
        }

        int[][] result = new int[bonds][bonds];
        for (int[] row : result) {
            Arrays.fill(row, infinity);
        }

        boolean[] onpath = new boolean[bonds];
        // breadth-first search from each bond
        Deque<Integer> queue = new ArrayDeque<Integer>();

        for (int i = 0; i < bonds; i++) {
            Arrays.fill(onpath, false);
            int[] actResult = result[i];

            onpath[i] = true;
            actResult[i] = 0;
            queue.addLast(i);

            while (!queue.isEmpty()) {
                int aktind = queue.pollFirst();
                int[] aktneigh = neighbor[aktind];

                for (int aktne : aktneigh) {
                    if (!onpath[aktne]) {
                        onpath[aktne] = true;

                        actResult[aktne] = actResult[aktind] + 1;

                        queue.addLast(aktne);
                    }
                }
            }
        }

        return result;
    }

    public static List<MolBond> getNeighboringBonds(MolBond bond) {
        List<MolBond> result = new ArrayList<MolBond>();
        for (int i = 0; i < bond.getAtom1().getBondCount(); i++) {
            if (bond.getAtom1().getBond(i) != bond) {
                result.add(bond.getAtom1().getBond(i));
            }
        }

        for (int i = 0; i < bond.getAtom2().getBondCount(); i++) {
            if (bond.getAtom2().getBond(i) != bond) {
                result.add(bond.getAtom2().getBond(i));
            }
        }
        return result;
    }
}
