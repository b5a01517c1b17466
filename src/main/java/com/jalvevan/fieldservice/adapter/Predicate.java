/*
 * Single-method test on a value that returns true when it matches.
 */
package com.jalvevan.fieldservice.adapter;

public interface Predicate<T> {
    boolean test(T t);
}
