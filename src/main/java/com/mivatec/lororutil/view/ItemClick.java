/*
 * Runtime-visible method annotation holding a single view id that defaults to 0, plus a clickSpace
 * value that defaults to 0.
 */
package com.mivatec.lororutil.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * item点击事件
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ItemClick {

    /**
     * @return 点击的视图id
     */
    int id() default 0;

    long clickSpace() default 0;
}
