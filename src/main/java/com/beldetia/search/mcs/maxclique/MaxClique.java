package com.beldetia.search.mcs.maxclique;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.TerminationCause;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

final class MaxClique {

    private boolean largestComponentOnly = false;
    private int maxSteps = 1000;
    private long timeLimit = -1;
    private int targetSize = -1;
    private boolean filterByConflicts = true;
    private float restartProbability = 0;
    private int conflictThreshold = 4;
    private long randomSeed = MaxCommonSubstructure.DEFAULT_RANDOM_SEED;
    private int[] penalties = null;
    private boolean refineFinal = true;

    void setLargestComponentOnly(boolean largestComponentOnly) {
        this.largestComponentOnly = largestComponentOnly;
    }

    /**
     * Sets the maximum steps to execute regardless of the solution being
     * suboptimal. Used to control run time. Default is 1000.
     *
     * @param maxSteps limit on steps, negative means unlimited
     */
    void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    /**
     * Sets the maximum running time in milliseconds. Once exceeded, the best
     * solution found so far is kept.
     *
     * @param timeLimit timeout in milliseconds, or negative (default -1) for infinite
     */
    void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Sets the target solution size that determines when optimal. Defaults to
     * -1, meaning the vertex count is used as target.
     */
    void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }

    /**
     * Whether to use conflict counts to filter candidates for random selection.
     * Defaults to true.
     */
    void setFilterByConflicts(boolean filterByConflicts) {
        this.filterByConflicts = filterByConflicts;
    }

    /**
     * Conflict threshold for filtering candidates for random selection.
     * Defaults to 4.
     */
    void setConflictThreshold(int conflictThreshold) {
        this.conflictThreshold = conflictThreshold;
    }

    /**
     * Sets the probability of restarts. When a new start vertex is drawn from
     * candidates, we can decide whether to keep the current clique or throw
     * it away and restart from the drawn vertex alone. Defaults to 0.
     */
    void setRestartProbability(float restartProbability) {
        this.restartProbability = restartProbability;
    }

    /**
     * Prior cumulative conflict weights. If provided, all weights are
     * preinitialized to the given value and only incremental changes are made
     * to them during solving.
     */
    void setPenalties(int[] penalties) {
        this.penalties = penalties;
    }

    void setPenalties(List<Integer> penalties) {
        this.penalties = new int[penalties.size()];
        for (int i = 0; i != penalties.size(); ++i) {
            this.penalties[i] = penalties.get(i);
        }
    }

    void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
    }

    void setRefineFinal(boolean refineFinal) {
        this.refineFinal = refineFinal;
    }

    // The vertices are numbered [0..n) where n is the number of vertices.
    private final int[][] nonEdges;
    private final int[][] adjacency;

    private final ProductGraph productGraph;

    MaxClique(ProductGraph g) {
        this.nonEdges = g.getNonEdges();
        this.adjacency = g.getConnectedEdges();
        this.fragmentUsage = new int[g.getQueryFragmentCount()][g.getTargetFragmentCount()];
        this.queryFragment = g.getQueryFragments();
        this.targetFragment = g.getTargetFragments();
        this.productGraph = g;
    }

    /**
     * A vertex without conflicts, not tabu, whose query and target fragment
     * pair is already used by the clique.
     */
    private int findFreeFragmentVertex() {
        int best = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConnections = largestComponentOnly ? 1 : 0;

        for (int i = 0; i < conflicts.length; i++) {
            if (!inClique[i] && conflicts[i] == 0 && !tabu[i]) {
                int qid = queryFragment[i];
                int tid = targetFragment[i];
                // Vertex belongs to an existing fragment
                if (fragmentUsage[qid][tid] > 0) {
                    // Prefer vertices with more connections to clique
                    if (bestConnections < connections[i]
                            || // They have more neighbors in clique
                            bestConnections == connections[i] && penalties[i] < bestPenalty) { // or the same amount but less penalty
                        best = i;
                        bestPenalty = penalties[i];
                        bestConnections = connections[i];
                    }
                }
            }
        }
        return best;
    }

    /**
     * A free vertex (not in clique) that has one non-edge within the clique.
     */
    private int findOneConflictVertex() {
        // the scan starts at a random position
        int start = random.nextInt(conflicts.length);
        // Also saving the one with lowest penalty for a tie breaker
        int best = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConnections = largestComponentOnly ? 1 : 0; // at least one connection if only the largest component is kept
        for (int i = start; i < conflicts.length; i++) {
            if (!inClique[i] && conflicts[i] == 1 && !tabu[i]) {
                if (bestConnections < connections[i] // They have more neighbors in clique
                        || bestConnections == connections[i] && penalties[i] < bestPenalty) { // or the same amount but less penalty
                    best = i;
                    bestPenalty = penalties[i];
                    bestConnections = connections[i];
                }
            }
        }
        for (int i = 0; i < start; i++) {
            if (!inClique[i] && conflicts[i] == 1 && !tabu[i]) {
                if (bestConnections < connections[i] // They have more neighbors in clique
                        || bestConnections == connections[i] && penalties[i] < bestPenalty) { // or the same amount but less penalty
                    best = i;
                    bestPenalty = penalties[i];
                    bestConnections = connections[i];
                }
            }
        }
        return best;
    }

    /**
     * Any vertex with 0 conflicts in the clique.
     */
    private int findFreeVertex() {
        int start = random.nextInt(conflicts.length);
        int best = -1;
        int bestPenalty = Integer.MAX_VALUE;
        int bestConnections = largestComponentOnly ? 1 : 0;
        for (int i = start; i < conflicts.length; i++) {
            if (!inClique[i] && conflicts[i] == 0) {
                if (bestConnections < connections[i] // They have more neighbors in clique
                        || bestConnections == connections[i] && penalties[i] < bestPenalty) { // or the same amount but less penalty
                    best = i;
                    bestPenalty = penalties[i];
                    bestConnections = connections[i];
                }
            }
        }
        for (int i = 0; i < start; i++) {
            if (!inClique[i] && conflicts[i] == 0) {
                if (bestConnections < connections[i] // They have more neighbors in clique
                        || bestConnections == connections[i] && penalties[i] < bestPenalty) { // or the same amount but less penalty
                    best = i;
                    bestPenalty = penalties[i];
                    bestConnections = connections[i];
                }
            }
        }
        return best;
    }

    /**
     * Increments penalties of all clique members.
     */
    private void bumpPenalties() {
        for (int i = 0; i != inClique.length; ++i) {
            if (inClique[i]) {
                ++penalties[i];
            }
        }
    }

    // UTILITIES

    private boolean[] inClique;
    private int cliqueSize;

    private boolean[] bestClique;

    private final int[][] fragmentUsage;
    private final int[] queryFragment;
    private final int[] targetFragment;

    /**
     * Adds the vertex to the clique if it is not a member yet and maintains the
     * data structures.
     */
    private void addToClique(final int v) {
        if (inClique[v]) {
            return;
        }
        inClique[v] = true;
        ++cliqueSize;
        int[] arr = nonEdges[v];
        for (int i = 0; i != arr.length; ++i) {
            ++conflicts[arr[i]];
        }
        int[] connected = adjacency[v];
        for (int i = 0; i != connected.length; ++i) {
            ++connections[connected[i]];
        }

        ++fragmentUsage[queryFragment[v]][targetFragment[v]];
    }

    private void removeFromClique(final int v) {
        if (!inClique[v]) {
            return;
        }
        inClique[v] = false;
        --cliqueSize;
        int[] arr = nonEdges[v];
        for (int i = 0; i != arr.length; ++i) {
            --conflicts[arr[i]];
        }
        int[] connected = adjacency[v];
        for (int i = 0; i != connected.length; ++i) {
            --connections[connected[i]];
        }

        --fragmentUsage[queryFragment[v]][targetFragment[v]];
    }

    public boolean[] getClique() {
        return bestClique;
    }

    /**
     * Keeps only the biggest connected part of the clique, thus leaving the
     * result contiguous. Not the largest clique might be left, but the result
     * remains valid.
     */
    private void keepLargestComponent() {
        if (cliqueSize < 2) {
            return;
        }

        int N = conflicts.length;

        // 0 if not a clique member, otherwise the id of its component
        int[] component = new int[N];
        int[] stack = new int[N];
        int componentId = 0;
        int stackEnd = 0;

        // Fill component ids
        for (int i = 0; i < N; i++) {
            if (!inClique[i] || component[i] != 0) {
                // not a clique member or already visited
                continue;
            }

            // another component
            ++componentId;

            // breadth-first search from i
            component[i] = componentId;
            stackEnd = 0;
            stack[stackEnd++] = i;
            int w = 0;

            while (w < stackEnd) {
                int v = stack[w++];
                // extend the component with the clique members adjacent to v
                int[] arr = adjacency[v];
                for (int j = 0; j < arr.length; j++) {
                    int u = arr[j];
                    if (inClique[u] && component[u] == 0) {
                        component[u] = componentId;
                        stack[stackEnd++] = u;
                    }
                }
            }
        }

        int[] componentSizes = new int[componentId + 1];
        Arrays.fill(componentSizes, 0);
        for (int i = 0; i < component.length; i++) {
            ++componentSizes[component[i]];
        }
        // Find the id of the largest component, 0 (unassigned) is not considered
        int bestId = 1;
        for (int i = 2; i < componentSizes.length; i++) {
            if (componentSizes[i] > componentSizes[bestId]) {
                bestId = i;
            }
        }

        // Keep only vertices in the largest component
        for (int i = 0; i < N; i++) {
            if (inClique[i] && component[i] != bestId) {
                removeFromClique(i);
            }
        }
    }

    // UTILS END

    private void improve() {
        Arrays.fill(tabu, false);
        int currentMax = cliqueSize;
        int swapInClique;
        while (true) {
            // 1. Find a free vertex that belongs to a fragment already in clique
            //      -> add
            // 2. Find free vertex with 1 conflict in clique
            //      -> remove conflicting, add
            // 3. Find 0-conflict vertex and add it
            //      -> add
            // 4. No more chance, return
            //      -> return
            if ((swapInClique = findFreeFragmentVertex()) != -1) {
                addToClique(swapInClique);
                currentMax = cliqueSize;
            } else if ((swapInClique = findOneConflictVertex()) != -1) {
                int swapOut;
                int[] swapable = nonEdges[swapInClique];
                for (int o = 0; o != swapable.length; ++o) {
                    // find the non-edge in the clique
                    if (!inClique[swapable[o]]) {
                        continue;
                    }
                    swapOut = swapable[o];
                    removeFromClique(swapOut);
                    addToClique(swapInClique);
                    tabu[swapOut] = true;
                    break;
                }
                if (--currentMax <= 0) {
                    return; // Swap budget exhausted without improvement
                }
            } else if ((swapInClique = findFreeVertex()) != -1) {
                addToClique(swapInClique);
            } else {
                return;
            }
        }
    }

    Random random;
    int bestSize;
    /**
     * Number of clique members this vertex has a non-edge to.
     */
    int[] conflicts;
    /**
     * Number of clique members this vertex is connected to.
     */
    int[] connections;

    boolean[] tabu;

    @SuppressWarnings("SuspiciousSystemArraycopy")
    TerminationCause solve() {

        final int N = nonEdges.length; // vertex count

        inClique = new boolean[N];
        Arrays.fill(inClique, false);
        cliqueSize = 0;

        conflicts = new int[N];
        bestClique = new boolean[N];
        bestSize = 0;

        tabu = new boolean[N];

        if (penalties == null) {
            penalties = new int[N];
        }
        final int[] basePenalties = penalties.clone();

        connections = new int[N];

        if (N == 0) {
            return TerminationCause.OPTIMAL;
        } else if (N == 1) {
            bestClique[0] = true;
            bestSize = 1;
            return TerminationCause.OPTIMAL;
        }

        random = randomSeed != 0 ? new Random(randomSeed) : new Random();
        int target = targetSize >= 0 ? targetSize : N; // Optimal solution cardinality in a product graph
        int steps = maxSteps >= 0 ? maxSteps : Integer.MAX_VALUE; // Maximum number of repair steps
        long deadline = timeLimit >= 0 ? System.currentTimeMillis() + timeLimit : Long.MAX_VALUE;

        int step = 0;
        // Mutable candidate array;
        int[] incident = new int[N];

        // Start from the vertex with the lowest penalty
        int minWeight = 0;
        for (int i = 1; i < penalties.length; i++) {
            if (penalties[i] < penalties[minWeight]) {
                minWeight = i;
            }
        }

        addToClique(minWeight);

        while (true) {
            // Improve the current clique as far as possible
            improve();

            if (largestComponentOnly) {
                keepLargestComponent();
            }

            if (cliqueSize > bestSize) {
                System.arraycopy(inClique, 0, bestClique, 0, inClique.length);
                bestSize = cliqueSize;
            }

            // Increase penalties of the current clique members
            bumpPenalties();

            if (bestSize >= target || step >= steps || System.currentTimeMillis() >= deadline) {
                break;
            }

            ++step;

            // Collect the candidates for the next vertex to force into the clique
            int swapInCandidate;
            int incidentSize = 0;
            if (filterByConflicts) {
                if (largestComponentOnly) {
                    for (int i = 0; i != N; ++i) {
                        if (conflicts[i] >= conflictThreshold && connections[i] > 0) {
                            incident[incidentSize++] = i;
                        }
                    }
                } else {
                    for (int i = 0; i != N; ++i) {
                        if (conflicts[i] >= conflictThreshold) {
                            incident[incidentSize++] = i;
                        }
                    }
                }
            } else {
                if (largestComponentOnly) {
                    for (int i = 0; i != N; ++i) {
                        if (connections[i] > 0) {
                            incident[incidentSize++] = i;
                        }
                    }
                }
                // else: incidentSize remains 0, the way to accept all
            }

            // When no viable vertex was found, chose a random one not regarding weight or any condition
            if (incidentSize > 0) {
                swapInCandidate = incident[random.nextInt(incidentSize)];
            } else {
                swapInCandidate = random.nextInt(N);
            }

            if (random.nextFloat() < restartProbability) {
                // Restart with selected vertex
                // Clear datastructures
                Arrays.fill(inClique, false);
                cliqueSize = 0;
                Arrays.fill(conflicts, 0);
                Arrays.fill(connections, 0);
                for (int[] row : fragmentUsage) {
                    Arrays.fill(row, 0);
                }
                addToClique(swapInCandidate);
                continue;
            }

            // drop every clique member that has a non-edge to the candidate
            int[] swapable = nonEdges[swapInCandidate];
            for (int o = 0; o != swapable.length; ++o) {
                if (inClique[swapable[o]]) {
                    removeFromClique(swapable[o]);
                }
            }
            addToClique(swapInCandidate);
        }
        if (refineFinal) {
            penalties = basePenalties;
            refineByDistance();
        }
        if (bestSize >= target) {
            return TerminationCause.OPTIMAL;
        } else if (step >= steps) {
            return TerminationCause.FINISHED;
        } else {
            return TerminationCause.TIME_LIMIT;
        }
    }

    private void refineByDistance() {
        resetToBest();
        int[][] queryMatrix = productGraph.getQueryDistanceMatrix();
        int[][] targetMatrix = productGraph.getTargetDistanceMatrix();
        boolean[] matchableVertices = computeMatchableVertices(queryMatrix, targetMatrix);
        int[] degreeDiff = computeDegreeDifferences(queryMatrix, targetMatrix);
        int n = inClique.length;

        int[] stack = new int[n];
        int stackIdx = 0;

        float bestCost = computeCost(queryMatrix, targetMatrix, degreeDiff);

        for (int v = 0; v < n; v++) {
            if (!matchableVertices[v] || inClique[v]) {
                continue;
            }

            for (int w : nonEdges[v]) {
                if (inClique[w]) {
                    removeFromClique(w);
                    stack[stackIdx++] = w;
                    while (stackIdx > 0) {
                        stackIdx--;
                        int x = stack[stackIdx];
                        for (int y : adjacency[x]) {
                            if (inClique[y]) {
                                removeFromClique(y);
                                stack[stackIdx++] = y;
                            }
                        }
                    }
                }
            }
            addToClique(v);
            int w;
            while ((w = findFreeVertex()) != -1) {
                addToClique(w);
            }
            if (largestComponentOnly) {
                keepLargestComponent();
            }

            boolean changed = cliqueSize >= bestSize;

            if (changed) {
                float cost = computeCost(queryMatrix, targetMatrix, degreeDiff);
                if (cliqueSize > bestSize || cost < bestCost) {
                    System.arraycopy(inClique, 0, bestClique, 0, inClique.length);
                    bestSize = cliqueSize;
                    bestCost = cost;
                } else {
                    changed = false;
                }
            }
            if (!changed) {
                resetToBest();
            }
        }
    }

    private void resetToBest() {
        for (int i = 0; i < inClique.length; i++) {
            if (!bestClique[i] && inClique[i]) {
                removeFromClique(i);
            }
        }

        for (int i = 0; i < inClique.length; i++) {
            if (bestClique[i] && !inClique[i]) {
                addToClique(i);
            }
        }
    }

    private int[] computeDegreeDifferences(int[][] queryMatrix, int[][] targetMatrix) {
        int n = inClique.length;
        int queryCount = queryMatrix.length;
        int targetCount = targetMatrix.length;

        int[] result = new int[n];

        int[] queryDegrees = new int[queryCount];
        int[] targetDegrees = new int[targetCount];

        for (int i = 0; i < queryCount; i++) {
            for (int j = 0; j < queryCount; j++) {
                if (queryMatrix[i][j] == 1) {
                    queryDegrees[i]++;
                }
            }
        }
        for (int i = 0; i < targetCount; i++) {
            for (int j = 0; j < targetCount; j++) {
                if (targetMatrix[i][j] == 1) {
                    targetDegrees[i]++;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            result[i] = Math.abs(queryDegrees[productGraph.indexInQuery(i)]
                    - targetDegrees[productGraph.indexInTarget(i)]);
        }
        return result;
    }

    private boolean[] computeMatchableVertices(int[][] queryMatrix, int[][] targetMatrix) {
        int queryCount = queryMatrix.length;
        int targetCount = targetMatrix.length;

        for (int i = 0; i < queryMatrix.length; i++) {
            for (int j = 0; j < queryMatrix[i].length; j++) {
                if (queryMatrix[i][j] == -1) {
                    queryMatrix[i][j] = queryCount + targetCount;
                }
            }
        }
        for (int i = 0; i < targetMatrix.length; i++) {
            for (int j = 0; j < targetMatrix[i].length; j++) {
                if (targetMatrix[i][j] == -1) {
                    targetMatrix[i][j] = queryCount + targetCount;
                }
            }
        }

        boolean[] covered = new boolean[queryCount];
        boolean[] targetCovered = new boolean[targetCount];
        for (int i = 0; i < inClique.length; i++) {
            if (inClique[i]) {
                covered[productGraph.indexInQuery(i)] = true;
                targetCovered[productGraph.indexInTarget(i)] = true;
            }
        }

        boolean[] hasFarUncoveredNeighbor = new boolean[queryCount];
        boolean[] hasFarUncoveredTargetNeighbor = new boolean[targetCount];
        for (int i = 0; i < queryCount; i++) {
            for (int j = 0; j < queryCount; j++) {
                if (queryMatrix[i][j] == 1 && !covered[j]) {
                    hasFarUncoveredNeighbor[i] = true;
                }
            }
        }
        for (int i = 0; i < targetCount; i++) {
            for (int j = 0; j < targetCount; j++) {
                if (targetMatrix[i][j] == 1 && !targetCovered[j]) {
                    hasFarUncoveredTargetNeighbor[i] = true;
                }
            }
        }

        int n = inClique.length;
        boolean[] result = new boolean[n];

        for (int i = 0; i < n; i++) {
            result[i] = covered[productGraph.indexInQuery(i)]
                    && targetCovered[productGraph.indexInTarget(i)]
                    && hasFarUncoveredNeighbor[productGraph.indexInQuery(i)]
                    && hasFarUncoveredTargetNeighbor[productGraph.indexInTarget(i)];
        }
        return result;
    }

    private float computeCost(int[][] queryMatrix, int[][] targetMatrix, int[] degreeDiff) {
        int cost = 0;
        for (int i = 0; i < inClique.length; i++) {
            if (inClique[i]) {
                for (int j = i + 1; j < inClique.length; j++) {
                    if (inClique[j]) {
                        float diff = Math.abs(queryMatrix[productGraph.indexInQuery(i)][productGraph.indexInQuery(j)]
                                - targetMatrix[productGraph.indexInTarget(i)][productGraph.indexInTarget(j)]);
                        cost += diff * diff;
                    }
                }
            }
        }
        for (int i = 0; i < degreeDiff.length; i++) {
            if (inClique[i]) {
                cost += degreeDiff[i];
            }
        }
        return cost;
    }
}
