/*
 * Returns the server's test-item configuration as an Observable straight from HttpEngine, with no
 * scheduling, caching or error handling added.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.manufacturer.TestItem;

import io.reactivex.Observable;

import java.util.ArrayList;

public class ManufacturerModel
{
    /**
     * 厂商获取测试项配置
     */
    public static Observable<Result<ArrayList<TestItem>>> manufacturerGetTestItemConfig()
    {
        return HttpEngine.api().manufacturerGetTestItemConfig();
    }
}
