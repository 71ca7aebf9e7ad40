/*
 * A multimap from keys to sets of values, with every method holding the instance lock. Stored sets
 * are never changed in place: add and remove build a new copy and replace it, so a set handed out
 * by removeValues stays stable while others keep writing. A key whose set becomes empty is
 * dropped.
 */
package com.wellavan.services;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class MapOfSets<K, V> {
    private final Map<K, Set<V>> sets = new HashMap<>();

    @NonNull
    private synchronized Set<V> getValues(final K key) {
        final Set<V> set = sets.get(key);
        // Returns the stored set itself, which callers in this class only copy or hand back; the
        // empty set returned for unknown keys is immutable.
        return set == null ? Collections.<V>emptySet() : set;
    }

    @NonNull
    public synchronized Set<V> removeValues(final K key) {
        final Set<V> values = getValues(key);
        remove(key);
        return values;
    }

    public synchronized void add(final K key, final V value) {
        // Copy-on-write, because the old set may already be held by a caller of removeValues.
        final Set<V> set = new HashSet<>(getValues(key));
        set.add(value);
        sets.put(key, set);
    }

    public synchronized void remove(final K key, final V value) {
        final Set<V> set = new HashSet<>(getValues(key));
        set.remove(value);
        if (set.isEmpty()) {
            sets.remove(key);
        } else {
            sets.put(key, set);
        }
    }

    public synchronized void remove(final K key) {
        sets.remove(key);
    }
}
