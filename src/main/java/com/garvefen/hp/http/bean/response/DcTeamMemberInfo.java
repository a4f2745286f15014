package com.garvefen.hp.http.bean.response;

/**
 * One doctor of a doctor team; did is the member doctor's id.
 */
public class DcTeamMemberInfo {
    private String did;

    public String getDid() {
        return did;
    }
}
