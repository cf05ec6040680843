package beldetia.search.transformation;

/**
 * An exception for molecule transformation procedures
 */
public class TransformationException extends Exception {

    /**
     * Default constructor
     */
    public TransformationException() { }

    /**
     * Constructor: initializes self with a message
     * @param message message
     */
    public TransformationException(final String message) {
        super(message);
    }

    /**
     * Constructor: initializes self with a cause
     * @param cause cause
     */
    public TransformationException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor: initializes self with a message and a cause
     * @param message message
     * @param cause cause
     */
    public TransformationException(
        final String message,
        final Throwable cause
    ) {
        super(message, cause);
    }

}
