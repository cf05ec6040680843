/*
 * Maps each incoming query atom or bond onto a counterpart in a second molecule through index
 * maps, then lets a delegate matcher judge that counterpart against the target item.
 */
package com.beldetia.search.mcs.matchers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;

public final class QueryForwardingMatcher implements CustomMatcher {

    private final CustomMatcher delegate;
    private final Molecule queryMolecule;
    private final Molecule targetMolecule;
    private final int[] atomMap;
    private final int[] bondMap;

    public QueryForwardingMatcher(
            CustomMatcher delegate,
            Molecule queryMolecule,
            Molecule targetMolecule,
            int[] atomMap,
            int[] bondMap) {
        this.delegate = delegate;
        this.queryMolecule = queryMolecule;
        this.targetMolecule = targetMolecule;
        this.atomMap = atomMap.clone();
        this.bondMap = bondMap.clone();
    }

    @Override
    public boolean match(MolAtom qAtom, MolAtom tAtom) {
        // The query atom's index in queryMolecule selects an entry of atomMap, which must be a
        // valid atom index in targetMolecule; e.g. if qAtom has index 2 and atomMap[2] is 5, the
        // delegate compares atom 5 of targetMolecule with tAtom.
        return delegate.match(targetMolecule.getAtom(atomMap[queryMolecule.indexOf(qAtom)]), tAtom);
    }

    @Override
    public boolean match(MolBond qBond, MolBond tBond) {
        return delegate.match(targetMolecule.getBond(bondMap[queryMolecule.indexOf(qBond)]), tBond);
    }
}
