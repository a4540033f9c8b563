/*
 * Generic key-value cache with get, set, remove and a value list, started against an IDataManager
 * and cache regions, then stopped.
 */
package org.cyvevio.inface;

import java.util.List;

import org.cyvevio.cache.CacheRegion;

public interface IDSCache<K, V> {

    V getValue(K key);

    void setValue(K key, V value);

    void remove(K key);

    List<V> getValueList();

    void start(IDataManager manager, List<CacheRegion> regions);

    void stop();

}
