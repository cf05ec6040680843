package beldetia.search;

/**
 * Molecule aromatization methods
 */
public enum AromatizationMethod {
    /**
     * Don't aromatize molecule
     */
    NONE(0),
    /**
     * Basic aromatization method
     */
    BASIC(1),
    /**
     * General aromatization method
     */
    GENERAL(2),
    /**
     * Loose aromatization method
     */
    LOOSE(3),
    /**
     * Ambiguous aromatization method
     */
    AMBIGUOUS(5);

    /**
     * Integral code of the aromatization method
     */
    private final int code;

    /**
     * Initializes an aromatization method with an integral code
     * @param code Integral code
     */
    private AromatizationMethod(final int code) {
        this.code = code;
    }

    /**
     * Provides the integral code of the aromatization method
     * @return Integral code of the aromatization method
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the {@link AromatizationMethod} enum value having the
     * corresponding integral code
     * @param code Specified integral code
     * @return {@link AromatizationMethod} enum value having the required code
     * @throws IllegalArgumentException For non-existent enum value having
     * the required code
     */
    public static AromatizationMethod valueOf(final int code) {
        // Searches for an aromatization method with the specified code
        for (final AromatizationMethod m : AromatizationMethod.values()) {
            // Returns the aromatization method with the specified code
            if (m.code == code) {
                return m;
            }
        }

        // No corresponding enum value has been found

        // Throws an exception
        throw new IllegalArgumentException(
            "Invalid aromatization method: " + code
        );
    }
}
