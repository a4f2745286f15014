/*
 * Drives the PPG record list screen. It loads pages of records from the server, falls back to the
 * locally stored list when that request fails, and pushes each result to the attached view as a
 * fresh list, an appended page, an empty state or an end-of-data signal. A first-page request runs
 * a local load first, then re-enters refreshPpgList with page 0, which becomes page 1 for the
 * server call. Deleting a record calls the server first, then removes the matching database rows
 * and the record's files through the static deleteLocalFile. Every request is composed with
 * applyDestroyEvent before subscribing.
 */
package com.garvefen.hp.app.ppg;

import android.text.TextUtils;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.ble.TXJEvent;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.SensorFileInfo;
import com.garvefen.hp.exception.NeedReLoadingException;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.PPGModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.FileUtils;
import com.garvefen.hp.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class PPGRecordPresenter extends BasePresenter<PPGRecordView> {

    /**
     * Attaches the view at construction, since every callback below reports through view().
     */
    public PPGRecordPresenter(PPGRecordView view) {
        attach(view);
    }

    /**
     * Loads the local list for the stored user id but never uses the items; on success and on
     * error alike it goes on to the server request.
     */
    private void firstRefreshPpgListByLocal(int currentPage, int pageSize) {
        PPGModel.getLocalPpgList1(SharedUtils.getString("key_user_id"), currentPage)
                .compose(this.<List<PPGListItem>>applyDestroyEvent())
                .subscribe(new SampleObserver<List<PPGListItem>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<PPGListItem> ecgInfoList) {
                        // Passes page 0 rather than 1 so refreshPpgList does not route back here;
                        // it maps 0 to page 1.
                        refreshPpgList(0, pageSize);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                        // Same re-entry on error, so a failed local load still triggers the server
                        // request.
                        refreshPpgList(0, pageSize);
                    }
                });
    }

    /**
     * Example: page 1 runs firstRefreshPpgListByLocal, which calls back with 0, giving newPage 1
     * and a setNewData replace. Page 3 goes straight to the server, and its items are appended, or
     * showLoadCompleteAllData is called when the page is empty.
     */
    public void refreshPpgList(int currentPage, int pageSize) {
        if (currentPage == 1) {
            firstRefreshPpgListByLocal(currentPage, pageSize);
            return;
        }
        // 0 is the re-entry value from firstRefreshPpgListByLocal; treating it as 1 makes the
        // result replace the list instead of appending.
        currentPage = currentPage == 0 ? 1 : currentPage;
        // A final copy is needed because the anonymous functions below read the page.
        final int newPage = currentPage;
        String userId = SharedUtils.getString("key_user_id");
        PPGModel.getPpgList(newPage, pageSize)
                .compose(this.<List<PPGListItem>>applyDestroyEvent())
                .flatMap(new Function<List<PPGListItem>, ObservableSource<List<PPGListItem>>>() {
                    @Override
                    public ObservableSource<List<PPGListItem>> apply(List<PPGListItem> ecgInfoList) throws Exception {
                        // Passes the server list on unchanged.
                        return Observable.just(ecgInfoList);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<List<PPGListItem>>>() {
                    @Override
                    public ObservableSource<List<PPGListItem>> apply(Throwable e) throws Exception {
                        e.printStackTrace();
                        XJKLog.i("ECGRecordPresenter", "服务器返回ecg出错：" + e.getMessage());

                        // For this exception the view shows error dialog 10105 and the stream
                        // completes with no items, so onNext is not called and the current list is
                        // left as it is.
                        if (e instanceof NeedReLoadingException) {
                            view().showErrorDialog(10105);
                            return Observable.empty();
                        }
                        // fall back to the locally stored list when the server request fails
                        view().showNetRequestFail();
                        return PPGModel.getLocalPpgList1(userId, newPage);
                    }
                }).compose(this.<List<PPGListItem>>applyDestroyEvent())
                .subscribe(new SampleObserver<List<PPGListItem>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<PPGListItem> ecgInfoList) {
                        try {
                            // Page 1 replaces the whole list; a null or empty result shows the
                            // empty state instead.
                            if (newPage == 1) {
                                if (ecgInfoList != null && ecgInfoList.size() != 0) {
                                    view().setNewData(ecgInfoList, true);
                                } else {
                                    view().onEmpty();
                                }
                            } else {
                                // On later pages an empty result means there is no more data to
                                // load.
                                if (ecgInfoList.size() == 0) {
                                    XJKLog.e("ECGRecordPresenter", "list.size() == 0");
                                    view().showLoadCompleteAllData();
                                } else {
                                    view().addData(ecgInfoList);
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions from the view calls are logged and swallowed here rather
                            // than reaching onError.
                            Log.e(PPGRecordPresenter.this.tag, "getECGList setNewData " + e.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Scans the sessions in order and returns the first session's ECGInfo whose md5 is non-empty
     * and equal to md5. Sessions with a null ECGInfo are skipped, and null is returned when
     * nothing matches or the list is empty.
     */
    public ECGInfo findEcgByMd5(List<MySession> list, String md5) {
        for (int ii = 0; ii < list.size(); ii++) {
            ECGInfo temp = list.get(ii).t;
            if (temp != null && !TextUtils.isEmpty(temp.md5) && temp.md5.equals(md5)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Local cleanup only runs after the server reports success. On failure, the view receives the
     * server's reason and nothing local is removed.
     */
    public void deleteEcgList(String mUserId, String token, final ECGInfo item) {
        PPGModel.deleteEcgListInfo(mUserId, token)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> value) {
                        XJKLog.e("ecgDelete", value.toString());
                        XJKLog.e("ecgDelete", item.toString());

                        // Cascade delete of the record; a result of -1 is treated as a failure and
                        // triggers the md5 lookup below.
                        int affected = DataBaseHelper.getInstance().delete(item, DataBaseHelper.OperateType.Cascade, true);
                        XJKLog.i("ecgDelete", "删除数据库：" + affected);

                        if (affected == -1) {
                            XJKLog.i("ecgDelete", "数据库删除失败");
                            // Fallback lookup: every row with the same md5 and userId as the item
                            // is deleted one by one.
                            QueryBuilder<ECGInfo> queryBuilder = new QueryBuilder<>(ECGInfo.class)
                                    .whereEquals("md5", item.md5)
                                    .whereAppendAnd()
                                    .whereEquals("userId", item.userId);
                            List<ECGInfo> primaries = DataBaseHelper.getInstance().query(queryBuilder);
                            for (ECGInfo info : primaries) {
                                int affectedByMd5 = DataBaseHelper.getInstance().delete(info);
                                affectedByMd5 = DataBaseHelper.getInstance().delete(info);
                                XJKLog.i("ecgDelete", "再次通过MD5删除数据：" + affectedByMd5 + "   md5:" + info.md5 + "   id:" + info.eid);
                            }
                        }
                        // The view is told of success before the files are removed.
                        view().deleteSuccess();

                        deleteLocalFile(item);
                    }

                    @Override
                    public void failed(Result<String> value) {
                        XJKLog.i("ecgDelete", "删除ecg失败");
                        XJKLog.e("ecgDelete", value.toString());
                        view().deleteFailure(value.reason);
                    }
                });
    }

    /**
     * Removes everything tied to one record: the md5-named file and the .xjkpic image in the
     * sensor directory for its start time, the path, filterPath and ehrPath files, TXJEvent rows
     * for "txj" devices, SensorFileInfo rows with the same md5, and any sensor-directory file
     * whose name contains the record's base name.
     */
    public static void deleteLocalFile(final ECGInfo item) {

        // The sensor directory comes from startTime parsed as yyyyMMddHHmmss; the file is named by
        // the md5.
        File muilt = new File(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(item.startTime).getTime()) + File.separator
                + item.md5);
        muilt.delete();

        // Base name example: path "/a/b/rec01.dat" becomes "/a/b/rec01" and then "rec01". dataUrl
        // is used when path is empty. If no "." is found, or both values are null, the exception
        // is caught and filename stays "".
        String filename = "";
        try {
            String path = item.path;
            if (TextUtils.isEmpty(path)) {
                path = item.dataUrl;
            }
            filename = path.substring(0, path.lastIndexOf("."));
            filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
        } catch (Exception e) {
            XJKLog.i("deleteLocalFile", "upload:" + e.getLocalizedMessage());
        }
        // When no base name was found, this checks for a file named just ".xjkpic".
        File pic = new File(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(item.startTime).getTime()) + File.separator + filename + ".xjkpic");
        if (pic.exists()) {
            pic.delete();
        }

        if (!TextUtils.isEmpty(item.path)) {
            File original = new File(item.path);
            if (original.exists()) original.delete();
        }

        if (!TextUtils.isEmpty(item.filterPath)) {
            File filter = new File(item.filterPath);
            filter.delete();
        }

        if (!TextUtils.isEmpty(item.ehrPath)) {
            File ehr = new File(item.ehrPath);
            if (ehr.exists()) ehr.delete();
        }

        // For "txj" devices, event rows are matched on the logged-in user id from SharedUtils, not
        // on item.userId, and on txjEventTime formatted as yyyyMMddHHmmss.
        if(StringUtils.equals(item.deviceTypeVer, "txj")) {
            String time = DateUtils.format_yyyyMMddHHmmss(item.txjEventTime);
            QueryBuilder<TXJEvent> queryBuilder = new QueryBuilder<>(TXJEvent.class);
            queryBuilder.where("userId=? and eventTime=?", SharedUtils.getString("key_user_id"), time);
            List<TXJEvent> list = DataBaseHelper.getInstance().query(queryBuilder);
            if (list != null) {
                for (TXJEvent txjEvent : list) {
                    DataBaseHelper.getInstance().delete(txjEvent);
                    XJKLog.i("deleteLocalFile", "删除ECG时删除贴心集数据库条：" + time);
                }
            }
        }

        // SensorFileInfo rows are matched on md5 alone, whatever their user.
        QueryBuilder<SensorFileInfo> queryBuilder = new QueryBuilder<>(SensorFileInfo.class)
                .whereEquals("md5", item.md5);
        List<SensorFileInfo> primaries = DataBaseHelper.getInstance().query(queryBuilder);
        if (primaries != null && primaries.size() > 0) {
            for (SensorFileInfo info : primaries) {
                DataBaseHelper.getInstance().delete(info);
                XJKLog.i("deleteLocalFile", "删除ECG时删除原始数据库条：" + info.toString());
            }
        }

        // A final copy is needed because the anonymous FileFilter reads it.
        final String finalFilename = filename;
        File[] list = new File(FileUtils.getSensorPath(DateUtils.parse_yyyyMMddHHmmss(item.startTime).getTime())).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                // An empty base name matches nothing. Otherwise any name containing it matches, so
                // "rec01" also catches "rec011.dat".
                if (!finalFilename.isEmpty() && name.contains(finalFilename)){
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the directory is missing or cannot be read.
        if (list != null) {
            for (File file : list) {
                file.delete();
            }
        }

    }

    /**
     * Sends the AF confirmation and forwards the server's outcome, with its reason on failure, to
     * the view.
     */
    public void confirmAf(String userId, String token, String sign) {
        PPGModel.confirmAf(userId, token, sign)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void success(Result<String> value) {
                        view().confirmAfSuccess();
                    }

                    @Override
                    public void failed(Result<String> value) {
                        view().confirmAfFailure(value.reason);
                    }
                });
    }
}
