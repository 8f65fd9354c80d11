/*
 * Computes a value for a key on behalf of the cache it names.
 */
package io.ixmevo.swark.cache.spring;

public interface CacheLoader<K, V> {
    String getCacheName();

    V load(K key) throws Exception;
}
