// Stand-in for the Mojang library's com.mojang.datafixers.util.Pair: two values.
package com.mojang.datafixers.util;

/**
 * Unlike the library's Pair, there is no equals or hashCode, so pairs compare by identity.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
