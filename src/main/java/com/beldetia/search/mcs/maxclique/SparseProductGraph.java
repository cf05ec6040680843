package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.util.BondGraphUtil;
import com.beldetia.search.sss.Matcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Storing product graph in a sparse way, that is only nodes and
 * not-edges are stored. The edges is the complement of the nodes and not-edges.
 *
 */
final class SparseProductGraph implements ProductGraph {
    /** Number of nodes. */
    private final int nodeCount;


    /** Query bond index of product graph node. */
    private final int[] queryBondIndex;   

    /** Target bond index of product graph node. */
    private final int[] targetBondIndex;   

    /** Number of query fragments. */
    private final int queryFragmentCount;

    /** Number of target fragments. */
    private final int targetFragmentCount;


    /** Node -> Query molecule fragment map. */
    private final int[] queryFragments;

    /** Node -> Target molecule fragment map. */
    private final int[] targetFragments;


    /** Nodes not adjacent to the node. */
    private final int[][] nonEdges;
    /** Neighbours of node which are connected by the matched bonds at the common atoms. */
    private final int[][] connectedEdges;
    
    /** Distance matrix of query molecule. */
    private final int[][] queryDistanceMatrix;
    
    /** Distance matrix of target molecule. */
    private final int[][] targetDistanceMatrix;

    @Override
    public int getN() {
        return nodeCount;
    }

    @Override
    public int indexInQuery(int i) {
        if (0 <= i && i < nodeCount) {
            return queryBondIndex[i];
        }
        throw new IllegalArgumentException("Node index out of range!");
    }

    @Override
    public int indexInTarget(int i) {
        if (0 <= i && i < nodeCount) {
            return targetBondIndex[i];
        }
        throw new IllegalArgumentException("Node index out of range!");
    }

    @Override
    public boolean[][] getAdjacencyMatrix() {
        boolean[][] matrix = new boolean[nodeCount][nodeCount];
        for (int i = 0; i < nodeCount; ++i) {
            Arrays.fill(matrix[i], true);
            for (int j = 0; j < nonEdges[i].length; ++j) {
                matrix[i][nonEdges[i][j]] = false;
            }
        }
        return matrix;
    }

    @Override
    public int[][] getEdges() {
        int[][] outNodes = new int[nodeCount][];
        boolean[] row = new boolean[nodeCount];
        for (int i = 0; i < nodeCount; ++i) {
            outNodes[i] = new int[nodeCount - nonEdges[i].length];
            Arrays.fill(row, true);
            int index = 0;
            for (int j = 0; j < nonEdges[i].length; ++j) {
                row[nonEdges[i][j]] = false;
            }
            for (int j = 0; j < nodeCount; ++j) {
                if (row[j]) {
                    outNodes[i][index++] = j;
                }
            }
        } // i
        return outNodes;
    }

    @Override
    public int[][] getNonEdges() {
        return nonEdges;
    }

    @Override
    public int[][] getConnectedEdges() {
        return connectedEdges;
    }

    public SparseProductGraph(Matcher matcher) {
        Molecule query = matcher.getQuery();
        Molecule target = matcher.getTarget();
        int n1 = query.getBondCount();
        int n2 = target.getBondCount();
        int neighborBondCount;
        int i, j, k;
        MPNode mapping;
        ArrayList<MPNode> nodeList = new ArrayList<MPNode>();
        int[][] mappings = new int[n1][n2];

        // fill mappings with -1 (n1 x n2 matrix)
        for (i = 0; i < mappings.length; i++) {
            Arrays.fill(mappings[i], -1);
        }

        // compile list of nodes and store indices in mappings
        for (i = 0; i < n1; i++) {
            for (j = 0; j < n2; j++) {
                MolBond qBond = query.getBond(i);
                MolBond tBond = target.getBond(j);
                if (matcher.match(qBond, tBond)) {
                    mappings[i][j] = nodeList.size();
                    mapping = new MPNode(i, j);
                    nodeList.add(mapping);
                }
            }
        }

        // calculate the number of nodes from the number of not -1s.
        this.nodeCount = nodeList.size();
        this.queryBondIndex = new int[nodeCount];
        this.targetBondIndex = new int[nodeCount];

        // store the query and target bond index of each node
        for (i = 0; i < n1; i++) {
            for (j = 0; j < n2; j++) {
                if (mappings[i][j] != -1) {
                    queryBondIndex[mappings[i][j]] = i;
                    targetBondIndex[mappings[i][j]] = j;
                }
            }
        }

        // fragments are the not bondwise connected components in the input molecules
        queryDistanceMatrix = BondGraphUtil.getDistanceMatrix(query, -1);
        int[] queryLabels = labelComponents(queryDistanceMatrix);

        queryFragmentCount = queryLabels.length > 0 ? maxValue(queryLabels) + 1 : 0;
        queryFragments = new int[nodeCount];
        for (j = 0; j < nodeCount; ++j) {
            queryFragments[j] = queryLabels[queryBondIndex[j]];
        }

        targetDistanceMatrix = BondGraphUtil.getDistanceMatrix(target, -1);
        int[] targetLabels = labelComponents(targetDistanceMatrix);

        targetFragmentCount = targetLabels.length > 0 ? maxValue(targetLabels) + 1 : 0;
        targetFragments = new int[nodeCount];
        for (j = 0; j < nodeCount; ++j) {
            targetFragments[j] = targetLabels[targetBondIndex[j]];
        }

        MolAtom[][] querySharedAtoms = sharedAtomsByBondPair(query);
        MolAtom[][] targetSharedAtoms = sharedAtomsByBondPair(target);
        int[] matchedNbs;
        nonEdges = new int[nodeCount][];
        this.connectedEdges = new int[nodeCount][];
        List<Integer> nbs = new ArrayList<Integer>();
        List<Integer> cEdges = new ArrayList<Integer>();

        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
            mapping = nodeList.get(nodeIndex);
            int qBondIndex = mapping.queryBond;
            int tBondIndex = mapping.targetBond;

            // put the node in the non-edges list to exclude self matching
            nbs.add(Integer.valueOf(nodeIndex));

            // rule 1: exclude node mapping from all other query bonds to the
            //         same target bond
            for (i = 0; i < n1; i++) {
                if ((i != qBondIndex) && (mappings[i][tBondIndex] != -1)) {
                    nbs.add(Integer.valueOf(mappings[i][tBondIndex]));
                }
            }

            // rule 2: exclude nodes mapping the same query bond to all
            //         other target bonds
            for (j = 0; j < n2; j++) {
                if ((j != tBondIndex) && (mappings[qBondIndex][j] != -1)) {
                    nbs.add(Integer.valueOf(mappings[qBondIndex][j]));
                }
            }

            // rule 3: exclude nodes mapping an other query bond (which is at
            //         a common atom with the current first query bond) into
            //         a target bond (not at a common atom with the current
            //         first target bond)
            for (i = 0; i < n1; i++) { // i: other query bond
                if (querySharedAtoms[i][qBondIndex] != null) {
                    // query bond (qBondIdx) to other query bond (i) is
                    // mapped to target bond (j) is forbidden
                    for (j = 0; j < n2; j++) {
                        if ((j != tBondIndex)
                                && (targetSharedAtoms[j][tBondIndex] == null)
                                && (mappings[i][j] != -1)) {
                            nbs.add(Integer.valueOf(mappings[i][j]));
                        }
                    }
                }
            }

            // rule 4: exclude nodes mapping an other target bond (which is at
            //         a common atom with the current first target bond) to
            //         a query bond (not at a common atom with the current
            //         first query bond)
            for (j = 0; j < n2; j++) { // j: other target bond
                if (targetSharedAtoms[j][tBondIndex] != null) {
                    for (i = 0; i < n1; i++) {

                        if ((i != qBondIndex)
                                && (querySharedAtoms[i][qBondIndex] == null)
                                && (mappings[i][j] != -1)) {
                            nbs.add(Integer.valueOf(mappings[i][j]));
                        }
                    }
                }
            }

            // rule 5: orientation of the shared atoms at a common atom doesn't
            // match in the mapping:
            // First count the target bonds sharing an atom with the current target bond
            neighborBondCount = 0;
            for (j = 0; j < n2; j++) {
                if (targetSharedAtoms[tBondIndex][j] != null) {
                    neighborBondCount++;
                }
            }

            // and create a list of them
            matchedNbs = new int[neighborBondCount];
            for (j = 0; j < n2; j++) {
                if (targetSharedAtoms[tBondIndex][j] != null) {
                    neighborBondCount--;
                    matchedNbs[neighborBondCount] = j;
                }
            }

            // check rule 5 only for these ...
            for (i = 0; i < n1; i++) { // i: other query bond
                if (querySharedAtoms[i][qBondIndex] != null) {
                    for (k = 0; k < matchedNbs.length; k++) {
                        j = matchedNbs[k];
                        if (mappings[i][j] != -1) {
                            MolAtom a11 = querySharedAtoms[qBondIndex][i];
                            MolAtom a21 = targetSharedAtoms[tBondIndex][j];
                            MolAtom a12 = query.getBond(i).getOtherAtom(a11);
                            MolAtom a22 = target.getBond(j).getOtherAtom(a21);
                            MolAtom a13 = query.getBond(qBondIndex).getOtherAtom(a11);
                            MolAtom a23 = target.getBond(tBondIndex).getOtherAtom(a21);
                            if (matcher.match(a11, a21) && matcher.match(a13, a23)
                                    && matcher.match(a12, a22)) {
                                cEdges.add(Integer.valueOf(mappings[i][j]));
                            } else {
                                nbs.add(Integer.valueOf(mappings[i][j]));
                            }
                        }
                    }
                }
            }

            nonEdges[nodeIndex] = new int[nbs.size()];
            i = 0;
            for (Integer nb : nbs) {
                nonEdges[nodeIndex][i++] = nb;
            }
            nbs.clear();

            this.connectedEdges[nodeIndex] = new int[cEdges.size()];
            i = 0;
            for (Integer cEdge : cEdges) {
                this.connectedEdges[nodeIndex][i++] = cEdge;
            }
            cEdges.clear();
        }
    } // SparseProductGraph constructor


    /**
     * Find shared atoms for each pair of bonds.
     * @param molecule the molecule
     * @return the match matrix, for each bonds with index i and j 
     *      matchMatrix[i][j] contains the shared atom or null 
     *      if the two bonds don't have a common atom
     */
    MolAtom[][] sharedAtomsByBondPair(Molecule molecule) {
        final int n = molecule.getBondCount();
        final MolAtom[][] sharedAtomMatrix = new MolAtom[n][n];
        MolAtom a;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            a = molecule.getAtom(i);
            final int count = a.getBondCount();
            // for all pairs of bonds at this atom
            for (int ii = 0; ii < count; ii++) {
                for (int jj = ii + 1; jj < count; jj++) {
                    int bIdx1 = molecule.indexOf(a.getBond(ii));
                    int bIdx2 = molecule.indexOf(a.getBond(jj));
                    sharedAtomMatrix[bIdx1][bIdx2] = a;
                    sharedAtomMatrix[bIdx2][bIdx1] = a;
                }
            }
        }
        return sharedAtomMatrix;
    }


    /**
     * Calculate the maximum value of an integer array.
     *
     * @param l Integer array
     * @return  Maximum value of the input array.
     */
    private int maxValue(int[] l) {
        int maximum = Integer.MIN_VALUE;
        for (int k : l) {
            if (k > maximum) {
                maximum = k;
            }
        }
        return maximum;
    }


    /**
     * Label the connected components of a graph given by its distance matrix.
     * Start from a vertex which has a -1 label value and label every still
     * unlabelled vertex reachable from it (distance not -1) with the running
     * component index. Then increase the index and continue with the next
     * unlabelled vertex.
     *
     * @param distanceMatrix Distance matrix; -1 means the vertices are not connected.
     * @return Output integer vector with component labels for each vertex.
     * Vertices with equal number value belong to the same component.
     */
    private int[] labelComponents(int[][] distanceMatrix) {
        int vertexCount = distanceMatrix.length;
        int componentCount = 0;
        int[] labels = new int[vertexCount];
        Arrays.fill(labels, -1);

        for (int i = 0; i < vertexCount; i++) {
            if (labels[i] == -1) {
                for (int j = 0; j < vertexCount; j++) {
                    if ((labels[j] == -1) && (distanceMatrix[i][j] != -1)) {
                        labels[j] = componentCount;
                    }
                }
                componentCount++;
            }
        }
        return labels;
    }


    /**
     * Node of product graph.
     */
    private static final class MPNode {
        /** Index of query bond. */
        private final int queryBond;

        /** Index of target bond. */
        private final int targetBond;

        MPNode(int queryBond, int targetBond) {
            this.queryBond = queryBond;
            this.targetBond = targetBond;
        }
    }


    @Override
    public int[] getQueryFragments() {
        return queryFragments;
    }

    @Override
    public int[] getTargetFragments() {
        return targetFragments;
    }

    @Override
    public int getQueryFragmentCount() {
        return queryFragmentCount;
    }

    @Override
    public int getTargetFragmentCount() {
        return targetFragmentCount;
    }

    @Override
    public int[][] getQueryDistanceMatrix() {
        return queryDistanceMatrix;
    }

    @Override
    public int[][] getTargetDistanceMatrix() {
        return targetDistanceMatrix;
    }
}
