/*
 * Computes an upper bound on how many query bonds can be matched to target bonds, using bond types
 * only. Target bonds are grouped into classes that a target-to-target matcher treats as equal, and
 * each class is counted. Query bonds that match each class's first bond are also counted, and the
 * per-class minimums are summed. The sum is capped at the query bond count.
 */
package com.beldetia.search.mcs.upperbound;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fast UB solver based on bond types.
 *
 */
public final class FastUpperBoundCalculator implements UpperBoundCalculator {
    /**
     * {@inheritDoc}
     * <p>Time complexity: O(QB * TB)
     */
    @Override
    public int calculate(Molecule qMol, Molecule tMol, McsSearchOptions options) {
        // Custom matching is cleared, so both matchers compare bonds using only the standard
        // search options.
        SssSearchOptions sssOptions = McsSearchUtil.createCompatibleSssSearchOptions(
            new McsSearchOptions.Builder(options)
                .customMatching(null)
                .build());

        if (Matcher.hasQueryFeatures(tMol, sssOptions)) {
            throw new IllegalArgumentException(
                "Target molecule cannot contain query features, "
                    + "unless atom/bond type matching search option is set to false "
                    + "or exact query atom/bond matching search option is set to true");
        }

        Matcher matcher = new Matcher(qMol, tMol, sssOptions);
        // Compares target bonds with one another to build the classes; the first bond placed in
        // each class is its representative.
        Matcher tMatcher = new Matcher(tMol, tMol, sssOptions);

        int qBondCount = qMol.getBondCount();
        int tBondCount = tMol.getBondCount();

        // count how many bonds "tMol" has of each unique bond type
        List<MolBond> uniqueTBonds = new ArrayList<MolBond>();
        List<Integer> uniqueTBondNs = new ArrayList<Integer>();
        for (int i = 0; i < tBondCount; i++) {
            MolBond tBond = tMol.getBond(i);

            boolean found = false;
            for (int j = 0; j != uniqueTBonds.size(); j++) {
                // The break keeps each target bond counted in exactly one class.
                if (tMatcher.match(tBond, uniqueTBonds.get(j))) {
                    found = true;
                    uniqueTBondNs.set(j, uniqueTBondNs.get(j) + 1);
                    break;
                }
            }
            if (!found) {
                uniqueTBonds.add(tBond);
                uniqueTBondNs.add(1);
            }
        }
        // If the target has no bonds, this is zero and the method returns zero.
        int uniqueCount = uniqueTBondNs.size();

        // count how many bonds "qMol" has of each unique bond type in the "tMol"
        int[] matchingQBondNs = new int[uniqueCount];
        for (int i = 0; i < qBondCount; i++) {
            MolBond qBond = qMol.getBond(i);

            for (int j = 0; j != uniqueCount; j++) {
                // There is no break here, so a query bond matching several representatives is
                // counted once for each of them.
                if (matcher.match(qBond, uniqueTBonds.get(j))) {
                    matchingQBondNs[j]++;
                }
            }
        }

        // take the sum of the minimum values of "t", "q" bond type counters
        int result = 0;
        for (int mn = 0; mn != uniqueCount; mn++) {
            // For example, target classes of 5 and 2 bonds matched by 3 and 4 query bonds give
            // min(5,3)+min(2,4)=5.
            result += Math.min(uniqueTBondNs.get(mn), matchingQBondNs[mn]);
        }

        // The cap is needed because one query bond counted in several classes can push the sum
        // above the number of query bonds.
        return Math.min(result, qBondCount);
    }
}
