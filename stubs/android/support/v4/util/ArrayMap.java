package android.support.v4.util;

/**
 * Stand-in for the old support library's ArrayMap (not served), which play-services 16 (GpsUtils'
 * settings check) uses at run time: androidx's ArrayMap.
 */
public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {
    public ArrayMap() {
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }
}
