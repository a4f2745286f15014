/*
 * Exposes one static, mutable string-to-string HashMap that any caller can read or change.
 */
package com.garvefen.hp.utils;

import java.util.HashMap;
import java.util.Map;

public class RouterFileIdToLocalPath {

    public final static Map<String,String> ROUTER = new HashMap<>();
}
