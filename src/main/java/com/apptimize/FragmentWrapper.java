package com.apptimize;

/**
 * Holds a fragment reached by reflection; two wrappers of one fragment are equal.
 */
public class FragmentWrapper {
    private final Object fragment;

    public FragmentWrapper(Object fragment) {
        this.fragment = fragment;
    }

    public Object getFragment() {
        return fragment;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by identity, not equals, so distinct but equal fragments stay apart.
        return o instanceof FragmentWrapper && ((FragmentWrapper) o).fragment == fragment;
    }

    @Override
    public int hashCode() {
        // Identity hashing, to agree with equals; a null fragment hashes to 0.
        return System.identityHashCode(fragment);
    }
}
