/*
 * Marks a class with a table name, kept at runtime so it can be read by reflection. The name
 * defaults to empty.
 */
package com.mivatec.lororutil.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * 表名
     */
    String name() default "";
}
