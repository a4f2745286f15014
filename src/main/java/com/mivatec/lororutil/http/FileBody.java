package com.mivatec.lororutil.http;

/**
 * 上传文件参数：文件路径和上传时使用的文件名
 */
public class FileBody {

    private final String path;

    private final String name;

    public FileBody(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FileBody(" + path + ", " + name + ")";
    }
}
