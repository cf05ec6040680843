/*
 * Finds a maximum common substructure between the inherited query and target molecules by beam
 * search over pairs of matching bonds. findMCS seeds one Mapping per bond pair the matcher
 * accepts, then grows the best few mappings by one pair per level. When growth stalls, it first
 * lifts the adjacency rule, then tries swapping one conflicting pair, and stops when both fail.
 * The best mapping is passed to McsSearchUtil as a bond map, and the reason for stopping is kept
 * for getTerminationCause.
 */
package com.beldetia.search.mcs.buildup;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class BuildupMcs extends MaxCommonSubstructure {

    /**
     * Set by each findMCS call: TIME_LIMIT when the clock ran out, OPTIMAL when every bond of the
     * smaller molecule was mapped, FINISHED otherwise; it is null before the first call.
     */
    private TerminationCause terminationCause;

    private int topologyConstraint = -1;

    /**
     * If set to a value >= 0, then it disallows matched pairs from the same molecule where the difference between
     * the topological distance in the two molecules is greater than the given value.
     * @param constraint -1 for no constraint, >= 0 otherwise
     */
    public void setTopologyConstraint(int constraint) {
        topologyConstraint = constraint;
    }

    public int getTopologyConstraint() {
        return topologyConstraint;
    }

    /**
     * When true, growth may fall back to pairs that do not touch the current mapping;
     * connected-mode options clear it at the start of findMCS.
     */
    private boolean allowDisconnected = true;

    public BuildupMcs(McsSearchOptions searchOpts) {
        super(searchOpts);
    }

    /**
     * Finds the maximum common substructure.
     * @param matcher the label matcher object
     * @return the maximum common substructure
     */
    @Override
    public McsSearchResult findMCS(Matcher matcher) {

        /* Determine time limit */
        final long end = getTimeLimit() == -1 ? Long.MAX_VALUE : System.currentTimeMillis() + getTimeLimit();
        terminationCause = null;

        /* Determine if we are in connected mode.
           If connected mode explicitly specified, allowDisconnected has to be false.
        */
        if (searchOpts.isConnectedMode()) {
            allowDisconnected = false;
        }
        // Decides whether the next growth step needs the new query bond to be adjacent to a mapped
        // one. It starts true unless both flags are false.
        boolean connectedMode = allowDisconnected || searchOpts.isConnectedMode();

        /* Determine beam width */
        int beamWidth;
        // The beam width is how many mappings survive each level: one in FAST mode and five in
        // NORMAL mode.
        switch (getSearchMode()) {
            case FAST:
                beamWidth = 1;
                break;
            case NORMAL:
                beamWidth = 5;
                break;
            default:
                throw new AssertionError("Missing enum value");
        }

        final int qs = queryMol.getBondCount();
        final int ts = targetMol.getBondCount();

        /* Build initial pair list */
        int level = 0;
        List<MappedPair> pairs = new LinkedList<>();
        // Every bond pair the matcher accepts becomes a candidate; this takes qs * ts matcher
        // calls, and the same list feeds both the growth step and the swap step.
        for (int i = 0; i < qs; i++) {
            for (int j = 0; j < ts; j++) {
                if (matcher.match(queryMol.getBond(i), targetMol.getBond(j))) {
                    pairs.add(new MappedPair(i, j));
                }
            }
        }

        /* Create empty mapping list and add pairs to it */
        LinkedList<Mapping> mappings = new LinkedList<>();
        Mapping initMapping = new Mapping(queryMol, targetMol, matcher, this);
        // With no matching pairs, the search keeps one empty mapping at level 0; otherwise each
        // pair seeds a one-pair mapping and the level becomes 1.
        if (pairs.isEmpty()) {
            mappings.add(initMapping);
        } else {
            ++level;
            for (MappedPair pair : pairs) {
                Mapping newMapping = new Mapping(initMapping);
                newMapping.addPair(pair);
                mappings.add(newMapping);
            }
        }
        Collections.sort(mappings);

        /* Keep only the best mappings within the beam width */
        while (mappings.size() > beamWidth) {
            mappings.removeLast();
        }

        /* Growth phase */
        boolean swapRequested = false;
        LinkedList<Mapping> oldMappingSet = mappings;

        while (level < Math.min(qs, ts)) {
            if (System.currentTimeMillis() >= end) {
                terminationCause = TerminationCause.TIME_LIMIT;
                break;
            }

            /* Swapping operation */
            if (swapRequested) {
                oldMappingSet = new LinkedList<>(mappings);
                mappings.clear();
                for (Mapping oldMapping : oldMappingSet) {
                    for (MappedPair pair : pairs) {
                        if (oldMapping.canSwapPair(pair)) {
                            Mapping swappedMapping = new Mapping(oldMapping);
                            swappedMapping.swapPair(pair);
                            mappings.add(swappedMapping);
                        }
                    }
                }
                Collections.sort(mappings);

                /* Keep only the best mappings within the beam width */
                while (mappings.size() > beamWidth) {
                    mappings.removeLast();
                }
            }

            /* Growth operation */
            LinkedList<Mapping> newMappings = new LinkedList<>();

            for (Mapping oldMapping : mappings) {
                for (MappedPair pair : pairs) {
                    if (oldMapping.contains(pair)) {
                        continue;
                    }
                    if (oldMapping.canAddPair(pair)) {
                        if (connectedMode && !oldMapping.addRemainsConnected(pair)) {
                            continue;
                        }
                        if (topologyConstraint >= 0 && !oldMapping.satisfiesTopologyConstraint(pair, topologyConstraint)) {
                            continue;
                        }
                        Mapping newMapping = new Mapping(oldMapping);
                        newMapping.addPair(pair);
                        // A candidate enters only if the beam is not full or if it beats the
                        // current worst mapping. Inserting, re-sorting and trimming keep
                        // newMappings sorted and at most beamWidth long.
                        if (newMappings.size() < beamWidth || (newMapping.getSelectionScore() < newMappings.getLast().getSelectionScore())) {
                            newMappings.add(newMapping);
                            Collections.sort(newMappings);
                            if (newMappings.size() > beamWidth) {
                                newMappings.removeLast();
                            }
                        }
                    }
                }
            }

            /* If solution is empty */
            if (newMappings.isEmpty()) {
                if (allowDisconnected) {
                    if (connectedMode) {
                        connectedMode = false;
                        continue;
                    } else {
                        if (swapRequested) {
                            /* Swapping did not help, restore the mappings from before the swap */
                            mappings = oldMappingSet;
                            break;
                        } else {
                            swapRequested = true;
                            continue;
                        }
                    }
                } else {
                    break;
                }
            }

            mappings = newMappings;
            swapRequested = false;
            ++level;
            // After a successful level the adjacency rule is switched back on, so disconnected
            // pairs are taken only when no connected one fits.
            if (allowDisconnected) {
                connectedMode = true;
            }

            if (terminationCause != null) {
                break;
            }
        }

        if (terminationCause == null) {
            // Reaching level min(qs, ts) means no larger mapping is possible, hence OPTIMAL;
            // stopping earlier at a dead end gives FINISHED. With zero bonds on either side the
            // loop never runs and the result is OPTIMAL.
            terminationCause = level == Math.min(qs, ts) ? TerminationCause.OPTIMAL : TerminationCause.FINISHED;
        }

        // The first mapping has the lowest selection score. toArray gives an array indexed by
        // query bond that holds target bond indices, with -1 for unmapped bonds.
        int[] solution = mappings.getFirst().toArray();
        /* make the solution consistent */
        return McsSearchUtil.createConsistentResult(matcher, searchOpts, solution);
    }

    @Override
    public TerminationCause getTerminationCause() {
        return terminationCause;
    }
}
