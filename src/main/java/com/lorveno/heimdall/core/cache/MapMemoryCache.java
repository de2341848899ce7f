/*
 * Delegates every operation to the map passed in. That map is kept, not copied, so the caller's
 * map and the cache share entries, and the map alone decides thread safety and null handling.
 */
package com.lorveno.heimdall.core.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.ToString;

/**
 * A {@link MemoryCache} over the map it is given.
 */
@ToString
public class MapMemoryCache<K, V> implements MemoryCache<K, V> {

    private final Map<K, V> map;

    private final String name;

    public MapMemoryCache(Map<K, V> map, String name) {
        this.map = map;
        this.name = name;
    }

    @Override
    public V get(K key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        // Returns the value just stored, not the previous value that Map.put would return.
        map.put(key, value);
        return value;
    }

    @Override
    public V remove(K key) {
        return map.remove(key);
    }

    @Override
    public Set<K> keys() {
        // Returns a copy, so callers can iterate while the cache changes.
        return new HashSet<>(map.keySet());
    }

    @Override
    public Collection<V> values() {
        return new ArrayList<>(map.values());
    }

    @Override
    public int size() {
        return map.size();
    }
}
