/*
 * Stand-in for the maker's molecule model, which can't be had: a Markush structure, a root
 * molecule with R-group definitions.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule with R-group definitions.
 */
public class RgMolecule extends Molecule {

    private final List<Molecule> rgroups = new ArrayList<>();

    public void addRgroup(final Molecule definition) {
        rgroups.add(definition);
    }

    public int getRgroupCount() {
        return rgroups.size();
    }
}
