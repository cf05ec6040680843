/*
 * Stand-in for the maker's molecule model, which can't be had: a bond between two atoms.
 */
package beldetia.struc;

/**
 * A bond. Types: 0 any, 1 single, 2 double, 3 triple, 4 aromatic, 5 single or double,
 * 6 single or aromatic, 7 double or aromatic, 8 conjugated, 9 coordinate.
 */
public class MolBond {

    private final MolAtom atom1;
    private final MolAtom atom2;
    int type;

    /**
     * Creates a bond; {@link Molecule#add(MolBond)} registers it with its atoms.
     * @param a1 first atom
     * @param a2 second atom
     * @param type bond type
     */
    public MolBond(final MolAtom a1, final MolAtom a2, final int type) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.type = type;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * Returns the atom at the other end of the bond.
     * @param atom one end of the bond
     * @return the other end
     */
    public MolAtom getOtherAtom(final MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }
}
