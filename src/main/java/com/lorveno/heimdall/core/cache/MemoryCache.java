package com.lorveno.heimdall.core.cache;

import java.util.Collection;
import java.util.Set;

/**
 * A cache in memory
 *
 * @param <K> key
 * @param <V> value
 */
public interface MemoryCache<K, V> {

    /**
     * @param key key
     * @return the value, null when absent
     */
    V get(K key);

    /**
     * @param key   key
     * @param value value
     * @return the value just stored
     */
    V put(K key, V value);

    /**
     * @param key key
     * @return the removed value, null when absent
     */
    V remove(K key);

    /**
     * @return all keys
     */
    Set<K> keys();

    /**
     * @return all values
     */
    Collection<V> values();

    /**
     * @return the number of entries
     */
    int size();
}
