/*
 * Plain holder for one int status value; it does not extend BaseBean, so it has no form map.
 */
package com.garvefen.hp.http.bean.request;

public class UserConfigInfoBean {

    private int personalizedRecommendStatus;

    /**
     * The no-arg constructor leaves the status at 0; Gson can read and write the private field
     * directly.
     */
    public UserConfigInfoBean(){}

    public UserConfigInfoBean(int personalizedRecommendStatus) {
        this.personalizedRecommendStatus = personalizedRecommendStatus;
    }

    public int getPersonalizedRecommendStatus() {
        return personalizedRecommendStatus;
    }

    public void setPersonalizedRecommendStatus(int personalizedRecommendStatus) {
        this.personalizedRecommendStatus = personalizedRecommendStatus;
    }
}
