package com.mivatec.lororutil.http.api;

import java.lang.reflect.Type;

/**
 * 返回值适配器：把ApiTask转成接口方法声明的返回类型（如Observable、Call）。
 * 对同一个适配器，filterType返回true后紧接着调用returnAdapter。
 */
public interface ReturnAdapter {

    /**
     * @param returnType 方法的泛型返回类型
     * @param rawType    方法的返回类
     * @return 是否由本适配器处理
     */
    boolean filterType(Type returnType, Class<?> rawType);

    Object returnAdapter(ApiTask apiTask);
}
