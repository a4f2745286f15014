package com.mivatec.lororutil.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * GET请求
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GET {
    /**
     * @return 接口路径，拼在baseUrl之后；为空时由@Url参数给出完整地址
     */
    String value() default "";
}
