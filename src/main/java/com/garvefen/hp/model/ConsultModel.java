/*
 * Static wrappers over HttpEngine.api() for consultations, orders, symptoms and attachments. Most
 * list queries read the current user id from SharedUtils under key_user_id instead of taking it as
 * a parameter, so they rely on a stored user id. The other methods forward their arguments as
 * given. Each returns the API Observable unsubscribed.
 */
package com.garvefen.hp.model;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.ConsultDocBean;
import com.garvefen.hp.http.bean.response.ConsultAttaInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.http.bean.response.SymptomDuration;
import com.garvefen.hp.http.bean.response.SymptomInfo;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class ConsultModel {
    /**
     * status is turned into a string, and a fixed "1" is sent alongside the paging and keyword
     * arguments.
     */
    public static Observable<Result<Page<ConsultInfo>>> getConsultList(String keyword, int page, int limit, int status, String consultType) {
        String userId = SharedUtils.getString("key_user_id");
        return HttpEngine.api().getConsultList(userId, keyword, page, limit, "1", status + "", consultType);

    }

    /**
     * Shorter overload: same stored user id and fixed "1", without status or consultType.
     */
    public static Observable<Result<Page<ConsultInfo>>> getConsultList(String keyword, int page, int limit) {
        String userId = SharedUtils.getString("key_user_id");
        return HttpEngine.api().getConsultList(userId, keyword, page, limit, "1");

    }

    public static Observable<Result<Page<ConsultInfo>>> getConsultListByUser(String consultType, int page, int limit, int status, String keyword) {
        String userId = SharedUtils.getString("key_user_id");
        // Sends consultType, the fixed "1", status as a string and the keyword for the stored
        // user.
        return HttpEngine.api().queryConsultListByUser(userId, consultType, "1", status + "", keyword);

    }

    /**
     * The request is sent as the bean's form() map, and the response is typed as the same bean
     * class.
     */
    public static Observable<Result<ConsultDocBean>> consultDoc(ConsultDocBean bean) {
        return HttpEngine.api().consultDoc(bean.form());
    }

    public static Observable<Result<List<SymptomInfo>>> getSymtom() {
        return HttpEngine.api().getSymptom();
    }

    public static Observable<Result<List<SymptomDuration>>> getStmtomDuration() {
        return HttpEngine.api().getSymptomDuration();
    }

    /**
     * 征询或问诊的附件信息（结论附件、处方附件、就医附件）
     */
    public static Observable<Result<ConsultAttaInfo>> getConsultAttas(String consultId) {
        return HttpEngine.api().getConsultAtta(consultId);
    }

    /**
     * pageSize is sent as a string, after reportTime and the fixed "1".
     */
    public static Observable<Result<Page<ConsultInfo>>> queryConsultHistoryListByUser(String consultType, String reportTime, int pageSize, String isTv) {
        String userId = SharedUtils.getString("key_user_id");
        return HttpEngine.api().queryConsultHistoryListByUser(userId, consultType, reportTime, "1", pageSize + "", isTv);
    }

    /**
     * Unlike the list queries above, the user id comes from the caller; a fixed 0 is passed
     * between userId and payState.
     */
    public static Observable<Result<ArrayList<OrderInfo>>> getNoPayConsultList(String userId, String payState, int pageNo, int pageSize) {
        return HttpEngine.api().getConsultOrderList(userId, 0, payState, pageNo, pageSize);
    }

    /**
     * predFlag and predId are passed through unchanged.
     */
    public static Observable<Result<String>> delOrderOrConsult(int predFlag, String predId) {
        return HttpEngine.api().delOrderOrConsult(predFlag, predId);
    }

    public static Observable<Result<String>> deleteOrder(String predId) {
        return HttpEngine.api().deleteOrder(predId);
    }


    public static Observable<Result<ArrayList<SymptomInfo>>> getPublicSymptomTag(String consultType) {
        return HttpEngine.api().getPublicSymptomTag(consultType);
    }


    /**
     * consultId, assoType and url are forwarded as given to addAttaInfo.
     */
    public static Observable<Result<String>> addAtta(String consultId, String assoType, String url) {
        return HttpEngine.api().addAttaInfo(consultId, assoType, url);

    }

}
