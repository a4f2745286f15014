package com.garvefen.hp.utils;

import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 不可改变的字典<br>
 * 只能使用{@link FinalMap} ,不能使用 {@link Map<K, V>}
 *
 * @param <K> 键类型
 * @param <V> 值类型
 * @see LinkedHashMap
 */
public final class FinalMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Still false while the signer runs, so its puts reach the map. Every put after construction
     * is ignored.
     */
    private final boolean lock;

    /**
     * 初始化方法
     *
     * @param signer 初始化方法
     * @see Signer
     */
    public FinalMap(Signer<K, V> signer) {
        super();
        if (signer == null) {
            throw new IllegalArgumentException("signer must be called for FinalMap");
        }
        // sign runs before lock is assigned, so the final field still has its default false at
        // that point.
        signer.sign(this);
        lock = true;
    }

    /**
     * 不可使用
     *
     * @param key   键
     * @param value 值
     * @return null
     */
    @Override
    @Deprecated
    public V put(K key, V value) {
        if (lock) {
            // Returns null silently instead of throwing. Callers see the same result as a key with
            // no previous value.
            return null;
        }
        return super.put(key, value);
    }

    /**
     * 不可使用
     *
     * @param key   键
     * @param value 值
     * @return null
     */
    @Override
    @Deprecated
    @RequiresApi(api = Build.VERSION_CODES.N)
    public V putIfAbsent(K key, V value) {
        if (lock) {
            return null;
        }
        return super.putIfAbsent(key, value);
    }

    /**
     * 不可使用
     *
     * @param map 映射
     */
    @Override
    @Deprecated
    public void putAll(Map<? extends K, ? extends V> map) {
        if (lock) {
            return;
        }
        super.putAll(map);
    }

    /**
     * 返回值和键反向转换的字典
     *
     * @return 原始字典的键值反向转换的不可改变字典
     */
    public FinalMap<V, K> reverse() {
        FinalMap<K, V> source = this;
        // When values repeat, the later entry wins: {a=1, b=1} reverses to {1=b}. Insertion order
        // follows the source.
        return new FinalMap<>(e -> {
            for (Map.Entry<K, V> entry : source.entrySet()) {
                e.put(entry.getValue(), entry.getKey());
            }
        });
    }

    /**
     * 字典的初始化签名方法
     *
     * @param <K> 字典的键类型
     * @param <V> 字典的值类型
     * @see Map
     * @see java.util.HashMap
     */
    public interface Signer<K, V> {

        void sign(Map<K, V> map);

    }

}
