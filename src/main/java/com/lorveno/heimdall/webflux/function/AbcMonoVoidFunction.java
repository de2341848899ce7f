package com.lorveno.heimdall.webflux.function;

import reactor.core.publisher.Mono;

/**
 * 定义一个抽象的函数接口
 *
 * @param <A> 参数 A
 * @param <B> 参数 B
 * @param <C> 参数 C
 */
public interface AbcMonoVoidFunction<A, B, C> {

    /**
     * 定义一个返回值为 Mono<Void> 的函数式方法
     *
     * @param a 参数 A
     * @param b 参数 B
     * @param c 参数 C
     * @return Mono<Void>
     */
    Mono<Void> accept(A a, B b, C c);
}
