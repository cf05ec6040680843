package com.beldetia.search.mcs.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Perform detection of the bonds, which must be part of a ring.
 */
public final class RingBondFinder {
    private final Molecule molecule;
    private final boolean[] ringCandidates;
    private final int[] depth;
    private final boolean[] ringBonds;

    /**
     * Returns the flags that indicate ring bonds among the given ring
     * candidates.
     * @param molecule source molecule
     * @param ringCandidates flags indicate which bonds might be ring bonds
     * @return array of flags where each flag indicates that the bond with same
     *     index is a ring bond
     */
    public static boolean[] findRingBonds(final Molecule molecule, final boolean[] ringCandidates)
    {
        return new RingBondFinder(molecule, ringCandidates).collectRingBonds();
    }

    private RingBondFinder(final Molecule molecule, final boolean[] ringCandidates) {
        this.molecule = molecule;
        this.ringCandidates = ringCandidates;
        depth = new int[molecule.getAtomCount()];
        Arrays.fill(depth, -1);
        ringBonds = new boolean[molecule.getBondCount()];
    }

    private boolean[] collectRingBonds() {
        final int atomCount = molecule.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            if (depth[i] == -1) {
                depth[i] = 0;
                traverse(i, -1);
            }
        }
        return ringBonds;
    }

    private void traverse(final int atomIdx, final int parentBondIdx) {
        final int atomDepth = depth[atomIdx];
        final MolAtom atom = molecule.getAtom(atomIdx);
        for (int i = 0; i < atom.getBondCount(); ++i) {
            final int bondIdx = molecule.indexOf(atom.getBond(i));
            if (ringCandidates[bondIdx] && bondIdx != parentBondIdx) {
                final MolAtom neighbour = atom.getLigand(i);
                final int neighbourIdx = molecule.indexOf(neighbour);
                if (depth[neighbourIdx] == -1) {
                    depth[neighbourIdx] = atomDepth + 1;
                    traverse(neighbourIdx, bondIdx);
                } else {
                    ringBonds[bondIdx] = true;
                }
                if (depth[neighbourIdx] < depth[atomIdx]) {
                    depth[atomIdx] = depth[neighbourIdx];
                }
            }
        }
        if (atomDepth > depth[atomIdx]) {
            ringBonds[parentBondIdx] = true;
        }
    }
}
