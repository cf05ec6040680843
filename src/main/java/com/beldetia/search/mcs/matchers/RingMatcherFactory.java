package com.beldetia.search.mcs.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

public final class RingMatcherFactory implements CustomMatcherFactory {

    private final int maxRingSize;

    /**
     * Creates a factory that creates a {@link CustomMatcher}. The created
     * matcher matches bonds if their ring membership is equal with respect to
     * smallest rings not exceeding the given maxRingSize.
     */
    public RingMatcherFactory(int maxRingSize) {
        this.maxRingSize = maxRingSize;
    }

    @Override
    public CustomMatcher create(Molecule query, Molecule target) {
        return new RingMatcher(query, target, maxRingSize);
    }
}
