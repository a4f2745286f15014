/*
 * Runtime-visible method annotation listing one or more view ids in id, plus a clickSpace value
 * that defaults to 0.
 */
package com.mivatec.lororutil.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控件点击
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Click {
    /**
     * @return 点击的视图id
     */
    int[] id();

    long clickSpace() default 0;
}
