/*
 * Removes, in place through the collection's iterator, every element the predicate rejects; that
 * iterator must support remove.
 */
package org.tallemex.util;

import java.util.Collection;
import java.util.Iterator;

public class Filter {

    public static interface Predicate<T> {
        public boolean matches (T item);
    }

    public static <U, T extends Collection<U>> void removeNonMatching(T collection, Predicate<U> predicate) {
        for (Iterator<U> i = collection.iterator(); i.hasNext();) {
            U item = i.next();
            if (predicate.matches(item) == false) {
                i.remove();
            }
        }
    }
}
