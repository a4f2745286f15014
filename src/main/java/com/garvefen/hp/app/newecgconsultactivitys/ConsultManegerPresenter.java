/*
 * Manages a consultation screen. It fetches paged consultation lists and unpaid-order lists
 * through ConsultModel, deletes selected consultations or orders, and reports the results to the
 * ConsultManegerView attached in the constructor. Each request goes through an ObserverHandler
 * whose success, failed and error callbacks choose which view method to call. First-page results
 * decide the empty state that onRecordEmpty receives: type 1 for consultStatus 0, type 3 for other
 * consult statuses, and type 2 for unpaid orders.
 */
package com.garvefen.hp.app.newecgconsultactivitys;

import com.garvefen.hp.R;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.OrderInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.ConsultModel;

import java.util.ArrayList;
import java.util.List;

public class ConsultManegerPresenter extends BasePresenter<ConsultManegerView> {


    private static final int PAGE_SIZE = 15;
    /**
     * Set from pageInfo.page of each successful consult-list response, not from the pages argument
     * the caller requested.
     */
    private int page;//页码
    /**
     * Holds the cutCheckId of the latest getConsultList call and is written before the request is
     * sent.
     */
    private String mCutCheckId;

    public ConsultManegerPresenter(ConsultManegerView view) {
        super();
        attach(view);
    }


    //获取咨询列表
    public void getConsultList(final String cutCheckId, final int pages, final int consultStatus, int recordType, String keyword
            , final List<ConsultInfo> consultBuffer) {
        this.mCutCheckId = cutCheckId;
        // The model takes recordType before consultStatus, which is the reverse of this method's
        // parameter order. consultBuffer is not sent with the request; it is only handed back to
        // the view on success.
        ConsultModel.getConsultList(cutCheckId, pages, recordType, consultStatus, keyword)
                .compose(this.<Result<Page<ConsultInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<Page<ConsultInfo>>>(this) {
                    @Override
                    public void success(Result<Page<ConsultInfo>> result) {
                        page = result.result.pageInfo.page;
                        // A first page with no items shows the empty state instead of calling
                        // onLoadConsultSuccess, while an empty later page still goes to
                        // onLoadConsultSuccess.
                        if (pages == 1 && result.result.dataList.size() <= 0) {
                            // For example, consultStatus 0 maps to empty type 1, and any other
                            // value, such as 2, maps to type 3.
                            if (consultStatus == 0) {
                                view().onRecordEmpty(true, 1);
                            } else {
                                view().onRecordEmpty(true, 3);
                            }
                        } else {
                            view().onLoadConsultSuccess(result.result, consultStatus, consultBuffer);
                        }
                    }

                    @Override
                    public void failed(Result<Page<ConsultInfo>> result) {
                        super.failed(result);
                        // If a body with a list came back, page 1 shows the empty state only when
                        // that list is empty; without one, any page-1 failure shows it. In both
                        // cases onLoadFailed follows for every page.
                        if (result.result != null && result.result.dataList != null) {
                            if (pages == 1 && result.result.dataList.size() <= 0) {
                                if (consultStatus == 0) {
                                    view().onRecordEmpty(true, 1);
                                } else {
                                    view().onRecordEmpty(true, 3);
                                }
                            }
                        } else {
                            if (pages == 1) {
                                if (consultStatus == 0) {
                                    view().onRecordEmpty(true, 1);
                                } else {
                                    view().onRecordEmpty(true, 3);
                                }
                            }

                        }
                        view().onLoadFailed(result.reason);
                    }

                    // Unlike failed, a thrown error on page 1 shows the error view rather than the
                    // empty state, and this override makes no view call for later pages.
                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        if (pages == 1) {//第一页加载失败，提示错误页面
                            view().onError();
                        }
                    }
                }.withLoading(false));
    }


    //获取未付款列表
    public void getNoPayConsultList(String startDate, String endDate, final int pages, int orderType) {
        // Unpaid orders use their own loading text from resources, whereas the other two requests
        // call withLoading(false).
        ConsultModel.getNoPayConsultList(startDate, endDate, pages, orderType)
                .compose(this.<Result<ArrayList<OrderInfo>>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<ArrayList<OrderInfo>>>(this) {
                    @Override
                    public void success(Result<ArrayList<OrderInfo>> result) {
                        // An empty first page shows empty type 2. Otherwise the requested page
                        // number and the list go to onLoadNoPayConsultSuccess.
                        if (pages == 1 && result.result.size() <= 0) {
                            view().onRecordEmpty(true, 2);
                        } else {
                            view().onLoadNoPayConsultSuccess(pages, result.result);
                        }
                    }

                    @Override
                    public void failed(Result<ArrayList<OrderInfo>> result) {
                        super.failed(result);
                        // Whether or not a body came back, a page-1 failure shows empty type 2,
                        // and onLoadFailed is then called for every page.
                        if (result.result != null) {
                            if (pages == 1) {
                                view().onRecordEmpty(true, 2);
                            }
                        } else {
                            if (pages == 1) {
                                view().onRecordEmpty(true, 2);
                            }
                        }
                        view().onLoadFailed(result.reason);
                    }

                    // A thrown error on page 1 also shows empty type 2 here, not the error view
                    // that getConsultList uses.
                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        if (pages == 1) {//第一页加载失败，显示空记录
                            view().onRecordEmpty(true, 2);
                        }
                    }
                }.withLoadingText(XJKApplication.getInstance().getString(R.string.loading_please_wait)));
    }


    public void delOrderOrConsult(final int consultStatus, final List<ConsultInfo> consultinfos, final List<OrderInfo> orderInfos) {
        String idsString;
        int type;
        // Statuses 1 and 3 delete consultations as type 1, and every other status, for example 2,
        // deletes orders as type 2. Only the chosen branch's list is joined into ids, but both
        // lists are passed back to onDelSuccess.
        if (consultStatus == 1 || consultStatus == 3) {
            idsString = getConsultIds(consultinfos);
            type = 1;
        } else {
            idsString = getOrderIds(orderInfos);
            type = 2;
        }
        ConsultModel.delOrderOrConsult(type, idsString)
                .compose(this.<Result<String>>applyDestroyEvent())
                .subscribe(new ObserverHandler<Result<String>>(this) {

                    @Override
                    public void success(Result<String> result) {
                        view().onDelSuccess(consultStatus, consultinfos, orderInfos);
                    }

                    @Override
                    public void failed(Result<String> result) {
                        super.failed(result);
                        view().ondelFailed(result.reason);
                    }
                }.withLoading(false));
    }

    //拼接咨询id
    private String getConsultIds(List<ConsultInfo> consultinfos) {
        // Joins counselId values with commas and no trailing comma, so ids 7, 9 and 12 give
        // "7,9,12"; an empty list appends nothing.
        StringBuilder idsBuffer = new StringBuilder();
        for (int i = 0; i < consultinfos.size(); i++) {
            if (i == consultinfos.size() - 1) {
                idsBuffer.append(consultinfos.get(i).counselId);
            } else {
                idsBuffer.append(consultinfos.get(i).counselId);
                idsBuffer.append(",");
            }
        }
        return idsBuffer.toString();
    }

    //拼接订单id
    private String getOrderIds(List<OrderInfo> orderInfos) {
        // Joins orderId values the same way as getConsultIds, so a single order gives just its id
        // with no comma.
        StringBuilder idsBuffer = new StringBuilder();
        for (int i = 0; i < orderInfos.size(); i++) {
            if (i == orderInfos.size() - 1) {
                idsBuffer.append(orderInfos.get(i).orderId);
            } else {
                idsBuffer.append(orderInfos.get(i).orderId);
                idsBuffer.append(",");
            }
        }
        return idsBuffer.toString();
    }

}
