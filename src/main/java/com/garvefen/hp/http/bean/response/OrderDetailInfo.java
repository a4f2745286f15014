package com.garvefen.hp.http.bean.response;

import java.util.List;

/**
 * 订单详情 (queryOrderDetail): the question, symptoms and files of an unpaid consult order.
 * symptomId and symptom are comma-separated lists of the same length and order.
 */
public class OrderDetailInfo {
    private String doctorId;
    private String doctorName;
    private float counselFee;
    private float teamCounselFee;
    private String question;
    private String symptomId;
    private String symptom;
    private List<FilesBean> files;

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public float getCounselFee() {
        return counselFee;
    }

    public float getTeamCounselFee() {
        return teamCounselFee;
    }

    public String getQuestion() {
        return question;
    }

    public String getSymptomId() {
        return symptomId;
    }

    public String getSymptom() {
        return symptom;
    }

    public List<FilesBean> getFiles() {
        return files;
    }

    /**
     * A file of the order. fileType 2 is a picture, any other an ECG; startTime and endTime are
     * in milliseconds.
     */
    public static class FilesBean {
        private String fileId;
        private int fileType;
        private String filePath;
        private long startTime;
        private long endTime;
        private List<Disease> disease;

        public String getFileId() {
            return fileId;
        }

        public int getFileType() {
            return fileType;
        }

        public String getFilePath() {
            return filePath;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public List<Disease> getDisease() {
            return disease;
        }
    }
}
