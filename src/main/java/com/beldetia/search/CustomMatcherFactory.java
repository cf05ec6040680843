/*
 * Builds a custom atom and bond matcher for one query and target pair.
 */
package com.beldetia.search;

import beldetia.struc.Molecule;

public interface CustomMatcherFactory {
    CustomMatcher create(Molecule q, Molecule t);
}
