/*
 * Shows one inspection item of a follow-up visit: its report photos appear as list header views,
 * followed by a trailing "add" slot, and the doctors' advice entries appear as list rows. Photos
 * picked through the hosting DataActivity are compressed, encrypted and uploaded on IO threads.
 * The returned file ids become ReportInfo entries that updateDatas sends with operation type 0;
 * deletions from a header's delete button send type 1. After an add, getData reloads the item from
 * the server. Every change ends in notifyHeader, which rebuilds all headers through HeaderManager
 * from minBean's report list.
 */
package com.garvefen.hp.app.followup.datafragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.garvefen.DataEncryptor.DataEncrypt;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.followup.DataActivity;
import com.garvefen.hp.app.record.ShowImageActivity;
import com.garvefen.hp.entity.AccessoryLocalInfo;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.request.UploadFileBean;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.ReportInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.RouterFileIdToLocalPath;
import com.garvefen.hp.utils.SecurityUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.SelectDialog;
import com.garvefen.hp.widget.WaittingDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Depends on the hosting activity being a DataActivity. onAttach stores it, and initData reads the
 * follow id, doctor id and inspection item from it while the view is created, so the fragment
 * cannot run under any other host.
 */
public class BloodBiochemicalFragment extends Fragment {
    public static final String TAG = "BloodBiochemicalFragment";
    private View view;
    /**
     * Set in onAttach and cleared in onDetach; async callbacks check it for null together with
     * isAdded() before touching views, so late responses after detach are dropped.
     */
    private DataActivity activity;
    private MyAdapter myAdapter;
    /**
     * Owns the header holders currently added to listView; notifyHeader removes them all and
     * recreates them, so its list always matches the headers on screen.
     */
    private HeaderManager headerManager;
    private WaittingDialog waittingDialog;
    private ListView listView;
    private LinearLayout llEmpty;
    /**
     * The inspection item being shown, taken from the activity; its report list drives the header
     * images and is replaced or edited in place after server updates.
     */
    private InspectionProjectBean minBean;
    /**
     * Shared with MyAdapter as its only data source; every replacement of its contents is followed
     * by notifyDataSetChanged on the main thread.
     */
    private final ArrayList<AdviceInfo> adviceInfo = new ArrayList<>();
    private LinearLayout mLlAddData;
    /**
     * Points at the "add photo" layout of the last header; assigned in HeaderManager.setViewData
     * and handed to the activity's showGuide in initData.
     */
    private View tagView;

    private String mFlowId;
    private String mDoctorId;
    /**
     * Reports produced by the current upload batch; cleared at the start of each batch and
     * appended from IO threads, hence the synchronized blocks around adds in uploadImgEx and
     * uploadFailedFile.
     */
    private final ArrayList<ReportInfo> mAddReports = new ArrayList<>();
    /**
     * Upload requests that failed in the current batch; uploadFailedFile retries them and removes
     * each one that succeeds, so it is empty once every photo is uploaded.
     */
    private final ArrayList<UploadFileBean> mUploadFailedFiles = new ArrayList<>();

    /**
     * Counts retry rounds in uploadFailedFile; it reaches at most 4 before the batch is abandoned,
     * and is reset to 0 on success or after giving up.
     */
    private int retryTime = 0;
    private String mAdjustStr;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_follow_bloodbioc, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        headerManager = new HeaderManager(getContext());
        llEmpty = (LinearLayout) view.findViewById(R.id.ll_empty);
        initView();
        initData();
        llEmpty.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException when the host is not a DataActivity.
        activity = (DataActivity) getActivity();
    }


    @Override
    public void onDetach() {
        // Cleared before super.onDetach so pending network callbacks see null and return early
        // instead of touching a detached fragment.
        activity = null;
        super.onDetach();
    }

    private void initView() {
        initDialog();
        myAdapter = new MyAdapter(getContext());
        listView.setAdapter(myAdapter);
        // The footer is added once here; header views are added and removed separately by
        // notifyHeader, so the footer always stays below the advice rows.
        listView.addFooterView(View.inflate(getContext(), R.layout.layout_no_data_more, null));
        // The advice query is delayed 500 ms and skipped if the fragment was detached or removed
        // in the meantime.
        listView.postDelayed(() -> {
            if (activity != null && isAdded()) {
                queryDetails();
            }
        }, 500);


    }

    private void initData() {
        // The follow and doctor ids are cached here because updateDatas sends them with every add
        // or delete request.
        mFlowId = activity.getFollowId();
        mDoctorId = activity.getmDoctorId();
        minBean = activity.getMinBean();
        notifyHeader();
        if (minBean.getInspectionReport() != null && minBean.getInspectionReport().size() > 0) {
            // Headers are one per report plus the add slot, so with 3 reports the add slot sits at
            // list position 3; scrolling to the report count brings the add slot into view.
            int last = minBean.getInspectionReport().size();
            // Posted so the scroll runs after the list has laid out the headers just built by
            // notifyHeader; the guide is shown 500 ms later, passing true because reports exist.
            listView.post(() -> {
                listView.smoothScrollToPosition(last);
                listView.postDelayed(() -> {
                    if (getActivity() != null) {
                        ((DataActivity) getActivity()).showGuide(tagView, true);
                    }
                }, 500);

            });
        } else {
            // With no reports there is nothing to scroll, so the guide is shown right after layout
            // with false.
            listView.post(() -> {
                ((DataActivity) getActivity()).showGuide(tagView, false);
            });
        }
    }

    /**
     * Loads the advice history for the visit plan at the activity's plant position, keyed by the
     * stored user id, follow id, that plan's post-operation time and doctor id, and replaces
     * adviceInfo on success.
     */
    private void queryDetails() {

        //获取咨询历史

        HttpEngine.api().queryCheckAdviceList(SharedUtils.getString("key_user_id"), activity.getFollowId(),
                activity.getDatas().get(activity.getPlantPosition()).getAfterOperationTime(), activity.getmDoctorId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<List<AdviceInfo>>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Result<List<AdviceInfo>> result) {
                        // The response can arrive after the user has left, so a detached fragment
                        // drops it.
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        // A failed or empty result keeps the previous advice list; the header is
                        // still rebuilt and the list redrawn.
                        if (result.isSuccess() && result.result != null) {
                            adviceInfo.clear();
                            adviceInfo.addAll(result.result);
                        }
                        notifyHeader();
                        myAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        // Only the wait dialog is dismissed on error; no message is shown and the
                        // advice list is unchanged.
                        dismissDialog();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    private void initDialog() {
        waittingDialog = new WaittingDialog(getContext(), getString(R.string.please_wait));
    }


    private void showDialog() {
        if (waittingDialog != null && !waittingDialog.isShowing())
            waittingDialog.show();
    }

    private void dismissDialog() {
        if (waittingDialog != null && waittingDialog.isShowing())
            waittingDialog.dismiss();
    }

    /**
     * Uploads the picked photos one after another on an IO thread with uploadExecute, then sends
     * all successful ones in a single add request through updateRecord.
     */
    public void uploadImg(ArrayList<String> photoList) {
        showDialog();
        // Cleared before the batch so only this batch's reports are sent by updateRecord.
        mAddReports.clear();
        List<Pair<String, String>> uploadPhotos = new ArrayList<>();
        for (String path : photoList) {
            Pair<String, String> pair = AccessoryLocalInfo.createFile(path);
            uploadPhotos.add(pair);
        }
        // Both subscribeOn and observeOn use the IO scheduler, so the compress, encrypt and
        // blocking upload steps in flatMap run off the main thread, one item at a time.
        Observable.fromIterable(uploadPhotos)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> pair) throws Exception {
                        // Keeps only pairs that have a local path and no file id yet; a pair
                        // already carrying an id, or one with no path, is skipped silently.
                        return pair.first != null && pair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(Pair<String, String> pair) throws Exception {
                        //上传
                        File compWebpFile = BitmapUtils.fileCompWebp(new File(pair.first));
                        // Runs on the compressed file's path, so the file that is hashed and
                        // uploaded below is the one after encryption.
                        DataEncrypt.encryptXJKPIC(compWebpFile.getPath());

                        UploadFileBean uploadFileBean = new UploadFileBean();
                        uploadFileBean.type = "xjkpic";
                        uploadFileBean.md5 = SecurityUtils.md5(compWebpFile);
                        uploadFileBean.filepath = compWebpFile.getPath();
                        uploadFileBean.name = compWebpFile.getName();

                        String fileID = null;
                        try {
                            // A blocking call on the IO thread; an IOException is logged and
                            // leaves fileID null, so this photo is reported as failed.
                            Call.Response<Result<String>> response = LoadModel.uploadExecute(uploadFileBean);
                            if (response.isSuccessful()) {
                                Result result = response.body();
                                if (result != null && result.isSuccess()) {
                                    XJKLog.i(TAG, (String) result.result);
                                    fileID = (String) result.result;
                                    // Maps the new file id to the original photo path so
                                    // setViewData can show the local image instead of downloading
                                    // it again.
                                    RouterFileIdToLocalPath.ROUTER.put((String) result.result, pair.first);

                                    ReportInfo reportInfo = new ReportInfo();
                                    reportInfo.setReportImageId(fileID);
                                    // The report time here is the device clock at upload, unlike
                                    // uploadImgEx, which uses the server's createTime.
                                    reportInfo.setReportTime(System.currentTimeMillis());
                                    reportInfo.setVpcInspectionId(minBean.getVpcInspectionId());
                                    reportInfo.setInspectionReportId(minBean.getInspectionProjectId());
                                    mAddReports.add(reportInfo);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Emits the local path with the file id, or null on failure, so onNext can
                        // tell the user which uploads failed.
                        return Observable.just(new Pair<>(pair.first, fileID));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<Pair<String, String>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Pair<String, String> pair) {
                        XJKLog.i(TAG, pair.toString());
                        // A toast appears for each failed photo, but the batch still completes and
                        // the successful ones are still submitted.
                        if (pair.second == null && isAdded()) {
                            ToastUtils.show(getActivity(), getString(R.string.upload_failed_please_check_network_and_retry));
                        }
                    }

                    @Override
                    public void onComplete() {
                        // The add request and redraw are skipped when the fragment is gone;
                        // uploaded files then remain in the routing map without a matching report.
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        //更新插入默认检查数据
                        updateRecord();

                        // The headers are rebuilt again later when updateDatas succeeds and
                        // getData reloads the item; this refresh only reflects the current
                        // minBean.
                        myAdapter.notifyDataSetChanged();
                        notifyHeader();
                        dismissDialog();
                    }
                });

    }

    /**
     * Variant of uploadImg that spaces photos 500 ms apart, uploads them in parallel with
     * commonUploadExecute, reads id and time from the server reply, and retries failures through
     * uploadFailedFile before submitting.
     */
    public void uploadImgEx(ArrayList<String> photoList) {
        showDialog();
        List<Pair<String, String>> uploadPhotos = new ArrayList<>();
        for (String path : photoList) {
            Pair<String, String> pair = AccessoryLocalInfo.createFile(path);
            uploadPhotos.add(pair);
        }
        // Both batch lists are cleared so the size check in onComplete and the retry rounds see
        // only this batch.
        mAddReports.clear();
        mUploadFailedFiles.clear();
        // zip pairs each photo with a 500 ms interval tick, so photo n is emitted about n×500 ms
        // after the first; zip completes when the photo list runs out, which stops the interval.
        Observable.zip(Observable.fromIterable(uploadPhotos),
                Observable.interval(500, TimeUnit.MILLISECONDS),
                new BiFunction<Pair<String, String>, Long, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> apply(Pair<String, String> pair, Long aLong) throws Exception {
                        return pair;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(new Predicate<Pair<String, String>>() {
                    @Override
                    public boolean test(Pair<String, String> pair) throws Exception {
                        // Same rule as uploadImg: only entries with a local path and no file id
                        // are uploaded. onComplete still compares against the full photo list
                        // size.
                        return pair.first != null && pair.second == null;
                    }
                })
                .flatMap(new Function<Pair<String, String>, ObservableSource<Pair<String, String>>>() {
                    @Override
                    public ObservableSource<Pair<String, String>> apply(final Pair<String, String> pair) throws Exception {
                        XJKLog.d(TAG, "currentSystemTimeMillis = " + System.currentTimeMillis());
                        // Each photo gets its own inner Observable subscribed on the IO pool, so
                        // uploads can overlap and finish out of order; that is why shared lists
                        // are only touched inside synchronized blocks.
                        return Observable.just(pair)
                                .subscribeOn(Schedulers.io())
                                .map(new Function<Pair<String, String>, Pair<String, String>>() {
                                    @Override
                                    public Pair<String, String> apply(Pair<String, String> pp) throws Exception {
                                        //上传
                                        File compWebpFile = BitmapUtils.fileCompWebp(new File(pair.first));
                                        DataEncrypt.encryptXJKPIC(compWebpFile.getPath());

                                        UploadFileBean uploadFileBean = new UploadFileBean();
                                        uploadFileBean.type = "xjkpic";
                                        uploadFileBean.deviceTypeVer = "";
                                        uploadFileBean.md5 = SecurityUtils.md5(compWebpFile);
                                        uploadFileBean.filepath = compWebpFile.getPath();
                                        uploadFileBean.name = compWebpFile.getName();
                                        uploadFileBean.isOwn = 0;
                                        uploadFileBean.isCompress = String.valueOf(0);
                                        uploadFileBean.dataRemark = "";

                                        String fileID = null;
                                        try {
                                            // The response body is parsed by Gson into untyped
                                            // maps, so each entry arrives as a LinkedTreeMap
                                            // rather than a bean.
                                            Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(uploadFileBean);
                                            if (response.isSuccessful()) {
                                                Result result = response.body();
                                                if (result != null && result.isSuccess()) {
                                                    XJKLog.i(TAG, "上传结果:" + result.result);
                                                    List<LinkedTreeMap> list = (List<LinkedTreeMap>) result.result;
                                                    // Only the first entry of the returned list is read;
                                                    // it must contain "id" and a numeric "createTime"
                                                    // string. An empty list or an unparsable time throws
                                                    // an exception other than IOException, which is not
                                                    // caught here.
                                                    fileID = (String) list.get(0).get("id");
                                                    long uploadTime = Long.parseLong((String) list.get(0).get("createTime"));
                                                    RouterFileIdToLocalPath.ROUTER.put(fileID, pair.first);

                                                    ReportInfo reportInfo = new ReportInfo();
                                                    reportInfo.setReportImageId(fileID);
                                                    reportInfo.setReportTime(uploadTime);
                                                    reportInfo.setVpcInspectionId(minBean.getVpcInspectionId());
                                                    reportInfo.setInspectionReportId(minBean.getInspectionProjectId());
                                                    // Lock on the list itself, matching the other
                                                    // writers in uploadFailedFile.
                                                    synchronized (mAddReports) {
                                                        mAddReports.add(reportInfo);
                                                    }
                                                } else {
                                                    // The upload request is kept, not the photo path, so
                                                    // a retry resends the same compressed and encrypted
                                                    // file without redoing those steps.
                                                    addFailedFile(uploadFileBean);
                                                    XJKLog.i(TAG, "上传结果: 上传失败");

                                                }
                                            } else {
                                                addFailedFile(uploadFileBean);
                                            }

                                        } catch (IOException e) {
                                            // Network errors are treated like server rejections:
                                            // the request is queued for retry and this photo's
                                            // file id stays null.
                                            addFailedFile(uploadFileBean);
                                            e.printStackTrace();
                                        }

                                        // Returns the path with a null file id on failure; onNext
                                        // only logs it, since failures are handled as a group in
                                        // onComplete.
                                        return new Pair<>(pair.first, fileID);
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<Pair<String, String>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(Pair<String, String> pair) {
                        XJKLog.i(TAG, pair.toString());
                        XJKLog.d(TAG, " pair.second = " + pair.second);
                    }

                    @Override
                    public void onComplete() {
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        // Submits only when every photo produced a report; for 3 photos with 2
                        // successes, 2 ≠ 3, so the batch goes to the retry path instead of a
                        // partial add.
                        if (mAddReports.size() == photoList.size()) {
                            //更新插入默认检查数据
                            updateRecord();
                            myAdapter.notifyDataSetChanged();
                            notifyHeader();
                            dismissDialog();
                        } else {
                            // The original photo count is passed on so each retry round can test
                            // for full success against the same target.
                            uploadFailedFile(photoList.size());
                        }
                    }
                });

    }


    /**
     * Re-uploads the requests left in mUploadFailedFiles and calls itself again from onComplete
     * until all photos have reports or four rounds have run.
     */
    private void uploadFailedFile(final int picSize) {

        // Incremented before the round runs: the first retry makes it 1, and the check in
        // onComplete allows rounds 1 to 4.
        retryTime++;
        XJKLog.d(TAG, "上传上一次上传失败图片 size = " + picSize);

        // A copy is iterated because successful uploads remove entries from mUploadFailedFiles
        // while this round is still emitting.
        ArrayList<UploadFileBean> list = new ArrayList<>();
        list.addAll(mUploadFailedFiles);

        // Uses the same 500 ms spacing and per-item IO subscription as uploadImgEx, so retries
        // also run in parallel.
        Observable.zip(Observable.fromIterable(list),
                Observable.interval(500, TimeUnit.MILLISECONDS),
                new BiFunction<UploadFileBean, Long, UploadFileBean>() {
                    @Override
                    public UploadFileBean apply(UploadFileBean uploadFileBean, Long aLong) throws Exception {
                        return uploadFileBean;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<UploadFileBean, ObservableSource<UploadFileBean>>() {
                    @Override
                    public ObservableSource<UploadFileBean> apply(final UploadFileBean bean) throws Exception {
                        XJKLog.d(TAG, "currentSystemTimeMillis = " + System.currentTimeMillis());
                        return Observable.just(bean)
                                .subscribeOn(Schedulers.io())
                                .map(new Function<UploadFileBean, UploadFileBean>() {
                                    @Override
                                    public UploadFileBean apply(UploadFileBean uploadFileBean) throws Exception {

                                        try {
                                            Call.Response<Result<List<Object>>> response = LoadModel.commonUploadExecute(uploadFileBean);
                                            if (response.isSuccessful()) {
                                                Result result = response.body();
                                                if (result != null && result.isSuccess()) {
                                                    XJKLog.i(TAG, "上传结果:" + result.result);
                                                    List<LinkedTreeMap> list = (List<LinkedTreeMap>) result.result;
                                                    String fileID = (String) list.get(0).get("id");
                                                    long uploadTime = Long.parseLong((String) list.get(0).get("createTime"));
                                                    // Maps the file id to the request's file path, the
                                                    // compressed and encrypted file, unlike the first
                                                    // attempt, which maps to the original photo path.
                                                    RouterFileIdToLocalPath.ROUTER.put(fileID, bean.filepath);

                                                    ReportInfo reportInfo = new ReportInfo();
                                                    reportInfo.setReportImageId(fileID);
                                                    reportInfo.setReportTime(uploadTime);
                                                    reportInfo.setVpcInspectionId(minBean.getVpcInspectionId());
                                                    reportInfo.setInspectionReportId(minBean.getInspectionProjectId());
                                                    synchronized (mAddReports) {
                                                        mAddReports.add(reportInfo);
                                                    }

                                                    synchronized (mUploadFailedFiles) {
                                                        // Removal only on success; a request that fails
                                                        // again stays in the list for the next round, and
                                                        // addFailedFile will not add it twice.
                                                        mUploadFailedFiles.remove(bean);
                                                    }
                                                } else {
                                                    // A response that is not successful at the HTTP
                                                    // level falls through without any call here, but its
                                                    // request was never removed, so it is still retried.
                                                    addFailedFile(bean);
                                                    XJKLog.i(TAG, "上传结果: 上传失败");
                                                }
                                            }

                                        } catch (IOException e) {
                                            addFailedFile(bean);
                                            e.printStackTrace();
                                        }

                                        // The request itself is emitted only for logging; success
                                        // is judged in onComplete from the size of mAddReports.
                                        return bean;
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<UploadFileBean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(UploadFileBean bean) {
                        XJKLog.d(TAG, " pair.second = " + bean.filepath);
                    }

                    @Override
                    public void onComplete() {
                        if (activity == null || !isAdded()) {
                            return;
                        }
                        // mAddReports keeps the first attempt's successes, so with 3 photos, 2 of
                        // which succeeded first, one successful retry brings the size to 3 and the
                        // batch is submitted.
                        if (mAddReports.size() == picSize) {
                            updateRecord();

                            myAdapter.notifyDataSetChanged();
                            notifyHeader();
                            dismissDialog();
                            retryTime = 0;
                        } else {
                            // Rounds 1 to 3 go on to another round; after round 4 the batch is
                            // dropped, and any reports already collected are not sent.
                            if (retryTime < 4) {
                                uploadFailedFile(picSize);
                            } else {
                                // Reset so the next batch starts counting from zero again.
                                retryTime = 0;
                                dismissDialog();
                                ToastUtils.show(getActivity(), getString(R.string.upload_failed_please_check_network_and_retry));
                            }

                        }
                    }
                });
    }

    private void addFailedFile(UploadFileBean bean) {
        synchronized (mUploadFailedFiles) {
            // Deduplication uses UploadFileBean.equals, so a request already queued is not added
            // again when a retry fails.
            if (!mUploadFailedFiles.contains(bean)) {
                mUploadFailedFiles.add(bean);
            }
        }
    }

    /**
     * 调用更新接口
     */
    private void updateRecord() {
        showDialog();
        // Sends the batch as operation type 0 (add) using the list itself, serialized to JSON when
        // the request is built.
        updateDatas(minBean.getType(), 0, mAddReports);
    }


    /**
     * 通知顶部图片的改变
     */
    private void notifyHeader() {

        // Every existing header is removed first, so calling this repeatedly never stacks
        // duplicate headers.
        for (HeaderManager.Holder holder1 : headerManager.getViews()) {
            listView.removeHeaderView(holder1.layout);
        }
        headerManager.clear();
        List datas = new ArrayList();
        if (minBean != null && minBean.getInspectionReport() != null) {
            datas.addAll(minBean.getInspectionReport());
        }
        // A blank ReportInfo is appended as the last header; setViewData turns it into the
        // add-photo slot instead of an image.
        datas.add(new ReportInfo());//最后一项做特殊处理
        for (int i = 0; i < datas.size(); i++) {
            // Each holder keeps its data object as its tag, which the delete dialog later passes
            // to removeImg.
            final HeaderManager.Holder holder = headerManager.create(datas.get(i));
            listView.addHeaderView(holder.layout);
            // The holder is stored on the button so the click handler can find the report even
            // though the listener is created inside the loop.
            holder.tvDelete.setTag(holder);
            // A nonzero delete flag from the activity disables the delete buttons, matching the
            // overdue toast shown by the add slot.
            if (activity.getDeleteFlag() != 0) {
                holder.tvDelete.setEnabled(false);
            }
            holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read from the view's tag at click time rather than captured, so the handler
                    // always uses the holder this button belongs to.
                    HeaderManager.Holder tagHolder = (HeaderManager.Holder) v.getTag();
                    CustomDialog customDialog = new CustomDialog(getContext());
                    customDialog.setContent(getString(R.string.is_del_pic)).
                            setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setSecondButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete is sent only after the user confirms the second button;
                            // cancel just closes the dialog.
                            removeImg((ReportInfo) tagHolder.tag);
                            dialog.cancel();
                        }
                    }).show();
                }
            });

        }
        // Must run after all create calls, because setViewData fills views by index from the same
        // report list plus the same trailing slot.
        headerManager.setViewData();
    }

    private void removeImg(ReportInfo tag) {
        // Only the ids needed to identify the image are sent; the report time and other fields are
        // left unset.
        ReportInfo reportInfo = new ReportInfo();
        reportInfo.setVpcInspectionId(minBean.getVpcInspectionId());
        reportInfo.setReportImageId(tag.getReportImageId());
        reportInfo.setInspectionReportId(tag.getInspectionReportId());

        List<ReportInfo> reportHistoryList = new ArrayList<>();
        reportHistoryList.add(reportInfo);
        updateDatas(minBean.getType(), 1, reportHistoryList);
    }


    /**
     * 编辑时的更新
     *
     * @param operationType 0  添加 1 删除
     */
    public void updateDatas(int type, final int operationType, final List<ReportInfo> reportHistoryList) {

        // The activity's loading view stays up until onNext, onError or onComplete dismisses it.
        activity.showLoading(getString(R.string.uploading));
        HttpEngine.api().updateFollowDetails(mFlowId, mDoctorId, minBean.getVpcInspectionId(), type, operationType, "",
                new Gson().toJson(reportHistoryList), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResourceObserver<Result<String>>() {
                    @Override
                    public void onNext(Result<String> result) {
                        activity.dismissLoading();
                        // A response the server marks as failed leaves minBean unchanged and only
                        // shows a toast.
                        if (!result.isSuccess()) {
                            ToastUtils.show(getActivity(), getString(R.string.operation_failed));
                            return;
                        }

                        if (operationType != 0) {
                            // Deletes are applied locally, removing the first report whose
                            // inspection report id equals the one sent, so no reload is needed.
                            for (ReportInfo report : minBean.getInspectionReport()) {
                                if (report.getInspectionReportId().equals(reportHistoryList.get(0).getInspectionReportId())) {
                                    minBean.getInspectionReport().remove(report);
                                    // The break is required: removing from the list while the
                                    // for-each continues would throw
                                    // ConcurrentModificationException on the next step.
                                    break;
                                }
                            }
                            notifyHeader();
                        } else {
                            // After an add the new reports' server data is not known locally, so
                            // the whole item is reloaded through getData.
                            getData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error shows the same failure toast as a rejected request, and
                        // minBean is not changed.
                        activity.dismissLoading();
                        ToastUtils.show(getActivity(), getString(R.string.operation_failed));
                    }

                    @Override
                    public void onComplete() {
                        activity.dismissLoading();
                    }
                });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void queryAdviceSuccess(List<AdviceInfo> list) {
        // Runs on the main thread when a List<AdviceInfo> is posted to EventBus while this object
        // is registered; a null list is ignored and the current list kept.
        if (list != null) {
            adviceInfo.clear();
            adviceInfo.addAll(list);
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the follow-up detail and copies the report list of the current item, found by the
     * activity's plant and tag positions, into minBean, then rebuilds the headers.
     */
    public void getData() {
        HttpEngine.api().queryFollowUpDetail(activity.getFollowId()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<FollowUpDetailInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Result<FollowUpDetailInfo> value) {
                        // A detached fragment, a failed response or an empty result leaves
                        // everything unchanged; errors are ignored altogether.
                        if (activity == null || !isAdded() || !value.isSuccess() || value.result == null) {
                            return;
                        }
                        // Relies on the server returning the plan and project lists in the same
                        // order the activity's positions were taken from.
                        minBean.setInspectionReport(value.result.getVisitPlanContent().get(activity.getPlantPosition()).
                                getInspectionProject().get(activity.getTagPosition()).getInspectionReport());
                        // The activity gets the whole project list of this plan, so other items'
                        // views can refresh from the same response.
                        activity.notifyInspectProject(value.result.getVisitPlanContent().get(activity.getPlantPosition()).getInspectionProject());
                        notifyHeader();

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Lists the doctors' advice entries below the photo headers; it reads adviceInfo directly, so
     * callers must call notifyDataSetChanged after changing that list.
     */
    public class MyAdapter extends BaseAdapter {

        private final Context context;

        @Override
        public int getCount() {
            return adviceInfo.size();
        }

        @Override
        public Object getItem(int i) {
            return adviceInfo.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AdviceInfo item = adviceInfo.get(i);
            // A new row is inflated on every call and the recycled view is ignored, so each row's
            // visibility settings start fresh.
            view = View.inflate(context, R.layout.item_follow_bb_comment, null);
            Holder holder = new Holder(view);
            view.setTag(holder);
            // The section title shows only above the first advice entry, so the entries appear as
            // one titled group.
            if(i == 0){
                holder.mViewHeard.setVisibility(View.VISIBLE);
            }else{
                holder.mViewHeard.setVisibility(View.GONE);
            }
            // The bottom view shows only on the last entry; with a single entry both the title and
            // the bottom view are shown.
            if(i == getCount() -1){
                holder.mViewBottom.setVisibility(View.VISIBLE);
            }else{
                holder.mViewBottom.setVisibility(View.GONE);
            }
            holder.tvName.setText(item.doctorName);
            holder.tvComment.setText(item.context);
            holder.tvDate.setText(item.adviceTime);
            // The same drawable is passed for the placeholder and the error image, so a doctor
            // without a usable photo shows the default head.
            BitmapUtils.loadXjkPic(item.doctorPhoto, context, holder.ivHead, R.drawable.man_img, R.drawable.man_img, 1, null);
            return view;
        }

        public class Holder {
            ImageView ivHead;
            TextView tvName;
            TextView tvDate;
            TextView tvComment;
            LinearLayout mViewHeard;
            View mViewBottom;

            /**
             * Looks up the row's widgets once and stores itself as the view's tag.
             */
            public Holder(View view) {

                ivHead = (ImageView) view.findViewById(R.id.iv_doctor_head);
                tvName = (TextView) view.findViewById(R.id.tv_doctor_name);
                tvDate = (TextView) view.findViewById(R.id.tv_advice_date);
                tvComment = (TextView) view.findViewById(R.id.tv_comment);

                mViewHeard = (LinearLayout) view.findViewById(R.id.ll_title);
                mViewBottom = view.findViewById(R.id.view_bottom);
                view.setTag(this);
            }
        }
    }

    /**
     * Creates and keeps the header holders in the order they are added to the list; setViewData
     * then fills them by that same index.
     */
    public class HeaderManager {


        /**
         * Index i here must match index i of the report list plus trailing slot in setViewData;
         * only create and clear change it.
         */
        private final ArrayList<Holder> views = new ArrayList<>();
        private final Context context;


        public HeaderManager(Context context) {
            this.context = context;
        }

        public void clear() {
            views.clear();
        }

        public void remove(Holder holder) {
            views.remove(holder);
        }


        public ArrayList<Holder> getViews() {
            return views;
        }

        /**
         * Each call inflates a fresh header layout, so the caller must also add holder.layout to
         * the list for it to appear.
         */
        public Holder create(Object tag) {
            View layout = View.inflate(context, R.layout.item_follow_bb_img, null);
            Holder holder = new Holder(layout, tag);
            views.add(holder);
            return holder;
        }

        /**
         * Fills every header: each report header gets its image, date and click handler, and the
         * final one becomes the add-photo slot.
         */
        public void setViewData() {
            final List<ReportInfo> datas = new ArrayList<>();
            if (minBean.getInspectionReport() != null) {
                datas.addAll(minBean.getInspectionReport());
            }
            // The same trailing blank entry as in notifyHeader, so the list lengths match and
            // views.get(i) stays in range.
            datas.add(new ReportInfo());
            DateUtils dateUtils = new DateUtils();
            for (int i = 0; i < datas.size(); i++) {
                final Holder holder = views.get(i);
                // Every entry but the last is a real report; the last is always the add slot.
                if (i < datas.size() - 1) {
                    holder.progressLoading.setVisibility(View.VISIBLE);
                    holder.mLlAddData.setVisibility(View.GONE);
                    // The date comes from the report time, which is the device time for uploadImg
                    // and the server's createTime for uploadImgEx.
                    holder.tvDate.setText(dateUtils.getTimeString(datas.get(i).getReportTime(), 2));
                    // Only the first header shows the project name, so when there are no reports
                    // the add slot carries it.
                    if (i == 0) {
                        holder.mLlViewHead.setVisibility(View.VISIBLE);
                        holder.mTvProjectName.setText(minBean.getInspectionProjectName());
                    } else {
                        holder.mLlViewHead.setVisibility(View.GONE);
                    }
                    holder.mViewBottom.setVisibility(View.GONE);
                    // The spinner is hidden whether the image loads or fails, so it never stays
                    // visible after a load attempt.
                    BitmapUtils.XjkPicLoad xjkPicLoad = new BitmapUtils.XjkPicLoad() {
                        @Override
                        public void onLoad(Bitmap bitmap) {
                            holder.progressLoading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFail() {
                            holder.progressLoading.setVisibility(View.GONE);
                        }
                    };
                    String fileId = datas.get(i).getReportImageId();
                    // A photo uploaded on this device is shown from the path recorded at upload;
                    // any other is fetched from the server's download URL for its file id.
                    String localPath = RouterFileIdToLocalPath.ROUTER.get(fileId);
                    if (localPath == null) {
                        BitmapUtils.loadXjkPic(HttpConfig.URL + "eventService/file/download?fileId=" + datas.get(i).getReportImageId(), getActivity(), holder.ivView,
                                0, R.drawable.visit_photo_bg, 0, xjkPicLoad);
                    } else {
                        BitmapUtils.loadXjkPic(localPath, getActivity(), holder.ivView,
                                0, R.drawable.visit_photo_bg, 0, xjkPicLoad);
                    }
                    // The position is stored on the view so the click handler reads it at click
                    // time, not from the loop variable.
                    holder.ivView.setTag(R.id.tag_bb, i);
                    final List<ReportInfo> finalDatas = datas;
                    holder.ivView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ShowImageActivity.class);
                            ArrayList<String> list = new ArrayList<>();
                            // The viewer gets download URLs only for reports that have an image
                            // id, even for photos that are available locally.
                            for (ReportInfo entityFile : finalDatas) {
                                if (!TextUtils.isEmpty(entityFile.getReportImageId()))
                                    list.add(HttpConfig.URL + "eventService/file/download?fileId=" + entityFile.getReportImageId());
                            }
                            intent.putExtra("image_list", list);
                            // The position counts all reports, so it points at the right image
                            // only when every report has an image id.
                            intent.putExtra("position", ((Integer) v.getTag(R.id.tag_bb)).intValue());
                            intent.putExtra("description", getString(R.string.atta));
                            BloodBiochemicalFragment.this.startActivity(intent);
                        }
                    });
                } else {
                    if (i == 0) {
                        holder.mLlViewHead.setVisibility(View.VISIBLE);
                        holder.mTvProjectName.setText(minBean.getInspectionProjectName());
                    } else {
                        holder.mLlViewHead.setVisibility(View.GONE);
                    }
                    holder.mViewBottom.setVisibility(View.VISIBLE);
                    holder.mLlAddData.setVisibility(View.VISIBLE);
                    holder.mLlAddData.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A nonzero delete flag means the visit is closed for edits: a toast
                            // is shown and no picker opens.
                            if (activity.getDeleteFlag() != 0) {
                                ToastUtils.show(getActivity(),getString(R.string.this_follow_is_overdue));
                            } else {
                                // Offers camera or album; the chosen index goes to the activity,
                                // whose result is expected to come back through the upload
                                // methods.
                                new SelectDialog(getContext(), 0).setButton(
                                        getString(R.string.take_photo),
                                        getString(R.string.album))
                                        .setButtonColor(0xFFC9DBED, 0xFFFFFFFF)
                                        .setOnSelectValueListener(new SelectDialog.OnSelectValueListener() {
                                            @Override
                                            public void selected(SelectDialog dialog, int which) {
                                                dialog.cancel();
                                                activity.take(which);
                                            }
                                        }).show();
                            }
                        }
                    });

                    // Reassigned on every rebuild so initData's guide points at the add slot
                    // currently on screen.
                    tagView = holder.mLlAddData;
                }
            }

        }

        /**
         * Compares tags by reference, not equals, and returns null if no holder was created with
         * that exact object.
         */
        public Holder findViewByTag(Object tag) {
            for (Holder holder : views) {
                if (holder.tag == tag)
                    return holder;
            }
            return null;
        }

        /**
         * Widgets of one header view, plus the data object it was created for.
         */
        public class Holder {
            public View layout;
            public ImageView ivView;
            public TextView tvDelete;
            public TextView tvDate;
            public ProgressBar progressLoading;
            /**
             * The report, or the trailing blank entry, this header shows; the delete dialog reads
             * it to build the delete request.
             */
            private Object tag;
            public LinearLayout mLlAddData;
            public LinearLayout mLlViewHead;
            public TextView mTvProjectName;
            public View mViewBottom;

            /**
             * The tag is set before the widgets are looked up, and the layout reference is what
             * notifyHeader later removes from the list.
             */
            public Holder(View layout, Object tag) {
                this.tag = tag;
                this.layout = layout;
                ivView = (ImageView) layout.findViewById(R.id.iv_view);
                tvDelete = (TextView) layout.findViewById(R.id.tv_delete);
                tvDate = (TextView) layout.findViewById(R.id.tv_date);
                progressLoading = (ProgressBar) layout.findViewById(R.id.progress_loading);
                mLlAddData = (LinearLayout) layout.findViewById(R.id.ll_add_pic);
                mLlViewHead = (LinearLayout) layout.findViewById(R.id.ll_title);
                mTvProjectName = (TextView) layout.findViewById(R.id.tv_project_name);
                mViewBottom = layout.findViewById(R.id.view_bottom);


            }
        }
    }


}
