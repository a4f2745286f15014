/*
 * Lets API service methods declare either an RxJava Observable or a Call as their return type.
 * filterType records the method's raw return type and accepts only those two types. returnAdapter
 * then builds the matching wrapper around the ApiTask. Because both methods share the rawType
 * field, returnAdapter relies on filterType having just been called for the same method.
 */
package com.garvefen.hp.http;

import android.support.annotation.NonNull;

import com.mivatec.lororutil.http.Responce;
import com.mivatec.lororutil.http.api.ApiTask;
import com.mivatec.lororutil.http.api.ReturnAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

@SuppressWarnings("ALL")
public class HttpReturnAdapter implements ReturnAdapter {

    private Class<?> rawType;

    @Override
    public boolean filterType(Type returnType, Class<?> rawType) {
        // Stored even when the type is rejected, so the next returnAdapter call sees the last type
        // filtered.
        this.rawType = rawType;
        return rawType == Observable.class || rawType == Call.class;
    }

    @Override
    public Object returnAdapter(final ApiTask apiTask) {
        if(rawType == Observable.class){
            // Runs the task on an io thread only once subscribed; nothing executes before that.
            return Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<Object> e) throws Exception {
                    try {
                        Object result = apiTask.execute();
                        // Only a null result calls onComplete. A subscriber gets one item or an
                        // error, and a null result completes without an item.
                        if (result == null) {
                            e.onComplete();
                            return;
                        }
                        // A task may return a Throwable instead of throwing one; it is emitted as
                        // an error, not as an item.
                        if (result instanceof Throwable)
                            e.onError((Throwable) result);
                        else
                            e.onNext(result);
                    } catch (Exception ex) {
                        e.onError(ex);
                    }
                }
            }).subscribeOn(Schedulers.io());
        }else if(rawType == Call.class){
            return new Call<Object>() {
                @Override
                public Response<Object> execute() {
                    Response<Object> response = new Response<>();
                    try {
                        // Performs the request on the calling thread; the status code is copied
                        // whatever the outcome.
                        Responce responce = apiTask.request();
                        response.setCode(responce.getCode());
                        if (responce.getThrowable() != null) {
                            response.setThrowable(responce.getThrowable());
                        } else if (responce.getInputStream() == null) {
                            response.setResult(apiTask.toResult(responce));
                        } else {
                            response.setResult(responce);
                        }
                    } catch (Throwable e) {
                        // Catches Throwable, errors included, so execute always returns a Response
                        // and enqueue reports the failure through onFailure.
                        response.setThrowable(e);
                    }
                    return response;
                }
            };
        }else{
            // Any other raw type gets null; filterType has already rejected such types.
            return null;
        }
    }
}
