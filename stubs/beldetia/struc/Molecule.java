/*
 * Stand-in for the maker's molecule model, which can't be had: a molecule graph of atoms and
 * bonds. Aromatization hands on to CDK: one model (Daylight electron donation over all cycles)
 * serves every method code.
 */
package beldetia.struc;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule: atoms and bonds in the order they were added.
 */
public class Molecule {

    final List<MolAtom> atoms = new ArrayList<>();
    final List<MolBond> bonds = new ArrayList<>();

    public void add(final MolAtom atom) {
        atoms.add(atom);
    }

    /**
     * Adds a bond and registers it with both of its atoms.
     * @param bond the bond
     */
    public void add(final MolBond bond) {
        bonds.add(bond);
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(final int i) {
        return atoms.get(i);
    }

    public MolBond getBond(final int i) {
        return bonds.get(i);
    }

    public int indexOf(final MolAtom atom) {
        return atoms.indexOf(atom);
    }

    public int indexOf(final MolBond bond) {
        return bonds.indexOf(bond);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    /**
     * Returns the connection table: ctab[i][j] is the index of the j-th ligand of atom i, in the
     * order of atom i's bonds.
     * @return the connection table
     */
    public int[][] getCtab() {
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.getBondCount()];
            for (int j = 0; j < ctab[i].length; j++) {
                ctab[i][j] = indexOf(a.getLigand(j));
            }
        }
        return ctab;
    }

    /**
     * Returns a deep copy with the same atom and bond order.
     * @return the copy
     */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        for (MolAtom a : atoms) {
            m.add(a.copy());
        }
        for (MolBond b : bonds) {
            m.add(new MolBond(m.getAtom(indexOf(b.getAtom1())), m.getAtom(indexOf(b.getAtom2())), b.type));
        }
        return m;
    }

    /**
     * Removes a bond, also from its atoms.
     * @param i bond index
     */
    public void removeBond(final int i) {
        MolBond b = bonds.remove(i);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    /**
     * Removes an atom with its bonds.
     * @param i atom index
     */
    public void removeAtom(final int i) {
        MolAtom a = atoms.get(i);
        while (a.getBondCount() > 0) {
            removeBond(indexOf(a.getBond(0)));
        }
        atoms.remove(i);
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * Aromatizes the molecule in place: bonds found aromatic get type 4.
     * @param method aromatization method code; every code uses the same model here
     */
    public void aromatize(final int method) {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (MolAtom a : atoms) {
            c.addAtom(new Atom(a.getAtno() <= 109 ? a.getAtno() : 0, a.getImplicitHcount(), a.getCharge()));
        }
        for (MolBond b : bonds) {
            IBond.Order order = b.type == 2 ? IBond.Order.DOUBLE : b.type == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE;
            c.addBond(indexOf(b.getAtom1()), indexOf(b.getAtom2()), order);
        }
        try {
            new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(c);
        } catch (CDKException e) {
            throw new IllegalStateException("Aromatization failed", e);
        }
        for (int i = 0; i < bonds.size(); i++) {
            if (c.getBond(i).isAromatic()) {
                bonds.get(i).type = 4;
            }
        }
    }
}
