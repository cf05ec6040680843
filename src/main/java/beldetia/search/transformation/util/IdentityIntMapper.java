package beldetia.search.transformation.util;

/**
 * Identity integral mapper: i -> i
 */
public class IdentityIntMapper implements IntMapper {

    private final int size;

    /**
     * Initializes an identity integral mapping with specified number of elements
     * @param size Specified number of elements
     */
    public IdentityIntMapper(final int size) {
        this.size = size;
    }

    /**
     * Maps source to destination
     * @param src Source
     * @return Corresponding destination
     * @throws IllegalArgumentException For illegal (out-of-bounds) source
     */
    @Override
    public int map(final int src) throws IllegalArgumentException {
        // Is out-of-bounds source?
        if (src < 0 || src >= this.size) {
            throw new IllegalArgumentException(
                "Index " + src + " is out of range: "
                    + "[" + 0
                    + ".." + (size-1)
                    + "]"
            );
        }

        // No exception so far, given source is inside the proper range

        // Returns the given source as the corresponding destination
        return src;
    }

    /**
     * Returns the size of the mapping
     * @return Size of the mapping
     */
    @Override
    public int getSize() {
        return this.size;
    }

    /**
     * Map host as an array of integers, or rather null in our case
     * @return Map host as an array of integers, or rather null in our case
     */
    @Override
    public int[] getMap() {
        return null;
    }
}
