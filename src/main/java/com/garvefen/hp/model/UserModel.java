/*
 * Handles account calls such as login, registration, password and phone changes, profile, related
 * users, orders and reports, mostly by forwarding to HttpEngine.api(). Some methods keep local
 * state in step: getUserInfo stores the sex and recommend flag in SharedUtils and inserts the
 * profile, updateUserInfo deletes the local profile row once the server accepts an update, and
 * changePhone rewrites the stored phone. Several calls read key_user_id or key_phone from
 * SharedUtils at call time, so those keys must be set first. register, resetPwd, changePwd,
 * pwdVerify and login pass passwords through SecurityUtils.md5 before sending.
 */
package com.garvefen.hp.model;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UserConfigInfoBean;
import com.garvefen.hp.http.bean.response.ConsultOrderInfo;
import com.garvefen.hp.http.bean.response.LoginResult;
import com.garvefen.hp.http.bean.response.RelatedUserInfo;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.TransactionRecordInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.WatchTXJPairUsing;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserModel {

    public static Observable<Result<String>> updateUserInfo(final UserInfo userInfo) {
        // On success the local row for this UserInfo is deleted rather than updated; getUserInfo
        // inserts a fresh copy on its next successful fetch. A failed update leaves the local row
        // as it is.
        return HttpEngine.api().updateUserInfo(userInfo.form()).flatMap(new Function<Result<String>, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(Result<String> result) throws Exception {
                if (result.isSuccess()) {
                    DataBaseHelper.getInstance().delete(userInfo);
                }
                return Observable.just(result);
            }
        });
    }

    public static Observable<Result<Object>> updateUserConfigInfo(UserConfigInfoBean configInfoBean) {

        String userId = SharedUtils.getString("key_user_id");
        // Only the personalized recommend status is taken from configInfoBean; the user id comes
        // from SharedUtils key_user_id.
        return HttpEngine.api().updateUserConfigInfo(userId, configInfoBean.getPersonalizedRecommendStatus());
    }

    /**
     * 获取用户信息
     */
    public static Observable<Result<UserInfo>> getUserInfo() {
        // The profile is looked up by the phone saved under key_phone, not by user id.
        return HttpEngine.api().getUserInfo(SharedUtils.getString("key_phone")).flatMap(new Function<Result<UserInfo>, ObservableSource<Result<UserInfo>>>() {
            @Override
            public ObservableSource<Result<UserInfo>> apply(Result<UserInfo> result) throws Exception {
                if (result.isSuccess()) {
                    // Assumes a successful Result carries a non-null result; a null profile here
                    // would throw and end the stream with an error.
                    SharedUtils.putInt("key_user_sex", result.result.sex);
                    // A missing configuration block counts as enabled: null items or any nonzero
                    // personalizedRecommend stores true, and only an explicit 0 stores false.
                    SharedUtils.putBoolean("key_personal_propose", result.result.userConfigurationItems == null || result.result.userConfigurationItems.personalizedRecommend != 0);
                    DataBaseHelper.getInstance().insert(result.result);
                }
                return Observable.just(result);
            }
        });
    }

    public static UserInfo getLocalUserInfo() {
        // Reads the saved key_user_id and delegates to the lookup below, so this returns null when
        // no row matches.
        String userId = SharedUtils.getString("key_user_id");
        return getLocalUserInfo(userId);
    }

    public static Observable<Result<String>> getAuthCode(Map<String, String> params) {

        return HttpEngine.api().getAuthCode(params);
    }

    public static Observable<Result<String>> register(String name, String psw, String authCode) {

        // Only the password is hashed on the client; name and authCode are sent as given.
        return HttpEngine.api().register(name, SecurityUtils.md5(psw), authCode);
    }


    public static Observable<Result<String>> resetPwd(String name, String psw, String authCode) {

        return HttpEngine.api().resetPwd(name, SecurityUtils.md5(psw), authCode);
    }

    public static Observable<Result<String>> changePwd(String name, String psw, String newPsw) {

        // Both the old and the new password are hashed before sending.
        return HttpEngine.api().changePwd(name, SecurityUtils.md5(psw), SecurityUtils.md5(newPsw));
    }

    public static Observable<Result<String>> pwdVerify(String name, String psw) {

        return HttpEngine.api().pwdVerify(name, SecurityUtils.md5(psw));
    }

    public static Observable<Result<String>> changePhone(String userId, String newPhone, String psw, String authCode) {
        return HttpEngine.api().changePhone(userId, newPhone, psw, authCode).flatMap(new Function<Result<String>, ObservableSource<Result<String>>>() {
            @Override
            public ObservableSource<Result<String>> apply(Result<String> result) throws Exception {
                // Local data changes only when the call succeeds and the payload is exactly the
                // string "success"; any other payload leaves the database untouched, even on
                // success.
                if (result.isSuccess() && "success".equals(result.result)) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.userId = SharedUtils.getString("key_user_id");
                    // Filters on the column name user_id, the same column that getLocalUserInfo
                    // uses.
                    QueryBuilder queryBuilder = new QueryBuilder<>(UserInfo.class).whereEquals("user_id", SharedUtils.getString("key_user_id"));
                    List<UserInfo> list = DataBaseHelper.getInstance().query(queryBuilder);
                    if (list != null && list.size() > 0) {
                        userInfo = list.get(0);
                        userInfo.phone = newPhone;
                        DataBaseHelper.getInstance().update(userInfo);
                    } else {
                        // With no stored profile, a new row is inserted that holds only the user
                        // id and the new phone; all other fields stay at their defaults.
                        userInfo.phone = newPhone;
                        DataBaseHelper.getInstance().insert(userInfo);
                    }
                }
                return Observable.just(result);
            }
        });
    }

    public static Observable<Result<String>> feedBack(String content, String email) {

        return HttpEngine.api().feedBack(content, email, "1");
    }


    public static Observable<Result<LoginResult>> login(String phone, String pwd, String cid, int bindType) {

        // Only pwd is hashed; phone, cid and bindType are passed unchanged.
        return HttpEngine.api().login(phone, SecurityUtils.md5(pwd), cid, bindType);
    }

    public static Observable<Result<String>> exit(String cid) {

        // The user id comes from SharedUtils, so the caller supplies only cid.
        return HttpEngine.api().exit(SharedUtils.getString("key_user_id"), cid);
    }

    public static Observable<Result<String>> removeUser(String userId) {

        return HttpEngine.api().removeUser(userId);
    }

    public static Observable<Result<String>> getQrCode() {

        return HttpEngine.api().getQrCode();
    }

    public static Observable<Result<UserInfo>> getUserByCode(String qrcode) {

        return HttpEngine.api().getUserByCode(qrcode);
    }

    public static Observable<Result<String>> addRelatedUser(String userId, String userName) {

        return HttpEngine.api().addRelatedUser(userId, userName);
    }

    public static Observable<Result<List<RelatedUserInfo>>> getRelatedUser() {

        return HttpEngine.api().getRelatedUser();
    }

    public static Observable<Result<String>> deleteRelatedUser(String relatedUserId, boolean flag) {

        // The flag is inverted for the API: true is sent as 0 and false as 1.
        return HttpEngine.api().deleteRelatedUser(relatedUserId, flag ? 0 : 1);
    }
    /**
     * insert data
     *
     * @param userInfo
     */
    public static void putUserInfo(UserInfo userInfo) {
        // Inserts with no existence check; whether an existing row is replaced depends on
        // DataBaseHelper.insert.
        DataBaseHelper.getInstance().insert(userInfo);
    }

    /**
     * Returns the first row whose user_id matches, or null when the query returns null or no rows;
     * a null userId goes into the query as it is.
     */
    public static UserInfo getLocalUserInfo(String userId) {
        QueryBuilder queryBuilder = new QueryBuilder<>(UserInfo.class).whereEquals("user_id", userId);
        List<UserInfo> list = DataBaseHelper.getInstance().query(queryBuilder);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }
    
    public static Observable<Result<String>> evaluation(String userId, int satisfaction, String orderId, String doctorId,
                                                        int attitude, int persuasion, String explaination,
                                                        String observation,int feedBackStatus)
    {

        return HttpEngine.api().appraiseDoctor(userId, satisfaction, orderId, doctorId,
                attitude, persuasion, explaination, observation,feedBackStatus);
    }

    public static Observable<Result<ArrayList<TransactionRecordInfo>>> getTransactionRecord(String userId, int page, int pageSize) {

        return HttpEngine.api().queryTransactionRecord(userId, page, pageSize);
    }

    public static Observable<Result<ConsultOrderInfo>> queryConsultOrderInfo(String orderId) {

        return HttpEngine.api().queryConsultOrderInfo(orderId);
    }

    public static Observable<Result<String>> orderFeedBack(String orderId, String content) {

        return HttpEngine.api().orderFeedBack(orderId, content);
    }

    public static Observable<Result<RentInfo>> queryRentInfo(String userId) {

        return HttpEngine.api().queryRentInfo(userId);
    }

    public static Observable<Result<WatchTXJPairUsing>> queryWatchTxjPairUsing(String userId) {

        return HttpEngine.api().queryWatchTxjPairUsing(userId);
    }

    public static Observable<Result<String>> submitReport(String id, String name, int age, String disease, String phone) {

        return HttpEngine.api().submitReport(id, name, age, disease, phone);
    }

    /**
     * Takes page and size first and userId last, which matches the API's own parameter order.
     */
    public static Observable<Result<Page<ReportInfo>>> queryReports(int page, int pageSize ,String userId) {

        return HttpEngine.api().queryReports(page, pageSize ,userId);
    }

    public static Observable<Result<String>> cancelReport(String id) {

        return HttpEngine.api().cancelReport(id);
    }
}
