/*
 * Declares no fields or methods, so every instance carries the same content.
 */
package com.garvefen.hp.entity;

public class EBPPGSend {
}
