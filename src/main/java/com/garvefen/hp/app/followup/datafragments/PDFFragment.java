/*
 * Shows a follow-up's PDF reports and the doctors' advice in one list, with the data taken from
 * the hosting DataActivity. On view creation the adapter is installed first. Then the PDF list is
 * read from the activity's inspection project and an advice request is sent. Every reply, failure
 * or error rebuilds the shared datas list with PDFs first and advice after, so adapter positions
 * below mPdfs.size() are PDFs and the rest are advice. Tapping a PDF row fetches the file on a
 * worker thread unless it already exists at its local path, then opens a preview activity.
 */
package com.garvefen.hp.app.followup.datafragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.sharePdqPortraitPreviewActivity;
import com.garvefen.hp.app.followup.DataActivity;
import com.garvefen.hp.ble.FileUtils;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.FollowPDFInfo;
import com.garvefen.hp.http.bean.response.followdetailinfo.InspectionProjectBean;
import com.garvefen.hp.http.bean.response.followdetailinfo.VisitPlanContentBean;
import com.garvefen.hp.model.LoadModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.ThreadPoolUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 随访数据：PDF报告与医生建议的Fragment
 */

public class PDFFragment extends Fragment {

    private View view;
    private ListView mPdfListView;
    private MyAdapter adapter;
    private String mFlowId, mDoctorId;
    private InspectionProjectBean minBean;
    /**
     * Holds the last non-null advice list from a successful reply; the adapter reads datas
     * instead.
     */
    private List<AdviceInfo> adviceInfos = null;
    /**
     * PDF entries of the current inspection project; its size is the boundary the adapter uses
     * between the PDF section and the advice section.
     */
    private List<FollowPDFInfo> mPdfs = null;
    private PDFView pdfView;
    private LinearLayout llEmpty;
    /**
     * Backing list for MyAdapter; final so the adapter and the network callback share one
     * instance, which is cleared and refilled rather than replaced.
     */
    private final List<Object> datas = new ArrayList<>();
    /**
     * Host set in onAttach and cleared in onDetach; the advice callbacks check it for null to drop
     * replies that arrive after detach.
     */
    private DataActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pdf, container, false);
        mPdfListView = (ListView) view.findViewById(R.id.listView);
        llEmpty = (LinearLayout) view.findViewById(R.id.ll_empty);
        // The adapter must exist before initData starts the request, because the reply callback
        // calls notifyDataSetChanged on it.
        initView();
        initData();
        // The empty-state layout is hidden unconditionally, so with no PDFs and no advice only the
        // footer row shows.
        llEmpty.setVisibility(View.GONE);
        mPdfListView.setVisibility(View.VISIBLE);
        return view;
    }

    private void initView() {
        adapter = new MyAdapter(getActivity());
        mPdfListView.setAdapter(adapter);
        // Footer inflated with a null parent; it appears below the last data row.
        mPdfListView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_no_data_more,null));
    }

    private void initData() {
        // Relies on activity already being set by onAttach, which the fragment lifecycle runs
        // before onCreateView.
        mFlowId = activity.getFollowId();
        mDoctorId = activity.getmDoctorId();
        minBean = activity.getMinBean();
        // Until the advice reply or error arrives, datas stays empty, so no PDF row shows either.
        mPdfs = activity.getMinBean().getPdfUrl();
        //拿到数据请求网络
        queryAdvice();
    }

    private void queryAdvice() {
        // The request carries the stored user id, the follow id, the after-operation time of the
        // plan entry at the activity's selected position, and the doctor id; it runs on the io
        // scheduler and is delivered on the main thread, where the adapter may be touched.
        HttpEngine.api().queryCheckAdviceList(SharedUtils.getString("key_user_id"), activity.getFollowId(),
                activity.getDatas().get(activity.getPlantPosition()).getAfterOperationTime(), activity.getmDoctorId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ResourceObserver<Result<List<AdviceInfo>>>() {
                    @Override
                    public void onNext(Result<List<AdviceInfo>> adviceInfoResult) {
                        // Replies arriving after onDetach, or while the fragment is not added, are
                        // dropped.
                        if (activity==null||!isAdded()) return;
                        if (adviceInfoResult.isSuccess()) {
                            if (adviceInfoResult.result != null) {
                                adviceInfos = adviceInfoResult.result;
                                // Cleared before refilling so repeated replies do not duplicate
                                // rows; PDFs go first so the section boundary equals mPdfs.size().
                                // Example: 2 PDFs and 3 advice entries give 5 rows, PDFs at 0 and
                                // 1, advice at 2 to 4.
                                datas.clear();
                                datas.addAll(mPdfs);
                                datas.addAll(adviceInfoResult.result);
                                adapter.notifyDataSetChanged();
                            } else {
                                // A successful reply with no advice list still shows the PDFs
                                // alone.
                                datas.clear();
                                datas.addAll(mPdfs);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A failed result falls back to PDFs only, the same as onError.
                            datas.clear();
                            datas.addAll(mPdfs);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activity==null||!isAdded()) return;
                        // Network errors also show the PDFs without advice instead of leaving the
                        // list empty.
                        datas.clear();
                        datas.addAll(mPdfs);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DataActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (DataActivity) getActivity();
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so callbacks still in flight see null and return.
        activity = null;
        super.onDetach();
    }

    /**
     * Shows the host's loading indicator, then on a pool thread reuses absolutePath if the file
     * exists or fetches url into it; when a file is available it opens the preview activity with
     * request code 1 and the path under the pdf_path extra.
     */
    private void downLoadPdf(String url, String absolutePath) {
        ((DataActivity) getActivity()).showLoading();
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!new File(absolutePath).exists()) {
                    // Its boolean return alone decides whether the preview opens or the failure
                    // branch runs.
                    boolean result = LoadModel.downloadAsyn(url, absolutePath);
                    //dismiss progress
                    ((DataActivity) getActivity()).dismissLoading();
                    if (result) {
                        Intent mIntent = new Intent(getActivity(), sharePdqPortraitPreviewActivity.class);
                        mIntent.putExtra("pdf_path", absolutePath);
                        startActivityForResult(mIntent, 1);
                    } else {
                        //删除文件
                        if (new File(absolutePath).exists()) {
                            // Deleting a leftover file keeps the exists check above from treating
                            // a failed download as ready next time.
                            new File(absolutePath).delete();
                        }
                        ((DataActivity) getActivity()).toast("文件下载失败请重试");
                    }
                } else {
                    //dismiss progress
                    ((DataActivity) getActivity()).dismissLoading();
                    Intent mIntent = new Intent(getActivity(), sharePdqPortraitPreviewActivity.class);
                    mIntent.putExtra("pdf_path", absolutePath);
                    startActivityForResult(mIntent, 1);
                }
            }
        });
    }

    /**
     * Renders datas with one row layout that holds both a PDF box and an advice box; each row
     * shows one box and toggles the section titles and bottom views by position.
     */
    public class MyAdapter extends BaseAdapter {

        private final Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }


        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not used, so every
            // visibility flag is set explicitly below.
            View view = View.inflate(context, R.layout.list_item_follow_up_pdf, null);
            final Holder holder = new Holder(view);
            final Object bean = datas.get(position);
            if (bean instanceof FollowPDFInfo) {
                holder.llPdfTitle.setVisibility(View.GONE);
                // The PDF title appears only above the first row, and only when there are PDFs.
                if (mPdfs.size() > 0 && position == 0) {
                    holder.llPdfTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.llPdfTitle.setVisibility(View.GONE);
                }

                // The bottom view closes the PDF section on its last row, index mPdfs.size() - 1;
                // with 3 PDFs that is position 2.
                if (position == mPdfs.size() -1) {
                    holder.pdfBottomView.setVisibility(View.VISIBLE);
                } else {
                    holder.pdfBottomView.setVisibility(View.GONE);
                }
                holder.boxAdvice.setVisibility(View.GONE);
                holder.boxPdf.setVisibility(View.VISIBLE);
                final FollowPDFInfo followPDFInfo = (FollowPDFInfo) bean;
                holder.tvPdfStartTime.setText(getString(R.string.start_time_lable, DateUtils.getTimeString(followPDFInfo.getReportStartTime(), 1)));
                holder.tvPdfEndTime.setText(getString(R.string.end_time_lable, DateUtils.getTimeString(followPDFInfo.getReportEndTime(), 1)));
                holder.mClPdfContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local path comes from the report name via FileUtils; downLoadPdf
                        // skips the network when a file already exists there.
                        downLoadPdf(followPDFInfo.getReportUrl(), FileUtils.getPdfReportFilePath(followPDFInfo.getReportName()));
                    }
                });

            } else if (bean instanceof AdviceInfo) {
                // The first advice row sits right after the PDFs, at index mPdfs.size(); with no
                // PDFs that is 0.
                if (position == mPdfs.size()) {
                    holder.llAdviceTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.llAdviceTitle.setVisibility(View.GONE);
                }

                // Advice rows always follow the PDFs, so the last row of datas is the last advice
                // row.
                if (position  == datas.size() - 1) {
                    holder.adviceBottomView.setVisibility(View.VISIBLE);
                } else {
                    holder.adviceBottomView.setVisibility(View.GONE);
                }
                AdviceInfo adviceInfo = (AdviceInfo) bean;
                holder.boxAdvice.setVisibility(View.VISIBLE);
                holder.boxPdf.setVisibility(View.GONE);
                holder.tvDocName.setText(adviceInfo.doctorName);
                holder.tvComment.setText(adviceInfo.context);
                // man_img is passed for both fallback drawables of the doctor photo.
                BitmapUtils.loadXjkPic(adviceInfo.doctorPhoto, getActivity(), holder.docHead, R.drawable.man_img, R.drawable.man_img, 2, null);
            }
            return view;
        }

        /**
         * Looks up the views of both sections for a row, since getView decides which box is shown.
         */
        public class Holder {
            LinearLayout llPdfTitle;
            TextView tvPdfName;
            TextView tvPdfStartTime;
            TextView tvPdfEndTime;
            ConstraintLayout mClPdfContent;
            View pdfBottomView;
            View adviceBottomView;

            LinearLayout llAdviceTitle;
            ImageView docHead;
            TextView tvComment;
            TextView tvDocName;

            ConstraintLayout boxPdf;
            ConstraintLayout boxAdvice;


            public Holder(View view) {
                boxPdf = (ConstraintLayout) view.findViewById(R.id.box_pdf);
                llPdfTitle = (LinearLayout) view.findViewById(R.id.ll_pdf_title);
                tvPdfName = (TextView) view.findViewById(R.id.tv_pdf_name);
                tvPdfStartTime = (TextView) view.findViewById(R.id.tv_pdf_start_time);
                tvPdfEndTime = (TextView) view.findViewById(R.id.tv_pdf_end_time);
                pdfBottomView = view.findViewById(R.id.view_pdf_bottom);
                mClPdfContent = (ConstraintLayout) view.findViewById(R.id.cl_pdf_content);

                boxAdvice = (ConstraintLayout) view.findViewById(R.id.box_advice);
                llAdviceTitle = (LinearLayout)view.findViewById(R.id.ll_advice_title);
                docHead = (ImageView) view.findViewById(R.id.iv_doctor_head);
                tvDocName = (TextView) view.findViewById(R.id.tv_doctor_name);
                tvComment = (TextView) view.findViewById(R.id.tv_comment);
                adviceBottomView = view.findViewById(R.id.view_advice_bottom);
                // Stored as the row's tag, although getView builds a new Holder for every row.
                view.setTag(this);
            }
        }
    }
}
