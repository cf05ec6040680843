package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.util.AtomTypeClassifier;
import com.beldetia.search.util.BondTypeClassifier;
import com.beldetia.search.util.GenericQueryAtom;
import com.beldetia.search.util.GenericQueryAtomHandler;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Compares two atoms or bonds: a query atom or bond with a target atom or bond.
 */
public final class Matcher {
    /**
     * Precomputed helper data for the atoms and bonds of one molecule.
     */
    private static final class MoleculeData {
        private static final byte BOND_TYPE_SINGLE = 1;
        private static final byte BOND_TYPE_DOUBLE = 1 << 1;
        private static final byte BOND_TYPE_TRIPLE = 1 << 2;
        private static final byte BOND_TYPE_AROMATIC = 1 << 3;
        private static final byte BOND_TYPE_CONJUGATED = 1 << 4;
        private static final byte BOND_TYPE_COORDINATE = 1 << 5;
        private static final byte BOND_TYPE_ANY = BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE
                | BOND_TYPE_TRIPLE | BOND_TYPE_AROMATIC;

        /**
         * Bit set contains which atom types are represented by the <tt>MolAtom</tt>. The
         * <tt>BitSet</tt>'s index specifies the element's protonnumber.
         *
         * If atom types are not matched or exact query atom matching is used, then this
         * value will be <tt>null</tt>.
         */
        BitSet[] atomRepresentations;

        /**
         * Byte representation of the type of each bond, presented by a combination of
         * {@link Matcher.MoleculeData#BOND_TYPE_SINGLE},
         * {@link Matcher.MoleculeData#BOND_TYPE_DOUBLE},
         * {@link Matcher.MoleculeData#BOND_TYPE_TRIPLE},
         * {@link Matcher.MoleculeData#BOND_TYPE_AROMATIC}, For instance if the bond is a
         * double bond then <code>BOND_TYPE_DOUBLE</code>, but if it is any bond then
         * <code>BOND_TYPE_ANY</code> which is the same as
         * <code>BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE | BOND_TYPE_TRIPLE | BOND_TYPE_AROMATIC</code>.
         *
         * If bond types are not matched or exact query bond matching is used, then this
         * value will be <tt>null</tt>.
         */
        byte[] bondRepresentations;
        
        /**
         * Determines the role of the atoms in a reaction. For non-reactions this is always
         * <code>null</code>.
         * 
         * Role values: 0 unspecified, 1 reactants, 2 agents, 3 products.
         */
        byte[] reactionRoles;

        /**
         * Computes the helper data of the molecule.
         * 
         * @param molecule molecule
         * @param options SSS options
         * @param reactionMode true if molecules are reactions
         * @throws NullPointerException if molecule or options is null
         * @throws IllegalArgumentException if the molecule is a Markush structure, or the
         *             molecule contains an unsupported atom type
         */
        MoleculeData(Molecule molecule, SssSearchOptions options, boolean reactionMode) {
            if (molecule instanceof RgMolecule && ((RgMolecule)molecule).getRgroupCount() > 0) {
                throw new IllegalArgumentException("Markush structures are not supported");
            }

            this.atomRepresentations = computeAtomRepresentations(molecule, options);
            this.bondRepresentations = computeBondRepresentations(molecule, options);
            this.reactionRoles = computeReactionRoles(molecule, reactionMode);
        }

        // The BitSet type is used for atom type encoding, so that bit 1 matches
        // hydrogen (atno == 1), bit 2 matches helium, and so on. This implies
        // that this assumes no atom with atno > 109 exists.
        private static BitSet[] computeAtomRepresentations(Molecule molecule,
                SssSearchOptions options) {
            if (!options.isAtomTypeMatching() || options.isExactQueryAtomMatching()) {
                return null;
            }

            BitSet[] reprs = new BitSet[molecule.getAtomCount()];
            for (int i = 0; i < reprs.length; i++) {
                reprs[i] = computeAtomRepr(molecule.getAtom(i));
            }
            return reprs;
        }

        // Returns null for chemical atoms and for atom types which are not represented
        // by a set of atomic numbers.
        private static BitSet computeAtomRepr(MolAtom atom) {
            int atno = atom.getAtno();
            boolean chemicalAtom = AtomTypeClassifier.isChemicalAtom(atno);
            if (chemicalAtom) {
                return null;
            } else if (atno == 130
                    || atno == 137 || atno == 138 || atno == 133) {
                return null;
            }

            BitSet repr = new BitSet(110);
            switch (atno) {
            case 128: // atom list
                int[] list = atom.getList();
                for (int atn : list) {
                    repr.set(atn);
                }
                break;
            case 129: // negated atom list
                for (int i = 1; i <= 109; i++) {
                    repr.set(i);
                }
                list = atom.getList();
                for (int atn : list) {
                    repr.set(atn, false);
                }
                break;
            case 131:
            case 132:
            case 136: // generic query atoms resolved from their symbol
                GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                if (qa != null) {
                    for (int i = 1; i <= 109; i++) {
                        repr.set(i, qa.isRepresentedAtomType(i));
                    }
                } else {
                    return null;
                }
                break;
            case 134: // matches every element
                for (int i = 1; i <= 109; i++) {
                    repr.set(i);
                }
                break;
            case 135:
                return null;
            default:
                throw new IllegalArgumentException("Unsupported atom type: " + atno);
            }
            return repr;
        }

        // Bond types are encoded as a combination of the BOND_TYPE_* bits.
        private static byte[] computeBondRepresentations(Molecule molecule,
                SssSearchOptions options) {
            if (!options.isBondTypeMatching() || options.isExactQueryBondMatching()) {
                return null;
            }

            byte[] reprs = new byte[molecule.getBondCount()];
            for (int i = 0; i < reprs.length; i++) {
                reprs[i] = computeBondRepr(molecule.getBond(i));
            }
            return reprs;
        }

        private static byte computeBondRepr(MolBond bond) {
            int bt = bond.getType();
            switch (bt) {
            case 0:
                return BOND_TYPE_ANY;
            case 1:
                return BOND_TYPE_SINGLE;
            case 2:
                return BOND_TYPE_DOUBLE;
            case 3:
                return BOND_TYPE_TRIPLE;
            case 4:
                return BOND_TYPE_AROMATIC;
            case 5:
                return BOND_TYPE_SINGLE | BOND_TYPE_DOUBLE;
            case 6:
                return BOND_TYPE_SINGLE | BOND_TYPE_AROMATIC;
            case 7:
                return BOND_TYPE_DOUBLE | BOND_TYPE_AROMATIC;
            case 8:
                return BOND_TYPE_CONJUGATED;
            case 9:
                return BOND_TYPE_COORDINATE;
            default:
                throw new IllegalArgumentException("Unknown bond type: " + bond.getType());
            }
        }
        
        private static byte[] computeReactionRoles(Molecule molecule, boolean reaction) {
            if (!reaction) {
                return null;
            }
            
            RxnMolecule rmol = RxnMolecule.getReaction(molecule);
            byte[] roles = new byte[rmol.getAtomCount()];
            
            for (Molecule comp : rmol.getReactants()) {
                for (MolAtom atom : comp.getAtomArray()) {
                    roles[rmol.indexOf(atom)] = 1;
                }
            }
            
            for (Molecule comp : rmol.getAgents()) {
                for (MolAtom atom : comp.getAtomArray()) {
                    roles[rmol.indexOf(atom)] = 2;
                }
            }
            
            for (Molecule comp : rmol.getProducts()) {
                for (MolAtom atom : comp.getAtomArray()) {
                    roles[rmol.indexOf(atom)] = 3;
                }
            }
            
            return roles;
        }
    }
    
    private final Molecule query;
    private final Molecule target;
    private final SssSearchOptions options;
    private final CustomMatcher customMatcher;
    
    private final MoleculeData queryData;
    private final MoleculeData targetData;
    
    private final boolean reactionMode;
    
    private final boolean[] queryPropertyFlags;

    /**
     * Determines the matcher for the given query and target molecules. Both molecules
     * must be valid at the moment of the match (i.e. must not be changed).
     * 
     * If both the query and the target are reactions, then reaction mode is enabled:
     * RXN roles (reactant, agent, product or none) are matched as well.
     * 
     * @param query query molecule
     * @param target target molecule
     * @param options SSS options
     * @throws NullPointerException if any of the arguments is null
     */
    public Matcher(Molecule query, Molecule target, SssSearchOptions options) {
        this.query = query;
        this.target = target;
        this.options = options;
        if (options.getCustomMatching() != null) {
            this.customMatcher = options.getCustomMatching().create(query, target);
        } else {
            this.customMatcher = null;
        }
        
        this.reactionMode = query.isReaction() && target.isReaction();
        
        this.queryData = new MoleculeData(query, options, reactionMode);
        this.targetData = new MoleculeData(target, options, reactionMode);
        if (options.isQueryPropertyMatching()) {
            this.queryPropertyFlags = new boolean[query.getAtomCount()];
            for (int i = 0; i < query.getAtomCount(); i++) {
                MolAtom atom = query.getAtom(i);
                if (atom.getQPropNames().length > 0 || atom.getValenceProp() != -1) {
                    queryPropertyFlags[i] = true;
                }
            }
        } else {
            this.queryPropertyFlags = null;
        }
    }

    /**
     * Returns the query molecule.
     * 
     * @return the query molecule
     */
    public Molecule getQuery() {
        return query;
    }

    /**
     * Returns the target molecule.
     * 
     * @return the target molecule
     */
    public Molecule getTarget() {
        return target;
    }

    /**
     * Returns SSS options.
     * 
     * @return SSS options
     */
    public SssSearchOptions getSearchOptions() {
        return options;
    }

    /**
     * Matches the two nodes defined by the atoms.
     * 
     * @param qAtom query atom belonging to the query molecule
     * @param tAtom target atom belonging to the target molecule
     * @return true if the two atoms match, false otherwise
     * @exception NullPointerException if any of the arguments is null
     * @exception ArrayIndexOutOfBoundsException if any of the input atoms does not belong to
     *                the matching molecule or of is not the same object as used at the
     *                construction
     */
    public boolean match(MolAtom qAtom, MolAtom tAtom) {
        if (options.isAtomTypeMatching() && !matchAtomType(qAtom, tAtom)) {
            return false;
        }
        if (options.isChargeMatching() && qAtom.getCharge() != tAtom.getCharge()) {
            return false;
        }
        if (options.isRadicalMatching() && qAtom.getRadical() != tAtom.getRadical()) {
            return false;
        }
        if (options.isAtomMapMatching() && qAtom.getAtomMap() != tAtom.getAtomMap()) {
            return false;
        }
        if (options.isQueryPropertyMatching() && !matchQueryProperties(qAtom, tAtom)) {
            return false;
        }
        if (reactionMode && !matchReactionRole(qAtom, tAtom)) {
            return false;
        }
        if (customMatcher != null && !customMatcher.match(qAtom, tAtom)) {
            return false;
        }
        return true;
    }

    private boolean matchAtomType(MolAtom qAtom, MolAtom tAtom) {
        if (options.isExactQueryAtomMatching()) {
            if (!matchExactAtom(qAtom, tAtom)) {
                return false;
            }
        } else {
            int qa = qAtom.getAtno();
            int ta = tAtom.getAtno();
            boolean qChem = AtomTypeClassifier.isChemicalAtom(qa);
            boolean tChem = AtomTypeClassifier.isChemicalAtom(ta);
            if (qChem && tChem) {
                if (qa != ta) {
                    return false;
                }
                if (options.isIsotopeMatching() && qAtom.getMassno() != tAtom.getMassno()) {
                    return false;
                }
            } else if (qChem) {
                BitSet tRepr = targetData.atomRepresentations[target.indexOf(tAtom)];
                if (tRepr == null || !tRepr.get(qa)) {
                    return false;
                }
            } else if (tChem) {
                BitSet qRepr = queryData.atomRepresentations[query.indexOf(qAtom)];
                if (qRepr == null || !qRepr.get(ta)) {
                    return false;
                }
            } else {
                BitSet qRepr = queryData.atomRepresentations[query.indexOf(qAtom)];
                BitSet tRepr = targetData.atomRepresentations[target.indexOf(tAtom)];

                // A representation is null for atom types without a set of atomic
                // numbers; in this case we use the exact matcher.
                if (qRepr == null || tRepr == null) {
                    if (!matchExactAtom(qAtom, tAtom)) {
                        return false;
                    }
                } else if (!qRepr.intersects(tRepr)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchExactAtom(MolAtom qAtom, MolAtom tAtom) {
        int qa = qAtom.getAtno();
        if (qa != tAtom.getAtno()) {
            return false;
        }
        if (AtomTypeClassifier.isChemicalAtom(qa)) {
            if (options.isIsotopeMatching() && qAtom.getMassno() != tAtom.getMassno()) {
                return false;
            }
        } else {
            // atom lists and negated atom lists
            if (qa == 128 || qa == 129) {
                int[] qList = qAtom.getList();
                int[] tList = tAtom.getList();
                if (qList.length != tList.length) {
                    return false;
                }
                Arrays.sort(qList);
                Arrays.sort(tList);
                if (!Arrays.equals(qList, tList)) {
                    return false;
                }
            }
            if (qa == 136 && !Objects.equal(qAtom.getAliasstr(), tAtom.getAliasstr())) {
                return false;
            }
            if (qa == 135 && !Objects.equal(qAtom.getSymbol(), tAtom.getSymbol())) {
                return false;
            }
        }
        return true;
    }
    
    private boolean matchQueryProperties(MolAtom qAtom, MolAtom tAtom) {
        int qi = query.indexOf(qAtom);
        if (queryPropertyFlags[qi]) {
            int valence = qAtom.getValenceProp();
            if (valence != -1 && tAtom.getValence() != valence) {
                return false;
            }
            int connectivity = qAtom.getQPropAsInt("X");
            if (connectivity != -1 && tAtom.getBondCount() + tAtom.getImplicitHcount() != connectivity) {
                return false;
            }
            int totalH = qAtom.getQPropAsInt("H");
            if (totalH != -1 && tAtom.getImplicitHcount() + tAtom.getExplicitHcount() != totalH) {
                return false;
            }
            int implicitH = qAtom.getQPropAsInt("h");
            if (implicitH != -1 && implicitH != tAtom.getImplicitHcount()) {
                return false;
            }
        }
        return true;
    }
    
    private boolean matchReactionRole(MolAtom qAtom, MolAtom tAtom) {
        int qi = query.indexOf(qAtom);
        int ti = target.indexOf(tAtom);
        return queryData.reactionRoles[qi] == targetData.reactionRoles[ti];
    }

    /**
     * Matches the two edges defined by the bonds.
     * 
     * @param qBond query bond belonging to the query molecule
     * @param tBond target bond belonging to the target molecule
     * @return true if the two bonds match, false otherwise
     * @exception NullPointerException if any of the arguments is null
     * @exception ArrayIndexOutOfBoundsException if any of the input bonds does not belong to
     *                the matching molecule or of is not the same object as used at the
     *                construction
     */
    public boolean match(MolBond qBond, MolBond tBond) {
        if (!matchWithoutAtoms(qBond, tBond)) {
            return false;
        }
        return match(qBond.getAtom1(), tBond.getAtom1()) && match(qBond.getAtom2(), tBond.getAtom2())
                || match(qBond.getAtom1(), tBond.getAtom2()) && match(qBond.getAtom2(), tBond.getAtom1());
    }

    /**
     * Matches the two bonds without matching their end atoms.
     * 
     * @param qBond query bond belonging to the query molecule
     * @param tBond target bond belonging to the target molecule
     * @return true if the two bonds match, false otherwise
     * @exception NullPointerException if any of the arguments is null
     * @exception ArrayIndexOutOfBoundsException if any of the input bonds does not belong to
     *                the matching molecule or of is not the same object as used at the
     *                construction
     */
    public boolean matchWithoutAtoms(MolBond qBond, MolBond tBond) {
        if (options.isBondTypeMatching()) {
            int qb = qBond.getType();
            int tb = tBond.getType();
            if (options.isExactQueryBondMatching()) {
                if (qb != tb) {
                    return false;
                }
            } else {
                boolean qChem = BondTypeClassifier.isChemicalBond(qb);
                boolean tChem = BondTypeClassifier.isChemicalBond(tb);
                if (qChem && tChem) {
                    if (qb != tb) {
                        return false;
                    }
                } else if ((queryData.bondRepresentations[query.indexOf(qBond)] & targetData.bondRepresentations[target.indexOf(tBond)]) == 0) {
                    return false;
                }
            }
        }
        if (customMatcher != null && !customMatcher.match(qBond, tBond)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the input molecule contains atoms or bonds which require matching
     * with generic matching semantics.
     * 
     * @param mol a molecule
     * @param options SSS options
     * @return true if the input molecule contains atoms or bonds which require matching with
     *         generic matching semantics
     * @exception NullPointerException if any of the inputs is null
     */
    public static boolean hasQueryFeatures(Molecule mol, SssSearchOptions options) {
        if (options.isAtomTypeMatching() && !options.isExactQueryAtomMatching()) {
            for (MolAtom atom : mol.getAtomArray()) {
                int atno = atom.getAtno();
                if (atno == 128 || atno == 129 || atno == 131
                        || atno == 132 || atno == 136 || atno == 134) {
                    return true;
                }
            }
        }
        if (options.isBondTypeMatching() && !options.isExactQueryBondMatching()) {
            for (MolBond bond : mol.getBondArray()) {
                int bt = bond.getType();
                // query bond types: single or double, single or aromatic, double or
                // aromatic, any
                if (bt == 5 || bt == 6
                        || bt == 7 || bt == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the hash code of the atom contains the atom properties which are matched by
     * the <code>Matcher</code>.
     * 
     * @param atom atom
     * @return hash code of the atom contains the atom properties which are matched by the
     *         <code>Matcher</code>
     */
    public int getHashCode(MolAtom atom) {
        final int hashPrime = 691;

        int result = 0;
        if (options.isAtomTypeMatching()) {
            result = hashPrime * result ^ atom.getAtno();
        }
        if (options.isChargeMatching()) {
            result = hashPrime * result ^ atom.getCharge();
        }
        if (options.isIsotopeMatching()) {
            result = hashPrime * result ^ atom.getMassno();
        }
        if (options.isRadicalMatching()) {
            result = hashPrime * result ^ atom.getRadical();
        }
        if (options.isAtomMapMatching()) {
            result = hashPrime * result ^ atom.getAtomMap();
        }
        return result;
    }

    /**
     * Returns the hash code of the bond contains the bond properties which are matched by
     * the <code>Matcher</code>.
     * 
     * @param bond bond
     * @return hash code of the bond contains the bond properties which are matched by the
     *         <code>Matcher</code>
     */
    public int getHashCode(MolBond bond) {
        final int hashPrime = 691;

        int result = getHashCode(bond.getAtom1()) ^ getHashCode(bond.getAtom2());
        if (options.isBondTypeMatching()) {
            result = hashPrime * result ^ bond.getType();
        }
        return result;
    }
}
