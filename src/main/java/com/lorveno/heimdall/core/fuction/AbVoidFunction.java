/*
 * Callback taking two arguments of independent types, returning nothing.
 */
package com.lorveno.heimdall.core.fuction;

@FunctionalInterface
public interface AbVoidFunction<A,B> {
    public void accept(A a, B b);
}
