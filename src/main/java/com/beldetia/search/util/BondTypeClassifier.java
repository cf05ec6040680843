package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 * Classifies bonds by their types.
 */
public final class BondTypeClassifier {

    /**
     * Whether an aromatic bond may stand for a single bond
     */
    private final boolean aromaticMayBeSingle;

    /**
     * Initializes a classifier
     * @param aromaticMayBeSingle whether an aromatic bond may stand for a single bond
     */
    public BondTypeClassifier(final boolean aromaticMayBeSingle) {
        this.aromaticMayBeSingle = aromaticMayBeSingle;
    }

    /**
     * Tells whether the bond is single
     * @param bond specified bond
     * @return {@link TernaryBoolean#TRUE} for a single bond, {@link TernaryBoolean#UNKNOWN} for
     * a bond type that may stand for a single bond
     */
    public TernaryBoolean isSingle(final MolBond bond) {
        switch (bond.getType()) {
        case 1:
            return TernaryBoolean.TRUE;
        case 0: // any
        case 5: // single or double
        case 6: // single or aromatic
        case 8: // conjugated
            return TernaryBoolean.UNKNOWN;
        case 4:
            return aromaticMayBeSingle ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
        default:
            return TernaryBoolean.FALSE;
        }
    }

    /**
     * Tells whether the bond type is a chemical bond type
     * @param type bond type
     * @return true for single, double, triple and aromatic bonds
     */
    public static boolean isChemicalBond(final int type) {
        return type >= 1 && type <= 4;
    }
}
