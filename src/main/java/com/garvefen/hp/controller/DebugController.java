package com.garvefen.hp.controller;

/**
 * Two global static flags, read and written directly; both start false.
 */
public class DebugController {

    public static boolean beDebug;
    public static boolean beProducMode;

}
