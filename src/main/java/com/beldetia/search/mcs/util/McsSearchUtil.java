/*
 * Links MCS search to the substructure matcher. It builds SSS options that mirror the MCS options,
 * and it turns a raw bond mapping into a result by calling the MappingUtil steps in a fixed order.
 * That order is: derive atoms, prune fragments, expand, then optionally drop broken rings and
 * prune again.
 */
package com.beldetia.search.mcs.util;

import com.beldetia.search.CustomMatcherFactory;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.matchers.MatcherAggregateFactory;
import com.beldetia.search.mcs.matchers.RingMatcherFactory;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

/**
 * Common MCS search utilities.
 */
public final class McsSearchUtil {
    private McsSearchUtil() {
    }

    /**
     * Creates an equivalent SSS search options to the MCS search options.
     * @param mcsSearchOptions specified MCS search options
     * @return SSS search options
     */
    public static SssSearchOptions createCompatibleSssSearchOptions(final McsSearchOptions mcsSearchOptions) {
        // Set up custom matching
        CustomMatcherFactory mcsCustomMatching = null;
        // There are four cases. With no custom matching and rings ignored, the result is null.
        // With no custom matching, ring matching alone is used. With both, custom and ring
        // matching are combined in an aggregate. With rings ignored, only the custom matcher is
        // kept.
        if (mcsSearchOptions.getCustomMatching() == null) {
            if (mcsSearchOptions.getRingHandlingMode() != RingHandlingMode.IGNORE) {
                mcsCustomMatching = new RingMatcherFactory(mcsSearchOptions.getMaxConsideredRingSize());
            }
        } else if (mcsSearchOptions.getRingHandlingMode() != RingHandlingMode.IGNORE) {
            mcsCustomMatching = new MatcherAggregateFactory(mcsSearchOptions.getCustomMatching(),
                    new RingMatcherFactory(mcsSearchOptions.getMaxConsideredRingSize()));
        } else {
            mcsCustomMatching = mcsSearchOptions.getCustomMatching();
        }
        SssSearchOptions.Builder builder = new SssSearchOptions.Builder();
        builder.atomTypeMatching(mcsSearchOptions.isAtomTypeMatching());
        builder.bondTypeMatching(mcsSearchOptions.isBondTypeMatching());
        builder.chargeMatching(mcsSearchOptions.isChargeMatching());
        builder.isotopeMatching(mcsSearchOptions.isIsotopeMatching());
        builder.radicalMatching(mcsSearchOptions.isRadicalMatching());
        builder.atomMapMatching(mcsSearchOptions.isAtomMapMatching());
        builder.exactQueryAtomMatching(mcsSearchOptions.isExactQueryAtomMatching());
        builder.exactQueryBondMatching(mcsSearchOptions.isExactQueryBondMatching());
        builder.orderSensitive(mcsSearchOptions.isOrderSensitiveSearch());
        // Implicit hydrogen and query property matching are switched off here, whatever the MCS
        // options say.
        builder.implicitHMatchingEnabled(false);
        builder.queryPropertyMatching(false);
        builder.customMatching(mcsCustomMatching);
        return builder.build();
    }

    /**
     * Creates a consistent MCS result from the current matcher.
     * @param matcher source matcher
     * @param options MCS search options
     * @param bondMapping bond mapping
     * @return consistent MCS search result
     */
    public static McsSearchResult createConsistentResult(final Matcher matcher, final McsSearchOptions options,
            final int[] bondMapping) {
        // The atom mapping has to come first, since fragment pruning and expansion both need both
        // arrays.
        final int[] atomMapping = MappingUtil.createAtomMapping(matcher, bondMapping);
        // Pruning happens before expansion, so growth starts only from the fragments that are
        // kept.
        if (options.isConnectedMode()) {
            MappingUtil.removeAllExtraFragments(matcher, atomMapping, bondMapping);
        } else {
            MappingUtil.removeSmallExtraFragments(matcher, atomMapping, bondMapping, options.getMinFragmentSize());
        }
        MappingUtil.expandSubstructure(matcher, atomMapping, bondMapping);
        // Removing ring bonds can split a fragment, so pruning is repeated, but only when
        // removeBrokenRings reports a change.
        if (options.getRingHandlingMode() == RingHandlingMode.KEEP_RINGS) {
            if (MappingUtil.removeBrokenRings(matcher, atomMapping, bondMapping, options.getMaxConsideredRingSize())) {
                if (options.isConnectedMode()) {
                    MappingUtil.removeAllExtraFragments(matcher, atomMapping, bondMapping);
                } else {
                    MappingUtil.removeSmallExtraFragments(matcher, atomMapping, bondMapping,
                            options.getMinFragmentSize());
                }
            }
        }
        // The fragment count is computed from the final bond mapping, after every removal.
        return new McsSearchResult(matcher.getTarget(), atomMapping, bondMapping,
                MappingUtil.countFragments(matcher.getQuery(), bondMapping));
    }
}
