/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvefen.hp.app.ecg;

public class DeviceStopMark {
}
