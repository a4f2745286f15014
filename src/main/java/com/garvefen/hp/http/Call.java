/*
 * Wraps a blocking request behind an asynchronous callback: enqueue runs the subclass's execute on
 * an RxJava IO thread and hands the outcome to the callback on Android's main thread. A Response
 * carrying a throwable goes to onFailure and any other Response goes to onResponse. Reaching
 * onResponse therefore means only that no throwable was set; isSuccessful checks the status code
 * separately.
 */
package com.garvefen.hp.http;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

public abstract class Call<T> {

    public void enqueue(final Callback<T> callback) {
        Observable.create(new ObservableOnSubscribe<Call.Response<T>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Response<T>> e) throws Exception {
                // Runs on an io thread because of subscribeOn. An exception thrown by execute is
                // passed on as an error and also reaches onFailure.
                Response<T> response = execute();
                // A set throwable wins over any result or code, and neither branch is followed by
                // onComplete.
                if (response.getThrowable() != null) {
                    e.onError(response.getThrowable());
                } else {
                    e.onNext(response);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
          .subscribeOn(Schedulers.io())
          .subscribe(new SampleObserver<Response<T>>() {
              @Override
              public void onNext(@NonNull Response<T> value) {
                  // With a null callback, execute still runs; only the delivery is skipped.
                  if (callback != null)
                      callback.onResponse(Call.this, value);
              }

              @Override
              public void onError(Throwable e) {
                  if (callback != null)
                      callback.onFailure(Call.this, e);
              }
          });
    }

    /**
     * Blocks. enqueue calls it on a background thread, and callers wanting a synchronous result
     * can call it directly.
     */
    public abstract Response<T> execute();

    public interface Callback<T> {

        void onResponse(Call<T> call, Response<T> response);

        void onFailure(Call<T> call, Throwable t);

    }

    public static class Response<T> {

        private int code;

        private Throwable throwable;

        private T result;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public T body() {
            return result;
        }

        public void setResult(T result) {
            this.result = result;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }

        public boolean isSuccessful() {
            // Example: 200 and 299 pass, while 300 and the default 0 of an unset code fail.
            return code >= 200 && code < 300;
        }

        public String getMessage() {
            // With no throwable, ErrorMessage falls back to its generic text, so the message never
            // depends on the code.
            return ErrorMessage.obtain(throwable).getMessage();
        }

    }

}
