/*
 * Name and id pair for a symptom duration option.
 */
package com.garvefen.hp.http.bean.response;

public class SymptomDuration {
    public String name;
    public String id;
}
