/*
 * Plain bean whose getters and setters pass values through unchanged, with no validation or
 * conversion. Every field starts null until it is set, and nothing in the class checks that any
 * field is present.
 */
package com.garvefen.hp.entity;

import com.garvefen.hp.http.bean.response.DhrDisease;

public class PushExpertEcgInfo {

    private String address;
    private String clientType;
    /**
     * The only field holding a nested object; all the others are strings.
     */
    private DhrDisease dhrDisease;
    private String dhrDoctorId;
    /**
     * dhrStatus and informType are kept as text, so any check against them is a string comparison,
     * not a numeric one.
     */
    private String dhrStatus;
    private String iid;
    private String informType;
    private String title;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public DhrDisease getDhrDisease() {
        return dhrDisease;
    }

    public void setDhrDisease(DhrDisease dhrDisease) {
        this.dhrDisease = dhrDisease;
    }

    public String getDhrDoctorId() {
        return dhrDoctorId;
    }

    public void setDhrDoctorId(String dhrDoctorId) {
        this.dhrDoctorId = dhrDoctorId;
    }

    public String getDhrStatus() {
        return dhrStatus;
    }

    public void setDhrStatus(String dhrStatus) {
        this.dhrStatus = dhrStatus;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getInformType() {
        return informType;
    }

    public void setInformType(String informType) {
        this.informType = informType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
