package beldetia.search.transformation.transformers;

import beldetia.search.AromatizationMethod;
import beldetia.search.transformation.AromatizationDataProvider;
import beldetia.search.transformation.AtomIndexMapper;
import beldetia.search.transformation.Transformer;
import beldetia.search.transformation.util.IdentityAtomIndexMapper;
import beldetia.struc.Molecule;

/**
 * Aromatizes molecules
 */
public class Aromatizer implements AromatizationDataProvider, Transformer {

    /**
     * Aromatization method
     */
    private final AromatizationMethod method;

    /**
     * Basic instance, does not aromatize anything
     */
    public static final Aromatizer IDENTITY = new Aromatizer(AromatizationMethod.NONE);

    /**
     * Initializes an aromatizer with mandatory aromatization method
     * @param method Specified aromatization method
     */
    public Aromatizer(final AromatizationMethod method) {
        this.method = method;
    }

    /**
     * Returns the aromatization method encapsulated by the aromatizer
     * @return Aromatization method encapsulated by the aromatizer
     */
    @Override
    public AromatizationMethod getAromatizationMethod() {
        return this.method;
    }

    /**
     * Aromatizes the specified molecule in-place
     * @param mol Specified molecule
     * @return Atom index mapping of the transformer (atom order does not
     * change, hence it is the identity mapping)
     */
    @Override
    public AtomIndexMapper transform(final Molecule mol) {
        // Does need to aromatize?
        if (method != AromatizationMethod.NONE) {
            // Aromatizes
            mol.aromatize(method.getCode());
        }

        // Returns the atom index mapping of the transformer
        return new IdentityAtomIndexMapper(mol.getAtomCount());
    }

}
