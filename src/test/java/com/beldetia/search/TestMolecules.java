package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds the small molecules that the tests search in.
 */
public final class TestMolecules {

    private TestMolecules() { }

    /**
     * Builds a molecule.
     * @param atoms atomic numbers of the atoms
     * @param bonds triples of first atom index, second atom index and bond type
     * @return the molecule
     */
    public static Molecule mol(int[] atoms, int... bonds) {
        Molecule m = new Molecule();
        for (int atno : atoms) {
            m.add(new MolAtom(atno));
        }
        for (int i = 0; i < bonds.length; i += 3) {
            m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), bonds[i + 2]));
        }
        return m;
    }

    /** A chain of carbons joined by single bonds. */
    public static Molecule chain(int length) {
        return ring(length, false);
    }

    /** A ring of carbons joined by single bonds. */
    public static Molecule ring(int size) {
        return ring(size, true);
    }

    private static Molecule ring(int size, boolean closed) {
        Molecule m = new Molecule();
        for (int i = 0; i < size; i++) {
            m.add(new MolAtom(6));
            if (i > 0) {
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i), 1));
            }
        }
        if (closed) {
            m.add(new MolBond(m.getAtom(size - 1), m.getAtom(0), 1));
        }
        return m;
    }

    /** Toluene in Kekulé form; atom 6 is the methyl carbon. */
    public static Molecule toluene() {
        return mol(new int[] {6, 6, 6, 6, 6, 6, 6}, 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1, 0, 6, 1);
    }

    /** Phenol in Kekulé form; atom 6 is the oxygen. */
    public static Molecule phenol() {
        return mol(new int[] {6, 6, 6, 6, 6, 6, 8}, 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1, 0, 6, 1);
    }

    /** Benzene with aromatic bonds. */
    public static Molecule aromaticBenzene() {
        return mol(new int[] {6, 6, 6, 6, 6, 6}, 0, 1, 4, 1, 2, 4, 2, 3, 4, 3, 4, 4, 4, 5, 4, 5, 0, 4);
    }

    /** A single atom. */
    public static Molecule atom(int atno) {
        return mol(new int[] {atno});
    }
}
