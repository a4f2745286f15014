package com.mivatec.lororutil.http.api;

/**
 * JSON转换器，由使用方提供（ApiClient.setJsonParser）
 */
public interface JsonParser {

    /**
     * @param json 响应体
     * @param info 要解析成的类型
     */
    Object jsonToObject(String json, TypeInfo info);

    String objectToJson(Object o);
}
