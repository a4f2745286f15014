/*
 * Declares a class with no fields, methods or constructors.
 */
package com.garvefen.hp.gps;

public class BaiduLocation {
}
