package com.beldetia.search.mcs.maxclique;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.TerminationCause;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;

import java.util.Arrays;

/**
 * Heuristic MCS search based on a maximum clique search on the product graph.
 *
 * @see MaxClique
 */
public final class MaxCliqueMcs extends MaxCommonSubstructure {
    /** Depth of environment for node penalty calculation. */
    protected int ecfpLevel;

    /** Multiplier for node penalties. */
    protected float ecfpPower;

    /** Step limit passed to the clique search. */
    protected int restartCountLimit;

    /**
     * Class for storing hashcode vector of atom environment. For hashcode
     * comparing the bondtypes are taken into account.
     */
    private static class LigandData implements Comparable<LigandData> {
        /** Type of bond. */
        int bondType;
        
        /** Hashcode of ligand. */
        int ligandHash;
        
        public LigandData(int bondType, int ligandHash) {
            this.bondType = bondType;
            this.ligandHash = ligandHash;
        }
        
        @Override
        public int compareTo(LigandData o) {
            if (bondType != o.bondType) {
                return bondType - o.bondType;
            }

            if (ligandHash != o.ligandHash) {
                return ligandHash < o.ligandHash ? -1 : 1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LigandData) {
                return compareTo((LigandData)obj) == 0;
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            assert false: "hashCode not designed";
            return 42;
        }        
    }

    protected long startTime;
    protected TerminationCause terminationCause;
    
    
    @Override
    public TerminationCause getTerminationCause() {
        return terminationCause;
    }
    

    public MaxCliqueMcs(McsSearchOptions opts) {
        super(opts);
    }

    @Override
    protected McsSearchResult findMCS(Matcher matcher) {
        startTime = System.currentTimeMillis();
        
        float restartProbability = 0f;
        boolean filterByConflicts = false;
        boolean refineFinal;

        switch (getSearchMode()) {
            case FAST:
                restartCountLimit = 1;
                refineFinal = false;
                break;
            case NORMAL:
                restartCountLimit = 1000;
                refineFinal = true;
                break;
            default:
                throw new AssertionError("Missing enum value");
        }

        ecfpPower = 0.5f;
        ecfpLevel = Math.min(queryMol.getAtomCount(),
                                     targetMol.getAtomCount()) / 2;

        int targetSize = calculateUpperBound();
        ProductGraph productGraph = new SparseProductGraph(matcher);
        int n = productGraph.getN();
        int[] nodePenalties = this.computeNodeScores(matcher, productGraph);

        MaxClique clique = new MaxClique(productGraph);
        clique.setLargestComponentOnly(searchOpts.isConnectedMode());
        clique.setFilterByConflicts(filterByConflicts);
        clique.setMaxSteps(restartCountLimit);
        clique.setRestartProbability(restartProbability);
        clique.setRefineFinal(refineFinal);
        clique.setRandomSeed(randomSeed);

        if (getTimeLimit() > 0) {
            long remainingTime = getTimeLimit() - (System.currentTimeMillis() - startTime);
            clique.setTimeLimit(remainingTime > 0 ? remainingTime : 0);
        }
        clique.setTargetSize(targetSize);
        clique.setPenalties(nodePenalties);
        
        terminationCause = clique.solve();
        boolean[] substructure = clique.getClique();

        int[] finalMap = new int[queryMol.getBondCount()];
        Arrays.fill(finalMap, -1);

        for (int a = 0; a < n; a++) {
            if (substructure[a]) {
                finalMap[productGraph.indexInQuery(a)] = productGraph.indexInTarget(a);
            }
        }

        return McsSearchUtil.createConsistentResult(matcher, searchOpts, finalMap);
    }

    /**
     * Assign penalties to product graph nodes. The nodes are bonds of query
     * molecule mapped to bonds of target molecule. The base of penalty is the
     * match depth.
     * Take the endpoints (2 atoms) of a node and find maximal depth of atomic
     * environments that matches the atoms in both mapping.
     * For one orientation the depth is the minimum of the depths of the two
     * endpoints; the larger of the two orientations is used. The penalty is the
     * negated depth multiplied by a base penalty.
     * @param matcher matcher object with the two mols
     * @param productGraph product graph
     * @return penalties vector, one element for each node in product graph
     */
    private int[] computeNodeScores(Matcher matcher, ProductGraph productGraph) {
        int n = productGraph.getN();
        int[] nodeScore = new int[n];
        Molecule queryMol = matcher.getQuery();
        Molecule targetMol = matcher.getTarget();
        int ecfpLayers = ecfpLevel;
        int[][] queryEnvs = computeEnvironmentHashes(matcher, queryMol, ecfpLayers);
        int[][] targetEnvs = computeEnvironmentHashes(matcher, targetMol, ecfpLayers);
        int penalty = (int) (restartCountLimit * ecfpPower / ecfpLayers);
        int basePenalty = Math.max(1, penalty);

        for (int i = 0; i < n; i++) {
            int queryBondIndex = productGraph.indexInQuery(i);
            int targetBondIndex = productGraph.indexInTarget(i);
            MolBond qBond = queryMol.getBond(queryBondIndex);
            MolBond tBond = targetMol.getBond(targetBondIndex);
            int maxDepth11 = 0, maxDepth12 = 0, maxDepth21 = 0, maxDepth22 = 0;

            // get bond atoms
            MolAtom a11 = qBond.getAtom1();
            MolAtom a12 = qBond.getAtom2();
            MolAtom a21 = tBond.getAtom1();
            MolAtom a22 = tBond.getAtom2();

            if (matcher.match(a11, a21) && matcher.match(a12, a22)) {
                // get atomindexes
                int a11i = queryMol.indexOf(a11);
                int a12i = queryMol.indexOf(a12);
                int a21i = targetMol.indexOf(a21);
                int a22i = targetMol.indexOf(a22);

                // compare envhashes
                for (int j = 0; j <= ecfpLayers; j++) {
                    if (queryEnvs[a11i][j] == targetEnvs[a21i][j]) {
                        maxDepth11 = j;
                    } else {
                        break;
                    }
                }
                for (int j = 0; j <= ecfpLayers; j++) {
                    if (queryEnvs[a12i][j] == targetEnvs[a22i][j]) {
                        maxDepth12 = j;
                    } else {
                        break;
                    }
                }
            }

            // try the different combination of bond endpoints mapping
            a11 = qBond.getAtom1();
            a12 = qBond.getAtom2();
            a21 = tBond.getAtom2();
            a22 = tBond.getAtom1();
            if (matcher.match(a11, a21) && matcher.match(a12, a22)) {
                int a11i = queryMol.indexOf(a11);
                int a12i = queryMol.indexOf(a12);
                int a21i = targetMol.indexOf(a21);
                int a22i = targetMol.indexOf(a22);
                // compare envhashes
                for (int j = 0; j <= ecfpLayers; j++) {
                    if (queryEnvs[a11i][j] == targetEnvs[a21i][j]) {
                        maxDepth21 = j;
                    } else {
                        break;
                    }
                }
                for (int j = 0; j <= ecfpLayers; j++) {
                    if (queryEnvs[a12i][j] == targetEnvs[a22i][j]) {
                        maxDepth22 = j;
                    } else {
                        break;
                    }
                }
            }
            int maxDepth = Math.max(Math.min(maxDepth11, maxDepth12),
                                     Math.min(maxDepth21, maxDepth22));

            // set the node score to minus the max depth
            nodeScore[i] = -maxDepth * basePenalty;
        }
        return nodeScore;
    }

    /**
     * Calculate hash code vectors of atoms with the given matcher. Vectors
     * might represent zero-level environment (level 0) upto level ecfpLayers. Level 1
     * environments are the atom itself plus its neighbours (that is one layer
     * of neighbours). One hashcode is produced from the previous level
     * environment hashcode and the neighbours' hashcode. The leaf environments
     * are taken with their bond types, that is neighbours hashcode are vectors
     * of neighbour and bondtype.
     * @param mol              molecule to work with
     * @param matcher          matcher object
     * @param ecfpLayers       number of environment levels
     * @return                 hashcode of environment
     */
    private int[][] computeEnvironmentHashes(Matcher matcher, Molecule mol, int ecfpLayers) {
        int hashPrime = 691;
        int n = mol.getAtomCount();
        // envs[atom_index][depth]=hash
        int[][] envs = new int[n][ecfpLayers + 1];

        // calculate zero level hashes from atom properties
        for (int i = 0; i < n; i++) {
            envs[i][0] = matcher.getHashCode(mol.getAtom(i));
        }
        // calculate the other hashes hashing the endpoints of bonds and the bond types
        for (int d = 1; d <= ecfpLayers; d++) {
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                LigandData[] ligandData = new LigandData[a.getBondCount()];

                if (searchOpts.isBondTypeMatching()) {
                    for (int j = 0; j != a.getBondCount(); ++j) {
                        MolBond bond = a.getBond(j);
                        MolAtom nb = a.getLigand(j);
                        ligandData[j] = new LigandData(bond.getType(), envs[mol.indexOf(nb)][d - 1]);
                    }
                } else {
                    for (int j = 0; j != a.getBondCount(); ++j) {
                        MolAtom nb = a.getLigand(j);
                        ligandData[j] = new LigandData(1, envs[mol.indexOf(nb)][d - 1]);
                    }
                }

                Arrays.sort(ligandData);

                int h = ligandData.length * hashPrime;
                h ^= d;
                h *= hashPrime;
                h ^= envs[i][d - 1];
                for (int j = 0; j != ligandData.length; ++j) {
                    h *= hashPrime;
                    h ^= ligandData[j].bondType;
                    h *= hashPrime;
                    h ^= ligandData[j].ligandHash;
                }

                envs[i][d] = h;
            }
        }
        return envs;
    }
}
