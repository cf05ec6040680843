/*
 * One partial bond correspondence in the beam search: a list of MappedPair plus running scores
 * that rank it against other mappings. The first constructor computes bond distance matrices for
 * both molecules and an environment matrix once. The copy constructor shares these tables and
 * copies only the pair list and the scores, so each extension is cheap. Callers check a pair with
 * canAddPair or canSwapPair before calling addPair or swapPair, which update the scores
 * incrementally. Ordering and equality use only the selection score, where lower is better.
 */
package com.beldetia.search.mcs.buildup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.BondGraphUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

final class Mapping implements Comparable<Mapping> {

    private static final int TOPOLOGICAL_DISTANCE = 4;
    private static final int INF = 1234567;

    /**
     * These are running sums updated on every add or swap: neighborScore counts unmatched
     * neighbouring bonds, environmentScore sums environment matrix entries and distanceScore sums
     * distance mismatches. Only the first two enter the selection score.
     */
    private int neighborScore;
    private int environmentScore;
    private int distanceScore;
    private final Molecule query;
    private final Molecule target;
    private final Matcher matcher;
    private final BuildupMcs owner;
    private final int[][] queryDistances;
    private final int[][] targetDistances;
    private final int[][] environmentMatrix;
    private final List<MappedPair> pairs;

    public Mapping(Molecule q, Molecule t, Matcher m, BuildupMcs masterOwner) {
        matcher = m;
        query = q;
        target = t;
        owner = masterOwner;
        queryDistances = BondGraphUtil.getDistanceMatrix(query, INF);
        targetDistances = BondGraphUtil.getDistanceMatrix(target, INF);
        environmentMatrix = buildEnvironmentMatrix(query, target, matcher);
        pairs = new LinkedList<>();
    }

    //Copy constructor
    public Mapping(Mapping rhs) {
        neighborScore = rhs.neighborScore;
        environmentScore = rhs.environmentScore;
        distanceScore = rhs.distanceScore;
        matcher = rhs.matcher;
        query = rhs.query;
        target = rhs.target;
        owner = rhs.owner;
        queryDistances = rhs.queryDistances;
        targetDistances = rhs.targetDistances;
        environmentMatrix = rhs.environmentMatrix;
        pairs = new LinkedList<>(rhs.pairs);
    }

    //This doesn't check for compatibility (use canAddPair() before)!
    public void addPair(MappedPair pair) {
        // The scores are computed before the pair is appended, so the distance term compares the
        // new pair only with pairs already present.
        neighborScore += countUnmatchedNeighborBonds(pair);
        environmentScore += getEnvironmentDelta(pair);
        distanceScore += getDistanceDiscrepancy(pair);
        pairs.add(pair);
    }

    public boolean canAddPair(MappedPair rhs) {
        for (MappedPair pair : pairs) {
            if (!arePairsCompatible(rhs, pair)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A conflict is an incompatible pair or a pair that reuses the same query or target bond. For
     * example, with pairs (1,4) and (2,6), the candidate (1,6) conflicts with both and cannot be
     * swapped in.
     */
    public boolean canSwapPair(MappedPair newPair) {
        //only proceed with swap if there is only one match which conflicts with the new pair
        //swapping fails if there are more conflicts, since even if we swap a single one, there will remain a conflict
        int c = 0;
        for (MappedPair pair : pairs) {
            if (!arePairsCompatible(newPair, pair)
                    || newPair.getFirst() == pair.getFirst()
                    || newPair.getSecond() == pair.getSecond()) {
                c++;
            }
        }
        return c == 1;
    }

    public void swapPair(MappedPair newPair) {
        // Finds the first conflicting pair by the same test as canSwapPair, replaces its score
        // contributions with those of newPair, and writes newPair at the same list position. This
        // requires canSwapPair to have returned true; with no conflict, conflictIdx reaches the
        // list size and set throws IndexOutOfBoundsException.
        int conflictIdx = 0;
        MappedPair conflictPair = newPair;
        for (MappedPair pair : pairs) {
            if (!arePairsCompatible(newPair, pair)
                    || newPair.getFirst() == pair.getFirst()
                    || newPair.getSecond() == pair.getSecond()) {
                conflictPair = pair;
                break;
            }
            conflictIdx++;
        }
        neighborScore -= countUnmatchedNeighborBonds(conflictPair);
        environmentScore -= getEnvironmentDelta(conflictPair);
        distanceScore -= getDistanceDiscrepancy(conflictPair);
        neighborScore += countUnmatchedNeighborBonds(newPair);
        environmentScore += getEnvironmentDelta(newPair);
        distanceScore += getDistanceDiscrepancy(newPair);
        pairs.set(conflictIdx, newPair);
    }

    private boolean arePairsCompatible(MappedPair rhs, MappedPair pair) {
        // A bond distance of 1 is treated as adjacency, since the code below looks for the atom
        // the two bonds share. Bonds that are adjacent in one molecule but not in the other mean
        // the two pairs cannot coexist.
        if (queryDistances[pair.getFirst()][rhs.getFirst()] == 1 || targetDistances[pair.getSecond()][rhs.getSecond()] == 1) {
            if (queryDistances[pair.getFirst()][rhs.getFirst()] != 1 || targetDistances[pair.getSecond()][rhs.getSecond()] != 1) {
                return false;
            }
            MolBond lqb = query.getBond(rhs.getFirst());
            MolBond ltb = target.getBond(rhs.getSecond());
            MolBond rqb = query.getBond(pair.getFirst());
            MolBond rtb = target.getBond(pair.getSecond());
            // Atom1 of the first query bond is taken as the shared atom unless it is not an
            // endpoint of the other bond, in which case atom2 must be the shared one; the target
            // side repeats this.
            MolAtom sharedAtomQuery = lqb.getAtom1();
            if (sharedAtomQuery != rqb.getAtom1() && sharedAtomQuery != rqb.getAtom2()) {
                sharedAtomQuery = lqb.getAtom2();
            }
            MolAtom sharedAtomTarget = ltb.getAtom1();
            if (sharedAtomTarget != rtb.getAtom1() && sharedAtomTarget != rtb.getAtom2()) {
                sharedAtomTarget = ltb.getAtom2();
            }

            // With adjacency on both sides, the shared atoms and both outer atoms must match, so
            // the two bond pairs map a three-atom path onto a three-atom path.
            if (matcher.match(sharedAtomQuery, sharedAtomTarget)
                    && matcher.match(lqb.getOtherAtom(sharedAtomQuery), ltb.getOtherAtom(sharedAtomTarget))
                    && matcher.match(rqb.getOtherAtom(sharedAtomQuery), rtb.getOtherAtom(sharedAtomTarget))) {

                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    // check if we added a connected bond
    public boolean addRemainsConnected(MappedPair rhs) {
        if (pairs.isEmpty()) {
            return true;
        }
        for (MappedPair pair : pairs) {
            if (queryDistances[pair.getFirst()][rhs.getFirst()] == 1) {
                return true;
            }
        }
        return false;
    }

    // check if topoconstraint isn't violated
    public boolean satisfiesTopologyConstraint(MappedPair newPair, int tc) {
        // Every mapped pair must keep the query and target bond distances within tc of each other.
        // With tc 1, distances 3 and 5 differ by 2, so the candidate is rejected.
        for (MappedPair pair : pairs) {
            int deltaq = queryDistances[newPair.getFirst()][pair.getFirst()];
            int deltat = targetDistances[newPair.getSecond()][pair.getSecond()];
            if (Math.abs(deltaq - deltat) > tc) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether either the query bond or the target bond is already part of the mapping.
     *
     * @param qi the query bond index
     * @param ti the target bond index
     * @return true if either index is already mapped
     */
    public boolean contains(int qi, int ti) {
        // Matches on either index, so a pair that reuses only the query bond or only the target
        // bond also counts as contained.
        for (MappedPair pair : pairs) {
            if (pair.getFirst() == qi || pair.getSecond() == ti) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(MappedPair rhs) {
        return contains(rhs.getFirst(), rhs.getSecond());
    }

    //maybe we should count the environment matching as well (or use charge and isotope for starters)
    private int countUnmatchedNeighborBonds(MappedPair rhs) {
        // Neighbour bonds are paired greedily and one to one: each target neighbour removes the
        // first query neighbour it matches, unmatched target neighbours are counted, and leftover
        // query neighbours are added at the end. With query neighbours A, B, C and target
        // neighbours X, Y, where only X matches A, the result is 1 + 2 = 3.
        int unmatchedCount = 0;
        List<MolBond> queryNeighbors = BondGraphUtil.getNeighboringBonds(query.getBond(rhs.getFirst()));
        List<MolBond> targetNeighbors = BondGraphUtil.getNeighboringBonds(target.getBond(rhs.getSecond()));

        for (MolBond targetNeighbor : targetNeighbors) {
            //hence every element can be removed only once, we don't have to reset to 0
            int idx = 0;
            for (ListIterator<MolBond> it = queryNeighbors.listIterator(); it.hasNext();) {
                if (matcher.match(it.next(), targetNeighbor)) {
                    break;
                }
                idx++;
            }
            if (idx < queryNeighbors.size()) {
                queryNeighbors.remove(idx);
            } else {
                ++unmatchedCount;
            }
        }
        return unmatchedCount + queryNeighbors.size();
    }

    private int getEnvironmentDelta(MappedPair pair) {
        return environmentMatrix[pair.getFirst()][pair.getSecond()];
    }

    /**
     * for a pair, if there are topological neighbors, we check the distances (below TOPOLOGICAL_DISTANCE)
     * and calc the discrepancy of the different elements
     *
     * @param newPair -> the new pair from where we start
     * @return -> summed discrepancy distances
     */
    private double getDistanceDiscrepancy(MappedPair newPair) {
        // Only already-mapped pairs within TOPOLOGICAL_DISTANCE of the new pair in at least one
        // molecule are counted. For distances 2 and 5 the smaller is below 4, so 3 is added; for 6
        // and 9 nothing is added.
        int ret = 0;

        for (MappedPair pair : pairs) {
            int deltaq = queryDistances[pair.getFirst()][newPair.getFirst()];
            int deltat = targetDistances[pair.getSecond()][newPair.getSecond()];
            if (Math.min(deltaq, deltat) < TOPOLOGICAL_DISTANCE) {
                ret += Math.abs(deltaq - deltat);
            }
        }
        return ret;
    }

    /**
     * Returns a score for sorting purposes.
     */
    public double getSelectionScore() {
        // Lower is better: a mapping whose bonds have matching neighbours and similar surroundings
        // gets a small or negative score.
        return (double) neighborScore + environmentScore;
    }

    /**
     * Transforms the mapping list into a direct mapping array.
     *
     * @return the target bond index for each query bond, -1 if unmapped
     */
    public int[] toArray() {
        int[] out = new int[query.getBondCount()];
        Arrays.fill(out, -1);
        for (MappedPair pair : pairs) {
            out[pair.getFirst()] = pair.getSecond();
        }
        return out;
    }

    public boolean equalsByScore(Mapping m) {
        return neighborScore == m.neighborScore && environmentScore == m.environmentScore && distanceScore == m.distanceScore;
    }

    //Orders by selection score, lower score first
    @Override
    public int compareTo(Mapping rhs) {
        // Collections.sort is stable, so mappings with equal scores keep their insertion order in
        // the beam.
        if (getSelectionScore() > rhs.getSelectionScore()) {
            return 1;
        } else if (getSelectionScore() < rhs.getSelectionScore()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Mapping) {
            return compareTo((Mapping) obj) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do 
    }

    private static final int NEIGHBORHOOD_LEVEL = 6;
    private static final int HASH_BASE = 691;

    /**
     * Compares the per-level hashes of each query bond and target bond from level 0 upward,
     * subtracting 1 for each level that agrees and stopping at the first mismatch. Hashes equal on
     * levels 0 to 2 but not on 3 give -3; agreement on all seven levels gives -7.
     */
    private int[][] buildEnvironmentMatrix(Molecule query, Molecule target, Matcher m) {
        final int qs = query.getBondCount();
        final int ts = target.getBondCount();
        int[][] ret = new int[qs][ts];

        int[][] queryHashes = computeBondHashes(query, m);
        int[][] targetHashes = computeBondHashes(target, m);
        int hs = queryHashes.length > 0 ? queryHashes[0].length : 0;

        for (int i = 0; i < qs; i++) {
            for (int j = 0; j < ts; j++) {
                for (int h = 0; h < hs; h++) {
                    if (queryHashes[i][h] == targetHashes[j][h]) {
                        ret[i][j] -= 1;
                    } else {
                        break;
                    }
                }
            }
        }

        return ret;
    }

    private int[][] computeBondHashes(Molecule mol, Matcher m) {
        final int bs = mol.getBondCount();
        // Column 0 holds the matcher's bond hash. Column lev folds in the level lev-1 hashes of
        // neighbouring bonds, so it reflects the surroundings up to lev bonds away.
        int[][] hashes = new int[bs][NEIGHBORHOOD_LEVEL + 1];

        for (int i = 0; i < bs; i++) {
            hashes[i][0] = m.getHashCode(mol.getBond(i));
        }

        for (int lev = 1; lev <= NEIGHBORHOOD_LEVEL; lev++) {
            for (int i = 0; i < bs; i++) {
                MolBond b = mol.getBond(i);

                hashes[i][lev] = hashes[i][lev - 1];

                List<MolBond> nei = BondGraphUtil.getNeighboringBonds(b);
                int[] neiHashes = new int[nei.size()];

                int ni = 0;
                for (MolBond n : nei) {
                    neiHashes[ni++] = hashes[mol.indexOf(n)][lev - 1];
                }
                // Sorting makes the hash independent of the order in which neighbours are listed,
                // so equivalent bonds in the two molecules can get equal hashes.
                Arrays.sort(neiHashes);

                for (int nh = 0; nh < neiHashes.length; nh++) {
                    // The hash is built by multiply-and-add with base HASH_BASE. Int arithmetic
                    // wraps on overflow, and only the equality of the results is used.
                    hashes[i][lev] = hashes[i][lev] * HASH_BASE + neiHashes[nh];
                }
            }
        }

        return hashes;
    }
}
