package com.priraro.spi.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * In-memory result over a collection, in a single page.
 */
public class IterableCollection<T> extends AbstractIterableResource<T> {

    private final List<T> items;
    private final Class<?> type;

    public IterableCollection(Collection<? extends T> items, Class<?> type) {
        this.items = new ArrayList<T>(items);
        this.type = type;
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public Integer getSize() {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? super T> getType() {
        return (Class<? super T>) type;
    }

    @Override
    public Integer pageSize() {
        return items.size();
    }

    @Override
    public Iterator<T> getPage(int pageNo) {
        return 0 == pageNo ? items.iterator() : null;
    }
}
