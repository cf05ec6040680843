/*
 * Stand-in for the maker's licence framework, which can't be had.
 */
package beldetia.license;

/**
 * A component whose use needs a licence.
 */
public interface Licensable {

    /**
     * Tells whether the component is licensed.
     * @return true if licensed
     */
    boolean isLicensed();
}
