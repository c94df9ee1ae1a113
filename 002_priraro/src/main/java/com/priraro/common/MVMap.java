package com.priraro.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map from a key to a list of values, kept in the order of the optional comparator.
 */
public class MVMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
    private final Comparator<? super V> valueOrder;

    public MVMap() {
        this(null);
    }

    public MVMap(Comparator<? super V> valueOrder) {
        this.valueOrder = valueOrder;
    }

    public void add(K key, V value) {
        List<V> list = listOf(key);
        list.add(value);
        if (null != valueOrder) {
            Collections.sort(list, valueOrder);
        }
    }

    /**
     * Creates the key's list even for a null value; a null or present value is not added.
     */
    public void addIfAbsent(K key, V value) {
        List<V> list = listOf(key);
        if (null != value && !list.contains(value)) {
            add(key, value);
        }
    }

    public List<V> get(K key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    private List<V> listOf(K key) {
        List<V> list = map.get(key);
        if (null == list) {
            list = new ArrayList<V>();
            map.put(key, list);
        }
        return list;
    }
}
