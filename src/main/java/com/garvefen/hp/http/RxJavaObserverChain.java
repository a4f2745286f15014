/*
 * Runs observables one after another, starting each only after the previous node's OnResult
 * returns true or is absent. add appends a ChainNode to a doubly linked list and keeps the tail;
 * execute walks back to the head and starts it. Each node subscribes on an IO thread and delivers
 * on the Android main thread, so OnResult callbacks run there. OnComplete reports whether the
 * chain reached its last node.
 */
package com.garvefen.hp.http;

import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 链式rxjava订阅，便于处理链式请求
 */
public class RxJavaObserverChain {
    private ChainNode<?> chainNode;
    private OnComplete onComplete;

    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    public <T> RxJavaObserverChain add(Observable<T> observable, OnResult<T> onResult) {
        if (chainNode == null) {
            // The first node copies onComplete now and each later node copies it from its
            // predecessor, so setOnComplete has no effect once the first add has run.
            chainNode = new ChainNode<>(observable, onComplete)
                    .onResult(onResult);
        } else {
            // chainNode always points at the newest node, the tail of the list.
            chainNode = chainNode
                    .next(observable)
                    .onResult(onResult);
        }
        return this;
    }

    public void execute() {
        if (chainNode != null) {
            chainNode.load();
        }
    }

    public static class ChainNode<T> {
        private final Observable<T> observable;
        private final OnComplete onComplete;
        private OnResult<T> onResult;
        private ChainNode<?> next;
        private ChainNode<?> previous;

        public ChainNode(Observable<T> observable, OnComplete onComplete) {
            this.observable = observable;
            this.onComplete = onComplete;
        }

        public ChainNode<T> onResult(OnResult<T> onResult) {
            this.onResult = onResult;
            return this;
        }

        public <T1> ChainNode<T1> next(Observable<T1> observable) {
            ChainNode<T1> next = new ChainNode<>(observable, onComplete);
            next.previous = this;
            this.next = next;
            return next;
        }

        public void load() {
            ChainNode<?> current = this;
            // Walk back to the head so execute, which holds the tail, still starts from the first
            // request.
            while (current.previous != null) {
                current = current.previous;
            }
            current.start();
        }

        private void start() {
            if (observable != null) {
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<T>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull T t) {
                                // Every emitted item advances the chain, so an observable emitting
                                // twice starts the next node twice; one that completes empty never
                                // advances or calls onComplete.
                                runNext(t);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // An error ends the chain here: the next node is not started and
                                // onComplete is not called.
                                if (onResult != null) {
                                    onResult.error(e);
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                // A node without an observable passes null to its OnResult at once, on the calling
                // thread.
                runNext(null);
            }
        }

        private void runNext(T t) {
            boolean go = true;
            if (onResult != null) {
                go = onResult.result(t);
            }
            // Example: with three nodes where the second returns false, onComplete(false) is
            // called; if all return true the third calls onComplete(true). end is true whenever no
            // node follows this one.
            if (next != null && go) {
                next.start();
            } else if (onComplete != null) {
                onComplete.onComplete(next == null);
            }
        }

    }

    public interface OnResult<T> {
        boolean result(T result);

        void error(Throwable e);
    }

    public interface OnComplete {
        void onComplete(boolean end);
    }

}
