/*
 * Drives the user screen: each method starts a model request (UserModel, VipModel, LoadModel),
 * composes it with applyDestroyEvent(), and reports the outcome to the attached UserView through
 * an ObserverHandler whose success, failed and error callbacks it overrides. When the user-info or
 * VIP-status request does not deliver data, the view is fed from local storage instead, through
 * UserModel.getLocalUserInfo or the DataBaseHelper table matched on userId. Profile edits and
 * avatar uploads are chained so that a successful write is followed by a fresh getUserInfo call.
 * The view must be attached in the constructor before any request, since callbacks reach it
 * through view().
 */
package com.garvefen.hp.app.user;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.request.UserConfigInfoBean;
import com.garvefen.hp.http.bean.response.RentInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.http.bean.response.VipStatusInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.model.VipModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.List;

public class UserPresenter extends BasePresenter<UserView> {

    /**
     * Attaching here is what makes view() usable inside every callback below.
     */
    public UserPresenter(UserView view) {
        attach(view);
    }

    public void getUserInfo(){
        UserModel.getUserInfo()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UserInfo>>(this) {
                    @Override
                    public void success(Result<UserInfo> result) {
                        // A successful response with a null payload is treated like a failed
                        // query: toast first, then fall back to the locally stored user.
                        if (result.result != null){
                            view().onInfo(result.result);
                        }else {
                            view().toast(XJKApplication.getInstance().getString(R.string.query_userinfo_failed));
                            //加载本地
                            UserInfo localUserInfo = UserModel.getLocalUserInfo();
                            // If nothing is stored locally, the view only gets the toast and no
                            // onInfo call.
                            if (localUserInfo != null){
                                // The local sex value is written under "key_user_sex" before
                                // rendering; the failed and error fallbacks below render the local
                                // user without this write.
                                SharedUtils.putInt("key_user_sex", localUserInfo.sex);
                                view().onInfo(localUserInfo);
                            }
                        }
                    }

                    @Override
                    public void failed(Result<UserInfo> result) {
                        super.failed(result);
                        view().toast(XJKApplication.getInstance().getString(R.string.query_userinfo_failed));
                        //加载本地
                        UserInfo localUserInfo = UserModel.getLocalUserInfo();
                        if (localUserInfo != null){
                            view().onInfo(localUserInfo);
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        // Unlike failed, this path adds no toast of its own and relies on the base
                        // error handling before the local fallback.
                        super.error(e);
                        //加载本地
                        UserInfo localUserInfo = UserModel.getLocalUserInfo();
                        if (localUserInfo != null){
                            view().onInfo(localUserInfo);
                        }
                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.querying_userinfo)));
    }

    /**
     * Subscribed with no observer, so the outcome is never delivered to the view.
     */
    public void updateUserConfigInfo(UserConfigInfoBean bean){
        UserModel.updateUserConfigInfo(bean)
                .compose(applyDestroyEvent())
                .subscribe();
    }

    void update(UserInfo info){
        UserModel.updateUserInfo(info)
                .flatMap((Function<Result<String>, ObservableSource<Result<UserInfo>>>) (result) -> {
                    if (result.isSuccess()){
                        return UserModel.getUserInfo();
                    }
                    // A failed update is rewrapped as Result<UserInfo>, copying only code and
                    // reason, so both branches emit the same type to one subscriber.
                    Result<UserInfo> result1 = new Result<>();
                    result1.code = result.code;
                    result1.reason = result.reason;
                    return Observable.just(result1);
                })
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UserInfo>>(this) {
                    @Override
                    public void success(Result<UserInfo> result) {
                        view().onUpdated(result.result);
                    }
                });
    }

    void uploadHead(String path, final String userId){
        // The temporary file comes from FileUtils.getTempWebpPath() and is deleted after a
        // successful upload or on error.
        final File tmp = new File(FileUtils.getTempWebpPath());
        Observable.just(path)
                .concatMap(new Function<String, ObservableSource<Result<String>>>()  {
                    @Override
                    public ObservableSource<Result<String>> apply(String s) throws Exception {
                        // The original image is first copied to the temp path, then compressed
                        // from the original into the same temp file as WebP at quality 75, so the
                        // uploaded bytes are the compressed version.
                        BitmapUtils.copyFile(path, tmp.getPath());
                        BitmapUtils.compressWebp(new File(path),tmp,75);
                        UploadFileBean fileBean = new UploadFileBean();
                        fileBean.filepath = tmp.getPath();
                        fileBean.name = tmp.getName();
                        fileBean.type = "img";
                        fileBean.deviceTypeVer = "";
                        // The MD5 is taken after compression so it matches the file actually
                        // uploaded.
                        fileBean.md5 = SecurityUtils.md5(tmp);
                        fileBean.isOwn = 0;
                        fileBean.isCompress = String.valueOf(0);
                        fileBean.dataRemark = "";
                        // Stays with no code, reason or result set when the HTTP call is
                        // unsuccessful or the body is missing or not isSuccess; the next step then
                        // branches on this empty Result.
                        Result<String> stringResult = new Result<>();
                        // A blocking execute returning Call.Response rather than an Observable, so
                        // the upload completes before this step emits.
                        Call.Response<Result<List<Object>>> objectResult = LoadModel.commonUploadExecute(fileBean);
                        if (objectResult.isSuccessful()){
                            Result<List<Object>> result = objectResult.body();
                            if (result != null && result.isSuccess()){
                                XJKLog.i(tag,"上传结果:"+result.result);
                                stringResult.code = result.code;
                                stringResult.reason = result.reason;
                                List<Object> resultData = result.result;
                                // The first element of the result list is read as a Gson
                                // LinkedTreeMap and its "id" entry becomes the uploaded file's id;
                                // this needs a non-empty list whose first item is a map.
                                stringResult.result = (String) ((LinkedTreeMap<Object, Object>) resultData.get(0)).get("id");
                            }
                        }
                        return Observable.just(stringResult);
                    }
                })
                .concatMap((Function<Result<String>, ObservableSource<Result<String>>>) (result) -> {
                    if (result.isSuccess()) {
                        // The temp file is deleted only after the upload succeeded, before the
                        // profile write.
                        boolean del = tmp.delete();
                        XJKLog.i(tag,"文件删除 "+del);
                        // Only userId and photo are set, so the update carries just the new photo
                        // id for that user.
                        UserInfo userInfo = new UserInfo();
                        userInfo.userId = userId;
                        userInfo.photo = result.result;
                        return UserModel.updateUserInfo(userInfo);
                    }
                    // A failed upload result passes through unchanged and the next step converts
                    // it to Result<UserInfo>.
                    return Observable.just(result);
                })
                .concatMap((Function<Result<String>, ObservableSource<Result<UserInfo>>>) (result) -> {
                    if (result.isSuccess()){
                        return UserModel.getUserInfo();
                    }
                    Result<UserInfo> result1 = new Result<>();
                    result1.code = result.code;
                    result1.reason = result.reason;
                    return Observable.just(result1);
                })
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<UserInfo>>(this) {
                    @Override
                    public void success(Result<UserInfo> result) {
                        view().onUpdated(result.result);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // Error cleanup of the temp file; the log records whether deletion
                        // succeeded.
                        boolean del = tmp.delete();
                        XJKLog.i(tag,"上传文件出错，文件删除: "+del);
                    }
                });

    }

    public void queryVipStatus(String userId){
        XJKLog.d(tag,"-----------------------  queryVipStatus "+System.currentTimeMillis());
        VipModel.queryVipStatus(userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<VipStatusInfo>>(this) {
                    @Override
                    public void success(Result<VipStatusInfo> result) {
                        // Called even when result.result is null, so the view must accept a null
                        // status.
                        view().onGetStatusSuccess(result.result);
                        if (result.result != null){//没数据，不用插入
                            // Stores the fetched status so the failed and error branches can later
                            // read it back from the same table by userId.
                            DataBaseHelper.getInstance().insert(result.result);
                        }
                        XJKLog.d(tag,"-----------------------  queryVipStatus success "+System.currentTimeMillis());
                    }

                    @Override
                    public void failed(Result<VipStatusInfo> result) {
                        super.failed(result);
                        XJKLog.d(tag,"-----------------------  queryVipStatus failed"+System.currentTimeMillis());
                        // Fallback reads locally stored rows for this userId and shows the first
                        // one; with no rows the view gets no callback.
                        List<VipStatusInfo> vipStatusInfos = DataBaseHelper.getInstance().query(new QueryBuilder<VipStatusInfo>(VipStatusInfo.class)
                                .whereEquals("userId", userId));
                        if (vipStatusInfos != null && vipStatusInfos.size() > 0) {
                            view().onGetStatusSuccess(vipStatusInfos.get(0));
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        List<VipStatusInfo> vipStatusInfos = DataBaseHelper.getInstance().query(new QueryBuilder<VipStatusInfo>(VipStatusInfo.class)
                                .whereEquals("userId", userId));
                        if (vipStatusInfos != null && vipStatusInfos.size() > 0) {
                            view().onGetStatusSuccess(vipStatusInfos.get(0));
                        }
                    }
                });
    }

    public void queryRentInfo(String userId){
        UserModel.queryRentInfo(userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<RentInfo>>(this) {
                    @Override
                    public void success(Result<RentInfo> result) {
                        // A null payload produces no view callback and no message.
                        if (result.result != null){
                            view().onRentInfo(result.result);
                        }
                    }

                    @Override
                    public void failed(Result<RentInfo> result) {
                        super.failed(result);
                        // Failed responses show the server's reason; transport errors below show a
                        // fixed string resource instead.
                        view().toast(result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().toast(R.string.sync_data_failed);
                    }
                });
    }

    public void removeUser(String user) {
        UserModel.removeUser(user)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        // The success callback still checks isSuccess, routing an unsuccessful
                        // body to onRemoveUserFailed with its reason.
                        if (result.isSuccess()){
                            view().onRemoveUserSuccess();
                        }else {
                            view().onRemoveUserFailed(result.reason);
                        }
                    }

                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        view().onRemoveUserFailed(result.reason);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // On error, the full stack trace text is passed as the failure message.
                        view().onRemoveUserFailed(Log.getStackTraceString(e));
                    }
                }.withLoading(true));
    }

    /**
     * pageNum, pageSize and userId are forwarded unchanged; the view receives only the page's
     * dataList, not the page metadata.
     */
    public void queryRepotList(int pageNum, int pageSize, String userId){
        UserModel.queryReports(pageNum,pageSize,userId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<ReportInfo>>>(this){
                    @Override
                    public void success(@NonNull Result<Page<ReportInfo>> result) {
                        if (result != null && result.isSuccess()){
                            view().onQueryReportListSuccess(result.result.dataList);
                        }else {
                            view().onQueryReportListFailed(result.reason);
                        }
                    }

                    @Override
                    public void failed(@NonNull Result<Page<ReportInfo>> result) {
                        super.failed(result);
                        view().onQueryReportListFailed(result.reason);
                    }

                    @Override
                    public void error(@Nullable Throwable e) {
                        // Only the base error handling runs, so the view gets neither
                        // onQueryReportListSuccess nor onQueryReportListFailed on a transport
                        // error.
                        super.error(e);
                    }
                });
    }

}
