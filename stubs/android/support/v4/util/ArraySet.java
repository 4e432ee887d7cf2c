package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Stand-in for the old support library's ArraySet (not served), which play-services 16 (GpsUtils'
 * settings check) uses at run time: androidx's ArraySet, a final class, held inside.
 */
public class ArraySet<E> extends AbstractSet<E> {
    private final androidx.collection.ArraySet<E> set;

    public ArraySet() {
        set = new androidx.collection.ArraySet<E>();
    }

    public ArraySet(int capacity) {
        set = new androidx.collection.ArraySet<E>(capacity);
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
