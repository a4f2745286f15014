/*
 * Shows the current user's medical advice as a paged list, with pull-to-refresh and load-more.
 * onRefresh fetches page 1 and replaces the adapter's data, and onLoadMore appends the next page.
 * Both keep nowPage and isEnd up to date between calls. Each request runs on the IO scheduler and
 * delivers on the main thread, and is held in a CompositeDisposable that onDestroyView clears.
 * Tapping a row toggles its selection in edit mode; otherwise it marks the item read and opens the
 * detail screen with the item as JSON.
 */
package com.garvefen.hp.app.followup.mainfragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.garvefen.hp.app.followup.DefualtAdviceDetailActivity;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AdviceInfo;
import com.garvefen.hp.model.MedicalModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

public class AdviceFragment extends Fragment implements OnRefreshListener, OnLoadMoreListener {

  /**
   * nowPage 0 means no page has loaded yet, and load-more will not run until a refresh sets it to
   * 1. isEnd turns true once a page returns fewer than pageSize items.
   */
  private int nowPage = 0, pageSize = 15;
  private boolean isEnd = false;
  private FollowMainAdviceAdapter adapter;

  SmartRefreshLayout springView;
  ListView listView;
  TextView tvTip;
  RelativeLayout rlEmpty;
  RelativeLayout rlBottomTipBox;
  View rootView, noMoreDataView;
  LinearLayout llFooterBox;
  /**
   * Stays false until the first onResume, so that resume does not repeat the refresh initView
   * already started.
   */
  private boolean firstUpdate = false;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CompositeDisposable disposables = new CompositeDisposable();

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.pager_follow_home, container, false);
    // Inflated without a parent and added as the list footer; its inner box appears only once the
    // last page is reached.
    noMoreDataView = inflater.inflate(R.layout.layout_no_data_more, null, false);
    llFooterBox = noMoreDataView.findViewById(R.id.ll_super_box);
    initView();
    showEmpty(false);
    return rootView;
  }

  private void initView() {
    springView = rootView.findViewById(R.id.springView);
    listView = rootView.findViewById(R.id.listView);
    tvTip = rootView.findViewById(R.id.nodata_tips);
    rlEmpty = rootView.findViewById(R.id.empty_view);
    rlBottomTipBox = rootView.findViewById(R.id.rl_ept_add);
    tvTip.setText(R.string.follow_up_notice_patient_content);
    rlBottomTipBox.setVisibility(View.GONE);
    adapter = new FollowMainAdviceAdapter(getContext(), listView);
    listView.setAdapter(adapter);
    listView.addFooterView(noMoreDataView);
    springView.setEnableLoadMore(true);
    springView.setOnRefreshListener(this);
    springView.setOnLoadMoreListener(this);
    // Triggers onRefresh, which loads the first page as soon as the view is built.
    springView.autoRefresh();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a tag take no action.
        if (view.getTag() == null) return;
        if (adapter.isEdit()) {
          adapter.itemClicked(position);
        } else {
          // The item is marked read locally before the detail screen opens, so the row redraws as
          // read without a reload.
          adapter.getDatas().get(position).readFlag = 1;
          adapter.notifyDataSetChanged();
          Intent intent = new Intent(getContext(), DefualtAdviceDetailActivity.class);
          intent.putExtra("data", JsonUtils.toJson(adapter.getDatas().get(position)));
          startActivity(intent);
        }
      }
    });
  }

  public void showEmpty(boolean isEmpty) {
    if (isEmpty) {
      rlEmpty.setVisibility(View.VISIBLE);
    } else {
      rlEmpty.setVisibility(View.GONE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (firstUpdate) {
      // Later resumes, such as returning from the detail screen, reload the list after a 300 ms
      // delay.
      handler.postDelayed(() -> springView.autoRefresh(), 300);
    } else {
      firstUpdate = true;
    }
  }

  public FollowMainAdviceAdapter getAdapter() {
    return adapter;
  }

  @Override
  public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
    // Nothing is fetched after the last page or before any refresh has succeeded; finishing both
    // states stops the spinner.
    if (isEnd || nowPage == 0) {
      springView.finishRefresh();
      springView.finishLoadMore();
    } else {
      // Incremented before the request so it asks for the next page, and decremented on failure so
      // a retry asks for the same page again.
      nowPage++;
      disposables.add(MedicalModel.getMedicalAdvice(SharedUtils.getString("key_user_id"),
          nowPage, pageSize)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new ResourceObserver<Result<Page<AdviceInfo>>>() {
            @Override
            public void onNext(Result<Page<AdviceInfo>> r) {
              springView.finishRefresh();
              springView.finishLoadMore();
              if (r.isSuccess()) {
                adapter.addDatas(r.result.dataList);
                // With pageSize 15, a page of 15 items allows another load, while a page of 9 ends
                // paging. If the final page holds exactly 15, the next request returns 0 items and
                // ends paging then.
                isEnd = r.result.dataList.size() != pageSize;
                if (isEnd) {
                  llFooterBox.setVisibility(View.VISIBLE);
                }
              } else {
                nowPage--;
                ToastUtils.show(getContext(), "" + r.reason);
              }
            }

            @Override
            public void onError(Throwable e) {
              nowPage--;
              ToastUtils.show(getContext(), getString(R.string.network_abnormal));
              springView.finishRefresh();
              springView.finishLoadMore();
            }

            @Override
            public void onComplete() {

            }
          }));
    }
  }

  @Override
  public void onRefresh(@NonNull RefreshLayout refreshLayout) {
    // A refresh always restarts at page 1 and hides the end-of-list footer until the end is known
    // again.
    nowPage = 1;
    llFooterBox.setVisibility(View.GONE);
    disposables.add(MedicalModel.getMedicalAdvice(SharedUtils.getString("key_user_id"), nowPage,
        pageSize)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new ResourceObserver<Result<Page<AdviceInfo>>>() {
          @Override
          public void onNext(Result<Page<AdviceInfo>> r) {
            springView.finishRefresh();
            springView.finishLoadMore();
            if (r.isSuccess()) {
              // Selections are cleared before the data is replaced, so selected positions cannot
              // point at the new rows.
              if (adapter.isEdit()) {
                adapter.clearAllSelect();
              }
              adapter.setDatas(r.result.dataList);
              showEmpty(adapter.getDatas().size() == 0);
              isEnd = r.result.dataList.size() != pageSize;
              if (isEnd) {
                llFooterBox.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
              }
            } else {
              // Going back to 0 blocks load-more until a later refresh succeeds.
              nowPage = 0;
            }
          }

          @Override
          public void onError(Throwable e) {
            springView.finishRefresh();
            springView.finishLoadMore();
            nowPage = 0;
            // On a network error the old rows stay, so the empty view appears only if nothing was
            // loaded before.
            showEmpty(adapter.getDatas().size() == 0);
          }

          @Override
          public void onComplete() {

          }
        }));
  }

  @Override
  public void onDestroyView() {
    // Disposes in-flight requests so their callbacks cannot touch views after they are destroyed.
    // clear() keeps the container usable if the view is created again.
    disposables.clear();
    super.onDestroyView();
  }
}
