/*
 * Stand-in for the maker's licence framework, which can't be had.
 */
package beldetia.license;

/**
 * Thrown when a licensed component is used without a licence.
 */
public class LicenseException extends RuntimeException {

    /**
     * Constructor: initializes self with a message
     * @param message message
     */
    public LicenseException(final String message) {
        super(message);
    }
}
