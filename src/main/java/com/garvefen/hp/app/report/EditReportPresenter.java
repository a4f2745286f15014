/*
 * Uploads each report picture, then submits the report with the ids the server returned. uploadEx
 * takes the shared list's entries that have a path but no id. On an io thread, it copies each
 * picture to a temp file, compresses and encrypts it, uploads it and deletes the temp file. It
 * then emits the path with the id, or with null when a step does not succeed. onNext writes each
 * result back into the list by matching the path, and onComplete asks the view to check them.
 * report joins the ids with commas and sends them with the report text; the outcome reaches
 * view().onReportSuccess.
 */
package com.garvefen.hp.app.report;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.internal.LinkedTreeMap;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditReportPresenter extends BasePresenter<EditReportView> {

    /**
     * The same list object the activity owns; replacing entries here is how the ids reach it.
     */
    private List<Pair<String,String>> mList;

    EditReportPresenter(EditReportView view, List<Pair<String, String>> list) {
        attach(view);
        mList = list;
    }

    void uploadEx() {
        Observable.fromIterable(mList)
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> pair) throws Exception {
                        // Already uploaded entries are skipped, so a retry after a partial failure
                        // only sends the missing ones.
                        return pair.first != null && pair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String,String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(final Pair<String, String> pair) throws Exception {
                        // Each picture gets its own io subscription, so uploads run concurrently
                        // and results may arrive out of list order; this is why onNext matches
                        // entries by path.
                        return Observable.just(pair)
                                .subscribeOn(Schedulers.io())
                                .map(new Function<Pair<String, String>, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(Pair<String, String> anImageList) throws Exception {
                                        // Stays null unless the upload answers with success, and
                                        // null is what onUploadFinished treats as a failure.
                                        String id = null;

                                        // 先将原图复制到临时文件
                                        File srcFile = new File(pair.first);
                                        File dstFile = new File(FileUtils.getTempImageWebp());
                                        // createNewFile returns false if the temp file already
                                        // exists; nothing is then uploaded and the id stays null.
                                        if (dstFile.createNewFile() &&
                                                BitmapUtils.copyFile(srcFile.getPath(), dstFile.getPath())) {
                                            // 将复制保存的图片作webp压缩
                                            BitmapUtils.compressWebp(srcFile,dstFile,70);
                                            // 对图片数据进行加密
                                            DataEncrypt.encryptXJKPIC(dstFile.getPath());
                                            UploadFileBean bean = new UploadFileBean();
                                            bean.type = "xjkpic";
                                            bean.deviceTypeVer = "";
                                            // The md5 is taken after compression and encryption,
                                            // so it covers the bytes that are uploaded.
                                            bean.md5 = SecurityUtils.md5(dstFile);
                                            bean.filepath = dstFile.getPath();
                                            bean.name = dstFile.getName();
                                            bean.isOwn = 0;
                                            bean.isCompress = String.valueOf(0);
                                            bean.dataRemark = "";

                                            try {
                                                Call.Response<Result<List<Object>>> response =
                                                        LoadModel.commonUploadExecute(bean);
                                                // Both the HTTP status and the body's success flag
                                                // must pass; the id is read from the first element
                                                // of the result list.
                                                if (response.isSuccessful()) {
                                                    Result<List<Object>> result = response.body();
                                                    if (result != null && result.isSuccess()) {
                                                        XJKLog.i(tag,"上传结果:"+result.result);
                                                        LinkedTreeMap<String, Object> treeMap = (LinkedTreeMap<String, Object>) result.result.get(0);
                                                        id = (String) treeMap.get("id");
                                                    }
                                                }
                                            } catch (IOException e) {
                                                // An IOException is only printed and leaves the id
                                                // null instead of ending the stream, so the other
                                                // uploads go on.
                                                e.printStackTrace();
                                            }
                                        }
                                        // The temp file is deleted whether or not the upload
                                        // succeeded; a failed delete is only logged.
                                        if (!dstFile.delete()){
                                            XJKLog.i(tag,"上传文件删除失败 "+pair.first+" id="+id);
                                        }
                                        return new Pair<>(pair.first, id);
                                    }
                                });
                    }
                })
                .compose(this.<Pair<String,String>>applyDestroyEvent())
                .subscribe(new SampleObserver<Pair<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The loading indicator appears when the subscription starts and is
                        // dismissed in onComplete.
                        view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta));
                    }

                    @Override
                    public void onNext(Pair<String, String> pair) {
                        // Results that arrive after the view detaches are dropped.
                        if (!isAttach()) return;
                        int i;
                        boolean isSuccess = false;
                        // Paths are unique in the list, so the first match is the entry to
                        // replace.
                        for (i =0 ; i< mList.size(); i++) {
                            if (mList.get(i).first.equals(pair.first)) {
                                mList.set(i, pair);
                                if (pair.second != null) isSuccess = true;
                                view().onUpload(i, isSuccess);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        // onComplete also fires when no entry needed uploading, so
                        // onUploadFinished runs for an empty or fully uploaded list too.
                        if (!isAttach()) return;
                        view().dismissLoading();
                        view().onUploadFinished();
                    }

                });
    }

    void report(final String userId, final String docId, final int type, final String content) {
        Observable.just(mList)
                .flatMap(new Function<List<Pair<String, String>>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(List<Pair<String, String>> anImageList) throws Exception {
                        List<String> list = new ArrayList<>();
                        String reportFileIds = "";
                        for (Pair<String, String> pair: anImageList) {
                            // Each id gets a trailing comma, so ids a and b give "a,b," and the
                            // trim below gives "a,b". An empty list leaves an empty string, which
                            // the isEmpty check keeps from being cut.
                            reportFileIds += pair.second + ",";
                        }
                        reportFileIds = TextUtils.isEmpty(reportFileIds) ? "" : reportFileIds.substring(0, reportFileIds.length()-1);
                        return Observable.just(reportFileIds);
                    }
                })
                .flatMap(new Function<String, ObservableSource<Result<String>>>() {
                    @Override
                    public ObservableSource<Result<String>> apply(String s) throws Exception {
                        return UserModel.submitReport(userId,docId, type, content, s);
                    }
                })
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> result) {
                        // Forwards the body's own flag, so an unsuccessful result shows the retry
                        // toast.
                        view().onReportSuccess(result.isSuccess());
                    }

                    @Override
                    public void failed(@NonNull Result<String> result) {
                        super.failed(result);
                        // Failures and errors both report false after the base handling.
                        view().onReportSuccess(false);
                    }

                    @Override
                    public void error(@Nullable Throwable e) {
                        super.error(e);
                        view().onReportSuccess(false);
                    }

                });
    }

}
