package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Class implementing the substructure search algorithm.
 *
 */
public final class SubstructureSearch {

    private SearchQueryData queryData;
    private SearchTargetData targetData;
    private Matcher matcher;
    private Molecule query;
    private Molecule target;
    private final SssSearchOptions options;
    private int[] fixedMatch;
    
    private boolean ready = false;
    private boolean queryDataBuilt = false;
    private int[] pendingHit = null;
    
    private int depth;
    private int[] queryToTarget;
    private int[] candidateIndex;
    private int[] remainingUses;
    private int usesOffset;
    
    private List<BitSet> seenAtomSets;
    private List<BitSet> seenBondSets;


    /**
     * Constructs a new SubstructureSearch instance with default search options.
     */
    public SubstructureSearch() {
        this(SssSearchOptions.getDefault());
    }

    /**
     * Constructs a new SubstructureSearch instance with the specified options.
     * 
     * @param options the search options to use
     */
    public SubstructureSearch(SssSearchOptions options) {
        this.options = options;
    }

    /**
     * Sets the query molecule for the substructure search.
     * 
     * @param query the query molecule; must not be null
     * @throws IllegalArgumentException if query is null
     */
    public void setQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null.");
        }
        this.query = query;
        reset(true, true);
    }

    /**
     * Sets the target molecule for the substructure search.
     * 
     * @param target the target molecule; must not be null
     * @throws IllegalArgumentException if target is null
     */
    public void setTarget(Molecule target) {
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null.");
        }
        this.target = target;
        reset(false, true);
    }

    /**
     * Sets both the query and target molecules at once.
     * 
     * @param query the query molecule; must not be null
     * @param target the target molecule; must not be null
     * @throws IllegalArgumentException if query or target is null
     */
    public void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Fixes a specific atom mapping constraint during the search.
     * 
     * @param queryAtom the index of the atom in the query molecule
     * @param targetAtom the index of the atom in the target molecule
     * @throws IllegalArgumentException if indices are invalid
     * @throws IllegalStateException if query or target is not set before calling this method
     */
    public void setFixedMatch(int queryAtom, int targetAtom) {
        if (query == null || target == null) {
            throw new IllegalStateException(
                    "Query and target molecules must be set before calling this function"
            );
        }
        if (queryAtom < 0 || queryAtom >= query.getAtomCount()) {
            throw new IllegalArgumentException(
                    "Invalid query atom index: " + queryAtom
            );
        }
        if (targetAtom < 0 || targetAtom >= target.getAtomCount()) {
            throw new IllegalArgumentException(
                    "Invalid target atom index: " + targetAtom
            );
        }

        if (fixedMatch == null) {
            fixedMatch = new int[query.getAtomCount()];
            Arrays.fill(fixedMatch, -1);
        }
        fixedMatch[queryAtom] = targetAtom;
        reset(true, false);
    }

    private void reset(boolean queryChanged, boolean fixedChanged) {
        ready = false;
        pendingHit = null;
        if (queryChanged) {
            queryDataBuilt = false;
        }
        if (fixedChanged) {
            fixedMatch = null;
        }
    }

    /**
     * Returns the current query molecule.
     */
    public Molecule getQuery() {
        return query;
    }

    /**
     * Returns the current target molecule.
     */
    public Molecule getTarget() {
        return target;
    }

    /**
     * Returns the search options.
     * @return search options currently used in this object
     */
    public SssSearchOptions getSearchOptions() {
        return options;
    }

    /**
     * Checks if there are more match results available.
     * 
     * @return true if there is a next hit, false otherwise
     */
    public boolean hasNextHit() {
        if (pendingHit == null) {
            pendingHit = findNextHit();
            return pendingHit != null;
        }
        return true;
    }

    /**
     * Returns the next match result as an array of target atom indices.
     * 
     * @return the next hit as an array of atom indices
     * @throws IllegalStateException if no more hits are available
     */
    public int[] nextHit() {
        if (!hasNextHit()) {
            throw new IllegalStateException(
                    "No more hits available, use hasNextHit() function before calling nextHit()"
            );
        }
        int[] hit = pendingHit;
        pendingHit = null;
        return hit;
    }

    /**
     * Finds all match results and returns them as a list.
     * 
     * @return list of all hits, where each hit is an array of atom indices
     */
    public List<int[]> findAllHits() {
        reset(false, false);
        List<int[]> allHits = new ArrayList<>();
        while (hasNextHit()) {
            allHits.add(pendingHit);
            pendingHit = null;
        }
        return allHits;
    }

    private boolean prepare() {
        if (ready) {
            return true;
        }
        if (query == null || target == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }
        if (!queryDataBuilt) {
            queryData = new SearchQueryData(query, options, fixedMatch);
            queryDataBuilt = true;
        }
        if (target.getAtomCount() < queryData.nonImplicitHAtomCount ||
            target.getBondCount() < queryData.matchedBondCount) {
            return false;
        }
        initSearchState();
        ready = true;
        return true;
    }

    private void initSearchState() {
        targetData = new SearchTargetData(target);
        matcher = new Matcher(query, target, options);
        queryToTarget = new int[queryData.atomCount];
        Arrays.fill(queryToTarget, -1);
        candidateIndex = new int[queryData.atomCount];
        Arrays.fill(candidateIndex, -1);
        depth = 0;

        if (queryData.hasImplicitHAtoms) {
            // slots below usesOffset hold the implicit hydrogen counts of the target atoms
            int targetTotalSpace = targetData.atomCount + 1 + targetData.atomCount;
            usesOffset = targetData.atomCount + 1;
            remainingUses = new int[targetTotalSpace];
            Arrays.fill(remainingUses, 1);
            for (int t = 0; t < targetData.atomCount; t++) {
                remainingUses[usesOffset - 2 - t] = target.getAtom(t).getImplicitHcount();
            }
        } else {
            usesOffset = 0;
            remainingUses = new int[targetData.atomCount];
            Arrays.fill(remainingUses, 1);
        }
        if (!options.isOrderSensitiveSearch()) {
            seenAtomSets = new ArrayList<>();
            seenBondSets = new ArrayList<>();
        }
    }

    private int[] findNextHit() {
        if (!prepare()) {
            return null;
        }
        if (queryData.atomCount == 0) {
            return emptyHit();
        }

        while (depth >= 0) {
            int anchor = firstCandidate();
            int candidate = queryToTarget[depth];

            do {
                candidate = nextCandidate(candidate, anchor);
            } while (candidate != -1 && !isFeasible(candidate));

            if (candidate != -1) {
                queryToTarget[depth] = candidate;
                if (depth < queryData.atomCount - 1) {
                    remainingUses[usesOffset + candidate]--;
                    depth++;
                } else if (isNewHit()) {
                    return buildHitMapping();
                }
            } else {
                candidateIndex[depth] = -1;
                queryToTarget[depth] = -1;
                depth--;
                if (depth >= 0) {
                    remainingUses[usesOffset + queryToTarget[depth]]++;
                }
            }
        }
        return null;
    }

    private int[] emptyHit() {
        if (depth == 0) {
            depth = 1;
            return new int[0];
        }
        return null;
    }

    private int firstCandidate() {
        return queryData.neighborIndices[depth].length > 0
                ? queryToTarget[queryData.neighborIndices[depth][0]]
                : -1;
    }

    private int nextCandidate(int current, int anchor) {
        if (fixedMatch != null && fixedMatch[queryData.searchOrder[depth]] > -1) {
            return current == -1 ? fixedMatch[queryData.searchOrder[depth]] : -1;
        }

        if (anchor > -1) {
            candidateIndex[depth]++;
            if (candidateIndex[depth] < targetData.ctab[anchor].length) {
                return targetData.ctab[anchor][candidateIndex[depth]];
            }
            // -2 - anchor stands for an implicit hydrogen of the anchor atom
            if (queryData.hasImplicitHAtoms && candidateIndex[depth] == targetData.ctab[anchor].length) {
                return -2 - anchor;
            }
        } else if (current + 1 < targetData.atomCount) {
            return current + 1;
        }
        return -1;
    }

    private boolean isFeasible(int targetIndex) {
        if (remainingUses[usesOffset + targetIndex] <= 0) {
            return false;
        }
        if (targetIndex < -1) {
            return queryData.implicitHAbsorbed[depth];
        }

        MolAtom queryAtom = queryData.orderedAtoms[depth];
        MolAtom targetAtom = target.getAtom(targetIndex);
        int neighborCount = targetData.ctab[targetIndex].length;

        if (neighborCount < queryData.atomDegrees[depth]) {
            return false;
        }
        if (!matcher.match(queryAtom, targetAtom)) {
            return false;
        }

        for (int i = 0; i < queryData.neighborIndices[depth].length; i++) {
            int qNeighbor = queryData.neighborIndices[depth][i];
            int mappedTarget = queryToTarget[qNeighbor];

            int j = 0;
            while (j < neighborCount && targetData.ctab[targetIndex][j] != mappedTarget) {
                j++;
            }
            if (j == neighborCount) {
                return false;
            }

            MolBond queryBond = queryData.neighborBonds[depth][i];
            MolBond targetBond = targetAtom.getBond(j);
            if (!matcher.matchWithoutAtoms(queryBond, targetBond)) {
                return false;
            }
        }
        return true;
    }

    private boolean isNewHit() {
        if (options.isOrderSensitiveSearch()) {
            return true;
        }

        BitSet atomSet = new BitSet();
        BitSet bondSet = new BitSet();

        for (int q = 0; q < queryData.atomCount; q++) {
            int mapped = queryToTarget[q];
            if (mapped >= 0) {
                atomSet.set(mapped);
                MolAtom targetAtom = target.getAtom(mapped);
                for (int n = 0; n < queryData.neighborIndices[q].length; n++) {
                    MolAtom nTarget = target.getAtom(queryToTarget[queryData.neighborIndices[q][n]]);
                    bondSet.set(target.indexOf(targetAtom.getBondTo(nTarget)));
                }
            }
        }

        for (int i = 0; i < seenAtomSets.size(); i++) {
            if (atomSet.equals(seenAtomSets.get(i)) && bondSet.equals(seenBondSets.get(i))) {
                return false;
            }
        }

        seenAtomSets.add(atomSet);
        seenBondSets.add(bondSet);
        return true;
    }

    private int[] buildHitMapping() {
        int[] mapping = new int[queryData.atomCount];
        for (int i = 0; i < queryData.atomCount; i++) {
            mapping[i] = queryToTarget[queryData.orderIndex[i]];
        }
        return mapping;
    }
}
