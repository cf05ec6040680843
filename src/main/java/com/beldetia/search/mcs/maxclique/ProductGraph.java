package com.beldetia.search.mcs.maxclique;

/**
 * The product graph of two molecules: a node for each pair of matching query and target bonds,
 * an edge between two nodes whose pairs can stand together in a common substructure.
 */
interface ProductGraph {

    /**
     * Returns the number of nodes
     * @return number of nodes
     */
    int getN();

    /**
     * Returns the query bond index of a node
     * @param i node index
     * @return query bond index
     */
    int indexInQuery(int i);

    /**
     * Returns the target bond index of a node
     * @param i node index
     * @return target bond index
     */
    int indexInTarget(int i);

    /**
     * Returns the adjacency matrix of the nodes
     * @return adjacency matrix
     */
    boolean[][] getAdjacencyMatrix();

    /**
     * Returns the adjacent nodes of each node
     * @return adjacent nodes of each node
     */
    int[][] getEdges();

    /**
     * Returns the nodes not adjacent to each node, the node itself included
     * @return non-adjacent nodes of each node
     */
    int[][] getNonEdges();

    /**
     * Returns the adjacent nodes of each node whose bonds share an atom with its bonds
     * @return connected nodes of each node
     */
    int[][] getConnectedEdges();

    /**
     * Returns the query fragment of each node
     * @return query fragment of each node
     */
    int[] getQueryFragments();

    /**
     * Returns the target fragment of each node
     * @return target fragment of each node
     */
    int[] getTargetFragments();

    /**
     * Returns the number of query fragments
     * @return number of query fragments
     */
    int getQueryFragmentCount();

    /**
     * Returns the number of target fragments
     * @return number of target fragments
     */
    int getTargetFragmentCount();

    /**
     * Returns the bond distance matrix of the query, -1 for unreachable bonds
     * @return query distance matrix
     */
    int[][] getQueryDistanceMatrix();

    /**
     * Returns the bond distance matrix of the target, -1 for unreachable bonds
     * @return target distance matrix
     */
    int[][] getTargetDistanceMatrix();
}
