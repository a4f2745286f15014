/*
 * Marks a field as a stored column, readable by reflection at runtime. It carries an optional
 * name, a not-null flag, a default value, and an Encryption class whose default is the Encryption
 * interface itself.
 */
package com.mivatec.lororutil.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";

    boolean notNull() default false;

    String defaultValue() default "";

    Class<? extends Encryption> encryption() default Encryption.class;
}
