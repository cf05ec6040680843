package beldetia.sss.search;

/**
 * Options of a molecule search
 */
public class MolSearchOptions {

    /**
     * Search type: 2 is substructure search
     */
    private final int searchType;

    /**
     * Initializes the options with a search type
     * @param searchType search type, 2 for substructure search
     */
    public MolSearchOptions(final int searchType) {
        this.searchType = searchType;
    }

    /**
     * Returns the search type
     * @return search type
     */
    public int getSearchType() {
        return searchType;
    }

}
