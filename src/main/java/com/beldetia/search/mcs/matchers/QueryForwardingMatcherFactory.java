/*
 * Creates QueryForwardingMatcher instances whose delegate is built for the stored molecule against
 * the target, so that incoming query items are first mapped onto that stored molecule.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

public final class QueryForwardingMatcherFactory implements CustomMatcherFactory {

    private final CustomMatcherFactory delegateFactory;
    private final Molecule queryMolecule;
    private final int[] atomMap;
    private final int[] bondMap;

    public QueryForwardingMatcherFactory(
            CustomMatcherFactory delegateFactory,
            Molecule queryMolecule,
            int[] atomMap,
            int[] bondMap) {
        this.delegateFactory = delegateFactory;
        this.queryMolecule = queryMolecule;
        this.atomMap = atomMap.clone();
        this.bondMap = bondMap.clone();
    }

    @Override
    public CustomMatcher create(Molecule a, Molecule b) {
        // The roles swap here: the argument a becomes the matcher's queryMolecule, whose indices
        // key the maps, while the stored queryMolecule becomes its targetMolecule, which the
        // mapped indices point into.
        return new QueryForwardingMatcher(delegateFactory.create(queryMolecule, b), a, queryMolecule, atomMap,
                bondMap);
    }
}
