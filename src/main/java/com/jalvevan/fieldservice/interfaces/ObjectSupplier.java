/*
 * Generic supplier that returns a value of type T without arguments.
 */
package com.jalvevan.fieldservice.interfaces;

public interface ObjectSupplier<T> {
    T get();
}
