/*
 * LinkedList whose add keeps at most capacity elements by dropping the oldest ones.
 */
package com.solmeno.smokeguard.utils;

import java.util.LinkedList;

/**
 * 固定长度的链表，超出容量时丢弃最早的元素
 */
public class FixSizeLinkedList<T> extends LinkedList<T> {
    private int capacity;

    public FixSizeLinkedList(int capacity) {
        super();
        this.capacity = capacity;
    }

    @Override
    public boolean add(T t) {
        super.add(t);
        // With capacity 3, adding d to [a, b, c] leaves [b, c, d]; with capacity 0, the list stays
        // empty.
        while (size() > capacity) {
            removeFirst();
        }
        return true;
    }
}
