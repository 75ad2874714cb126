/*
 * Holds two values fixed at creation and returns them unchanged; Reflective uses it to pair each
 * offered parameter type with its value.
 */
package cinnamon.shaded.datastructure;

/**
 * An immutable pair of two values.
 */
public final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(final A first, final B second) {
        return new Pair<>(first, second);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

}
