package beldetia.search.transformation;

import beldetia.struc.Molecule;

/**
 * An interface for molecular transformations
 */
public interface Transformer {

    /**
     * Transforms the specified molecule
     * @param mol Specified molecule
     * @return Atom index mapping of the transformation (e.g., the
     * introduction of an explicit hydrogen atom may need to map
     * a load of atoms, a bond breakage (charge separation) may
     * need to map a couple of atoms)
     */
    AtomIndexMapper transform(Molecule mol) throws TransformationException;

}
