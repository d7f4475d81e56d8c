package com.syratec.core.common;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.function.Consumer;

/**
 * A round-robin wrapper iterator over a {@link List}.  All list elements will be iterated exactly as many times as
 * {@link List#size()} was initially, starting from a random element.
 */
public class RoundRobinListIterator<T> implements Iterator<T> {

    private List<T> arrayList;
    private int size;

    /**
     * Current index of the round-robin.
     */
    private int currentIndex;

    /**
     * How many times next() has been called.
     */
    private int count = 0;

    /**
     * Start index is random in [0, size), or 0 for size 0 or 1. Because next() advances before
     * reading, the first element returned is the one after it: size 3, start 1 gives 2, 0, 1.
     */
    public RoundRobinListIterator(List<T> arrayList) {
        this.arrayList = arrayList;
        this.size = arrayList.size();
        currentIndex = arrayList.size() <= 1 ? 0 : new Random().nextInt(this.size);
    }

    @Override
    public boolean hasNext() {
        return count < size;
    }

    @Override
    public T next() {

        int consumed = count;
        int index = currentIndex;
        // Only a change in size is detected; replacing an element keeps the size and is not
        // reported.
        if (size != arrayList.size()) {
            throw new ConcurrentModificationException();
        }
        // An empty list never reaches the modulo below, since hasNext() is already false.
        if (!hasNext())
            throw new NoSuchElementException();
        count = consumed + 1;
        currentIndex = (index + 1) % size;
        return arrayList.get(currentIndex);
    }

    /**
     * @throws UnsupportedOperationException RoundRobinListIterator does not support remove()
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * @throws UnsupportedOperationException RoundRobinListIterator does not support forEachRemaining()
     */
    @Override
    public void forEachRemaining(Consumer<? super T> action) {
        throw new UnsupportedOperationException();

    }
}
