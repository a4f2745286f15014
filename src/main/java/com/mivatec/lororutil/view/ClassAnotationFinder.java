/*
 * Declares two hooks, find and click, each taking a target object and a view typed as plain
 * Object.
 */
package com.mivatec.lororutil.view;

/**
 * 注解器
 */
@SuppressWarnings("ALL")
public interface ClassAnotationFinder {
    void find(Object object, Object view);

    void click(Object object, Object view);
}
