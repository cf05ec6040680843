package beldetia.sss.search;

/**
 * An exception for search procedures
 */
public class SearchException extends Exception {

    /**
     * Constructor: initializes self with a cause
     * @param cause cause
     */
    public SearchException(final Throwable cause) {
        super(cause);
    }

}
