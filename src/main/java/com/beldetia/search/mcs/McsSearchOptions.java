/*
 * Immutable MCS search settings that add ring handling, a maximum ring size, a connected-mode flag
 * and a minimum fragment size to the shared matching options. Values are collected in the nested
 * Builder. Its build() passes the builder to the private constructor, which copies each field
 * once; the result has no setters. A builder can also start from an existing options object, so a
 * caller can copy settings and change one. getDefault() hands out a single instance built from the
 * builder defaults.
 */
package com.beldetia.search.mcs;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.MatchingOptions;

public final class McsSearchOptions extends MatchingOptions {

    public static final int DEFAULT_MAX_CONSIDERED_RING_SIZE = 8;

    /**
     * Every inherited setter is overridden only to narrow its return type to this Builder. A chain
     * such as new Builder().chargeMatching(true).connectedMode(true) therefore still reaches the
     * MCS-specific setters, and the overrides write the inherited fields directly.
     */
    public static final class Builder extends MatchingOptions.Builder {

        /**
         * These defaults apply when a setter is not called: ring handling IGNORE, ring size
         * DEFAULT_MAX_CONSIDERED_RING_SIZE, connected mode off and a minimum fragment size of one.
         */
        private RingHandlingMode ringHandlingMode = RingHandlingMode.IGNORE;
        private int maxConsideredRingSize = DEFAULT_MAX_CONSIDERED_RING_SIZE;
        private boolean connectedMode = false;
        private int minFragmentSize = 1;

        public Builder() {
            super();
        }

        /**
         * Seeds the builder from existing options; the superclass call copies the shared matching
         * fields and the lines below copy the four MCS fields.
         */
        public Builder(McsSearchOptions options) {
            super(options);
            this.ringHandlingMode = options.ringHandlingMode;
            this.maxConsideredRingSize = options.maxConsideredRingSize;
            this.connectedMode = options.connectedMode;
            this.minFragmentSize = options.minFragmentSize;
        }

        @Override
        public Builder atomTypeMatching(boolean atomTypeMatching) {
            this.atomTypeMatching = atomTypeMatching;
            return this;
        }

        @Override
        public Builder bondTypeMatching(boolean bondTypeMatching) {
            this.bondTypeMatching = bondTypeMatching;
            return this;
        }

        @Override
        public Builder chargeMatching(boolean chargeMatching) {
            this.chargeMatching = chargeMatching;
            return this;
        }

        @Override
        public Builder isotopeMatching(boolean isotopeMatching) {
            this.isotopeMatching = isotopeMatching;
            return this;
        }

        @Override
        public Builder radicalMatching(boolean radicalMatching) {
            this.radicalMatching = radicalMatching;
            return this;
        }

        @Override
        public Builder atomMapMatching(boolean atomMapMatching) {
            this.atomMapMatching = atomMapMatching;
            return this;
        }

        @Override
        public Builder exactQueryAtomMatching(boolean exactQueryAtomMatching) {
            this.exactQueryAtomMatching = exactQueryAtomMatching;
            return this;
        }

        @Override
        public Builder exactQueryBondMatching(boolean exactQueryBondMatching) {
            this.exactQueryBondMatching = exactQueryBondMatching;
            return this;
        }

        /**
         * None of the MCS setters checks its argument, so a null mode or a negative size is stored
         * as given and reaches the built options unchanged.
         */
        public Builder ringHandlingMode(RingHandlingMode ringHandlingMode) {
            this.ringHandlingMode = ringHandlingMode;
            return this;
        }

        public Builder maxConsideredRingSize(int maxConsideredRingSize) {
            this.maxConsideredRingSize = maxConsideredRingSize;
            return this;
        }

        public Builder connectedMode(boolean connectedMode) {
            this.connectedMode = connectedMode;
            return this;
        }

        public Builder minFragmentSize(int minFragmentSize) {
            this.minFragmentSize = minFragmentSize;
            return this;
        }

        @Override
        public Builder orderSensitive(boolean orderSensitive) {
            this.orderSensitive = orderSensitive;
            return this;
        }

        @Override
        public Builder customMatching(CustomMatcherFactory customMatcherFactory) {
            this.customMatcherFactory = customMatcherFactory;
            return this;
        }

        @Override
        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }

    /**
     * Built once when the class is initialised; every getDefault() call returns this same instance
     * rather than a new one.
     */
    private static final McsSearchOptions DEFAULT =
            new Builder().build();

    public static McsSearchOptions getDefault() {
        return DEFAULT;
    }

    private final RingHandlingMode ringHandlingMode;
    private final int maxConsideredRingSize;
    private final boolean connectedMode;
    private final int minFragmentSize;

    /**
     * Being private, this constructor makes the builder the only way to create options. It reads
     * the builder's fields at this moment, so later changes to the builder do not reach the built
     * object.
     */
    private McsSearchOptions(Builder builder) {
        super(builder);
        this.ringHandlingMode = builder.ringHandlingMode;
        this.maxConsideredRingSize = builder.maxConsideredRingSize;
        this.connectedMode = builder.connectedMode;
        this.minFragmentSize = builder.minFragmentSize;
    }

    public RingHandlingMode getRingHandlingMode() {
        return ringHandlingMode;
    }

    public int getMaxConsideredRingSize() {
        return maxConsideredRingSize;
    }

    public boolean isConnectedMode() {
        return connectedMode;
    }

    public int getMinFragmentSize() {
        return minFragmentSize;
    }
}
