/*
 * Loads one follow-up plan's detail for a FollowUpDetailView and, separately, sends the plan's
 * unread-status update to the server. A null result is reported as deleted. Otherwise the title
 * and operation time go out first. Then the plan contents are rebuilt as a typed list through a
 * JSON round trip, ECG start times in type-1 inspection projects are moved forward two seconds,
 * and the list is passed to updateData. Both requests are composed with applyDestroyEvent.
 */
package com.garvefen.hp.app.followup.detail;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.followdetailinfo.EcgBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowUpDetailInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FollowUpDetailPresenter extends BasePresenter<FollowUpDetailView> {
    private DateUtils mDateUtils;


    public FollowUpDetailPresenter(FollowUpDetailView view) {
        mDateUtils = new DateUtils();
        // attach binds the view so that view() returns it in the callbacks below.
        attach(view);
    }

    public void getData(String visitPlantId) {
        HttpEngine.api().queryFollowUpDetail(visitPlantId)
        .compose(applyDestroyEvent())
        .subscribe(new ObserverHandler<Result<FollowUpDetailInfo>>(this) {
            @Override
            public void success(Result<FollowUpDetailInfo> result) {
                // A success with no payload is treated as a deleted plan, and nothing else is
                // updated.
                if (result.result == null) {
                    view().dataIsBeDelete();
                } else {
                    view().updateTitleAndDate(result.result.getPlanName(), result.result.getOperationTime(), result.result);
                    List<VisitPlanContentBean> plantContentBeanList = new ArrayList<VisitPlanContentBean>();
                    try {
                        // The raw visit plan content is serialized to JSON and each array element
                        // is parsed back into VisitPlanContentBean; if parsing stops with
                        // JSONException, the elements read before it are kept.
                        JSONArray jsonArray = new JSONArray(JsonUtils.toJson(result.result.getVisitPlanContent()));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jsonStr = jsonArray.get(i).toString();
                            VisitPlanContentBean bean = JsonUtils.fromJson(jsonStr, VisitPlanContentBean.class);
                            plantContentBeanList.add(bean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The typed list replaces the contents on the info object, which
                    // updateTitleAndDate has already received.
                    result.result.setVisitPlanContents(plantContentBeanList);
                    for (VisitPlanContentBean planBean : result.result.getVisitPlanContents()) {
                        List<InspectionProjectBean> projectBeans = planBean.getInspectionProject();
                        for (InspectionProjectBean minBean : projectBeans) {
                            // Only type 1 projects with a non-empty ECG list are changed.
                            if (minBean.getType() == 1) {
                                if (minBean.getEcg() != null && minBean.getEcg().size() != 0) {
                                    for (EcgBean ecgBean : minBean.getEcg()) {
                                        long time = DateUtils.parse_yyyyMMddHHmmss(ecgBean.startTime).getTime();
                                        // Each start time moves forward 2000 ms, so a start of
                                        // 10:15:59 becomes 10:16:01; the bean is rewritten in
                                        // place before the view gets it.
                                        ecgBean.startTime = DateUtils.format_yyyyMMddHHmmss(time+2000);
                                    }
                                }
                            }
                        }
                    }
                    view().updateData(result.result.getVisitPlanContents());
                }
            }

            @Override
            public void failed(Result<FollowUpDetailInfo> result) {
                super.failed(result);
            }

            @Override
            public void error(Throwable e) {

            }
        }.withLoadingText(XJKApplication.getInstance().getString(R.string.please_wait)));
    }


    /**
     * Sends status value 1 for the plan; a success needs no view update, while failures and errors
     * go to ObserverHandler through super.
     */
    public void updateFollowUnreadFlag(String visitPlantId) {
        HttpEngine.api().updateFollowUpUnreadStatus(1, visitPlantId)
                .compose(applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {
                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                    }

                    @Override
                    public void success(Result<String> result) {
                    }
                });
    }
}
