/*
 * Holds a final set of switches for comparing query and target atoms and bonds, plus an optional
 * custom matcher factory. Values are gathered in a nested Builder and copied into the options by
 * the protected constructor, so the options never change after build. Subclasses supply the
 * concrete builder: each setter returns a Builder for chaining, and build returns the finished
 * options.
 */
package com.beldetia.search;

public abstract class MatchingOptions {

    /**
     * Defaults turn on atom type and bond type matching only; every other switch is off and no
     * custom matcher factory is set.
     */
    public static abstract class Builder {
        protected boolean atomTypeMatching = true;
        protected boolean bondTypeMatching = true;
        protected boolean chargeMatching = false;
        protected boolean isotopeMatching = false;
        protected boolean radicalMatching = false;
        protected boolean atomMapMatching = false;
        protected boolean exactQueryAtomMatching = false;
        protected boolean exactQueryBondMatching = false;
        protected CustomMatcherFactory customMatcherFactory = null;
        protected boolean orderSensitive = false;

        public Builder() {}

        /**
         * Initialize builder
         * @param sso
         */
        public Builder(MatchingOptions sso) {
            // Copies every setting of an existing options object, so a subclass builder can change
            // a few switches and build a variant. The custom matcher factory is shared by
            // reference, not copied.
            atomTypeMatching = sso.atomTypeMatching;
            bondTypeMatching = sso.bondTypeMatching;
            chargeMatching = sso.chargeMatching;
            isotopeMatching = sso.isotopeMatching;
            radicalMatching = sso.radicalMatching;
            atomMapMatching = sso.atomMapMatching;
            exactQueryAtomMatching = sso.exactQueryAtomMatching;
            exactQueryBondMatching = sso.exactQueryBondMatching;
            customMatcherFactory = sso.customMatcherFactory;
            orderSensitive = sso.orderSensitive;
        }

        /**
         * Each setter is left to the subclass, which must return a builder so calls can be chained
         * before build.
         */
        public abstract Builder atomTypeMatching(boolean p);
        public abstract Builder bondTypeMatching(boolean p);
        public abstract Builder chargeMatching(boolean p);
        public abstract Builder isotopeMatching(boolean p);
        public abstract Builder radicalMatching(boolean p);
        public abstract Builder atomMapMatching(boolean p);
        public abstract Builder exactQueryAtomMatching(boolean p);
        public abstract Builder exactQueryBondMatching(boolean p);
        /**
         * Passing null here means no custom matching, the same as the default.
         */
        public abstract Builder customMatching(CustomMatcherFactory p);
        public abstract Builder orderSensitive(boolean p);
        public abstract MatchingOptions build();
    }

    private final boolean atomTypeMatching;
    private final boolean bondTypeMatching;
    private final boolean chargeMatching;
    private final boolean isotopeMatching;
    private final boolean radicalMatching;
    private final boolean atomMapMatching;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean orderSensitive;
    private final CustomMatcherFactory customMatcherFactory;

    /**
     * Only subclasses can call this; the builder's values are read once here, so later changes to
     * the builder do not affect options already built.
     */
    protected MatchingOptions(Builder builder) {
        this.atomTypeMatching = builder.atomTypeMatching;
        this.bondTypeMatching = builder.bondTypeMatching;
        this.chargeMatching = builder.chargeMatching;
        this.isotopeMatching = builder.isotopeMatching;
        this.radicalMatching = builder.radicalMatching;
        this.atomMapMatching = builder.atomMapMatching;
        this.exactQueryAtomMatching = builder.exactQueryAtomMatching;
        this.exactQueryBondMatching = builder.exactQueryBondMatching;
        this.customMatcherFactory = builder.customMatcherFactory;
        this.orderSensitive = builder.orderSensitive;
    }

    public boolean isAtomTypeMatching() {
        return atomTypeMatching;
    }

    public boolean isBondTypeMatching() {
        return bondTypeMatching;
    }

    public boolean isChargeMatching() {
        return chargeMatching;
    }

    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    public boolean isRadicalMatching() {
        return radicalMatching;
    }

    public boolean isAtomMapMatching() {
        return atomMapMatching;
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /**
     * Returns null unless a custom matcher factory was set on the builder.
     */
    public CustomMatcherFactory getCustomMatching() {
        return customMatcherFactory;
    }

    /**
     * Reports the builder's orderSensitive switch.
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitive;
    }
}
