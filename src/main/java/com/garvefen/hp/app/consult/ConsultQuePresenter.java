/*
 * Presents the consult-question screen: it uploads attached images, makes sure ECG attachments
 * have server ids, creates the consult order and fetches fees, symptom tags and order details.
 * Images go through uploadEx one index at a time, each step on an io thread, updating the shared
 * mList by path and recursing to the next index from onComplete. Order creation starts in
 * checkNeedFirstUploadEcg, whose UploadEcgRunnable fills noUpEcgMd5 and may park generatorOrder in
 * runnable; uploadEcgOverEvent drains that list from EventBus and runs the parked call when it
 * empties. The constructor registers with EventBus, so unregisterEventBus must be called to
 * release it.
 */
package com.garvefen.hp.app.consult;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.EcgUpdateOver;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.ConsultFileInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.FileFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.LocalMessageInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.OrderDetailInfo;
import com.garvefen.hp.http.bean.response.SymptomInfo;
import com.garvefen.hp.http.bean.response.UploadImageInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.ConsultModel;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.model.PayModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several methods cast view() to Activity and to ConsultQuestionsActivity to reach runOnUiThread
 * and its handler, so the attached view must be that activity.
 */
class ConsultQuePresenter extends BasePresenter<ConsultQuestionView> {
    /**
     * Image list shared with the caller: first is a local path or an "http" URL, second is the
     * upload result, null until an upload succeeds; uploadEx replaces entries in place.
     */
    private List<Pair<String, UploadImageInfo>> mList;
    /**
     * Message code posted to the activity's handler with an 8000 ms delay while ECG uploads are
     * pending, and removed once they all succeed.
     */
    public static int UPLOAD_FILE_TIMEOUT= 666;
    /**
     * MD5s of ECGs queued for upload before an order can be created; added on the
     * UploadEcgRunnable thread and removed on the EventBus background thread.
     */
    final List<String> noUpEcgMd5 = new ArrayList<>();
    /**
     * Deferred generatorOrder call set by UploadEcgRunnable and run once noUpEcgMd5 empties after
     * a successful upload event.
     */
    Runnable runnable = null;

    ConsultQuePresenter(ConsultQuestionView view, List<Pair<String, UploadImageInfo>> list) {
        attach(view);
        mList = list;
        // Registration lets uploadEcgOverEvent receive EcgUpdateOver events.
        EventBus.getDefault().register(this);
    }
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }



    /**
     * 上传图片
     */
    void uploadEx(int position) {
        // Disables the button for the whole chain; position must be a valid index of mList, and
        // each call handles one entry, then moves to position + 1 from onComplete.
        view().btnEnable(false);
        Observable.just(mList.get(position)).filter(new Predicate<Pair<String, UploadImageInfo>>() {
            @Override
            public boolean test(Pair<String, UploadImageInfo> pair) throws Exception {
                // An entry with no path or with an existing result is filtered out, so the stream
                // completes without onNext and onComplete still advances to the next index.
                if (pair.first != null && pair.second == null) {// 只上传还没有上传成功过的
                    return true;
                }
                return false;
            }
        }).flatMap(new Function<Pair<String, UploadImageInfo>, ObservableSource<Pair<String, UploadImageInfo>>>() {
            @Override
            public ObservableSource<Pair<String, UploadImageInfo>> apply(final Pair<String, UploadImageInfo> pair) throws Exception {
                return Observable.just(pair).observeOn(Schedulers.io()).map(new Function<Pair<String, UploadImageInfo>, Pair<String, UploadImageInfo>>() {
                    @Override
                    public Pair<String, UploadImageInfo> apply(Pair<String, UploadImageInfo> pair) throws Exception {
                        // The pair is returned with second still null, so onNext reports it to the
                        // view with success false.
                        if (pair.first.startsWith("http")) { // 已上传服务器，保持原样
                            return pair;
                        }
                        File file = new File(pair.first);
                        File tempFile = new File(FileUtils.getTempImageWebp());
                        UploadImageInfo info = null;
                        String id = null;
                        // Upload runs only when a fresh temp file could be created and the copy
                        // succeeded; otherwise info stays null and the entry counts as failed.
                        if (tempFile.createNewFile() && BitmapUtils.copyFile(file.getPath(), tempFile.getPath())) {
                            BitmapUtils.compressWebp(file, tempFile, 75);
                            DataEncrypt.encryptXJKPIC(tempFile.getPath());
                            UploadFileBean fileBean = new UploadFileBean();
                            fileBean.type = "xjkpic";//上传的用这个
                            fileBean.deviceTypeVer = "";
                            // The md5 is taken after the compress and encrypt steps, so it covers
                            // the file as it stands when uploaded.
                            fileBean.md5 = SecurityUtils.md5(tempFile);
                            fileBean.filepath = tempFile.getPath();
                            fileBean.name = tempFile.getName();
                            fileBean.isOwn = 0;
                            fileBean.isCompress = String.valueOf(0);
                            fileBean.dataRemark = "";
                            try {
                                // A blocking request, which runs here on the io thread; an
                                // IOException is only printed and leaves info null.
                                Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(fileBean);
                                if (response.isSuccessful()) {
                                    Result result = response.body();
                                    if (result != null && result.isSuccess()) {
                                        XJKLog.i(tag, "上传结果:" + result.result);
                                        List<Object> resultData = (List<Object>) result.result;
                                        // Gson parses untyped JSON objects into LinkedTreeMap and
                                        // numbers into Double, hence these casts; only the first
                                        // element of the result list is read.
                                        id = (String) ((LinkedTreeMap) resultData.get(0)).get("id");
                                        String smallUrl = (String) ((LinkedTreeMap) resultData.get(0)).get("smallUrl");
                                        double smallHeight = (double) ((LinkedTreeMap) resultData.get(0)).get("smallHeight");
                                        double smallWidth = (double) ((LinkedTreeMap) resultData.get(0)).get("smallWidth");
                                        // A response without an id yields no info, so the entry is
                                        // reported as failed even though the request succeeded.
                                        if (!TextUtils.isEmpty(id)) {
                                            info = new UploadImageInfo();
                                            info.id = id;
                                            info.smallUrl = smallUrl;
                                            info.smallHeight = smallHeight;
                                            info.smallWidth = smallWidth;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The temp file is deleted whether or not the upload worked; a failed
                        // delete is only logged.
                        if(!tempFile.delete()) XJKLog.i(tag, "上传文件删除失败 "+pair.first+" id="+id);
                        // Keeping the original path as first lets onNext find the matching mList
                        // entry.
                        return new Pair<>(pair.first, info);
                    }
                });
            }
        }).compose(applyDestroyEvent()).subscribe(new SampleObserver<Pair<String, UploadImageInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Runs for each index, while the loading dialog is dismissed only after the last
                // one.
                view().showLoading(XJKApplication.getInstance().getString(R.string.uploading_atta));
            }
            @Override
            public void onNext(Pair<String, UploadImageInfo> pair) {
                view().btnEnable(true);
                if (isAttach()) {
                    // Entries are matched by path and only the first match is replaced, so the
                    // index passed to onUpload is the list index of that match.
                    for (int i = 0; i < mList.size(); i++) {
                        if (mList.get(i).first.equals(pair.first)) {
                            mList.set(i, pair);
                            view().onUpload(i, pair.second != null);
                            break;
                        }
                    }
                }
            }
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                view().btnEnable(true);
                // Routing errors to onComplete keeps the chain going: a failed image still moves
                // on to the next index.
                onComplete();
            }
            @Override
            public void onComplete() {
                // With three images the calls run uploadEx(0), (1) and (2), and only index 2 ends
                // the chain with onUploadFinished.
                if (position == mList.size() - 1) {
                    if (isAttach()) {
                        view().btnEnable(true);
                        view().dismissLoading();
                        view().onUploadFinished();
                    }
                } else
                    uploadEx(position + 1);
            }
        });
    }

    /**
     * Returns the first stored ECGInfo row with this md5, or null when none exists; runs on
     * whichever thread calls it.
     */
    final ECGInfo queryDb(String md5) {
        List ecgInfoList = DataBaseHelper.getInstance().query(new QueryBuilder(ECGInfo.class).whereEquals("md5", md5));
        if (ecgInfoList.size() > 0) {
            return (ECGInfo) ecgInfoList.get(0);
        }
        return null;
    }

    /**
     * BACKGROUND delivery means this runs off the main thread, so every view call is posted with
     * runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void uploadEcgOverEvent(EcgUpdateOver ecgUpdateOver){
        ((Activity)(view())).runOnUiThread(() -> view().btnEnable(true));
        if (noUpEcgMd5.size()>0) {
            for (String ecgMd5 : noUpEcgMd5) {
                // Only a successful event for a pending md5 removes it; a failed one leaves it
                // pending, so the deferred order is not started from here.
                if (ecgMd5.equals(ecgUpdateOver.ecgInfo.md5) && ecgUpdateOver.isSuccess) {
                    noUpEcgMd5.remove(ecgMd5);
                    // With pending [A, B], success for A leaves [B]; success for B empties the
                    // list, cancels the timeout message and runs the deferred generatorOrder on
                    // the UI thread.
                    if (noUpEcgMd5.size() == 0 && runnable != null) {
                        ((Activity) (view())).runOnUiThread(() -> {
                            ((ConsultQuestionsActivity) view()).handler.removeMessages(UPLOAD_FILE_TIMEOUT);
                            view().dismissLoading();
                            runnable.run();
                        });
                    }
                    // 列表已修改，不能继续遍历
                    break;
                }
            }
        }
    }

    /**
     * Disables the button and hands all arguments to UploadEcgRunnable on a separate thread, which
     * either calls generatorOrder at once or defers it until the pending ECGs finish uploading.
     */
    void checkNeedFirstUploadEcg(final String docId, final String symptom, final String uid, final String userName,
                                 final String symptomId, final String question, final float originalCost, final float actualCost,
                                 final ArrayList<ConsultFileInfo> files, final String operateType, final String couponId, final
                                 String couponAmount, final String orderId, final String tid, final boolean isModify) {
        view().btnEnable(false);
        Thread thread = ThreadPoolUtils.getThread(new UploadEcgRunnable(this, files, docId, symptom, uid, userName, symptomId, question, originalCost, actualCost, operateType, couponId, couponAmount, orderId, tid, isModify));
        thread.start();
    }

    final void generatorOrder(final String docId, final String symptom, final String uid, final String userName,
                              final String symptomId, final String question, final float originalCost, final float
                                      actualCost,
                              final ArrayList<ConsultFileInfo> files, final String operateType, final String couponId,
                              final String couponAmount, final String orderId, final String tid, final boolean isModify) {
        ((Activity)view()).runOnUiThread(() -> view().btnEnable(false));
        try{
            // files is the caller's list and is changed in place; for [a without id, b], a is
            // removed at j 0, j drops to -1 and returns to 0, so b, now at index 0, is checked.
            for (int j = 0; j < files.size(); j++) {
                ConsultFileInfo consultFileInfo = files.get(j);
                // Unlike UploadEcgRunnable, this applies to every file with an empty fileId,
                // whatever its fileType, looking it up by ecgMd5.
                if (StringUtils.isEmpty(consultFileInfo.fileId)) {
                    ECGInfo ecgInfo = queryDb(consultFileInfo.ecgMd5);
                    consultFileInfo.fileId = ecgInfo != null ? ecgInfo.id : null;
                    if (StringUtils.isEmpty(consultFileInfo.fileId)) {
                        XJKLog.i(tag, "!!!!!!!!!!ecg 还是没有id!!!!!!!!!!");
                        files.remove(consultFileInfo);// 没有id的直接移除，不上传了
                        j--;
                    }
                }
            }
        }catch (Exception e) {
            ((Activity)view()).runOnUiThread(() -> view().btnEnable(true));
        }

        // The request is made even when the loop above threw, after the button has been
        // re-enabled.
        PayModel.generatorOrder(docId, symptom, uid, userName,
                symptomId, question, originalCost, actualCost,
                files, operateType, couponId, couponAmount, "", orderId, tid,
                isModify).compose(applyDestroyEvent()).subscribe(new ObserverHandler<Result<GeneratorOrderInfo>>(this) {
            @Override
            public void success(Result<GeneratorOrderInfo> o) {
                view().onGeneratorOrderSuccess(o.result);
                view().btnEnable(true);
            }

            @Override
            public void failed(Result<GeneratorOrderInfo> o) {
                view().btnEnable(true);
                // Result code 10191 shows the string resource you_have_unclose_consult; any other
                // failure shows the server's reason.
                if (o.code == 10191) {
                    view().onGeneratorOrderFailed(XJKApplication.getInstance().getString(R.string
                            .you_have_unclose_consult));
                } else {
                    view().onGeneratorOrderFailed(o.reason);
                }
            }

            @Override
            public void error(Throwable t) {
                super.error(t);
                view().btnEnable(true);
            }
        });
    }

    /**
     * voer receives true when the fee query succeeds and false on a failed result or an error.
     */
    public interface OnQueryFeeListener {
        void voer(boolean success);
    }

    /**
     * Reports to the listener first and then to the view; on a failed result the default
     * ObserverHandler handling runs only when a listener was given, so with a null listener a
     * failure is silent.
     */
    void queryConsultFileFee(final String ecg, final String symptomId, final String uploadfileNum, final OnQueryFeeListener onQueryFeeListener) {
        PayModel.queryConsultFileFee(ecg, symptomId, uploadfileNum).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<FileFeeInfo>>(this) {
                    @Override
                    public void success(Result<FileFeeInfo> o) {
                        if (onQueryFeeListener != null) onQueryFeeListener.voer(true);
                        view().onQueryFileFeeSuccess(ecg, o.result);
                    }

                    @Override
                    public void error(Throwable t) {
                        if (onQueryFeeListener != null) onQueryFeeListener.voer(false);
                        super.error(t);
                    }

                    @Override
                    public void failed(Result<FileFeeInfo> o) {
                        if (onQueryFeeListener != null) onQueryFeeListener.voer(false);
                        if (onQueryFeeListener != null) {
                            super.failed(o);
                        }
                    }
                });

    }

    /**
     * Only success is overridden; failures and errors are left to ObserverHandler's own handling.
     */
    void getSymptomTagInfo(String symptom_category) {
        ConsultModel.getPublicSymptomTag(symptom_category).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<SymptomInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<SymptomInfo>> o) {
                        view().onGetTagSuccess(o.result);
                    }
                });
    }

    public void queryOrderDetail(String orderId) {
        PayModel.queryOrderDetail(orderId).compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<OrderDetailInfo>>(this) {
                    @Override
                    public void success(Result<OrderDetailInfo> o) {
                        view().onQueryOrderdetailSuccess(o.result);
                    }
                });
    }

    /**
     * 为每张图片生成本地消息并保存到数据库
     * */
    public void getImgLocalMessageInfo(ArrayList<String> smallUrls, final String orderId) {
        // Each entry is a local image path; messages are built and stored on an io thread, and the
        // view is told once all paths are done.
        Observable.fromIterable(smallUrls).compose(applyDestroyEvent()).flatMap(new Function<String, ObservableSource<LocalMessageInfo>>() {
            @Override
            public ObservableSource<LocalMessageInfo> apply(String small_img_url) throws Exception {
                Bitmap bitmap =BitmapFactory.decodeFile(small_img_url);
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                int defaultHeight = 150;

                // Portrait images are capped at 150 high, landscape at 280 wide and squares at 150
                // a side, keeping the ratio by integer division: 600 wide by 300 high becomes 280
                // by 140, and 200 by 400 becomes 75 by 150. Smaller images keep their size.
                if (height > width && height > 150) {
                    width = (width * defaultHeight) / height;
                    height = 150;
                } else if (width > height && width > 280) {
                    height = (height * 280) / width;
                    width = 280;
                } else if (width == height && height > 150) {
                    height = defaultHeight;
                    width = defaultHeight;
                }
                NormalMessageInfo info = new NormalMessageInfo();
                info.type = "img";
                info.small_img_url = small_img_url;
                info.smallWidth = width;
                info.smallHeight = height;
                info.sender = 1;
                info.senderUserId = SharedUtils.getString("key_user_id");
                NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                params.fileId = small_img_url;
                info.params = params;
                LocalMessageInfo localMessageInfo =  getsendLocalMessageInfo(orderId, "app:msg", new Gson().toJson(info), small_img_url);
                return Observable.just(localMessageInfo);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new SampleObserver<LocalMessageInfo>() {
            // Items need no handling here because getsendLocalMessageInfo already inserted them.
            @Override
            public void onNext(LocalMessageInfo localMessageInfo) {

            }
            @Override
            public void onComplete() {
                // With no observeOn, this view call runs on the io thread.
                view().onSaveUploadFileSuccess();
            }
        });
    }

    /**
     * 创建一条本地消息（未发送、未同步、未上传）并存入数据库
     */
    public LocalMessageInfo getsendLocalMessageInfo(String consultId, String applicationKey, String content, String
            localPath) {
        // messageId is consultId followed by the millisecond time, so consult "abc" at time 1234
        // gives "abc1234"; all send, sync and upload flags start false and the row is inserted
        // before returning.
        long time = System.currentTimeMillis();
        LocalMessageInfo messageInfo = new LocalMessageInfo();
        messageInfo.consultId = consultId;
        messageInfo.isSendRYSuccess = false;
        messageInfo.isSyncServerSuccess = false;
        messageInfo.localPath = localPath;
        messageInfo.messageId = consultId + String.valueOf(time);
        messageInfo.sendTime = time;
        messageInfo.normalMessageInfo = content;
        messageInfo.type = applicationKey;
        messageInfo.isNeedSend = false;
        messageInfo.isUploadSuccess = false;
        DataBaseHelper.getInstance().insert(messageInfo);
        return messageInfo;
    }

}
