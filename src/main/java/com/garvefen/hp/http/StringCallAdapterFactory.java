/*
 * Retrofit call adapter factory that lets interface methods declared to return String run their
 * request synchronously and hand back the body directly. get supplies an adapter only when the raw
 * return type is String. That adapter runs Call.execute on a new thread and joins it, so the
 * calling thread blocks for the whole round trip. Any failure is rethrown as a RuntimeException.
 */
package com.garvefen.hp.http;

import android.support.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 *
 * 该适配器用于处理接口返回的是String类型而不是Json类型的响应数据
 */

public class StringCallAdapterFactory extends CallAdapter.Factory{

    public static StringCallAdapterFactory create(){
        return new StringCallAdapterFactory();
    }
    private StringCallAdapterFactory(){}
    @Nullable
    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null lets Retrofit try the next registered adapter factory for any non-String
        // return type.
        if (getRawType(returnType) != String.class){
            return null;
        }
        return new StringResponseBodyConver();
    }
    final class StringResponseBodyConver implements CallAdapter<String, String>{

        @Override
        public Type responseType() {
            return String.class;
        }

        @Override
        public String adapt(final Call<String> call) {

            // 在后台线程执行请求，等待其完成后返回响应内容
            final String[] result = new String[1];
            final Exception[] error = new Exception[1];
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response<String> d = call.execute();
                        // Retrofit's body() is null for an unsuccessful HTTP response, so a
                        // non-2xx reply yields null rather than an exception.
                        String  s = d.body();
                        result[0] = s;

                    }catch (Exception e){
                        e.printStackTrace();
                        error[0] = e;
                    }

                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restore the interrupt flag before wrapping, so code further up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            if (error[0] != null) {
                throw new RuntimeException(error[0]);
            }

            return result[0];
        }
    }

}
