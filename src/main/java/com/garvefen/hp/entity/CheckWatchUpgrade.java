/*
 * Declares an empty class with no fields or methods.
 */
package com.garvefen.hp.entity;

public class CheckWatchUpgrade {
}
