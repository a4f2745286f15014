/*
 * Splits a method's declared return type into that type and the type the body is parsed into,
 * using a static, process-wide list of wrapper classes. The list is read when each TypeInfo is
 * constructed, so wrappers must be registered before the calls that use them.
 */
package com.mivatec.lororutil.http.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 接口方法返回值的类型信息。通过setRawType注册的包装类型（如Observable、Call）会被剥掉一层：
 * 返回Observable&lt;X&gt;的方法，响应按X解析。
 */
public class TypeInfo {

    private static final List<Class<?>> RAW_TYPES = new CopyOnWriteArrayList<>();

    /**
     * 注册包装类型
     */
    public static void setRawType(Class<?>... rawTypes) {
        RAW_TYPES.addAll(Arrays.asList(rawTypes));
    }

    private final Type returnType;

    private final Type type;

    public TypeInfo(Type returnType) {
        this.returnType = returnType;
        this.type = unwrap(returnType);
    }

    private static Type unwrap(Type returnType) {
        if (returnType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) returnType;
            if (RAW_TYPES.contains(parameterizedType.getRawType())) {
                // Only the first type argument is taken: a registered Foo<A, B> parses as A.
                return parameterizedType.getActualTypeArguments()[0];
            }
        } else if (returnType instanceof Class && RAW_TYPES.contains(returnType)) {
            // 没有泛型参数的包装类型
            return Object.class;
        }
        // Unregistered types, generic arrays and type variables pass through unchanged, e.g.
        // List<User> stays List<User>.
        return returnType;
    }

    /**
     * @return 方法声明的返回类型
     */
    public Type getReturnType() {
        return returnType;
    }

    /**
     * @return 响应体要解析成的类型
     */
    public Type getType() {
        return type;
    }
}
