/*
 * Stand-in for the maker's exporter, which can't be had. It writes one format, "cxsmarts", as a
 * plain SMARTS string built from the atoms and bonds.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes molecules as text.
 */
public final class MolExporter {

    private static final String[] BOND_SYMBOLS = {"~", "-", "=", "#", ":", "-,=", "-,:", "=,:", "~", "~"};

    private MolExporter() { }

    /**
     * Writes the molecule in the given format.
     * @param mol the molecule
     * @param format format name; only "cxsmarts" is known
     * @return the text
     * @throws IOException for an unknown format
     */
    public static String exportToFormat(final Molecule mol, final String format) throws IOException {
        if (!"cxsmarts".equals(format)) {
            throw new IOException("Unsupported format: " + format);
        }
        StringBuilder sb = new StringBuilder();
        boolean[] visited = new boolean[mol.getAtomCount()];
        Map<MolBond, Integer> closures = new HashMap<>();
        int[] nextClosure = {1};
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (!visited[i]) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                markClosures(mol, i, null, new boolean[mol.getAtomCount()], closures, nextClosure);
                write(mol, i, null, visited, closures, sb);
            }
        }
        return sb.toString();
    }

    // numbers every bond that closes a ring in the depth-first traversal from the atom
    private static void markClosures(Molecule mol, int ai, MolBond from, boolean[] seen,
            Map<MolBond, Integer> closures, int[] next) {
        seen[ai] = true;
        MolAtom a = mol.getAtom(ai);
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            int ni = mol.indexOf(a.getLigand(j));
            if (b == from || closures.containsKey(b)) {
                continue;
            }
            if (seen[ni]) {
                closures.put(b, next[0]++);
            } else {
                markClosures(mol, ni, b, seen, closures, next);
            }
        }
    }

    private static void write(Molecule mol, int ai, MolBond from, boolean[] visited,
            Map<MolBond, Integer> closures, StringBuilder sb) {
        visited[ai] = true;
        MolAtom a = mol.getAtom(ai);
        sb.append(a.getAtno() <= 109 ? "[#" + a.getAtno() : "[*");
        if (a.getCharge() != 0) {
            sb.append(a.getCharge() > 0 ? "+" : "-").append(Math.abs(a.getCharge()));
        }
        sb.append(']');
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            if (closures.containsKey(b)) {
                int n = closures.get(b);
                sb.append(BOND_SYMBOLS[b.getType()]).append(n < 10 ? "" : "%").append(n);
            }
        }
        int branches = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j) != from && !closures.containsKey(a.getBond(j)) && !visited[mol.indexOf(a.getLigand(j))]) {
                branches++;
            }
        }
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            int ni = mol.indexOf(a.getLigand(j));
            if (b == from || closures.containsKey(b) || visited[ni]) {
                continue;
            }
            boolean branch = --branches > 0;
            sb.append(branch ? "(" : "").append(BOND_SYMBOLS[b.getType()]);
            write(mol, ni, b, visited, closures, sb);
            sb.append(branch ? ")" : "");
        }
    }
}
