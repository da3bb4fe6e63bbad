/*
 * Static accessors for an empty list view and an empty set, delegating to l_2.b() and b_2.e.a().
 */
package collect;

import N.l_2;

import P.b_2;

public abstract class EmptyCollections {
    public static final MutableListView emptyList() {
        return l_2.b();
    }

    public static final LabeledBitmap emptySet() {
        return b_2.e.a();
    }
}
