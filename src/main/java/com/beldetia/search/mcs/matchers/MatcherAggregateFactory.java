/*
 * Builds one MatcherAggregate per molecule pair by asking each held factory for its own matcher on
 * that same pair, keeping factory order so the aggregate checks the matchers in that order.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

public final class MatcherAggregateFactory implements CustomMatcherFactory {

    private final CustomMatcherFactory[] factories;

    public MatcherAggregateFactory(CustomMatcherFactory... factories) {
        this.factories = factories.clone();
    }

    @Override
    public CustomMatcher create(Molecule a, Molecule b) {
        CustomMatcher[] matchers = new CustomMatcher[factories.length];
        for (int i = 0; i < factories.length; ++i) {
            matchers[i] = factories[i].create(a, b);
        }
        return new MatcherAggregate(matchers);
    }
}
