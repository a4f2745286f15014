/*
 * Holds a path and a list of content strings in private fields, with no constructor or accessors
 * declared.
 */
package com.garvefen.hp.entity;

import java.util.List;

public class UploadReportInfo {
    private String path;
    private List<String> content;
}
