/*
 * An immutable pair of bond indices, the first in the query and the second in the target, used as
 * one candidate or chosen correspondence in the beam search; equality, hashing and ordering all
 * use both indices.
 */
package com.beldetia.search.mcs.buildup;

public final class MappedPair implements Comparable<MappedPair>{
    private final int first;
    private final int second;
    
    public MappedPair(int f, int s) {
        first = f;
        second = s;
    }
    
    @Override
    public String toString() {
        return "(" + first + "," + second + ")";        
    }
    
    @Override
    public int compareTo(MappedPair rhs) {
        if (first > rhs.first) {
            return 1;
        } else if (first < rhs.first) {
            return -1;
        } else {
            if (second > rhs.second) {
                return 1;
            } else if (second < rhs.second) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs instanceof MappedPair) {
            MappedPair rp = (MappedPair)rhs;
            return first == rp.first && second == rp.second;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // For (2, 5) this gives 1999; pairs with equal indices always get the same hash, as equals
        // requires.
        return first * 997 + second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
    
}
