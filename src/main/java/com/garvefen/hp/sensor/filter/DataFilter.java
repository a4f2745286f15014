/*
 * Contract for a filter set up with a group and parameter string, queried with rates, then
 * stopped.
 */
package com.garvefen.hp.sensor.filter;

public interface DataFilter {

    void init(String group, String filterParams);

    boolean filter(int rate);

    void stop();

}
