package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;

import java.util.function.IntPredicate;

/**
 * Classifies atoms by their types.
 */
public final class AtomTypeClassifier {

    /**
     * Largest atomic number of the chemical elements handled
     */
    private static final int MAX_ATNO = 109;

    private AtomTypeClassifier() { }

    /**
     * Tells whether the atomic number is a chemical element
     * @param atno atomic number
     * @return true for the elements 1 to 109
     */
    public static boolean isChemicalAtom(final int atno) {
        return atno >= 1 && atno <= MAX_ATNO;
    }

    /**
     * Tells whether the atom is a hydrogen. For a query atom it tells whether the elements it
     * stands for hold hydrogen: {@link TernaryBoolean#UNKNOWN} when they hold it and others.
     * @param atom specified atom
     * @return whether the atom is a hydrogen
     */
    public static TernaryBoolean isHydrogen(final MolAtom atom) {
        final int atno = atom.getAtno();
        if (isChemicalAtom(atno)) {
            return atno == 1 ? TernaryBoolean.TRUE : TernaryBoolean.FALSE;
        }
        switch (atno) {
        case 128: // atom list
            return isHydrogen(a -> contains(atom.getList(), a));
        case 129: // negated atom list
            return isHydrogen(a -> !contains(atom.getList(), a));
        case 134: // any atom
            return TernaryBoolean.UNKNOWN;
        case 131:
        case 132:
        case 136: // generic query atoms resolved from their symbol
            final GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
            return qa == null ? TernaryBoolean.FALSE : isHydrogen(qa::isRepresentedAtomType);
        default:
            return TernaryBoolean.FALSE;
        }
    }

    // Classifies a set of elements given by which of them are represented
    private static TernaryBoolean isHydrogen(final IntPredicate represented) {
        if (!represented.test(1)) {
            return TernaryBoolean.FALSE;
        }
        for (int a = 2; a <= MAX_ATNO; a++) {
            if (represented.test(a)) {
                return TernaryBoolean.UNKNOWN;
            }
        }
        return TernaryBoolean.TRUE;
    }

    private static boolean contains(final int[] list, final int atno) {
        for (final int a : list) {
            if (a == atno) {
                return true;
            }
        }
        return false;
    }
}
