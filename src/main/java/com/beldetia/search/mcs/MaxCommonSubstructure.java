/*
 * Finds maximum common substructures of a query and a target molecule and hands them out as an
 * iterator: hasNextResult fills a one-result lookahead and nextResult returns it. The first result
 * comes from the abstract findMCS, implemented by the subclass newInstance returns. Later results
 * embed that result's molecule into the query and into the target with two substructure searches
 * and pair every query embedding with every target embedding. Candidates that repeat the first
 * result, or fail the atom and bond matcher, are skipped. Setting either molecule restarts the
 * iteration, and every search step checks the license first.
 */
package com.beldetia.search.mcs;

import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.matchers.QueryForwardingMatcherFactory;
import com.beldetia.search.mcs.maxclique.MaxCliqueMcs;
import com.beldetia.search.mcs.upperbound.StandardUpperBoundCalculator;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.Matcher;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public abstract class MaxCommonSubstructure implements Licensable {

    public static final long DEFAULT_RANDOM_SEED = 308051301241514L;

    protected long randomSeed = DEFAULT_RANDOM_SEED;
    protected SearchMode searchMode = SearchMode.NORMAL;
    protected long timeLimit = 60000; // time limit: 1 min
    protected Molecule queryMol;
    protected Molecule targetMol;
    // clone of the target, referenced by the search results
    private Molecule targetClone;
    /**
     * Used to build the atom and bond Matcher, from which both sub searches take their options,
     * and to choose the duplicate test.
     */
    protected final McsSearchOptions searchOpts;
    private String licenseEnvironment = "";
    protected static final Logger LOG = Logger.getLogger(MaxCommonSubstructure.class.getName());

    // search state variables
    private boolean initialized = false;
    /**
     * One-result lookahead: filled by hasNextResult, cleared by nextResult and resetState, so
     * repeated hasNextResult calls do not advance the search.
     */
    private McsSearchResult pendingResult = null;
    private Matcher matcher;
    private SubstructureSearch queryToMcsSearch;
    private SubstructureSearch mcsToTargetSearch;
    /**
     * Current embedding of the MCS molecule in the query: element i is the query atom index of MCS
     * atom i. It is null once the enumeration has ended.
     */
    private int[] currentHit;
    /**
     * Target embeddings collected while the MCS-to-target search is still read, replayed for every
     * later query embedding.
     */
    private List<int[]> hitHistory;
    /**
     * Holds -1 while target embeddings are still read from mcsToTargetSearch; afterwards it is the
     * hitHistory index of the last pairing returned.
     */
    private int hitIndex;
    /**
     * Set by initSearch and cleared on the first nextCandidate call, so a non-null value signals
     * that the sub searches must be set up.
     */
    private McsSearchResult mcsResult;
    /**
     * Taken from the first result and copied into every result built later.
     */
    private int fragmentCount;
    // duplicate check for order sensitive search
    int[] atomMapping;
    // duplicate check for order insensitive search
    private boolean[] queryAtomMatched;
    /**
     * Matched atom and bond flags of the first result; isDuplicate compares them as sets when
     * order does not matter.
     */
    private boolean[] targetAtomMatched;
    private boolean[] queryBondMatched;
    private boolean[] targetBondMatched;

    protected MaxCommonSubstructure(McsSearchOptions searchOpts) {
        this.searchOpts = searchOpts;
    }

    public static MaxCommonSubstructure newInstance() {
        return newInstance(McsSearchOptions.getDefault());
    }

    /**
     * Always returns the max-clique implementation, which supplies findMCS and
     * getTerminationCause.
     */
    public static MaxCommonSubstructure newInstance(McsSearchOptions searchOpts) {
        return new MaxCliqueMcs(searchOpts);
    }

    /**
     * Throws LicenseException when not licensed under the current license environment.
     */
    private void checkLicense2() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", licenseEnvironment);
    }

    @Override
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", licenseEnvironment);
    }

    public final void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /**
     * Set the query and target molecule
     *
     * @param query  the query
     * @param target the target
     */
    public final void setMolecules(Molecule query, Molecule target) {
        // Each setter resets the iteration, so setting the pair starts a fresh search.
        setQuery(query);
        setTarget(target);
    }

    public final void setQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        this.queryMol = query;
        // Drops the lookahead and makes the next hasNextResult rerun findMCS.
        resetState();
    }

    public final void setTarget(Molecule target) {
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null");
        }
        // The check uses the options converted the same way as for the Matcher in initSearch.
        if (Matcher.hasQueryFeatures(target, McsSearchUtil.createCompatibleSssSearchOptions(searchOpts))) {
            throw new IllegalArgumentException(
                    "Target molecule cannot contain query atoms/bonds, unless atom/bond type matching search option is set to false or exact query atom/bond matching search option is set to true.");
        }
        this.targetMol = target;
        // Results built later refer to this copy rather than the caller's molecule.
        this.targetClone = targetMol.cloneMolecule();
        resetState();
    }

    public final Molecule getQuery() {
        return queryMol;
    }

    public final Molecule getTarget() {
        return targetMol;
    }

    public final McsSearchOptions getSearchOptions() {
        return searchOpts;
    }

    public final void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public final SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * Get the time limit for search.<br>
     * By default it is 1 minute, after the search will return with best known solution found.
     *
     * @return the maximum runtime in milliseconds
     */
    public final long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Set the time limit for search.<br>
     * By default it is 1 minute, after the search will return with best known solution found.
     *
     * @param timeLimit the biggest runtime allowed in milliseconds; negative values are stored as -1
     */
    public final void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit < 0 ? -1 : timeLimit;
    }

    /**
     * Get random seed
     *
     * @return the random seed used to initialize random instance.
     */
    public final long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Set random seed for random instance.
     *
     * @param randomSeed the random seed
     */
    public final void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
    }

    /**
     * Get the cause of termination
     *
     * @return the cause of termination
     */
    public abstract TerminationCause getTerminationCause();

    /**
     * Computes the first, maximal result; initSearch calls it once per iteration with the matcher
     * built from the current molecules and options.
     */
    protected abstract McsSearchResult findMCS(Matcher matcher);

    /**
     * Checks whether a further maximum common substructure result of query and target molecules is available.
     *
     * @return true if another result is available
     */
    public final boolean hasNextResult() {
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }
        // A cached result answers true without searching again, so hasNextResult can be called
        // repeatedly before nextResult.
        if (pendingResult == null) {
            pendingResult = searchNext();
            return pendingResult != null;
        } else {
            return true;
        }
    }

    public final McsSearchResult nextResult() {
        // Runs the search step if nothing is cached; an exhausted iteration makes this throw.
        if (!hasNextResult()) {
            throw new IllegalStateException(
                    "No more results available, use hasNextResult() function before calling nextResult()");
        }
        McsSearchResult ret = pendingResult;
        pendingResult = null;
        return ret;
    }

    private McsSearchResult searchNext() {
        // Runs on every step, including steps that find nothing further.
        checkLicense2();

        // The first call returns the findMCS result unfiltered; all later candidates must differ
        // from it and pass the matcher.
        if (!initialized) {
            return initSearch();
        }

        McsSearchResult next = nextCandidate();
        while (next != null) {
            // Duplicates and invalid candidates are skipped until one passes or the enumeration
            // returns null.
            if (!isDuplicate(next) && isValidResult(next)) {
                return next;
            }
            next = nextCandidate();
        }
        return null;
    }

    private McsSearchResult initSearch() {
        // Kept for isValidResult and prepareSubsearches.
        matcher = new Matcher(queryMol, targetMol, McsSearchUtil.createCompatibleSssSearchOptions(searchOpts));
        final McsSearchResult initialResult = findMCS(matcher);

        int[] atomMapping = initialResult.getAtomMapping();
        int[] bondMapping = initialResult.getBondMapping();

        mcsResult = initialResult;
        fragmentCount = initialResult.getFragmentCount();

        // Order-sensitive search compares whole mappings, so the mapping is kept. Otherwise atom
        // and bond sets are recorded: atom mapping [2, -1, 0] flags query atoms 0 and 2 and target
        // atoms 2 and 0.
        if (searchOpts.isOrderSensitiveSearch()) {
            this.atomMapping = atomMapping;
        } else {
            queryAtomMatched = new boolean[queryMol.getAtomCount()];
            targetAtomMatched = new boolean[targetMol.getAtomCount()];
            for (int i = 0; i < atomMapping.length; i++) {
                if (atomMapping[i] > -1) {
                    queryAtomMatched[i] = true;
                    targetAtomMatched[atomMapping[i]] = true;
                }
            }

            queryBondMatched = new boolean[queryMol.getBondCount()];
            targetBondMatched = new boolean[targetMol.getBondCount()];
            for (int i = 0; i < bondMapping.length; i++) {
                if (bondMapping[i] > -1) {
                    queryBondMatched[i] = true;
                    targetBondMatched[bondMapping[i]] = true;
                }
            }
        }
        // Set only after the duplicate data exist, so later calls go through nextCandidate.
        initialized = true;
        return initialResult;
    }

    private McsSearchResult nextCandidate() {
        // first call after the initial result: set up the sub searches
        if (mcsResult != null) {
            // nothing to enumerate for an mcs without bonds
            if (mcsResult.getBondCount() == 0) {
                // Clears currentHit too, so every later call returns null at the currentHit check.
                releaseSearch();
                return null;
            }

            prepareSubsearches();

            // Cleared so this setup block runs only once per iteration.
            mcsResult = null;
            currentHit = queryToMcsSearch.hasNextHit() ? queryToMcsSearch.nextHit() : null;
            if (currentHit == null) {
                // The MCS could not be embedded back into the query; both molecules are logged and
                // the enumeration ends.
                try {
                    LOG.severe(new StringBuilder().append("Could not find substructure in input molecule!").append("\n")
                            .append("Substructure: ").append(MolExporter.exportToFormat(queryToMcsSearch.getQuery(), "cxsmarts"))
                            .append("\n").append("Molecule: ")
                            .append(MolExporter.exportToFormat(queryToMcsSearch.getTarget(), "cxsmarts")).toString());
                } catch (IOException e) {
                    LOG.severe("Could not find substructure in input molecule!" + '\n'
                            + "Could not export molecules for logging: " + e.getMessage());
                }
                releaseSearch();
                return null;
            }
        }

        // no more results
        if (currentHit == null) {
            return null;
        }

        // no previous result in current option
        if (hitIndex < 0) {
            // new option
            if (mcsToTargetSearch.hasNextHit()) {
                // next option
                int[] orderedHit = mcsToTargetSearch.nextHit();
                // Each target embedding read from the search is stored for replay and returned
                // paired with the current query embedding.
                hitHistory.add(orderedHit);
                return buildResult(currentHit, orderedHit);
            } else {
                // no more next options
                hitIndex = hitHistory.size() - 1;
                // hitIndex now points at the last stored target hit; -1 means the MCS was never
                // found in the target, so the enumeration ends.
                if (hitIndex == -1) {
                    try {
                        LOG.severe(new StringBuilder().append("Could not find substructure in input molecule!")
                                .append("\n").append("Substructure: ")
                                .append(MolExporter.exportToFormat(mcsToTargetSearch.getQuery(), "cxsmarts")).append("\n")
                                .append("Molecule: ")
                                .append(MolExporter.exportToFormat(mcsToTargetSearch.getTarget(), "cxsmarts")).toString());
                    } catch (IOException e) {
                        LOG.severe("Could not find substructure in input molecule!" + '\n'
                                + "Could not export molecules for logging: " + e.getMessage());
                    }
                    releaseSearch();
                    return null;
                }
                // From here on target hits are replayed from hitHistory only.
                mcsToTargetSearch = null;
            }
        }

        // Walks the stored target hits for each further query embedding. With target hits T0, T1
        // and query hits Q0, Q1, the live phase returns Q0-T0 and Q0-T1; the next call finds the
        // target search exhausted, sets hitIndex to 1, steps to 2, equal to the size, moves to Q1
        // and returns Q1-T0, then Q1-T1; after that no further query hit exists and null is
        // returned.
        if (hitIndex >= 0) {
            hitIndex++;
            if (hitIndex == hitHistory.size()) {
                currentHit = queryToMcsSearch.hasNextHit() ? queryToMcsSearch.nextHit() : null;
                if (currentHit == null) {
                    releaseSearch();
                    return null;
                } else {
                    hitIndex = 0;
                }
            }
            return buildResult(currentHit, hitHistory.get(hitIndex));
        }
        // Not reached: the branch above either returns or leaves hitIndex at 0 or more.
        throw new AssertionError("Unreachable code");
    }

    /**
     * Compares only against the first result recorded by initSearch, not against candidates
     * enumerated since.
     */
    private boolean isDuplicate(McsSearchResult result) {
        if (searchOpts.isOrderSensitiveSearch()) {
            return Arrays.equals(atomMapping, result.getAtomMapping());
        } else {
            int[] atomMapping = result.getAtomMapping();
            // Builds the same flag arrays for the candidate, so mappings that pair atoms
            // differently but cover the same atoms and bonds count as duplicates.
            boolean[] qaMatched = new boolean[queryMol.getAtomCount()];
            boolean[] taMatched = new boolean[targetMol.getAtomCount()];
            for (int i = 0; i < atomMapping.length; i++) {
                if (atomMapping[i] > -1) {
                    qaMatched[i] = true;
                    taMatched[atomMapping[i]] = true;
                }
            }

            int[] bondMapping = result.getBondMapping();
            boolean[] qbMatched = new boolean[queryMol.getBondCount()];
            boolean[] tbMatched = new boolean[targetMol.getBondCount()];
            for (int i = 0; i < bondMapping.length; i++) {
                if (bondMapping[i] > -1) {
                    qbMatched[i] = true;
                    tbMatched[bondMapping[i]] = true;
                }
            }

            return Arrays.equals(queryAtomMatched, qaMatched) && Arrays.equals(targetAtomMatched, taMatched)
                    && Arrays.equals(queryBondMatched, qbMatched) && Arrays.equals(targetBondMatched, tbMatched);
        }
    }

    /**
     * An entry of -1 marks an unmapped atom or bond and is skipped; the first pair the matcher
     * rejects makes the candidate invalid.
     */
    private boolean isValidResult(McsSearchResult result) {
        // every mapped atom and bond pair has to match
        int[] amap = result.getAtomMapping();
        for (int s = 0; s < amap.length; s++) {
            if (amap[s] == -1) {
                continue;
            }
            if (!matcher.match(queryMol.getAtom(s), targetMol.getAtom(amap[s]))) {
                return false;
            }
        }
        int[] bmap = result.getBondMapping();
        for (int s = 0; s < bmap.length; s++) {
            if (bmap[s] == -1) {
                continue;
            }
            if (!matcher.match(queryMol.getBond(s), targetMol.getBond(bmap[s]))) {
                return false;
            }
        }
        return true;
    }

    private void prepareSubsearches() {
        // The MCS as a molecule is the query of both sub searches.
        final Molecule mcsQuery = mcsResult.getAsMolecule();

        QueryForwardingMatcherFactory queryMcsCustomMatcherFactory = null;
        QueryForwardingMatcherFactory mcsQueryCustomMatcherFactory = null;

        // With a custom matcher factory, MCS atoms and bonds are linked to query and target
        // indices so each forwarding factory gets an original molecule and an MCS-to-molecule map.
        if (matcher.getSearchOptions().getCustomMatching() != null) {
            int[] mcsToTargetAtoms = new int[mcsQuery.getAtomCount()];
            int[] targetToQueryAtoms = mcsResult.getAtomReverseMapping();
            int mcsAtomCount = 0;
            // MCS atom i is taken as the i-th mapped target atom in ascending target index.
            // Example: reverse mapping [-1, 0, -1, 2] gives mcsToTargetAtoms [1, 3] and so
            // mcsToQueryAtoms [0, 2].
            for (int i = 0; i < targetToQueryAtoms.length; i++) {
                if (targetToQueryAtoms[i] > -1) {
                    mcsToTargetAtoms[mcsAtomCount++] = i;
                }
            }
            int[] mcsToQueryAtoms = new int[mcsQuery.getAtomCount()];
            for (int i = 0; i < mcsToQueryAtoms.length; i++) {
                mcsToQueryAtoms[i] = targetToQueryAtoms[mcsToTargetAtoms[i]];
            }
            int[] mcsToTargetBonds = new int[mcsQuery.getBondCount()];
            int[] targetToQueryBonds = mcsResult.getBondReverseMapping();
            int mcsBondCount = 0;
            // Bonds are linked the same way as atoms, in ascending target bond index.
            for (int i = 0; i < targetToQueryBonds.length; i++) {
                if (targetToQueryBonds[i] > -1) {
                    mcsToTargetBonds[mcsBondCount++] = i;
                }
            }
            int[] mcsToQueryBonds = new int[mcsQuery.getBondCount()];
            for (int i = 0; i < mcsToTargetBonds.length; i++) {
                mcsToQueryBonds[i] = targetToQueryBonds[mcsToTargetBonds[i]];
            }
            // The factory over the query goes to the MCS-to-target search and the one over the
            // target to the query-to-MCS search, so each search gets the molecule it does not
            // search in.
            queryMcsCustomMatcherFactory =
                    new QueryForwardingMatcherFactory(matcher.getSearchOptions().getCustomMatching(), queryMol,
                            mcsToQueryAtoms, mcsToQueryBonds);
            mcsQueryCustomMatcherFactory =
                    new QueryForwardingMatcherFactory(matcher.getSearchOptions().getCustomMatching(), targetMol,
                            mcsToTargetAtoms, mcsToTargetBonds);
        }
        // set up first sub search
        final SssSearchOptions queryToMcsOptions =
                new SssSearchOptions.Builder(matcher.getSearchOptions()).customMatching(mcsQueryCustomMatcherFactory)
                        .build();
        // The options copy the matcher's; customMatching replaces the inherited factory, with null
        // when no custom matching is set.
        queryToMcsSearch = new SubstructureSearch(queryToMcsOptions);
        queryToMcsSearch.setQuery(mcsQuery);
        // Hits give, for each MCS atom, its query atom index.
        queryToMcsSearch.setTarget(queryMol);

        // set up second sub search
        final SssSearchOptions mcsToTargetOptions =
                new SssSearchOptions.Builder(queryToMcsOptions).orderSensitive(false)
                        .customMatching(queryMcsCustomMatcherFactory).build();
        // Same options but order insensitive; hits give, for each MCS atom, its target atom index.
        mcsToTargetSearch = new SubstructureSearch(mcsToTargetOptions);
        mcsToTargetSearch.setQuery(mcsQuery);
        mcsToTargetSearch.setTarget(targetMol);

        hitHistory = new ArrayList<int[]>();
        // -1 marks that target hits are still read from the live search.
        hitIndex = -1;
    }

    private void resetState() {
        // Sub-search fields are left alone; initSearch rebuilds the matcher and mcsResult, which
        // makes nextCandidate rebuild the sub searches.
        initialized = false;
        pendingResult = null;
    }

    private void releaseSearch() {
        // A null currentHit makes every later nextCandidate return null; hitIndex is left
        // unchanged.
        matcher = null;
        queryToMcsSearch = null;
        mcsToTargetSearch = null;
        currentHit = null;
        hitHistory = null;
        mcsResult = null;
    }

    /**
     * Turns an MCS-to-query and an MCS-to-target embedding into query-to-target atom and bond
     * mappings, with -1 for anything outside the MCS.
     */
    private McsSearchResult buildResult(int[] mcsToQuery, int[] mcsToTarget) {
        int[] atomMapping = new int[queryMol.getAtomCount()];
        Arrays.fill(atomMapping, -1);
        for (int i = 0; i < mcsToQuery.length; i++) {
            // Example: mcsToQuery [4, 2] and mcsToTarget [0, 5] with six query atoms give [-1, -1,
            // 5, -1, 0, -1].
            atomMapping[mcsToQuery[i]] = mcsToTarget[i];
        }
        int[] bondMapping = new int[queryMol.getBondCount()];
        Arrays.fill(bondMapping, -1);
        final Molecule qmcs = queryToMcsSearch.getQuery();
        for (final MolBond bond : qmcs.getBondArray()) {
            final int atom1Index = qmcs.indexOf(bond.getAtom1());
            final int atom2Index = qmcs.indexOf(bond.getAtom2());
            // For each MCS bond, the query bond between the two mapped query atoms gets the index
            // of the target bond between the two mapped target atoms.
            bondMapping[queryMol.indexOf(queryMol.getAtom(mcsToQuery[atom1Index]).getBondTo(queryMol.getAtom(mcsToQuery[atom2Index])))] = targetMol
                    .indexOf(targetMol.getAtom(mcsToTarget[atom1Index]).getBondTo(
                            targetMol.getAtom(mcsToTarget[atom2Index])));
        }
        // Each result refers to the target copy taken in setTarget and carries the first result's
        // fragment count.
        return new McsSearchResult(targetClone, atomMapping, bondMapping, fragmentCount);
    }

    /**
     * Calculate an upper bound of mcs count using query and target attributes
     *
     * @return the upper bound of bond count
     */
    public final int calculateUpperBound() {
        // Needs both molecules but does not touch the iteration state.
        if (queryMol == null || targetMol == null) {
            throw new IllegalStateException("Query and target molecules must be set");
        }
        return (new StandardUpperBoundCalculator()).calculate(queryMol, targetMol, searchOpts);
    }

    /**
     * Calculate an upper bound of Tanimoto similarity of molecules with regards to query semantics and options
     *
     * @return the upper bound of Tanimoto similarity
     */
    public final float calculateSimilarityUpperBound() {
        final int mcs = calculateUpperBound();
        // Bond Tanimoto bound: bound 5 with 6 query and 8 target bonds gives 5 / (14 - 5), about
        // 0.556. If the bound and both bond counts are zero, the float division gives NaN.
        return (float) mcs / (queryMol.getBondCount() + targetMol.getBondCount() - mcs);
    }

}
