/*
 * Loads the doctor lists for MyDoctorView from MedicalModel and turns each loosely typed response
 * into DocInfo rows. Gson leaves the list entries as LinkedTreeMap, so each doctor and its
 * dcCounselFee items are copied field by field; numbers arrive as Double, and fees are read as
 * strings and parsed. getMyDoctor picks the view callback from the requested page index,
 * getRecomedDocs reports recommended doctors, and queryUnFinishConsult returns a count together
 * with the doctor it was asked about. Each request is composed with applyDestroyEvent and a
 * handler bound to this presenter.
 */
package com.garvefen.hp.app.medical;

import com.google.gson.internal.LinkedTreeMap;
import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.DocConsultFee;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.MedicalModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的医生界面
 */
class MyDoctorPresenter extends BasePresenter<MyDoctorView> {

    private List<DocInfo> mList;
    /**
     * Page size used only by load; getMyDoctor takes its size from the caller.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Page number from the latest getMyDoctor response; load asks for the one after it.
     */
    private int page;

    /**
     * Attaches the view first, so view() in the callbacks below refers to it.
     */
    MyDoctorPresenter(MyDoctorView myDoctorView, List<DocInfo> doctors) {
        attach(myDoctorView);
        mList = doctors;
    }

    /**
     * startIndex is the 1-based page number; relatedUserId may be null and is handed to
     * MedicalModel as given.
     */
    void getMyDoctor(final int startIndex, int pageSize, String relatedUserId) {
        MedicalModel.getMyDoctor(startIndex, pageSize,relatedUserId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<Object>>>(this) {
                    @Override
                    public void success(Result<Page<Object>> pageResult) {

                        try {
                            // Stored before any branch, so load follows on from this page even
                            // when the first page is empty.
                            page=  pageResult.result.pageInfo.page;
                            // An empty first page means no doctors at all, while an empty later
                            // page falls through and is delivered as an empty list. A null
                            // dataList throws here and lands in the catch, which also reports the
                            // list as empty.
                            if (startIndex == 1&&pageResult.result.dataList.size()<=0) {
                                view().onGetDoctorEmpty(0);
                            }else {
                                ArrayList<Object> origList =  pageResult.result.dataList;
                                ArrayList<DocInfo> list = new ArrayList<>();
                                if(origList !=null && origList.size()> 0){
                                    for (int i = 0; i< origList.size(); i++){
                                        // Each entry is keyed by the server's field names; the
                                        // work key fills hospital and introduction fills
                                        // selfIntro.
                                        LinkedTreeMap object = (LinkedTreeMap) origList.get(i);
                                        DocInfo docInfo = new DocInfo();
                                        docInfo.docId = (String) object.get("doctorId");
                                        docInfo.name = (String) object.get("doctorName");
                                        // JSON numbers come out as Double, so they are cast and
                                        // truncated, for example 1.0 gives 1. A missing key throws
                                        // NullPointerException, and the catch then ends the whole
                                        // page.
                                        docInfo.sex = ((Double)object.get("sex")).intValue();
                                        docInfo.age = ((Double)object.get("age")).intValue();
                                        docInfo.profession = (String) object.get("profession");
                                        docInfo.selfIntro = (String) object.get("introduction");
                                        docInfo.department = (String) object.get("department");
                                        docInfo.hospital = (String) object.get("work");
                                        docInfo.photo = (String) object.get("photo");

                                        // Fees arrive as strings, so "12.5" parses to 12.5f. Null
                                        // or non-numeric text throws, and the catch reports the
                                        // list as empty.
                                        docInfo.counselFee = Float.parseFloat((String) object.get("counselFee"));
                                        docInfo.teamCounselFee = Float.parseFloat((String) object.get("teamCounselFee"));
                                        docInfo.tid = (String) object.get("tid");
                                        ArrayList<DocConsultFee> docFees = new ArrayList<DocConsultFee>();
                                        // Optional fee breakdown; when it is null or empty,
                                        // dcCounselFee is set to an empty list rather than null.
                                        List<LinkedTreeMap> listItems = (List<LinkedTreeMap>) object.get("dcCounselFee");
                                        if(listItems !=null && listItems.size() > 0){
                                            for (int j = 0; j < listItems.size(); j++){
                                                DocConsultFee docConsultFee = new DocConsultFee();
                                                LinkedTreeMap objectItem = listItems.get(j);
                                                docConsultFee.id = (String) objectItem.get("id");
                                                docConsultFee.dcId = (String) objectItem.get("dcId");
                                                // fileType and fileCount are also sent as strings
                                                // and parsed, with the same failure path as the fees
                                                // above.
                                                docConsultFee.fileType = Integer.parseInt((String)objectItem.get("fileType"));
                                                docConsultFee.fileCount = Integer.parseInt((String)objectItem.get("fileCount"));
                                                docConsultFee.fileAddFee = Float.parseFloat((String) objectItem.get("fileAddFee"));
                                                docConsultFee.fileName = (String) objectItem.get("fileName");
                                                docFees.add(docConsultFee);
                                            }
                                        }
                                        docInfo.dcCounselFee = docFees;
                                        list.add(docInfo);
                                    }
                                }
                                // Rebuilds a typed Result around the converted rows, keeping
                                // pageInfo, reason and code from the server response.
                                Result<Page<DocInfo>> newResult = new Result<Page<DocInfo>>();
                                Page<DocInfo> newPage = new Page<DocInfo>();
                                newPage.pageInfo = pageResult.result.pageInfo;
                                newPage.dataList = list;
                                newResult.result = newPage;
                                newResult.reason =pageResult.reason;
                                newResult.code = pageResult.code;
                                // Routing by page index against pageInfo.pages: with pages equal
                                // to 3, page 1 goes to onSuccess, page 2 to onLoadMoreData, and
                                // page 3 or any later page to onLoadAllMoreData.
                                if (startIndex == 1) {
                                    view().onSuccess(newResult);
                                } else if (startIndex > 1 && startIndex < pageResult.result.pageInfo.pages) {
                                    view().onLoadMoreData(newResult);
                                } else {
                                    view().onLoadAllMoreData(newResult);
                                }
                            }
                        } catch (Exception exception) {
                            // Any conversion or callback failure is shown as the empty state for
                            // this list, whatever page was asked for; the check skips the call
                            // when view() returns null.
                            if (view() != null) {
                                view().onGetDoctorEmpty(0);
                            }
                            exception.printStackTrace();
                            XJKLog.i(tag, "获取我的医生信息异常" + exception.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void failed(Result<Page<Object>> consultResult) {
                        super.failed(consultResult);
                        // Only an empty first page reaches the view, as the empty state; other
                        // failures go no further than the base handler.
                        if (consultResult != null && consultResult.result != null && consultResult.result.dataList != null) {
                            if (startIndex == 1&&consultResult.result.dataList.size()<=0) {
                                view().onGetDoctorEmpty(0);
                            }
                        }
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // Only page 1 errors reach the view, which then hides its dialog and stops
                        // the animations; errors on later pages go no further than the base
                        // handler.
                        if (startIndex == 1) {
                            view().onError();
                        }
                    }
                }
                        .withLoading(false)
                );
    }

    /**
     * Requests the page after the stored page, with an empty related-user id; both failures and
     * errors reach the view as onLoadError.
     */
    void load() {
        MedicalModel.getMyDoctor(page + 1, PAGE_SIZE,"")
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<Object>>>(this) {
                    @Override
                    public void failed(Result<Page<Object>> consultResult) {
                        super.failed(consultResult);
                        view().onLoadError();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        view().onLoadError();
                    }

                    @Override
                    public void success(Result<Page<Object>> consultResult) {
                    }
                }
                        .withLoading(false)
                );
    }

    /**
     * 获取推荐的医生
     */
    void getRecomedDocs(final int startIndex, int pageSize) {
        MedicalModel.getRecomedDocs( startIndex, pageSize)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<Object>>>(this) {
                    @Override
                    public void success(Result<Page<Object>> pageResult) {

                        try {
                            if (startIndex == 1&&pageResult.result.dataList.size()<=0) {
                                view().onGetDoctorEmpty(1);
                            }else {
                                ArrayList<Object> origList =  pageResult.result.dataList;
                                ArrayList<DocInfo> list = new ArrayList<>();
                                if(origList !=null && origList.size()> 0){
                                    for (int i = 0; i< origList.size(); i++){
                                        LinkedTreeMap object = (LinkedTreeMap) origList.get(i);
                                        DocInfo docInfo = new DocInfo();
                                        docInfo.docId = (String) object.get("doctorId");
                                        docInfo.name = (String) object.get("doctorName");
                                        docInfo.sex = ((Double)object.get("sex")).intValue();
                                        docInfo.age = ((Double)object.get("age")).intValue();
                                        docInfo.profession = (String) object.get("profession");
                                        docInfo.selfIntro = (String) object.get("introduction");
                                        docInfo.department = (String) object.get("department");
                                        docInfo.hospital = (String) object.get("work");
                                        docInfo.photo = (String) object.get("photo");

                                        docInfo.counselFee = Float.parseFloat((String) object.get("counselFee"));
                                        docInfo.teamCounselFee = Float.parseFloat((String) object.get("teamCounselFee"));
                                        docInfo.tid = (String) object.get("tid");
                                        ArrayList<DocConsultFee> docFees = new ArrayList<DocConsultFee>();
                                        List<LinkedTreeMap> listItems = (List<LinkedTreeMap>) object.get("dcCounselFee");
                                        if(listItems !=null && listItems.size() > 0){
                                            for (int j = 0; j < listItems.size(); j++){
                                                DocConsultFee docConsultFee = new DocConsultFee();
                                                LinkedTreeMap objectItem = listItems.get(j);
                                                docConsultFee.id = (String) objectItem.get("id");
                                                docConsultFee.dcId = (String) objectItem.get("dcId");
                                                docConsultFee.fileType = Integer.parseInt((String)objectItem.get("fileType"));
                                                docConsultFee.fileCount = Integer.parseInt((String)objectItem.get("fileCount"));
                                                docConsultFee.fileAddFee = Float.parseFloat((String) objectItem.get("fileAddFee"));
                                                docConsultFee.fileName = (String) objectItem.get("fileName");
                                                docFees.add(docConsultFee);
                                            }
                                        }
                                        docInfo.dcCounselFee = docFees;
                                        list.add(docInfo);
                                    }
                                }
                                Result<Page<DocInfo>> newResult = new Result<Page<DocInfo>>();
                                Page<DocInfo> newPage = new Page<DocInfo>();
                                newPage.pageInfo = pageResult.result.pageInfo;
                                newPage.dataList = list;
                                newResult.result = newPage;
                                newResult.reason =pageResult.reason;
                                newResult.code = pageResult.code;
                                view().onGetComendDocSuccess(newResult.result);
                            }
                        } catch (Exception exception) {
                            if (view() != null) {
                                view().onGetDoctorEmpty(1);
                            }
                            exception.printStackTrace();
                            XJKLog.i(tag, "获取推荐的医生信息异常" + exception.getLocalizedMessage());
                        }
                    }
                    @Override
                    public void failed(Result<Page<Object>> consultResult) {
                        super.failed(consultResult);
                        // Hands the server's reason text to the view.
                        view().onGetCommendDocFail(consultResult.reason);
                    }
                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        // Transport errors get a fixed localized network message instead of a
                        // server reason.
                        view().onGetCommendDocFail( XJKApplication.getInstance().getString(R.string.network_error_please_check));
                    }
                }
                        .withLoading(false)
                );
    }



    /**
     * 查询该医生还没完成的咨询数
     * @param doctorId 医生的id
     */
    public void queryUnFinishConsult(String doctorId, DocInfo docInfo, boolean isConsultTeam) {
        MedicalModel.queryUnFinishConsult(doctorId).
                compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Integer>>(this) {
                    @Override
                    public void success(Result<Integer> result) {
                        view().onQueryUnFinishConsultSuccess(result.result,docInfo,isConsultTeam);
                    }
                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                    }
                });
    }



}
