/*
 * Declares an empty class with no fields or methods, so it carries no data.
 */
package com.garvefen.hp.http.bean.response;

public class AfUploadBean {
}
