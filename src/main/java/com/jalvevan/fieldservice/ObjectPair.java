/*
 * Holds two values of independent types, fixed at construction and read back through getT and
 * getK.
 */
package com.jalvevan.fieldservice;

/**
 * Two values kept together.
 */
public class ObjectPair<T, K> {
    private final T t;
    private final K k;

    public ObjectPair(T t, K k) {
        this.t = t;
        this.k = k;
    }

    public T getT() {
        return t;
    }

    public K getK() {
        return k;
    }
}
