package com.garvefen.hp.stream;

/**
 * 可变的强引用容器：在匿名类/lambda 中修改外部的值
 */
public class StrongReference<T> {

    private T value;

    public StrongReference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
