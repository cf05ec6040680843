/*
 * Tests of three CustomMatcherFactory implementations, each asked for a matcher for a pair of
 * molecules and then queried directly with atom and bond pairs. The ring matcher compares ring
 * membership up to a ring size, and the aggregate combines factories so that a pair must pass
 * every one of them. The forwarding matcher hands its delegate atoms and bonds of an original
 * molecule in place of those of a part of it, chosen through index arrays.
 */
package com.beldetia.search.mcs.matchers;

import static com.beldetia.search.TestMolecules.chain;
import static com.beldetia.search.TestMolecules.mol;
import static com.beldetia.search.TestMolecules.ring;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MatcherFactoriesTest {

    /** Matches atoms of the same element and bonds of the same type, and records what it saw. */
    private static class ElementMatcher implements CustomMatcher {
        /**
         * Holds every query atom or bond passed to either match method, in call order, so a test
         * can see which objects a wrapping matcher forwarded.
         */
        final List<Object> seen = new ArrayList<>();

        @Override
        public boolean match(MolAtom q, MolAtom t) {
            seen.add(q);
            return q.getAtno() == t.getAtno();
        }

        @Override
        public boolean match(MolBond q, MolBond t) {
            seen.add(q);
            return q.getType() == t.getType();
        }
    }

    @Test
    void ringMatcherComparesRingMembership() {
        Molecule ring = ring(6);
        Molecule chain = chain(6);
        // With size 8, bond 0 of the six-ring is a ring bond and bond 0 of the chain is not, so
        // the bonds differ, while the atom pair still passes.
        CustomMatcher matcher = new RingMatcherFactory(8).create(ring, chain);
        assertFalse(matcher.match(ring.getBond(0), chain.getBond(0)));
        assertTrue(matcher.match(ring.getAtom(0), chain.getAtom(0)));
        // rings larger than the size count as chains
        assertTrue(new RingMatcherFactory(5).create(ring, chain).match(ring.getBond(0), chain.getBond(0)));
        Molecule other = ring(6);
        // Between two six-rings with size 6, any ring bond pairs with any other, here bond 2 with
        // bond 4.
        assertTrue(new RingMatcherFactory(6).create(ring, other).match(ring.getBond(2), other.getBond(4)));
    }

    @Test
    void aggregateNeedsEveryMatcher() {
        Molecule co = mol(new int[] {6, 8}, 0, 1, 1);
        Molecule cc = chain(2);
        // Accepts every atom pair but keeps the element matcher's bond-type test.
        CustomMatcherFactory yes = (q, t) -> new ElementMatcher() {
            @Override
            public boolean match(MolAtom q2, MolAtom t2) {
                return true;
            }
        };
        // C-O against C-C: atom 0 is carbon in both, so both matchers pass, while atom 1 is oxygen
        // against carbon, which the element matcher refuses.
        CustomMatcher both = new MatcherAggregateFactory(yes, (q, t) -> new ElementMatcher()).create(co, cc);
        assertTrue(both.match(co.getAtom(0), cc.getAtom(0)));
        assertFalse(both.match(co.getAtom(1), cc.getAtom(0)));
        // With only the accepting factory in the aggregate, the same oxygen-carbon pair passes.
        assertTrue(new MatcherAggregateFactory(yes).create(co, cc).match(co.getAtom(1), cc.getAtom(0)));
    }

    @Test
    void forwardingMatcherAsksAboutTheOriginalQueryAtoms() {
        // the part O-C stands for atoms 2 and 1 and bond 1 of O0=C1-O2
        Molecule original = mol(new int[] {8, 6, 8}, 0, 1, 2, 1, 2, 1);
        Molecule part = mol(new int[] {8, 6}, 0, 1, 1);
        Molecule target = mol(new int[] {8, 6}, 0, 1, 2);
        ElementMatcher delegate = new ElementMatcher();
        // Part atom 0 stands for original atom 2, part atom 1 for original atom 1, and the part's
        // only bond for original bond 1.
        CustomMatcher forwarding = new QueryForwardingMatcherFactory((q, t) -> delegate, original,
                new int[] {2, 1}, new int[] {1}).create(part, target);
        // Part atom 0 is forwarded as original atom 2, an oxygen like target atom 0, so the
        // element test passes.
        assertTrue(forwarding.match(part.getAtom(0), target.getAtom(0)));
        assertEquals(original.getAtom(2), delegate.seen.get(0));
        // the original bond 1 is single, the target bond double
        assertFalse(forwarding.match(part.getBond(0), target.getBond(0)));
        assertEquals(original.getBond(1), delegate.seen.get(1));
    }
}
