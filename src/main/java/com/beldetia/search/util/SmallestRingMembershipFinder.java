package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Finds the bonds whose smallest ring is not larger than a given size.
 */
public final class SmallestRingMembershipFinder {

    private final boolean[] ringBonds;

    /**
     * Finds the ring bonds of the molecule
     * @param mol specified molecule
     * @param maxRingSize largest number of ring atoms taken into account
     */
    public SmallestRingMembershipFinder(final Molecule mol, final int maxRingSize) {
        ringBonds = new boolean[mol.getBondCount()];
        final int[] distance = new int[mol.getAtomCount()];
        final int[] queue = new int[mol.getAtomCount()];
        for (int b = 0; b < ringBonds.length; b++) {
            // the smallest ring through the bond is the shortest other path between its atoms
            final MolBond bond = mol.getBond(b);
            final int end = mol.indexOf(bond.getAtom2());
            Arrays.fill(distance, -1);
            int head = 0;
            int tail = 0;
            queue[tail++] = mol.indexOf(bond.getAtom1());
            distance[queue[0]] = 0;
            while (head < tail && distance[end] == -1) {
                final int ai = queue[head++];
                if (distance[ai] + 1 >= maxRingSize) {
                    break;
                }
                final MolAtom a = mol.getAtom(ai);
                for (int i = 0; i < a.getBondCount(); i++) {
                    final int ni = mol.indexOf(a.getLigand(i));
                    if (a.getBond(i) != bond && distance[ni] == -1) {
                        distance[ni] = distance[ai] + 1;
                        queue[tail++] = ni;
                    }
                }
            }
            ringBonds[b] = distance[end] != -1;
        }
    }

    /**
     * Tells whether the bond is in a ring of at most the given size
     * @param bondIndex index of the bond
     * @return true if the smallest ring of the bond is not larger than the given size
     */
    public boolean isRingBond(final int bondIndex) {
        return ringBonds[bondIndex];
    }
}
