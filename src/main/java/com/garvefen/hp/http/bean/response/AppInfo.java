/*
 * Holds app configuration from a response, split into an Android part and an iOS part that share
 * the same five fields. It also holds an untyped fakerVersion and a checkControlNumber string.
 * Every field is private and reached only through plain getters and setters. No field has a
 * @SerializedName, so name-based mapping such as Gson's default must match these field names
 * exactly, including their upper-case letters.
 */
package com.garvefen.hp.http.bean.response;

public class AppInfo {
    private AndroidBean android;
    private IOSBean iOS;
    /**
     * The field is typed as Object, so any value is kept without a fixed type and callers must
     * check its type before using it.
     */
    private Object fakerVersion;
    private String checkControlNumber;

    public AndroidBean getAndroid() {
        return android;
    }

    public void setAndroid(AndroidBean android) {
        this.android = android;
    }

    public IOSBean getIOS() {
        return iOS;
    }

    public void setIOS(IOSBean iOS) {
        this.iOS = iOS;
    }

    public Object getFakerVersion() {
        return fakerVersion;
    }

    public void setFakerVersion(Object fakerVersion) {
        this.fakerVersion = fakerVersion;
    }

    public String getCheckControlNumber() {
        return checkControlNumber;
    }

    public void setCheckControlNumber(String checkControlNumber) {
        this.checkControlNumber = checkControlNumber;
    }

    /**
     * Holds the Android settings as one int flag and four strings, with a getter and setter for
     * each.
     */
    public static class AndroidBean {

        private int SHOW_ANALYSIS_RESULT_FLAG;
        private String JKC;
        private String TXJ;
        private String JKW;
        private String JKA;

        public String getJKA() {
            return JKA;
        }

        public void setJKA(String JKA) {
            this.JKA = JKA;
        }

        public String getJKC() {
            return JKC;
        }

        public void setJKC(String JKC) {
            this.JKC = JKC;
        }

        public String getJKW() {
            return JKW;
        }

        public void setJKW(String JKW) {
            this.JKW = JKW;
        }

        public String getTXJ() {
            return TXJ;
        }

        public void setTXJ(String TXJ) {
            this.TXJ = TXJ;
        }

        public int getSHOW_ANALYSIS_RESULT_FLAG() {
            return SHOW_ANALYSIS_RESULT_FLAG;
        }

        /**
         * The parameter differs from the field only in the case of its first letter, so the
         * assignment needs no this prefix.
         */
        public void setSHOW_ANALYSIS_RESULT_FLAG(int sHOW_ANALYSIS_RESULT_FLAG) {
            SHOW_ANALYSIS_RESULT_FLAG = sHOW_ANALYSIS_RESULT_FLAG;
        }
    }

    /**
     * This class has the same shape as AndroidBean but is a separate type, so neither can be
     * passed where the other is expected and a change to one is not applied to the other.
     */
    public static class IOSBean {

        private int SHOW_ANALYSIS_RESULT_FLAG;
        private String JKC;
        private String TXJ;
        private String JKW;
        private String JKA;

        public String getJKA() {
            return JKA;
        }

        public void setJKA(String JKA) {
            this.JKA = JKA;
        }

        public String getJKC() {
            return JKC;
        }

        public void setJKC(String JKC) {
            this.JKC = JKC;
        }

        public String getJKW() {
            return JKW;
        }

        public void setJKW(String JKW) {
            this.JKW = JKW;
        }

        public String getTXJ() {
            return TXJ;
        }

        public void setTXJ(String TXJ) {
            this.TXJ = TXJ;
        }

        public int getSHOW_ANALYSIS_RESULT_FLAG() {
            return SHOW_ANALYSIS_RESULT_FLAG;
        }

        public void setSHOW_ANALYSIS_RESULT_FLAG(int sHOW_ANALYSIS_RESULT_FLAG) {
            SHOW_ANALYSIS_RESULT_FLAG = sHOW_ANALYSIS_RESULT_FLAG;
        }
    }
}
