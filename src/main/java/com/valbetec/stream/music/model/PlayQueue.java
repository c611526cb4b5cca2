/*
 * Ordered list of queued items that delegates every call to one ArrayList. contains and getIndexOf
 * rely on the items' equals, and getAt throws for an index out of range.
 */
package com.valbetec.stream.music.model;

import java.util.ArrayList;
import java.util.Collection;

public class PlayQueue<T> {
    private final ArrayList<T> items = new ArrayList<>();

    public void add(T item) {
        items.add(item);
    }

    public void addAll(Collection<? extends T> list) {
        items.addAll(list);
    }

    public void clear() {
        items.clear();
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    public T getAt(int index) {
        return items.get(index);
    }

    public int getIndexOf(Object item) {
        // Gives -1 when the item is absent.
        return items.indexOf(item);
    }

    public int size() {
        return items.size();
    }

    /**
     * The live backing list: an adapter given it once sees later changes.
     */
    public ArrayList<T> toArrayList() {
        return items;
    }
}
