/*
 * Holds one value so a validator can check it.
 */
package com.brarorex.device.web.validation;

public interface Wrapper<T> {

    T getValue();

    void setValue(T value);

}
