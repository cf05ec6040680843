/*
 * Static helpers that edit paired atom and bond mappings, where each array is indexed by query
 * atom or query bond and holds a target index, or -1 when that item is unmapped. createAtomMapping
 * derives atom images from a bond mapping. findBondFragments splits the mapped bonds into
 * connected fragments, which the fragment-removal methods and countFragments use.
 * expandSubstructure grows a mapping through matching neighbours, and removeBrokenRings drops ring
 * bonds whose ring is only partly mapped. The expanding and removing methods change the caller's
 * arrays in place and report whether anything changed.
 */
package com.beldetia.search.mcs.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.Matcher;
import com.beldetia.search.util.SmallestRingMembershipFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common mapping and fragment handling algorithms.
 */
public final class MappingUtil {
    /**
     * Every member is static, so the class is not meant to be instantiated.
     */
    private MappingUtil() {
    } 

    /**
     * Extends the given partial substructure mapping to a maximal substructure.
     * @param matcher matcher
     * @param atomMapping partial atom mapping
     * @param bondMapping partial bond mapping
     * @return {@code true} if the mapping is changed
     */
    public static boolean expandSubstructure(final Matcher matcher, final int[] atomMapping, final int[] bondMapping) {
        // Grows the mapping breadth-first from the atoms that are already mapped. The search is
        // greedy: the first acceptable target neighbour wins, and no earlier choice is ever
        // undone.
        final Molecule query = matcher.getQuery();
        final Molecule target = matcher.getTarget();
        final int qAtomCount = query.getAtomCount();
        final int tAtomCount = target.getAtomCount();
        final int qBondCount = query.getBondCount();
        final int tBondCount = target.getBondCount();
        // Both arrays must be indexed by query atom and query bond, because every lookup below
        // uses query indices directly.
        if (qAtomCount != atomMapping.length) {
            throw new IllegalArgumentException("Atom mapping should have length equal to the number of atoms in the"
                    + " query molecule.");
        }
        if (qBondCount != bondMapping.length) {
            throw new IllegalArgumentException("Bond mapping should have length equal to the number of bonds in the"
                    + " query molecule.");
        }
        boolean changed = false;

        // INITIALIZE:

        // Filling inverse atom & bond mapping:
        final int[] inverseAtomMapping = new int[tAtomCount];
        // The inverse arrays map each target index back to its query index. They let the code skip
        // a target atom that is already in use in O(1), so no target atom is given to two query
        // atoms.
        Arrays.fill(inverseAtomMapping, -1);
        for (int i = 0; i < qAtomCount; ++i) {
            if (atomMapping[i] != -1) {
                inverseAtomMapping[atomMapping[i]] = i;
            }
        }
        final int[] inverseBondMapping = new int[tBondCount];
        Arrays.fill(inverseBondMapping, -1);
        for (int i = 0; i < qBondCount; ++i) {
            if (bondMapping[i] != -1) {
                inverseBondMapping[bondMapping[i]] = i;
            }
        }

        // Initializing BFS queue:
        final boolean[] processed = new boolean[qAtomCount];
        // A queue of length qAtomCount is enough. Each query atom is enqueued at most once: either
        // here because it is already mapped, or later at the moment its mapping changes from -1.
        final int[] queue = new int[qAtomCount];
        int startIdx = 0;
        int endIdx = 0;
        // The search is seeded with every mapped atom. If no atom is mapped, the queue stays empty
        // and the method returns false without any change.
        for (int i = 0; i < qAtomCount; ++i) {
            if (atomMapping[i] != -1) {
                queue[endIdx++] = i;
            }
        }

        // PERFORM BFS TRAVERSAL:
        while (startIdx < endIdx) {
            final int qAtomIdx = queue[startIdx++];
            // A neighbour that is already processed is skipped below, because the bond to it was
            // examined when that neighbour was dequeued.
            processed[qAtomIdx] = true;
            final MolAtom qAtom = query.getAtom(qAtomIdx);
            for (int i = 0; i < qAtom.getBondCount(); ++i) {
                final MolAtom qNeighbour = qAtom.getLigand(i);
                final int qNeighbourIdx = query.indexOf(qNeighbour);
                final MolBond qBond = qAtom.getBond(i);
                final int qBondIdx = query.indexOf(qBond);
                if (processed[qNeighbourIdx]) {
                    continue;
                }
                if (atomMapping[qNeighbourIdx] != -1) {
                    // Neighbour is already mapped:
                    if (bondMapping[qBondIdx] == -1) {
                        // Both ends are mapped but the bond is not. The bond is added only if the
                        // two target images are themselves bonded and the matcher accepts the bond
                        // pair while ignoring the atoms.
                        final MolBond tBond = target.getAtom(atomMapping[qAtomIdx]).getBondTo(
                                target.getAtom(atomMapping[qNeighbourIdx]));
                        assert tBond == null || inverseBondMapping[target.indexOf(tBond)] == -1;
                        if (tBond != null && matcher.matchWithoutAtoms(qBond, tBond)) {
                            // Existing target bond can be mapped:
                            final int tBondIdx = target.indexOf(tBond);
                            bondMapping[qBondIdx] = tBondIdx;
                            inverseBondMapping[tBondIdx] = qBondIdx;
                            changed = true;
                        }
                    }
                } else {
                    // The neighbour is unmapped. Each unused target neighbour of this atom's image
                    // is tried in turn, and the first one whose atom and connecting bond both
                    // match is taken.
                    assert bondMapping[qBondIdx] == -1;
                    // Neighbour atom needs to be mapped:
                    final MolAtom tAtom = target.getAtom(atomMapping[qAtomIdx]);
                    for (int j = 0; j < tAtom.getBondCount(); j++) {
                        final MolAtom tNeighbour = tAtom.getLigand(j);
                        final int tNeighbourIdx = target.indexOf(tNeighbour);
                        if (inverseAtomMapping[tNeighbourIdx] != -1) {
                            continue;
                        }
                        final MolBond tBond = tAtom.getBond(j);
                        final int tBondIdx = target.indexOf(tBond);
                        assert inverseBondMapping[tBondIdx] == -1;
                        if (matcher.match(qNeighbour, tNeighbour) && matcher.matchWithoutAtoms(qBond, tBond)) {
                            // Atom & neighbour bond can be mapped:
                            atomMapping[qNeighbourIdx] = tNeighbourIdx;
                            inverseAtomMapping[tNeighbourIdx] = qNeighbourIdx;
                            // The newly mapped neighbour joins the queue so that the mapping can
                            // keep growing outward from it.
                            queue[endIdx++] = qNeighbourIdx;
                            bondMapping[qBondIdx] = tBondIdx;
                            inverseBondMapping[tBondIdx] = qBondIdx;
                            changed = true;
                            // Only one target candidate is accepted per query neighbour.
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Creates a corresponding atom mapping for the specified bond mapping.
     * @param matcher source matcher
     * @param bondMapping specified bond mapping, can contain -1 for bonds discarded from fragments
     * @return atom mapping
     */
    public static int[] createAtomMapping(final Matcher matcher, final int[] bondMapping) {
        final Molecule query = matcher.getQuery();
        final Molecule target = matcher.getTarget();
        final int qBondCount = query.getBondCount();
        final int qAtomCount = query.getAtomCount();
        final int tAtomCount = target.getAtomCount();
        final int[] atomMapping = new int[qAtomCount];
        Arrays.fill(atomMapping, -1);
        // Marks the target atoms claimed in the first pass, so that two query atoms never share
        // one target atom there.
        final boolean[] tatomMapped = new boolean[tAtomCount];
        final List<MolBond> matchedBondList = new ArrayList<>();

        // SET MAPPINGS OF ATOMS SHARED BY MAPPED BONDS:

        for (int qAtomIdx = 0; qAtomIdx < qAtomCount; ++qAtomIdx) {
            final MolAtom qAtom = query.getAtom(qAtomIdx);
            matchedBondList.clear();
            for (int i = 0; i < qAtom.getBondCount(); ++i) {
                final MolBond qBond = qAtom.getBond(i);
                if (bondMapping[query.indexOf(qBond)] > -1) {
                    matchedBondList.add(qBond);
                }
            }
            // Atoms with zero or one mapped bond are resolved later, from single bonds in the
            // second pass.
            if (matchedBondList.size() < 2) {
                continue;
            }
            final MolBond qBond1 = matchedBondList.get(0);
            final MolBond qBond2 = matchedBondList.get(1);
            final MolBond tBond1 = target.getBond(bondMapping[query.indexOf(qBond1)]);
            final MolBond tBond2 = target.getBond(bondMapping[query.indexOf(qBond2)]);
            // Example: the target bonds are (3,7) and (7,9). Atom 3 of the first bond equals
            // neither end of the second bond, so the shared atom is taken from atom2, which gives
            // 7.
            final int sharedTAtomIdx = tBond1.getAtom1() == tBond2.getAtom1() || tBond1.getAtom1() == tBond2.getAtom2()
                    ? target.indexOf(tBond1.getAtom1())
                    : target.indexOf(tBond1.getAtom2());
            if (!tatomMapped[sharedTAtomIdx]) {
                atomMapping[qAtomIdx] = sharedTAtomIdx;
                tatomMapped[sharedTAtomIdx] = true;
            } else {
                // The shared target atom is already claimed, so one of the two bonds is unmapped
                // instead. The first bond is chosen if its far query atom is still unmapped;
                // otherwise the second bond is chosen.
                final int hangingBond = atomMapping[query.indexOf(qBond1.getOtherAtom(qAtom))] == -1
                        ? query.indexOf(qBond1)
                        : query.indexOf(qBond2);
                bondMapping[hangingBond] = -1;
            }
        }

        // SET TERMINAL DUAL-ATOM MAPPINGS BY BOND CORESPONDENCE:

        for (int qBondIdx = 0; qBondIdx < qBondCount; ++qBondIdx) {
            if (bondMapping[qBondIdx] == -1) {
                continue;
            }
            final MolBond qBond = query.getBond(qBondIdx);
            final int qAtomIdx1 = query.indexOf(qBond.getAtom1());
            final int qAtomIdx2 = query.indexOf(qBond.getAtom2());
            // Second pass over mapped bonds. Bonds whose two ends both have images already are
            // left as they are.
            if (atomMapping[qAtomIdx1] != -1 && atomMapping[qAtomIdx2] != -1) {
                continue;
            }
            final MolBond tBond = target.getBond(bondMapping[qBondIdx]);
            final int tAtomIdx1 = target.indexOf(tBond.getAtom1());
            final int tAtomIdx2 = target.indexOf(tBond.getAtom2());
            // Both ends are unmapped. The straight orientation is used when both atom pairs match;
            // otherwise the crossed orientation is assigned.
            if (atomMapping[qAtomIdx1] == -1 && atomMapping[qAtomIdx2] == -1) {
                if (matcher.match(qBond.getAtom1(), tBond.getAtom1())
                        && matcher.match(qBond.getAtom2(), tBond.getAtom2())) {
                    atomMapping[qAtomIdx1] = tAtomIdx1;
                    atomMapping[qAtomIdx2] = tAtomIdx2;
                } else {
                    atomMapping[qAtomIdx1] = tAtomIdx2;
                    atomMapping[qAtomIdx2] = tAtomIdx1;
                }
            } else if (atomMapping[qAtomIdx2] == -1
                    && (atomMapping[qAtomIdx1] == tAtomIdx1 || atomMapping[qAtomIdx1] == tAtomIdx2)) {
                // Only atom2 is open, and atom1's image lies on the target bond, so atom2 takes
                // the other end of that bond. For example, with target bond (4,8) and atom1 at 8,
                // atom2 gets 4.
                atomMapping[qAtomIdx2] = atomMapping[qAtomIdx1] == tAtomIdx1 ? tAtomIdx2 : tAtomIdx1;
            } else if (atomMapping[qAtomIdx1] == -1
                    && (atomMapping[qAtomIdx2] == tAtomIdx1 || atomMapping[qAtomIdx2] == tAtomIdx2)) {
                // This is the mirror case, where only atom1 is open.
                atomMapping[qAtomIdx1] = atomMapping[qAtomIdx2] == tAtomIdx1 ? tAtomIdx2 : tAtomIdx1;
            } else {
                // An end's image is not on the target bond, so the bond cannot agree with the atom
                // mapping and is unmapped.
                bondMapping[qBondIdx] = -1;
            }
        }
        return atomMapping;
    }

    /**
     * Labels each mapped bond with the number of its connected fragment, counting from 0, by
     * running a breadth-first search from an atom of each bond not yet labelled. Unmapped bonds
     * stay -1. Example: bond 0 A-B mapped, bond 1 B-C unmapped, bond 2 C-D mapped gives [0, -1,
     * 1].
     */
    public static int[] findBondFragments(final Molecule mol, final int[] bondMapping) {
        final int bondCount = mol.getBondCount();
        final int atomCount = mol.getAtomCount();

        // INITIALIZING:
        int fragCount = 0;
        final int[] bondFragments = new int[bondCount];
        Arrays.fill(bondFragments, -1);
        // processedAtoms and the queue are shared by all fragments. Once an atom is reached, all
        // of its mapped bonds get labelled, so no later fragment can start from or reach that atom
        // again.
        final boolean[] processedAtoms = new boolean[atomCount];

        int start, end;
        final int[] queue = new int[atomCount];
        start = end = 0;

        // SCANNING FRAGMENTS:
        for (int i = 0; i < bondCount; ++i) {
            if (bondMapping[i] == -1 || bondFragments[i] != -1) {
                continue;
            }

            // Initializing:
            end = 0;
            // The queue is only reset for each fragment; each atom is still enqueued at most once
            // overall.
            start = 0;
            {
                final int atomIdx = mol.indexOf(mol.getBond(i).getAtom1());
                queue[end++] = atomIdx;
                processedAtoms[atomIdx] = true;
            }

            // Performing search:
            while (start < end) {
                final MolAtom a0 = mol.getAtom(queue[start++]);
                for (int k = 0; k < a0.getBondCount(); ++k) {
                    final int bondIdx = mol.indexOf(a0.getBond(k));
                    if (bondMapping[bondIdx] == -1) {
                        continue;
                    }
                    // Each bond is labelled once. A neighbour is reached only through a mapped
                    // bond, so travel never crosses an unmapped bond.
                    if (bondFragments[bondIdx] == -1) {
                        bondFragments[bondIdx] = fragCount;
                        final int atomIdx = mol.indexOf(a0.getLigand(k));
                        if (!processedAtoms[atomIdx]) {
                            queue[end++] = atomIdx;
                            processedAtoms[atomIdx] = true;
                        }
                    }
                }
            }

            fragCount++;
        }

        return bondFragments;
    }

    
    /**
     * Keeps the largest fragment and unmaps every other fragment with fewer than minFragmentSize
     * bonds. Size is counted in bonds, and a mapping with fewer than two fragments is returned
     * unchanged.
     */
    public static boolean removeSmallExtraFragments(final Matcher matcher, final int[] atomMapping,
            final int[] bondMapping, final int minFragmentSize) {
        final Molecule query = matcher.getQuery();
        boolean changed = false;

        final int[] bondFragment = findBondFragments(query, bondMapping);

        // Collecting fragment sizes:
        int fragCount = 0;
        for (int i = 0; i < bondFragment.length; ++i) {
            if (bondFragment[i] >= fragCount) {
                fragCount = bondFragment[i] + 1;
            }
        }
        if (fragCount < 2) {
            return false;
        }
        final int[] fragSize = new int[fragCount];
        Arrays.fill(fragSize, 0);
        for (int i = 0; i < bondFragment.length; ++i) {
            if (bondFragment[i] > -1) {
                fragSize[bondFragment[i]]++;
            }
        }
        // Because the comparison is strict, a tie for the largest size goes to the lowest fragment
        // number.
        int maxFragIdx = 0;
        for (int i = 1; i < fragSize.length; ++i) {
            if (fragSize[i] > fragSize[maxFragIdx]) {
                maxFragIdx = i;
            }
        }

        // Counting valid fragments:
        for (int i = 0; i < fragSize.length; ++i) {
            if (i != maxFragIdx) {
                if (fragSize[i] < minFragmentSize) {
                    fragCount--;
                }
            }
        }

        // Performing changes:
        for (int i = 0; i < bondMapping.length; ++i) {
            // Example: sizes [5, 1, 3] with a minimum of 2 remove only fragment 1.
            if (bondMapping[i] > -1 && bondFragment[i] != maxFragIdx && fragSize[bondFragment[i]] < minFragmentSize) {
                bondMapping[i] = -1;
                // Every mapped bond of an end atom lies in the same fragment, so clearing the atom
                // leaves no mapped bond with an unmapped end.
                atomMapping[query.indexOf(query.getBond(i).getAtom1())] = -1;
                atomMapping[query.indexOf(query.getBond(i).getAtom2())] = -1;
                changed = true;
            }
        }
        return changed;
    }

    public static boolean removeAllExtraFragments(final Matcher matcher, final int[] atomMapping,
            final int[] bondMapping) {
        // Each fragment other than the largest has fewer bonds than the total bond count, so using
        // that count as the minimum leaves only the largest fragment.
        return removeSmallExtraFragments(matcher, atomMapping, bondMapping, bondMapping.length);
    }

    /**
     * Removes broken ring bonds from the mapping.
     * @param matcher source matcher
     * @param atomMapping atom mapping
     * @param bondMapping bond mapping
     * @param maxRingSize maximum size of the rings taking into account
     * @return {@code true} if mapping changed
     */
    public static boolean removeBrokenRings(final Matcher matcher, final int[] atomMapping, final int[] bondMapping,
            final int maxRingSize) {
        boolean changed = false;
        final Molecule q = matcher.getQuery();
        // Uses the query's own rings, limited by maxRingSize, to decide which bonds count as ring
        // bonds.
        final SmallestRingMembershipFinder ringBonds = new SmallestRingMembershipFinder(q, maxRingSize);
        final boolean[] alreadyInMap = new boolean[q.getBondCount()];
        for (int qi = 0; qi < q.getBondCount(); ++qi) {
            alreadyInMap[qi] = bondMapping[qi] != -1;
        }
        // Marks the bonds that lie on a cycle made only of mapped bonds.
        final boolean[] mappedRingBonds = RingBondFinder.findRingBonds(q, alreadyInMap);
        for (int qi = 0; qi < q.getBondCount(); qi++) {
            // A query ring bond that closes no cycle among the mapped bonds belongs to a partly
            // mapped ring. Example: if 5 of the 6 bonds of a six-membered ring are mapped, they
            // form a path, so all 5 are unmapped.
            if (bondMapping[qi] != -1 && ringBonds.isRingBond(qi) && !mappedRingBonds[qi]) {
                bondMapping[qi] = -1;
                changed = true;
            }
        }
        if (changed) {
            // Atoms left with no mapped bond lose their image. This pass runs only after bonds
            // were actually removed.
            for (int i = 0; i < q.getAtomCount(); i++) {
                final MolAtom a = q.getAtom(i);
                boolean remove = true;
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (bondMapping[q.indexOf(a.getBond(j))] != -1) {
                        remove = false;
                        break;
                    }
                }
                if (remove) {
                    atomMapping[i] = -1;
                }
            }
        }
        return changed;
    }

    /**
     * Counts fragments in the given bond mapping.
     * @param mol query molecule
     * @param bondMapping bond mapping
     * @return the number of fragments in the mapping
     */
    public static int countFragments(final Molecule mol, final int[] bondMapping) {
        // Fragment labels run from 0 without gaps, so the highest label plus one is the count.
        // With no mapped bond, the count is 0.
        final int[] bondFragments = findBondFragments(mol, bondMapping);
        int fragmentCount = 0;
        for (int i = 0; i < bondFragments.length; ++i) {
            if (bondFragments[i] >= fragmentCount) {
                fragmentCount = bondFragments[i] + 1;
            }
        }
        return fragmentCount;
    }

}
