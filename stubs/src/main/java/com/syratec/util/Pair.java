/*
 * Stand-in for the in-house utility library (com.syratec.util), which was never shipped with
 * these parts: two values kept together, printed as "(first, second)".
 */
package com.syratec.util;

public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
