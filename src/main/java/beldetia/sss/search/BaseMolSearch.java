package beldetia.sss.search;

import beldetia.search.transformation.AtomIndexMapper;
import beldetia.search.transformation.TransformationException;
import beldetia.search.transformation.Transformer;
import beldetia.search.transformation.util.IntMapper;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Substructure searcher that transforms (e.g. aromatizes) copies of the query and the target
 * before searching with {@link SubstructureSearch}
 */
public class BaseMolSearch implements SimpleSearcher {

    /**
     * The only search type: substructure search
     */
    private static final int SUBSTRUCTURE_SEARCH = 2;

    private final Transformer transformer;
    private final SubstructureSearch search = new SubstructureSearch(SssSearchOptions.getDefault());
    private Molecule query;
    private Molecule target;
    private int[] atomIndices;
    private final List<int[]> fixedMatches = new ArrayList<>();

    /**
     * New-to-old target atom index mapping of the transformation, null before the search starts
     */
    private IntMapper targetNewToOld;

    /**
     * Initializes a searcher
     * @param transformer transformation of the query and the target
     * @param options search options
     * @throws IllegalArgumentException for a search type other than substructure search
     */
    public BaseMolSearch(final Transformer transformer, final MolSearchOptions options) {
        if (options.getSearchType() != SUBSTRUCTURE_SEARCH) {
            throw new IllegalArgumentException("Unsupported search type: " + options.getSearchType());
        }
        this.transformer = transformer;
    }

    /**
     * Initializes a searcher with the transformer, query and target of another one
     * @param searcher the other searcher
     * @param options search options
     * @throws IllegalArgumentException for a search type other than substructure search
     */
    public BaseMolSearch(final BaseMolSearch searcher, final MolSearchOptions options) {
        this(searcher.transformer, options);
        this.query = searcher.query;
        this.target = searcher.target;
    }

    @Override
    public void setQuery(final Molecule q) {
        this.query = q;
        reset();
    }

    @Override
    public void setTarget(final Molecule t) {
        setTarget(t, null);
    }

    @Override
    public void setTarget(final Molecule t, final int[] atomindices) {
        this.target = t;
        this.atomIndices = atomindices;
        reset();
    }

    @Override
    public void addMatch(final int src, final int dst) {
        fixedMatches.add(new int[] {src, dst});
        targetNewToOld = null;
    }

    private void reset() {
        fixedMatches.clear();
        targetNewToOld = null;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        if (targetNewToOld == null) {
            start();
        }
        if (!search.hasNextHit()) {
            return null;
        }
        final int[] hit = search.nextHit();
        for (int i = 0; i < hit.length; i++) {
            // negative values stand for implicit hydrogens
            if (hit[i] >= 0) {
                hit[i] = targetNewToOld.map(hit[i]);
            }
        }
        if (atomIndices != null) {
            System.arraycopy(hit, 0, atomIndices, 0, hit.length);
        }
        return new SearchHit(hit);
    }

    /**
     * Transforms copies of the query and the target and hands them to the search
     */
    private void start() throws SearchException {
        final Molecule q = query.cloneMolecule();
        final Molecule t = target.cloneMolecule();
        final AtomIndexMapper queryMapper;
        final AtomIndexMapper targetMapper;
        try {
            queryMapper = transformer.transform(q);
            targetMapper = transformer.transform(t);
        } catch (final TransformationException e) {
            throw new SearchException(e);
        }
        search.setMolecules(q, t);
        for (final int[] m : fixedMatches) {
            search.setFixedMatch(queryMapper.getOldToNew().map(m[0]), targetMapper.getOldToNew().map(m[1]));
        }
        targetNewToOld = targetMapper.getNewToOld();
    }

}
