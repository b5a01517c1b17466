/*
 * Generic callback that takes one value of type T and returns nothing.
 */
package com.jalvevan.fieldservice.interfaces;

public interface ObjectConsumer<T> {
    void accept(T val);


}
