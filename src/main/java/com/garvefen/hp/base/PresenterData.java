/*
 * Runtime annotation whose filter is matched against the dispatch code and whose thread value
 * picks where the method runs.
 */
package com.garvefen.hp.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记View中接收数据的方法，由{@link PresenterInject}按参数类型和filter自动派发
 * 方法最多只能有一个参数，没有参数时对应Void类型
 */
@Retention(RetentionPolicy.RUNTIME)//运行时可以获取注解
@Target(ElementType.METHOD)//可作用于方法
public @interface PresenterData {

    int filter() default 0;

    @ThreadMode
    int thread() default ThreadMode.SAME;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ThreadMode {
        /**
         * SAME runs the method on the caller's thread, MAIN on the Android main thread, and IO
         * hands it to ThreadPoolUtils.
         */
        int SAME = 0;
        int MAIN = 1;
        int IO = 2;
    }
}
