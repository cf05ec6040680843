package beldetia.search.transformation;

import beldetia.search.transformation.util.IntMapper;

/**
 * Encapsulates an old-to-new and a new-to-old atom index mappings
 */
public interface AtomIndexMapper {

    /**
     * Provides the old-to-new atom index mapping
     * @return Old-to-new atom index mapping
     */
    IntMapper getOldToNew();

    /**
     * Provides the new-to-old atom index mapping
     * @return New-to-old atom index mapping
     */
    IntMapper getNewToOld();

}
