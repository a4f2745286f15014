package com.garvefen.hp.http.bean.response;

import java.util.List;

/**
 * A doctor team (queryDocTeamList) with its members.
 */
public class DocTeamInfo {
    private List<DcTeamMemberInfo> dcTeamMemberBeans;

    public List<DcTeamMemberInfo> getDcTeamMemberBeans() {
        return dcTeamMemberBeans;
    }
}
