/*
 * Creates substructure searchers that run an Aromatizer on the molecules with a chosen
 * aromatization method. Overloads without a method use NONE, which skips aromatization, and
 * overloads without options pass a fixed options object.
 */
package com.beldetia.search;

import beldetia.search.AromatizationMethod;
import beldetia.search.transformation.transformers.Aromatizer;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;

public class SimpleSearcherFactory {

    public static SimpleSearcher createSearcherWithoutAromatization() {
        return createAromatizedSearcher(AromatizationMethod.NONE);
    }

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method) {
        return new BaseMolSearch(new Aromatizer(method), new MolSearchOptions(2));
    }

    public static SimpleSearcher createSearcherWithoutAromatization(MolSearchOptions options) {
        return createAromatizedSearcher(AromatizationMethod.NONE, options);
    }

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method, MolSearchOptions options) {
        return new BaseMolSearch(new Aromatizer(method), options);
    }

    /**
     * A BaseMolSearch is passed with the new options to BaseMolSearch's copying constructor; any
     * other implementation, and null, gives a fresh searcher with NONE aromatization.
     */
    public static SimpleSearcher createSearcherWithoutAromatization(SimpleSearcher searcher, MolSearchOptions options) {
        return searcher instanceof BaseMolSearch
               ? new BaseMolSearch((BaseMolSearch) searcher, options)
               : createSearcherWithoutAromatization(options);
    }

}
