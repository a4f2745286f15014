/*
 * FileProvider subclass adding nothing, so it behaves exactly like the support-library
 * FileProvider.
 */
package com.garvefen.hp.common;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
