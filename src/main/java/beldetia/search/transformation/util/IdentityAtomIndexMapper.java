package beldetia.search.transformation.util;

import beldetia.search.transformation.AtomIndexMapper;

/**
 * Identity atom index mapper:
 * a -> a <-> a -> a
 */
public class IdentityAtomIndexMapper implements AtomIndexMapper {

    private final IdentityIntMapper identityMapper;

    /**
     * Initializes an identity atom index mapping with size elements
     * @param size Specified number of elements
     */
    public IdentityAtomIndexMapper(final int size) {
        this.identityMapper = new IdentityIntMapper(size);
    }

    /**
     * Provides the old-to-new atom index mapping
     * @return Old-to-new atom index mapping
     */
    @Override
    public IntMapper getOldToNew() {
        return this.identityMapper;
    }

    /**
     * Provides the new-to-old atom index mapping
     * @return New-to-old atom index mapping
     */
    @Override
    public IntMapper getNewToOld() {
        return this.identityMapper;
    }

}
