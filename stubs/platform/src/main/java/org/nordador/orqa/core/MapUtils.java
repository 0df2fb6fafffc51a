/*
 * Stands in for the automation platform's map helpers.
 */
package org.nordador.orqa.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapUtils {

    /**
     * Builds a map that keeps the order of insertion.
     */
    public static class MapBuilder<K, V> {
        private final Map<K, V> map = new LinkedHashMap<>();

        public MapBuilder<K, V> p(K key, V value) {
            map.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            return map;
        }
    }

    /**
     * A map whose lazy keys show the placeholder until first read: get then loads the value once
     * and keeps it.
     */
    public abstract static class LazyLoadingMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;
        private final Set<K> unloaded;

        public LazyLoadingMap(Collection<K> lazyKeys, V placeholder) {
            unloaded = new HashSet<>(lazyKeys);
            for (K key : lazyKeys) {
                super.put(key, placeholder);
            }
        }

        public abstract V load(K key);

        @SuppressWarnings("unchecked")
        @Override
        public V get(Object key) {
            if (unloaded.remove(key)) {
                super.put((K) key, load((K) key));
            }
            return super.get(key);
        }

        @Override
        public V put(K key, V value) {
            unloaded.remove(key);
            return super.put(key, value);
        }
    }
}
