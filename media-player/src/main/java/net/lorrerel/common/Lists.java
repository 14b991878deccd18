/*
 * Static factories that create a new ArrayList or priority-ordered queue for each call.
 */
package net.lorrerel.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Factories for collections.
 */
public final class Lists {

    private Lists() {
    }

    public static <T> List<T> newArrayList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

    /**
     * @return A queue whose head is always the least element by <code>comparator</code>.
     */
    public static <T> Queue<T> newSortedQueue(int initialCapacity, Comparator<? super T> comparator) {
        // Only peek and poll honour the order; iterating the queue does not. PriorityQueue throws
        // IllegalArgumentException for a capacity below 1.
        return new PriorityQueue<T>(initialCapacity, comparator);
    }
}
