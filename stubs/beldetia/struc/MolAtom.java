/*
 * Stand-in for the maker's molecule model, which can't be had: an atom with the properties that
 * the search reads. Implicit hydrogens come from a small table of usual valences.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom: an element (1 to 109), or a special atom (128 list, 129 negated list, 131, 132 and
 * 136 generic query atoms by symbol, 134 any atom, 135 pseudo atom).
 */
public class MolAtom {

    /** Usual valences of the elements that get implicit hydrogens, by atomic number. */
    private static final int[][] VALENCES = new int[54][];
    static {
        VALENCES[1] = new int[] {1};
        VALENCES[5] = new int[] {3};
        VALENCES[6] = new int[] {4};
        VALENCES[7] = new int[] {3, 5};
        VALENCES[8] = new int[] {2};
        VALENCES[9] = new int[] {1};
        VALENCES[14] = new int[] {4};
        VALENCES[15] = new int[] {3, 5};
        VALENCES[16] = new int[] {2, 4, 6};
        VALENCES[17] = new int[] {1};
        VALENCES[35] = new int[] {1};
        VALENCES[53] = new int[] {1};
    }

    private final int atno;
    private int charge;
    private int massno;
    private int radical;
    private int atomMap;
    private int[] list;
    private String symbol;
    private String aliasstr;
    private final Map<String, Integer> qprops = new LinkedHashMap<>();
    private int valenceProp = -1;
    final List<MolBond> bonds = new ArrayList<>();

    /**
     * Creates an atom.
     * @param atno atomic number, or the number of a special atom
     */
    public MolAtom(final int atno) {
        this.atno = atno;
    }

    MolAtom copy() {
        MolAtom a = new MolAtom(atno);
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.atomMap = atomMap;
        a.list = list == null ? null : list.clone();
        a.symbol = symbol;
        a.aliasstr = aliasstr;
        a.qprops.putAll(qprops);
        a.valenceProp = valenceProp;
        return a;
    }

    public int getAtno() {
        return atno;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(final int i) {
        return bonds.get(i);
    }

    /**
     * Returns the atom at the other end of the i-th bond.
     * @param i bond index within the atom
     * @return the neighbour atom
     */
    public MolAtom getLigand(final int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /**
     * Returns the bond to the given atom.
     * @param other the other atom
     * @return the bond, or null when there is none
     */
    public MolBond getBondTo(final MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(final int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(final int massno) {
        this.massno = massno;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(final int radical) {
        this.radical = radical;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(final int atomMap) {
        this.atomMap = atomMap;
    }

    public int[] getList() {
        return list;
    }

    public void setList(final int[] list) {
        this.list = list;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(final String symbol) {
        this.symbol = symbol;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(final String aliasstr) {
        this.aliasstr = aliasstr;
    }

    /**
     * Returns the names of the query properties set.
     * @return names of the query properties
     */
    public String[] getQPropNames() {
        return qprops.keySet().toArray(new String[0]);
    }

    /**
     * Returns a query property.
     * @param name property name
     * @return its value, or -1 when it is not set
     */
    public int getQPropAsInt(final String name) {
        return qprops.getOrDefault(name, -1);
    }

    public void setQProp(final String name, final int value) {
        qprops.put(name, value);
    }

    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(final int valenceProp) {
        this.valenceProp = valenceProp;
    }

    /**
     * Returns the sum of the bond orders plus the implicit hydrogens.
     * @return valence
     */
    public int getValence() {
        return bondOrderSum() + getImplicitHcount();
    }

    /**
     * Returns the implicit hydrogen count: the smallest usual valence (shifted by the charge)
     * that holds the bond orders, less the bond orders; 0 for other atoms.
     * @return implicit hydrogen count
     */
    public int getImplicitHcount() {
        if (atno >= VALENCES.length || VALENCES[atno] == null) {
            return 0;
        }
        int sum = bondOrderSum();
        // carbon-like atoms lose a bond for either charge, the others gain one per positive charge
        int shift = atno == 1 || atno == 6 || atno == 14 ? -Math.abs(charge) : atno == 5 ? -charge : charge;
        for (int v : VALENCES[atno]) {
            if (v + shift >= sum) {
                return v + shift - sum;
            }
        }
        return 0;
    }

    /**
     * Returns the number of hydrogen ligands.
     * @return explicit hydrogen count
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bonds.size(); i++) {
            if (getLigand(i).atno == 1) {
                n++;
            }
        }
        return n;
    }

    // aromatic bonds count one and a half, rounded up in the sum
    private int bondOrderSum() {
        int sum = 0;
        int aromatic = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == 4) {
                aromatic++;
            } else {
                sum += t == 2 || t == 3 ? t : 1;
            }
        }
        return sum + (3 * aromatic + 1) / 2;
    }
}
