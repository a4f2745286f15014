/*
 * Holds the values for a consultation payment: doctor and consult ids, a file list, several counts
 * and a file type. toString prints every field, and @SuppressWarnings quiets unused warnings.
 */
package com.garvefen.hp.entity;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ConsultingPayParameterEntity {

    public String doctorId;
    public String consultId;
    public ArrayList<String> files;
    /**
     * oldFileSize, imgSize and ecgSize are set separately from files, and nothing here keeps them
     * in step with files.size().
     */
    public int oldFileSize;
    public int imgSize;
    public int ecgSize;
    public int fileType;

    @Override
    public String toString() {
        return "ConsultingPayParameterEntity{" +
                "doctorId='" + doctorId + '\'' +
                ", consultId='" + consultId + '\'' +
                ", files=" + files +
                ", oldFileSize=" + oldFileSize +
                ", imgSize=" + imgSize +
                ", ecgSize=" + ecgSize +
                ", fileType=" + fileType +
                '}';
    }
}
