package com.beldetia.search.sss;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.MatchingOptions;

/**
 * Options for constructing <code>Matcher</code>s.
 */
public final class SssSearchOptions extends MatchingOptions {
    public static final class Builder extends MatchingOptions.Builder {

        private boolean queryPropertyMatching = true;

        private boolean implicitHMatchingEnabled = true;

        public Builder() {
        }

        public Builder(SssSearchOptions options) {
            super(options);

            this.queryPropertyMatching = options.queryPropertyMatching;
            this.implicitHMatchingEnabled = options.implicitHMatchingEnabled;
        }

        @Override
        public Builder atomTypeMatching(boolean value) {
            this.atomTypeMatching = value;
            return this;
        }

        @Override
        public Builder bondTypeMatching(boolean value) {
            this.bondTypeMatching = value;
            return this;
        }

        @Override
        public Builder chargeMatching(boolean value) {
            this.chargeMatching = value;
            return this;
        }

        @Override
        public Builder isotopeMatching(boolean value) {
            this.isotopeMatching = value;
            return this;
        }

        @Override
        public Builder radicalMatching(boolean value) {
            this.radicalMatching = value;
            return this;
        }

        @Override
        public Builder atomMapMatching(boolean value) {
            this.atomMapMatching = value;
            return this;
        }

        @Override
        public Builder exactQueryAtomMatching(boolean value) {
            this.exactQueryAtomMatching = value;
            return this;
        }

        @Override
        public Builder exactQueryBondMatching(boolean value) {
            this.exactQueryBondMatching = value;
            return this;
        }

        @Override
        public Builder customMatching(CustomMatcherFactory customMatching) {
            this.customMatcherFactory = customMatching;
            return this;
        }

        @Override
        public Builder orderSensitive(boolean value) {
            this.orderSensitive = value;
            return this;
        }

        public Builder queryPropertyMatching(boolean value) {
            this.queryPropertyMatching = value;
            return this;
        }

        public Builder implicitHMatchingEnabled(boolean value) {
            this.implicitHMatchingEnabled = value;
            return this;
        }

        @Override
        public SssSearchOptions build() {
            return new SssSearchOptions(this);
        }
    }

    private static final SssSearchOptions DEFAULT = new SssSearchOptions.Builder().build();

    private final boolean queryPropertyMatching;

    private final boolean implicitHMatchingEnabled;

    /**
     * Returns an instance with default properties.
     * 
     * @return an instance with default properties
     */
    public static SssSearchOptions getDefault() {
        return DEFAULT;
    }

    private SssSearchOptions(SssSearchOptions.Builder builder) {
        super(builder);

        this.queryPropertyMatching = builder.queryPropertyMatching;
        this.implicitHMatchingEnabled = builder.implicitHMatchingEnabled;
    }

    /**
     * Returns <code>true</code> if query atom properties (valence, connectivity, hydrogen
     * counts) are matched.
     * 
     * @return <code>true</code> if query atom properties are matched
     */
    public boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    /**
     * Returns <code>true</code> if implicitH handling is enabled.
     * 
     * If this option is <code>true</code>, then hydrogen atoms of the query which have a
     * single bond and no matched property (charge, isotope, radical, atom map) may be
     * matched as implicit hydrogens of their neighbor atom.
     * 
     * @return <code>true</code> if implicitH handling is enabled
     */
    public boolean isImplicitHMatchingEnabled() {
        return implicitHMatchingEnabled;
    }
}
