/*
 * Hands out indices in rotation through a compare-and-set loop shared by all callers. With size 3,
 * calls return 1, 2, 0, 1, and so on; a size of 0 or 1 always yields 0.
 */
package com.syratec.core.common;

import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinStrategy {
    final int size;
    final AtomicInteger cursor = new AtomicInteger(0);

    public RoundRobinStrategy(int size) {
        this.size = size;
    }

    public int nextIndex() {
        if (size <= 1)
            return 0;

        int currentIndex = 0, next;
        do {
            currentIndex = cursor.get();
            next = (currentIndex + 1) % size;
        } while (!cursor.compareAndSet(currentIndex, next));

        return next;
    }
}
