/*
 * Backs the add/edit record screen. It converts between the server's attachment JSON and a
 * per-category list of (local path, file id) pairs, uploads local images that have no id yet, and
 * sends record and inspection requests, reporting each outcome to the attached AddRecordView. The
 * adjunct list handed to the constructor is the shared state: reconvertData fills it from a saved
 * record, the upload methods replace pairs in it as ids come back, and convertData reads the ids
 * out of it to build what gets saved. Every network chain is composed with applyDestroyEvent
 * before subscribing, and the upload onNext and completion callbacks check isAttach before
 * touching the view.
 */
package com.garvefen.hp.app.record;

import android.content.Context;
import android.util.Pair;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AccessoryInfo;
import com.garvefen.hp.entity.AccessoryLocalInfo;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.InspectionInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.RecordModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.RouterFileIdToLocalPath;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Covers the unchecked casts of the raw upload response in uploadAdjunctEx.
 */
@SuppressWarnings("unchecked")
class AddRecordPresenter extends BasePresenter<AddRecordView> {
    /**
     * The caller's list, stored by reference, so additions and pair replacements made here are
     * visible to whoever holds it. Each entry is one attachment category whose fds hold pairs of
     * local file path (first) and server file id (second). A null first means the file exists only
     * on the server; a null second means it has not been uploaded.
     */
    private List<AccessoryLocalInfo> mAdjuncts;
    private Context mContext;

    AddRecordPresenter(AddRecordView v, List<AccessoryLocalInfo> l, Context c) {
        attach(v);
        mAdjuncts = l;
        mContext = c;
    }

    /**
     * Appends to accessories, without clearing it, one entry for each category that has at least
     * one file id, listing those ids. Returns false if any pair still lacks an id, but keeps
     * looping so the list is still built. Example: fds [(a, "f1"), (b, null)] gives ids ["f1"] and
     * a false return. A category whose pairs all lack ids adds nothing.
     */
    boolean convertData(List<AccessoryInfo> accessories) {
        boolean successful = true;
        for (AccessoryLocalInfo a : mAdjuncts) {
            List<String> fds = new ArrayList<>();
            for (Pair<String, String> b : a.fds) {
                if (b.second != null) {
                    fds.add(b.second);
                } else {
                    successful = false;
                }
            }
            if (fds.size() > 0) {
                AccessoryInfo accessory = new AccessoryInfo();
                accessory.id = a.id;
                accessory.ids = fds;
                accessories.add(accessory);
            }
        }
        return successful;
    }

    /**
     * Rebuilds mAdjuncts from a saved record. The adjunct JSON is parsed into entity AccessoryInfo
     * items (category id plus file ids), and each is matched to the response-type category with
     * the same classifyId. Its ids become (null, id) pairs because those files exist only on the
     * server. A matched category is removed from the caller's accessories so it cannot match
     * again, leaving only unused categories there. Entries whose id matches no category are
     * dropped, and a null info does nothing.
     */
    void reconvertData(RecordInfo info, List<com.garvefen.hp.http.bean.response.AccessoryInfo> accessories) {
        if (info != null) {
            // The TypeToken carries the generic list type so the JSON helper builds typed
            // AccessoryInfo objects rather than untyped maps.
            Type type = new TypeToken<ArrayList<AccessoryInfo>>() {
            }.getType();
            List<AccessoryInfo> list = JsonUtils.fromJson(info.adjunct, type);
            for (AccessoryInfo accessoryInfo : list) {
                for (int i = 0; i < accessories.size(); i++) {
                    com.garvefen.hp.http.bean.response.AccessoryInfo metadata = accessories.get(i);
                    if (metadata.classifyId.equals(accessoryInfo.id)) {
                        AccessoryLocalInfo accessory = new AccessoryLocalInfo(metadata);
                        for (String s : accessoryInfo.ids) {
                            accessory.fds.add(new Pair<String, String>(null, s));
                        }
                        mAdjuncts.add(accessory);
                        // Removal is followed straight away by break, so the shifted indices are
                        // never read.
                        accessories.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fetches the category list from the server and passes its result to the view; non-success
     * handling is left to ObserverHandler.
     */
    void getAccessory() {
        RecordModel
                .getAccessory()
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<List<com.garvefen.hp.http.bean.response.AccessoryInfo>>>(this) {
                    @Override
                    public void success(Result<List<com.garvefen.hp.http.bean.response.AccessoryInfo>> v) {
                        view().onAccessory(v.result);
                    }
                });
    }

    /**
     * Uploads every pair that has a local path but no file id, walking categories in list order.
     * Each file is compressed to WebP, passed by path to DataEncrypt.encryptXJKPIC, hashed and
     * uploaded inside the flatMap function before Observable.just is returned, so files are
     * handled one after another. A failed response or IOException leaves the id null, and the pair
     * is still emitted so the view hears about the failure.
     */
    void uploadAdjunct() {


        Observable
                .fromIterable(mAdjuncts)
                .concatMap(new Function<AccessoryLocalInfo, ObservableSource<Pair<String, String>>>() {

                    @Override
                    public ObservableSource<Pair<String, String>> apply(AccessoryLocalInfo accessoryLocalInfo) throws Exception {
                        return Observable.fromIterable(accessoryLocalInfo.fds);
                    }
                })
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> stringStringPair) throws Exception {
                        // Skips pairs that already have an id and server-only pairs that have no
                        // local file to send.
                        return stringStringPair.first != null && stringStringPair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(Pair<String, String> pair) throws Exception {
                        //图片压缩

                        File file = BitmapUtils.fileCompWebp(new File(pair.first));

                        DataEncrypt.encryptXJKPIC(file.getPath());//加密

                        UploadFileBean uploadFileBean = new UploadFileBean();
                        uploadFileBean.type = "xjkpic";
                        uploadFileBean.md5 = SecurityUtils.md5(file);
                        uploadFileBean.filepath = file.getPath();
                        uploadFileBean.name = file.getName();
                        String result = null;
                        try {
                            Call.Response<Result<String>> response = LoadModel.uploadExecute(uploadFileBean);
                            if (response.isSuccessful()) {
                                Result<String> uploadResult = response.body();
                                if (uploadResult != null && uploadResult.isSuccess()) {
                                    XJKLog.i(tag, uploadResult.result);
                                    result = uploadResult.result;
                                    // Maps the returned id to the compressed file's path, not the
                                    // original path held in pair.first.
                                    RouterFileIdToLocalPath.ROUTER.put(result, uploadFileBean.filepath);
                                }

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        // The original path stays as first so onNext can find the pair this result
                        // replaces.
                        return Observable.just(new Pair<>(pair.first, result));
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<Pair<String, String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta));
                    }

                    @Override
                    public void onNext(Pair<String, String> v) {
                        // Finds the emitted pair by its original path and replaces it, so a later
                        // convertData sees the new id. The view gets the category index, the file
                        // index and whether an id came back. The break only leaves the inner loop,
                        // so the same path listed under two categories updates both.
                        if (isAttach()) {
                            for (int i = 0; i < mAdjuncts.size(); i++) {
                                AccessoryLocalInfo accessoryLocalInfo = mAdjuncts.get(i);
                                for (int j = 0; j < accessoryLocalInfo.fds.size(); j++) {
                                    if (v.first.equals(accessoryLocalInfo.fds.get(j).first)) {
                                        accessoryLocalInfo.fds.set(j, v);
                                        view().onUpload(i, j, v.second != null);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (isAttach()) {
                            view().dismissLoading();
                            view().onUploadFinished();
                        }
                    }
                });
    }

    /**
     * Does the same job as uploadAdjunct against the common upload endpoint, but paced and run off
     * the calling thread. Within each category the pairs are zipped with a 500 ms interval, so
     * they are released one per tick: three files go at about 500, 1000 and 1500 ms. The zip ends
     * once the pair list is used up, and concatMap starts the next category only after that. Each
     * upload then runs on Schedulers.io(), so several can overlap and results may arrive in any
     * order, which onNext handles by matching on the path.
     */
    void uploadAdjunctEx() {
        Observable.fromIterable(mAdjuncts)
                .concatMap(new Function<AccessoryLocalInfo, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(AccessoryLocalInfo accessoryLocalInfo) throws Exception {
                        return Observable.zip(Observable.fromIterable(accessoryLocalInfo.fds),
                                Observable.interval(500, TimeUnit.MILLISECONDS),
                                new BiFunction<Pair<String, String>, Long, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(Pair<String, String> stringStringPair, Long aLong) throws Exception {
                                        // The tick value is ignored; only the timing it imposes
                                        // matters.
                                        return stringStringPair;
                                    }
                                });

                    }
                })
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> stringStringPair) throws Exception {
                        return stringStringPair.first != null && stringStringPair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(Pair<String, String> pair) throws Exception {

                        XJKLog.d(tag, "SystemCurrentTimeMillis = " + System.currentTimeMillis());
                        //上传耗时操作另起线程
                        return Observable.just(pair)
                                .subscribeOn(Schedulers.io())
                                .map(new Function<Pair<String, String>, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(Pair<String, String> pair) throws Exception {

                                        //图片压缩
                                        File file = BitmapUtils.fileCompWebp(new File(pair.first));

                                        DataEncrypt.encryptXJKPIC(file.getPath());//加密

                                        UploadFileBean uploadFileBean = new UploadFileBean();
                                        uploadFileBean.type = "xjkpic";
                                        uploadFileBean.deviceTypeVer = "";
                                        uploadFileBean.md5 = SecurityUtils.md5(file);
                                        uploadFileBean.filepath = file.getPath();
                                        uploadFileBean.name = file.getName();
                                        uploadFileBean.isOwn = 0;
                                        uploadFileBean.isCompress = String.valueOf(0);
                                        uploadFileBean.dataRemark = "";
                                        String result = null;
                                        try {
                                            Call.Response response = LoadModel.commonUploadExecute(uploadFileBean);
                                            if (response.isSuccessful()) {
                                                Result<List<Object>> uploadResult = (Result<List<Object>>) response.body();
                                                if (uploadResult != null && uploadResult.isSuccess()) {
                                                    XJKLog.i(tag, "上传结果:" + uploadResult.result);
                                                    // A successful body is a list whose first element
                                                    // has been deserialized as a LinkedTreeMap; its "id"
                                                    // entry is the new file id. An empty list or another
                                                    // element type throws here and is turned into a
                                                    // failed pair by onErrorReturn below.
                                                    result = ((LinkedTreeMap<String, String>) uploadResult.result.get(0)).get("id");
                                                    RouterFileIdToLocalPath.ROUTER.put(result, uploadFileBean.filepath);
                                                }

                                            } else {
                                                XJKLog.d(tag, "上传失败 reason = " + response.getMessage());
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }


                                        return new Pair<>(pair.first, result);
                                    }
                                })
                                .onErrorReturn(new Function<Throwable, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(Throwable throwable) throws Exception {
                                        XJKLog.d(tag, "上传失败 reason = " + throwable.getMessage());
                                        return new Pair<String, String>(pair.first, null);
                                    }
                                });
                    }
                })
                .compose(applyDestroyEvent())
                .subscribe(new SampleObserver<Pair<String, String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta));
                    }

                    @Override
                    public void onNext(Pair<String, String> v) {
                        if (isAttach()) {
                            for (int i = 0; i < mAdjuncts.size(); i++) {
                                AccessoryLocalInfo accessoryLocalInfo = mAdjuncts.get(i);
                                for (int j = 0; j < accessoryLocalInfo.fds.size(); j++) {
                                    if (v.first.equals(accessoryLocalInfo.fds.get(j).first)) {
                                        accessoryLocalInfo.fds.set(j, v);
                                        view().onUpload(i, j, v.second != null);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (isAttach()) {
                            view().dismissLoading();
                            view().onUploadFinished();
                        }
                    }

                    // Errors that escape the per-file recovery end the run the same way as
                    // completion, so the loading indicator is not left showing.
                    @Override
                    public void onError(Throwable e) {
                        if (isAttach()) {
                            view().dismissLoading();
                            view().onUploadFinished();
                        }
                    }
                });
    }

    /**
     * Creates the record on the server and stores the returned result as archiveId on the same
     * info object before handing it to the view.
     */
    void addRecord(RecordInfo info) {
        RecordModel
                .addRecord(info)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> v) {
                        info.archiveId = v.result;
                        view().onAdded(info);
                    }
                });
    }

    /**
     * The server's result is ignored; the view receives the info exactly as it was sent.
     */
    void updateRecord(RecordInfo info) {
        RecordModel
                .updateRecord(info)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> v) {
                        view().onUpdated(info);
                    }
                });
    }

    /**
     * On failure the base ObserverHandler handling runs first, then the server's reason goes to
     * the view.
     */
    void addInspection(String hospitalId) {
        RecordModel
                .addInspection(hospitalId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<InspectionInfo>>(this) {
                    @Override
                    public void success(Result<InspectionInfo> v) {
                        view().onAddInspectionSuccess(v.result);
                    }

                    @Override
                    public void failed(Result<InspectionInfo> v) {
                        super.failed(v);
                        view().onAddInspectionFailed(v.reason);
                    }
                });
    }

    /**
     * Reads every category row stored in the local database, separate from the server list fetched
     * by getAccessory.
     */
    List<com.garvefen.hp.http.bean.response.AccessoryInfo> queryLocalAccessoryList() {
        return DataBaseHelper.getInstance().queryAll(com.garvefen.hp.http.bean.response.AccessoryInfo.class);
    }
}
