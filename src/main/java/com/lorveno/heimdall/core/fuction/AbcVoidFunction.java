package com.lorveno.heimdall.core.fuction;

/**
 * void function with three arguments
 *
 */
@FunctionalInterface
public interface AbcVoidFunction<A,B,C> {
    /**
     * This has the same shape as AbVoidFunction with a third argument, and it returns nothing.
     */
    public void accept(A a,B b,C c);
}
