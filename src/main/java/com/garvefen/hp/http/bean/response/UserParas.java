/*
 * Generic wrapper whose single field holds a userParas payload of a caller-chosen type T.
 */
package com.garvefen.hp.http.bean.response;

import com.garvefen.hp.http.bean.request.BaseBean;

public class UserParas<T> extends BaseBean{
    public T userParas;
}
