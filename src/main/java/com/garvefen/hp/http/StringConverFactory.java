/*
 * Retrofit converter factory that turns a response body into a plain String when the declared type
 * is String. It declines every other response type and every request body by returning null, so
 * other registered converters handle those.
 */
package com.garvefen.hp.http;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 *
 * 该适配器用于处理接口返回的是String类型而不是Json类型的响应数据
 */

public class StringConverFactory extends Converter.Factory {
    public static StringConverFactory create(){
        return new StringConverFactory();
    }
    @Nullable
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null passes any non-String type on to the next converter factory.
        if (getRawType(type) != String.class){
            return null;
        }
        return new StringResponseBodyConver();
    }
    private StringConverFactory (){}
    @Nullable
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return null;
    }

    final class StringResponseBodyConver implements Converter<ResponseBody, String> {

        @Override
        public String convert(ResponseBody value) throws IOException {

            // Initial value only; a failure while reading the body is passed on to the caller
            // as an exception.
            String s = "nothing";
            try {
                s = value.string();
            }catch (IOException e){
                e.printStackTrace();
                throw e;
            }finally {
                // The body is closed here whether reading succeeds or throws, which releases the
                // underlying connection in both cases.
                value.close();
            }
            return s;
        }
    }

}
