/*
 * Stand-in for the maker's molecule model, which can't be had: a reaction. The atoms and bonds of
 * each component join the reaction's own lists, so reaction indices run over all components.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction of reactants, agents and products.
 */
public class RxnMolecule extends Molecule {

    private final List<Molecule> reactants = new ArrayList<>();
    private final List<Molecule> agents = new ArrayList<>();
    private final List<Molecule> products = new ArrayList<>();

    public void addReactant(final Molecule mol) {
        addComponent(reactants, mol);
    }

    public void addAgent(final Molecule mol) {
        addComponent(agents, mol);
    }

    public void addProduct(final Molecule mol) {
        addComponent(products, mol);
    }

    private void addComponent(final List<Molecule> role, final Molecule mol) {
        role.add(mol);
        atoms.addAll(mol.atoms);
        bonds.addAll(mol.bonds);
    }

    public Molecule[] getReactants() {
        return reactants.toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return agents.toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return products.toArray(new Molecule[0]);
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    /**
     * Returns the molecule as a reaction.
     * @param mol a molecule that is a reaction
     * @return the reaction
     */
    public static RxnMolecule getReaction(final Molecule mol) {
        return (RxnMolecule) mol;
    }
}
