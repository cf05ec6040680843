package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Simple substructure searcher
 *
 */
public interface SimpleSearcher {
    /**
     * Set query to be searched for. Sets search instance into new state.
     *
     * @param q query
     */
    void setQuery(Molecule q);

    /**
     * Set target to be searched from. Sets search instance into new state.
     *
     * @param t target
     */
    void setTarget(Molecule t);

    /**
     * Set target to be searched from. Sets search instance into new state.
     *
     * @param t target
     * @param atomindices array to store indices of mapped atoms (the indices of t's atoms which are involved in the
     *                    match). The array must be large enough to store the results: t.getatomcount() size is ok.
     */
    void setTarget(Molecule t, int[] atomindices);

    /**
     * Add atom mapping from query atom to target atom, before starting search
     *
     * @param src query atom in query
     * @param dst target atom in target
     */
    void addMatch(int src, int dst);

    /**
     * Find the next occurrence of the query with the related arguments in the target. Note: The search instance is not
     * thread safe so if you want to share an instance between threads, you have to synchronize on it.
     *
     * @return The next occurrence of the query in the target.
     * @throws SearchException on search error
     */
    SearchHit findNextHit() throws SearchException;

}
