/*
 * Describes one file in an update set: the local file, its web path, md5, type and code.
 * WifiUpdateEntityList wraps a list of them so a whole group can be passed as one object. All
 * fields are public. Getters and setters exist for every field except code, which is set only
 * through the constructor or by direct field access.
 */
package com.garvefen.hp.entity;

import java.io.File;
import java.util.List;

public class WifiUpdateEntity {

    /**
     * Keeps the caller's list reference as given.
     */
    public static class WifiUpdateEntityList {
        public WifiUpdateEntityList(List<WifiUpdateEntity> list) {
            this.list = list;
        }
        public List<WifiUpdateEntity> list;
    }

    /**
     * Note the parameter order: fileMd5 comes third, before type and code.
     */
    public WifiUpdateEntity(File file, String webPath, String fileMd5, int type, int code) {
        this.file = file;
        this.webPath = webPath;
        this.type = type;
        this.fileMd5 = fileMd5;
        this.code = code;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public File file;
    public String webPath;
    public String fileMd5;
    public int type;
    public int code;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getWebPath() {
        return webPath;
    }

    public void setWebPath(String webPath) {
        this.webPath = webPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
