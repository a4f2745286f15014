/*
 * Empty class; an instance carries no data, only its type.
 */
package com.garvefen.hp.event;

public class BindSuccessEvent {



}
