/*
 * Matches bonds by whether both are in a ring, as found by SmallestRingMembershipFinder under a
 * ring size limit, and accepts every atom pair. Ring flags for both molecules are computed once in
 * the constructor and looked up by bond index on each call.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

public final class RingMatcher implements CustomMatcher {

    private final int maxRingSize;
    private final boolean[] queryRingBonds;
    private final boolean[] targetRingBonds;
    private final Molecule queryMolecule;
    private final Molecule targetMolecule;

    public RingMatcher(Molecule queryMolecule, Molecule targetMolecule, int maxRingSize) {
        this.maxRingSize = maxRingSize;
        this.queryMolecule = queryMolecule;
        this.targetMolecule = targetMolecule;
        // The flag arrays are sized by the bond counts at construction, so later lookups rely on
        // the same bond indexing.
        queryRingBonds = computeRingMembership(queryMolecule, maxRingSize);
        targetRingBonds = computeRingMembership(targetMolecule, maxRingSize);
    }

    @Override
    public boolean match(MolAtom qAtom, MolAtom tAtom) {
        return true;
    }

    @Override
    public boolean match(MolBond qBond, MolBond tBond) {
        // A ring bond matches only a ring bond, a chain bond only a chain bond; e.g. query ring
        // against target chain gives true == false, so it is rejected.
        return queryRingBonds[queryMolecule.indexOf(qBond)] == targetRingBonds[targetMolecule.indexOf(tBond)];
    }

    public int getMaxConsideredRingSize() {
        return maxRingSize;
    }

    private static boolean[] computeRingMembership(Molecule mol, int maxRingSize) {
        SmallestRingMembershipFinder finder = new SmallestRingMembershipFinder(mol, maxRingSize);
        boolean[] ringBonds = new boolean[mol.getBondCount()];
        for (int bondIndex = 0; bondIndex < mol.getBondCount(); bondIndex++) {
            // Each entry is the finder's verdict for the bond with the same index.
            ringBonds[bondIndex] = finder.isRingBond(bondIndex);
        }
        return ringBonds;
    }
}
