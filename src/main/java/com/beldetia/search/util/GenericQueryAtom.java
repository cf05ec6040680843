package com.beldetia.search.util;

import java.util.function.IntPredicate;

/**
 * Generic query atoms: each stands for a set of elements.
 */
public enum GenericQueryAtom {
    /** Any element but hydrogen */
    A(atno -> true, false),
    /** Any element but carbon and hydrogen */
    Q(atno -> atno != 6, false),
    /** Halogens */
    X(GenericQueryAtom::isHalogen, false),
    /** Any element */
    AH(atno -> true, true),
    /** Any element but carbon */
    QH(atno -> atno != 6, true),
    /** Halogens and hydrogen */
    XH(GenericQueryAtom::isHalogen, true);

    /**
     * Tells which elements other than hydrogen are represented
     */
    private final IntPredicate heavyAtoms;

    /**
     * Tells whether hydrogen is represented
     */
    private final boolean hydrogen;

    GenericQueryAtom(final IntPredicate heavyAtoms, final boolean hydrogen) {
        this.heavyAtoms = heavyAtoms;
        this.hydrogen = hydrogen;
    }

    private static boolean isHalogen(final int atno) {
        return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
    }

    /**
     * Tells whether the element is represented by the generic query atom
     * @param atno atomic number of the element
     * @return true if the element is represented
     */
    public boolean isRepresentedAtomType(final int atno) {
        return atno == 1 ? hydrogen : heavyAtoms.test(atno);
    }
}
