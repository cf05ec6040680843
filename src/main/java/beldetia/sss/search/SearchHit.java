package beldetia.sss.search;

/**
 * One occurrence of the query in the target
 */
public class SearchHit {

    /**
     * Target atom index for each query atom
     */
    private final int[] atomMapping;

    /**
     * Initializes a hit
     * @param atomMapping target atom index for each query atom
     */
    public SearchHit(final int[] atomMapping) {
        this.atomMapping = atomMapping;
    }

    /**
     * Returns the target atom index for each query atom
     * @return target atom index for each query atom
     */
    public int[] getAtomMapping() {
        return atomMapping.clone();
    }

}
