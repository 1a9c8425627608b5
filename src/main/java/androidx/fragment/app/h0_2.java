/*
 * A plain mutable holder of three untyped values; kind is fixed when the holder is built.
 */
package androidx.fragment.app;

/**
 * Small holder of three values a, b and c, filled in by the caller after construction.
 */
public class h0_2 {
    public Object a;
    public Object b;
    public Object c;
    // Kind tag given at construction
    private final int kind;

    public h0_2(int kind) {
        this.kind = kind;
    }
}
