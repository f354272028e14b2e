/* Stands in for the host application server: an immutable pair of two values. */
package biz.papercut.pcng.util.tuple;

import java.io.Serializable;
import java.util.Objects;

public final class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> from(A first, B second) {
        return new Pair<>(first, second);
    }

    public A get0() {
        return first;
    }

    public B get1() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
