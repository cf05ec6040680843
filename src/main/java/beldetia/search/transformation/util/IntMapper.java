package beldetia.search.transformation.util;

/**
 * An interface for mappings from integers to integers
 */
public interface IntMapper {

    /**
     * Maps source to destination
     * @param src Source
     * @return Corresponding destination
     * @throws IllegalArgumentException For illegal source
     */
    int map(int src) throws IllegalArgumentException;

    /**
     * Returns the size of the mapping
     * @return Size of the mapping
     */
    int getSize();

    /**
     * Map host as an array of integers, or null for a sensible solution
     * @return Map host as an array of integers, or null for a sensible solution
     */
    int[] getMap();
}
