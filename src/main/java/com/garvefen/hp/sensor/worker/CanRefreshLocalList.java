/*
 * Declares an empty class that has no fields or methods.
 */
package com.garvefen.hp.sensor.worker;

public class CanRefreshLocalList {
}
