/*
 * Empty class with no state, so only its type can carry meaning.
 */
package com.garvefen.hp.entity;

public class SendOTAEnd {
}
