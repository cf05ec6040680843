package beldetia.search.transformation;

import beldetia.search.AromatizationMethod;

/**
 * Encapsulates an aromatization method
 */
public interface AromatizationDataProvider {

    /**
     * Returns the aromatization method used
     * @return Aromatization method used
     */
    AromatizationMethod getAromatizationMethod();

}
