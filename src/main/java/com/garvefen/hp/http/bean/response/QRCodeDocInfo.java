/*
 * A Gson bean for the doctor that a scanned QR code resolves to; its fields are filled from JSON
 * keys of the same names and read only through the getters.
 */
package com.garvefen.hp.http.bean.response;

/**
 * The doctor found by a QR code (getDoctorByQrCode). sex 0 is male.
 */
public class QRCodeDocInfo {
    private String id;
    private String name;
    private String photo;
    /**
     * sex and age default to 0 when the JSON leaves them out, so a missing sex reads as male.
     */
    private int sex;
    private int age;
    private String work;
    private String department;
    private String profession;
    /**
     * Each String field, this one included, stays null when its key is absent.
     */
    private String introduction;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public String getWork() {
        return work;
    }

    public String getDepartment() {
        return department;
    }

    public String getProfession() {
        return profession;
    }

    public String getIntroduction() {
        return introduction;
    }
}
