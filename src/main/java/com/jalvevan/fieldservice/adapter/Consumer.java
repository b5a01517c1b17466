/*
 * A one-method callback that receives a single value of type T.
 */
package com.jalvevan.fieldservice.adapter;

public interface Consumer<T> {
    void accept(T object);
}
