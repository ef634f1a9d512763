/*
 * Builds an immutable singly linked list from a List by recursion, one call per element, so
 * recursion depth equals the list's size. fromList of an empty list returns null.
 */
package com.apptimize;

import java.util.List;

/**
 * Immutable singly linked list node.
 */
public class ListNode<E> {
    private final E value;
    private final ListNode<E> next;

    public ListNode(E value, ListNode<E> next) {
        this.value = value;
        this.next = next;
    }

    private static <E> ListNode<E> buildNode(List<E> values, int i) {
        return i==values.size() ? null : new ListNode<>(values.get(i), buildNode(values, i+1));
    }

    public static <E> ListNode<E> fromList(List<E> values) {
        return buildNode(values, 0);
    }

    public E getValue() {
        return value;
    }

    public ListNode<E> getNext() {
        return next;
    }

}
