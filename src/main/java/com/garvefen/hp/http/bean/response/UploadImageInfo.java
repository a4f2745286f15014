/*
 * Carries the id, small-image URL and its width and height from an image upload reply.
 */
package com.garvefen.hp.http.bean.response;

public class UploadImageInfo {
    public String id;
    public String smallUrl;
    public double smallWidth;
    public double smallHeight;
}
