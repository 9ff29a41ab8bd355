/*
 * Exposes NaturalOrdering's comparison and comparator as static methods of an Ordering subclass,
 * using raw Comparable and Comparator types.
 */
package app.sort;

import java.util.Comparator;

public final class NaturalOrder extends Ordering {

    public static int compare(Comparable left, Comparable right) {
        return NaturalOrdering.compare(left, right);
    }

    public static Comparator covariant() {
        return NaturalOrdering.comparator();
    }
}
