/*
 * Stand-in for the maker's licence server, which can't be had. It always refuses: there is no key,
 * setting or other way to make it grant a licence.
 */
package beldetia.license;

/**
 * Answers licence questions; this stand-in grants none.
 */
public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() { }

    /**
     * Returns the shared handler.
     * @return the shared handler
     */
    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Tells whether a product is licensed in an environment.
     * @param product product name
     * @param environment licence environment
     * @return always false
     */
    public boolean isLicensed(final String product, final String environment) {
        return false;
    }

    /**
     * Checks the licence of a product in an environment.
     * @param product product name
     * @param environment licence environment
     * @throws LicenseException always
     */
    public void checkLicense(final String product, final String environment) {
        throw new LicenseException("No valid license for " + product);
    }
}
