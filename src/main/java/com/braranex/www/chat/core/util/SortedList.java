package com.braranex.www.chat.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * A list that keeps its items in the comparator's order as they are added; items added at a given
 * place stay there.
 */
public class SortedList<T> extends ArrayList<T> {
    private final Comparator<? super T> comparator;

    public SortedList(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean add(T item) {
        int index = 0;
        while (index < size() && comparator.compare(get(index), item) <= 0) {
            index++;
        }
        super.add(index, item);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        for (T item : items) {
            add(item);
        }
        return !items.isEmpty();
    }

    public void addWithoutSort(int index, T item) {
        super.add(Math.min(index, size()), item);
    }
}
