/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.garvefen.hp.im.msgentity;

public class LoginoutEntity {
}
