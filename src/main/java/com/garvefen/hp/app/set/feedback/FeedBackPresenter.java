/*
 * Uploads feedback attachments and then submits the feedback text together with the resulting file
 * ids. Both steps work on the list of (local path, file id) pairs shared with the activity, and
 * successful uploads replace entries in that list. Each pending image goes through the same steps:
 * it is copied into a temporary file, compressed to WebP at quality 70, encrypted in place,
 * uploaded with a synchronous call, and then the temporary file is deleted. The view is told about
 * each result through onUpload and about the end of the batch through onUploadFinished. After
 * that, the view decides whether to call feedback, which sends the text with the list of ids.
 */
package com.garvefen.hp.app.set.feedback;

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
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.SecurityUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FeedBackPresenter extends BasePresenter<FeedBackView> {
    /**
     * The same list instance the activity owns. Entries are replaced with set, not added or
     * removed, so indices seen by the view stay valid.
     */
    private List<Pair<String, String>> mList;

    FeedBackPresenter(FeedBackView view, List<Pair<String, String>> list) {
        attach(view);
        mList = list;
    }

    /**
     * Sequential variant of the attachment upload against LoadModel.uploadExecute, whose response
     * body carries the file id directly as its result string. No scheduler is applied in this
     * method, so the work runs wherever applyDestroyEvent and the subscription place it.
     */
    void upload() {
        Observable.fromIterable(mList)
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> pair) throws Exception {
                        // Skips pairs that already have an id, so repeated calls upload only the
                        // ones that failed before.
                        return pair.first != null && pair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(Pair<String, String> pair) throws Exception {
                        File file = new File(pair.first);
                        String fileId = null;
                        File tempFile = new File(FileUtils.getTempImageWebp());
                        // If the temporary file cannot be created or the copy fails, the upload is
                        // skipped and the pair comes back with a null id.
                        if (tempFile.createNewFile() && BitmapUtils.copyFile(file.getPath(), tempFile.getPath())) {
                            BitmapUtils.compressWebp(file,tempFile,70);
                            DataEncrypt.encryptXJKPIC(tempFile.getPath());
                            UploadFileBean uploadFileBean = new UploadFileBean();
                            uploadFileBean.type = "xjkpic";
                            // The MD5 is taken after encryption, so it describes the bytes
                            // actually uploaded.
                            uploadFileBean.md5 = SecurityUtils.md5(tempFile);
                            uploadFileBean.filepath = tempFile.getPath();
                            uploadFileBean.name = tempFile.getName();
                            try {
                                Call.Response<Result<String>> response = LoadModel.uploadExecute(uploadFileBean);
                                if (response.isSuccessful()) {
                                    Result<String> result = response.body();
                                    if (result != null && result.isSuccess()) {
                                        XJKLog.i(tag, result.result);
                                        fileId = result.result;
                                    }
                                }
                            } catch (IOException e) {
                                // An I/O failure leaves the id null rather than ending the stream,
                                // so the remaining files are still attempted and onComplete still
                                // runs.
                                e.printStackTrace();
                            }
                        }
                        // The temporary copy is deleted whether or not the upload succeeded. A
                        // failed delete is only logged.
                        if (!tempFile.delete()) {
                            XJKLog.i(tag, "上传文件删除失败 " + pair.first + " id=" + fileId);
                        }
                        // Emits the original path with either the new id or null. onNext uses the
                        // path to find which entry to replace.
                        return Observable.just(new Pair<>(pair.first, fileId));
                    }
                })
                .compose(this.<Pair<String, String>>applyDestroyEvent())
                .subscribe(new SampleObserver<Pair<String, String>>() {

                    @Override public void onSubscribe(Disposable d) {
                        view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta));
                    }

                    // Entries are matched by path, not by emission order. Because addPhoto keeps
                    // paths unique, the first match is the only one.
                    @Override public void onNext(Pair<String, String> pair) {
                        if (isAttach()) {
                            for (int i = 0; i < mList.size(); i++) {
                                if(mList.get(i).first.equals(pair.first)) {
                                    mList.set(i, pair);
                                    // Reports the index and whether an id was obtained.
                                    view().onUpload(i, pair.second != null);
                                    break;
                                }
                            }
                        }
                    }

                    // With nothing pending, for example an empty list or all ids already set, the
                    // filter emits nothing and this runs right away, so the view goes straight to
                    // its final check.
                    @Override public void onComplete() {
                        if (isAttach()) {
                            view().dismissLoading();
                            view().onUploadFinished();
                        }
                    }
                });
    }
    
    
    /**
     * The variant the activity calls. Each pending pair becomes its own Observable subscribed on
     * the io scheduler, so several files can be processed at once, and flatMap merges their
     * results in whatever order they finish.
     */
    void uploadEx(){
        Observable.fromIterable(mList)
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> pair) throws Exception {
                        return pair.first != null && pair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(final Pair<String, String> pair) throws Exception {
                        return Observable.just(pair)
                                .subscribeOn(Schedulers.io())
                                .map(new Function<Pair<String, String>, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(Pair<String, String> s) throws Exception {
                                        // Reads the captured pair rather than the parameter s;
                                        // both are the same element, because the inner Observable
                                        // is built from that pair.
                                        File file = new File(pair.first);
                                        String fileId = null;
                                        File tempFile = new File(FileUtils.getTempImageWebp());
                                        if (tempFile.createNewFile() && BitmapUtils.copyFile(file.getPath(), tempFile.getPath())) {
                                            BitmapUtils.compressWebp(file,tempFile,70);
                                            DataEncrypt.encryptXJKPIC(tempFile.getPath());
                                            UploadFileBean uploadFileBean = new UploadFileBean();
                                            uploadFileBean.type = "xjkpic";
                                            uploadFileBean.deviceTypeVer = "";
                                            uploadFileBean.md5 = SecurityUtils.md5(tempFile);
                                            uploadFileBean.filepath = tempFile.getPath();
                                            uploadFileBean.name = tempFile.getName();
                                            uploadFileBean.isOwn = 0;
                                            // The upload fields are filled with fixed values here:
                                            // empty strings, an ownership flag of 0 and a
                                            // compression flag of "0".
                                            uploadFileBean.isCompress = String.valueOf(0);//压缩默认用0
                                            uploadFileBean.dataRemark = "";
                                            try {
                                                Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(uploadFileBean);
                                                if (response.isSuccessful()) {
                                                    Result<List<Object>> result = response.body();
                                                    if (result != null && result.isSuccess()) {
                                                        XJKLog.i(tag, "上传结果:" + result.result);
                                                        // The common upload endpoint returns a list whose
                                                        // items Gson has parsed as LinkedTreeMap objects.
                                                        // The id is read from the "id" key of the first
                                                        // item.
                                                        LinkedTreeMap map = (LinkedTreeMap) result.result.get(0);//取第一个即可
                                                        fileId = (String) map.get("id");
                                                    }
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Same cleanup as in upload: the temporary WebP is removed
                                        // regardless of the outcome.
                                        if (!tempFile.delete()) {
                                            XJKLog.i(tag, "上传文件删除失败 " + pair.first + " id=" + fileId);
                                        }
                                        return new Pair<>(pair.first, fileId);
                                    }
                                });
                    }
                })
                .compose(this.<Pair<String, String>>applyDestroyEvent())
                .subscribe(new SampleObserver<Pair<String, String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The loading indicator is shown as soon as the subscription starts and is
                        // dismissed only in onComplete.
                        view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta));
                    }

                    @Override
                    public void onNext(Pair<String, String> pair) {
                        // Results arriving after the view has detached are dropped, so the list is
                        // not updated and the view is not called.
                        if (isAttach()) {
                            for (int i = 0; i < mList.size(); i++) {
                                if(mList.get(i).first.equals(pair.first)) {
                                    mList.set(i, pair);
                                    view().onUpload(i, pair.second != null);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        // The view hears onUploadFinished only after every pending file has
                        // emitted, since merge completes only when all inner sources have
                        // completed.
                        if (isAttach()) {
                            view().dismissLoading();
                            view().onUploadFinished();
                        }
                    }
                });
    }

    /**
     * Sends the text with every id from the shared list, in list order. The list is read when the
     * stream is subscribed, after the activity has checked that no id is null.
     */
    void feedback(final String suggestion) {
        Observable.just(mList)
                .flatMap(new Function<List<Pair<String, String>>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(List<Pair<String, String>> pairs) throws Exception {
                        List<String> fileId = new ArrayList<>();
                        for (Pair<String, String> pair : pairs) {
                            // Collects the second value of each pair. With two attachments, for
                            // example, JsonUtils.toJson receives a two-element list of id strings;
                            // with none, it receives an empty list.
                            fileId.add(pair.second);
                        }
                        return Observable.just(JsonUtils.toJson(fileId));
                    }
                })
                .flatMap(new Function<String, ObservableSource<Result<String>>>() {
                    @Override
                    public ObservableSource<Result<String>> apply(String s) throws Exception {
                        // The serialised id list is passed as a single string next to the user's
                        // text.
                        return UserModel.feedBack(suggestion, s);
                    }
                })
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    // ObserverHandler calls success only for a result it accepts. The view then
                    // thanks the user and closes the screen.
                    @Override public void success(Result<String> result) {
                        view().onFeedBackSuccess();
                    }
                });
    }
}
