/*
 * Writes a map of Parcelable values with String keys to a Parcel and reads it back in two parts
 * with a fixed order: a string array of keys, then a Bundle holding each value under its key. Both
 * read methods consume the parts in that same order, so any change to writeParcelableMap must be
 * mirrored in them.
 */
package com.mivorio.dev596215.app562397;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelMaps {

    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * @return a newly instantiated HashMap
     */
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>(11);
    }

    /**
     * Returns an empty map when source is null; otherwise each key from the array is looked up in
     * the bundle and cast to type, so a key with no stored value maps to null.
     */
    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel source, Class<? extends V> type) {
        final Map<String, V> map = new HashMap<>();
        if (source != null) {
            final String[] keyArray = source.createStringArray();
            // The bundle is read with type's class loader so that the app's Parcelable classes can
            // be rebuilt.
            final Bundle values = source.readBundle(type.getClassLoader());
            for (String key : keyArray) {
                map.put(key, type.cast(values.getParcelable(key)));
            }
        }
        return map;
    }

    public static void writeParcelableMap(Map<String, ? extends Parcelable> map, Parcel dest) {
        // A null or empty map still writes both parts, so a reader gets an empty key array and
        // builds an empty map.
        if (map == null || map.size() <= 0) {
            dest.writeStringArray(EMPTY_STRINGS);
            dest.writeBundle(Bundle.EMPTY);
        } else {
            final Bundle values = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> e : map.entrySet()) {
                values.putParcelable(e.getKey(), e.getValue());
            }
            Set<String> keySet = map.keySet();
            dest.writeStringArray(keySet.toArray(new String[keySet.size()]));
            dest.writeBundle(values);
        }
    }

    public static <V extends Parcelable> void readParcelableMapInto(Map<String, V> map, android.os.Parcel source,
                                                                    Class<V> type) {
        if (map != null) {
            // Existing entries are dropped first, even when source is null and nothing is read.
            map.clear();
            if (source != null) {
                final String[] keyArray = source.createStringArray();
                final Bundle values = source.readBundle(type.getClassLoader());
                for (final String key : keyArray) {
                    map.put(key, type.cast(values.getParcelable(key)));
                }
            }
        }
    }

}
