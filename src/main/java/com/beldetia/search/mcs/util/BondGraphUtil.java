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
     * @param mol the molecule
     * @param infinity the distance stored for bonds that cannot be reached
     * @return the bond distance matrix
     * */
    public static int[][] getDistanceMatrix(Molecule mol, int infinity) {
        int bonds = mol.getBondCount();
        // neighboring bond indices of each bond
        int[][] neighbor = new int[bonds][];
        for (int i = 0; i < bonds; i++) {
            List<MolBond> neighbors = getNeighboringBonds(mol.getBond(i));
            neighbor[i] = new int[neighbors.size()];
            for (int j = 0; j < neighbors.size(); j++) {
                neighbor[i][j] = mol.indexOf(neighbors.get(j));
            }
        }

        int[][] result = new int[bonds][bonds];
        for (int[] row : result) {
            Arrays.fill(row, infinity);
        }

        boolean[] visited = new boolean[bonds];
        // breadth-first search from each bond
        Deque<Integer> queue = new ArrayDeque<Integer>();

        for (int i = 0; i < bonds; i++) {
            Arrays.fill(visited, false);
            int[] distances = result[i];

            visited[i] = true;
            distances[i] = 0;
            queue.addLast(i);

            while (!queue.isEmpty()) {
                int current = queue.pollFirst();
                int[] currentNeighbors = neighbor[current];

                for (int next : currentNeighbors) {
                    if (!visited[next]) {
                        visited[next] = true;

                        distances[next] = distances[current] + 1;

                        queue.addLast(next);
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
