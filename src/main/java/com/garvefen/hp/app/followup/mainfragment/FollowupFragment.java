/*
 * Shows the current user's follow-up list in a pull-to-refresh list, fifteen items per page. A
 * refresh always reloads page 1 and replaces the adapter data, and load-more fetches the next page
 * and appends it. A page shorter than PAGE_SIZE marks the end and reveals the "no more" footer.
 * EventBus delete events remove a matching entry from the list, and every resume after the first
 * triggers a new refresh. List requests live in a shared CompositeDisposable that is cleared when
 * the view is destroyed.
 */
package com.garvefen.hp.app.followup.mainfragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.followup.FollowBeDeleteEvent;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.FollowListInfo;
import com.garvefen.hp.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowupFragment extends Fragment implements OnRefreshListener, OnLoadMoreListener {
    /**
     * Page size sent with each list request; a response with fewer items than this is treated as
     * the last page.
     */
    private static final int PAGE_SIZE = 15;
    TextView tvTip;
    RelativeLayout rlEmpty;

    private FollowMainFollowAdapter adapter;
    ListView listView;

    /**
     * 0 means no refresh has set paging up yet, so onLoadMore refuses to run; onRefresh resets it
     * to 1 and each successful load-more advances it by one.
     */
    private int nowPage = 0;

    SmartRefreshLayout springView;
    View noMoreDataView;//没有更多的view
    LinearLayout llFooterBox;
    /**
     * Set when a page comes back short and cleared by onRefresh; while true, load-more only stops
     * its spinner.
     */
    private boolean noMore = false;
    /**
     * Stays false until the first onResume, so that resume does not start a second refresh on top
     * of the autoRefresh in initView.
     */
    private boolean firstUpdate = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CompositeDisposable disposables = new CompositeDisposable();
    View rootView;
    LinearLayout mLlHead;
    RelativeLayout rlBottomTipBox;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The footer and header layouts are inflated without a parent because the ListView adopts
        // them as footer and header views.
        rootView = inflater.inflate(R.layout.pager_follow_home, container, false);
        noMoreDataView = inflater.inflate(R.layout.layout_no_data_more, null, false);
        mLlHead = (LinearLayout) inflater.inflate(R.layout.item_follow_up_head, null, false);
        // Only this inner box is shown or hidden later, so the footer view stays attached to the
        // list.
        llFooterBox = noMoreDataView.findViewById(R.id.ll_super_box);
        initView();
        // Hides the empty layout until the first refresh result decides whether it is needed.
        showEmpty(false);
        updateNewFollowPatientReadFlag();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration here is paired with unregister in onDetach, so delete events arrive only
        // while the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void followIsBeDelete(FollowBeDeleteEvent event) {//随访被删除时从列表移除
        ArrayList<FollowListInfo> datas = adapter.getDatas();
        for (FollowListInfo s : datas) {
            if (event.followId.equals(s.getFlowId())) {
                datas.remove(s);
                adapter.notifyDataSetChanged();

                //更新完成 判断是否为empty
                if (datas.size() == 0) {
                    showEmpty(true);
                }
                // Leaving the loop right after the removal keeps the for-each iterator from
                // advancing over a list that was just changed.
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Disposes in-flight list requests so their callbacks don't touch views after the view is
        // gone; clear keeps the container usable when the view is created again.
        disposables.clear();
        super.onDestroyView();
    }

    private void initView() {
        springView = rootView.findViewById(R.id.springView);
        listView = rootView.findViewById(R.id.listView);
        tvTip = rootView.findViewById(R.id.nodata_tips);
        rlEmpty = rootView.findViewById(R.id.empty_view);//空布局的layout
        rlBottomTipBox = rootView.findViewById(R.id.rl_ept_add);
        tvTip.setText(R.string.follow_up_notice_patient_content);
        rlBottomTipBox.setVisibility(View.GONE);

        adapter = new FollowMainFollowAdapter(getContext());
        llFooterBox.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.addHeaderView(mLlHead);
        listView.addFooterView(noMoreDataView);
        springView.setOnRefreshListener(this);
        springView.setOnLoadMoreListener(this);
        springView.setEnableLoadMore(true);
        // Starts the refresh animation, which calls onRefresh through the listener set above and
        // loads page 1.
        springView.autoRefresh();
    }

    public void showEmpty(boolean flag) {
        if (flag) {
            rlEmpty.setVisibility(View.VISIBLE);
        } else {
            rlEmpty.setVisibility(View.GONE);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Later resumes, such as returning from another screen, reload page 1 after a 100 ms delay
        // posted on the main thread.
        if (firstUpdate) {
            handler.postDelayed(()->springView.autoRefresh(), 100);
        } else {
            firstUpdate = true;
        }

    }

    /**
     * Sends the read-flag update for the stored user id; the result is ignored and errors go to
     * SampleObserver's own handling.
     */
    private void updateNewFollowPatientReadFlag() {
        HttpEngine.api().updateNewFollowReadFlagByPatientId(1, SharedUtils.getString("key_user_id"), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SampleObserver<Result<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }

                    @Override
                    public void onNext(@NonNull Result<String> result) {

                    }
                });
    }


    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        // Example: a refresh returned 15 items, so nowPage is 1 and noMore is false; load-more
        // asks for page 2. If page 2 returns 7 items, noMore becomes true and later pulls only
        // stop the spinner.
        if (!noMore && nowPage != 0) {
            // The page is advanced before the request and rolled back in both failure paths, so
            // the same page is asked for again next time.
            nowPage++;
            disposables.add(HttpEngine.api().queryFollowUpList(SharedUtils.getString("key_user_id"), PAGE_SIZE, nowPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new ResourceObserver<Result<ArrayList<FollowListInfo>>>() {
                        @Override
                        public void onNext(@NonNull Result<ArrayList<FollowListInfo>> listResult) {
                            // Both indicators are finished so that whichever one is running stops.
                            springView.finishRefresh();
                            springView.finishLoadMore();

                            if (listResult.isSuccess()) {
                                // 加载更多没有数据的时候， 标识没有更多了，可以显示更多的布局
                                if (listResult.result.size() < PAGE_SIZE) {
                                    noMore = true;
                                    llFooterBox.setVisibility(View.VISIBLE);
                                }
                                adapter.addDatas(listResult.result);
                            } else {
                                nowPage--;
                                ToastUtils.show(getContext(), listResult.reason + "");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            nowPage--;
                            ToastUtils.show(getContext(), getString(R.string.network_abnormal));
                            springView.finishRefresh();
                            springView.finishLoadMore();
                        }

                        @Override
                        public void onComplete() {
                        }
                    }));
        } else {
            springView.finishRefresh();
            springView.finishLoadMore();
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        // A refresh resets all paging state before asking for page 1.
        llFooterBox.setVisibility(View.GONE);
        noMore = false;
        nowPage = 1;
        disposables.add(HttpEngine.api().queryFollowUpList(SharedUtils.getString("key_user_id"), PAGE_SIZE, nowPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResourceObserver<Result<ArrayList<FollowListInfo>>>() {
                    @Override
                    public void onNext(@NonNull Result<ArrayList<FollowListInfo>> listResult) {
                        springView.finishRefresh();
                        springView.finishLoadMore();


                        if (listResult.isSuccess()) {
                            ArrayList<FollowListInfo> result = listResult.result;
                            int size = result.size();
                            // Example: 0 items gives size 0 < 15, so noMore is set and the footer
                            // is shown; then the empty layout is shown below because the adapter
                            // holds nothing.
                            if (size < PAGE_SIZE) {
                                noMore = true;
                                llFooterBox.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            }
                            // Replaces the whole list, unlike addDatas in onLoadMore, which
                            // appends.
                            adapter.setDatas(result);
                            showEmpty(adapter.getDatas().size() == 0);
                        } else {
                            // isAdded guards the toast, since the context can be gone once the
                            // fragment is detached.
                            if (isAdded()) {
                                ToastUtils.show(getContext(), listResult.reason);
                            }
                        }


                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (isAdded()) {
                            ToastUtils.show(getContext(), getString(R.string.network_abnormal));
                        }
                        springView.finishRefresh();
                        springView.finishLoadMore();
                        // On failure the existing rows are kept; the empty layout appears only if
                        // there were none.
                        showEmpty(adapter.getDatas().size() == 0);
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }


}
