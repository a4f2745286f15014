/*
 * Pairs encrypt and decrypt string conversions; this is the type a Column's encryption attribute
 * must extend.
 */
package com.mivatec.lororutil.sql;

public interface Encryption {

    String encrypt(String orgin);

    String decrypt(String encrypt);
}
