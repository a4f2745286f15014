/*
 * Marks a field as a record's id, kept at runtime for reflection, with an optional name that
 * defaults to empty.
 */
package com.mivatec.lororutil.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {

    String name() default "";
}
