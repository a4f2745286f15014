/*
 * Adds pull-to-load behaviour to a ListView. The constructor attaches a header and a footer whose
 * loading boxes start hidden, and a scroll listener checks, each time the list comes to rest,
 * whether it sits at its very top or bottom. If it does and the OnStatusListener agrees, isLoading
 * is set, the matching box is shown with a rotating animation, the list is disabled, and loadMore
 * or loadMoreBottom is called after a short delay. The caller ends the load with
 * loadOver(Runnable), which keeps the spinner up for at least one second, then hides both boxes,
 * re-enables the list and runs the task.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvefen.baseutils.androidtools.udisplay.DisplayUtils;
import com.garvefen.hp.R;
import com.garvefen.hp.logger.XJKLog;

public class ListViewLoadingManager {
    public final String TAG = ListViewLoadingManager.class.getSimpleName();
    private ListView listView;
    private View header;
    private Context context;
    private RelativeLayout rlLodingBox,rlFootLodingBox;
    private Animation loadingViewRotate = null;
    /**
     * Minimum time in milliseconds a spinner stays visible; loadOver waits out whatever part of it
     * has not yet passed.
     */
    private static final int MIN_LOAD_ANIM_DURATION = 1000;
    private ValueAnimator showHeightAnim;
    /**
     * Set when a top or bottom load starts and cleared only by loadOver's finishing branch, so no
     * second load can start while one is showing.
     */
    private boolean isLoading = false;
    private long startLoadTime = 0L;
    private  OnStatusListener listener;
    /**
     * Top offset of child 1, the first row below the header, captured when a top load starts; it
     * falls back to 0 when that child does not exist.
     */
    private int oldFirstItemTop = 0;
    public interface OnStatusListener{
        void onScrolling();
        void onScrollStop(int pos);
        void loadMore();
        void loadMoreBottom();
        boolean needShowload();
        boolean needShowBottomLoad();

    }

    public ListViewLoadingManager(Context context, ListView listView, View header, View footHeader, OnStatusListener listener){
        this.context = context;
        this.listView = listView;
        this.header = header;
        this.listener = listener;
        // The header becomes adapter position 0, which is why checkIsTop tests position 0 and
        // showLoading selects position 1.
        listView.addHeaderView(header);
        listView.addFooterView(footHeader);
        this.rlLodingBox = header.findViewById(R.id.rl_loading);
        this.rlFootLodingBox = footHeader.findViewById(R.id.rl_loading_foot);
        rlLodingBox.setVisibility(View.GONE);
        rlFootLodingBox.setVisibility(View.GONE);
        setListener();
        initAnim();
    }



    private void initAnim(){
        this.loadingViewRotate = AnimationUtils.loadAnimation(context, R.anim.anim_send_msg_loading);
    }



    private void startAnim(){
        showLoading();
    }


    /**
     * @Description 设置监听
     * @param
     * @return void
     */
    private void setListener(){
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:
                        //飞速滚动
                        listener.onScrolling();
                        break;
                    case SCROLL_STATE_IDLE:
                        //滚动停止，按需加载更多
                        if(!isLoading && checkIsTop()&&listener.needShowload()){
                            startLoadTime = System.currentTimeMillis();
                            isLoading = true;
                            startAnim();
                            try{
                                // When fewer than two children are laid out, getChildAt returns
                                // null and the resulting exception is caught here.
                                oldFirstItemTop = listView.getChildAt(1).getTop();
                            }catch (Exception e){
                                XJKLog.i(TAG, "列表为空");
                                oldFirstItemTop = 0;
                            }
                        }
                        else if (!isLoading && checkIsBottom()&&listener.needShowBottomLoad()){
                            startLoadTime = System.currentTimeMillis();
                            isLoading = true;
                            showFootLoading();
                        }
                        if(listener != null){
                            // Reported on every idle stop, whether or not a load started; the
                            // position counts the header as 0.
                            listener.onScrollStop(listView.getFirstVisiblePosition());
                        }
                        XJKLog.d(TAG, "********* isLoading = " +  isLoading +  " checkIsBottom = " + checkIsBottom() + " needShowBottomLoad = " + listener.needShowBottomLoad());
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * @Description 显示动画
     * @param
     * @return void
     */
    private void showLoading(){
        rlLodingBox.setVisibility(View.VISIBLE);
        // Puts row 1 flush at the top so the newly shown box is just off-screen; the delayed 40dp
        // upward scroll then slides it into view.
        listView.setSelectionFromTop(1, 0);
        // Touch input stays off until loadOver's finishing branch re-enables the list.
        listView.setEnabled(false);
        handler.postDelayed(() -> {
            listView.smoothScrollBy(-DisplayUtils.dip2px(context, 40), 300);
            rlLodingBox.getChildAt(0).setAnimation(loadingViewRotate);
            loadingViewRotate.start();
            // The data request is only made inside this delayed block, 100 ms after isLoading was
            // set.
            listener.loadMore();
        }, 100);
    }

    private void showFootLoading(){
        rlFootLodingBox.setVisibility(View.VISIBLE);
        listView.setEnabled(false);
        handler.postDelayed(() -> {
            // A positive distance scrolls down, bringing the footer's loading box into view.
            listView.smoothScrollBy(DisplayUtils.dip2px(context, 40), 300);
            rlFootLodingBox.getChildAt(0).setAnimation(loadingViewRotate);
            loadingViewRotate.start();
            listener.loadMoreBottom();
        }, 100);
    }

    /**
     * @Description  检查第一个条目的top 是不是0
     * @param
     * @return boolean
     */
    private boolean checkIsTop(){
        // True only when the header itself is the first visible child and its top is flush with
        // the list's top edge.
        return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0) != null
                && listView.getChildAt(0).getTop() == 0;
    }

    private boolean checkIsBottom(){

        // getCount includes the header and footer rows, so this holds as soon as any part of the
        // footer row is visible.
        return listView.getLastVisiblePosition() == listView.getCount() - 1;
    }

    /**
     * @Description     加载停止；未达到最短动画时长时延迟后再执行，返回延迟的毫秒数，否则返回0。
     * @param
     * @return int
     */
    private int loadOver(){
        if(!isLoading) {
            return 0;
        }
        int duration = (int) (System.currentTimeMillis() - startLoadTime);
        if(duration < MIN_LOAD_ANIM_DURATION){
            // Example: a load started 400 ms ago gives a delay of 1000 - 400 + 50 = 650, and the
            // retry then finds about 1050 ms elapsed and finishes.
            int delay = MIN_LOAD_ANIM_DURATION - duration + 50;
            handler.postDelayed(()->{
                loadOver();
            }, delay);
            return delay;
        }else{
            // Both boxes are cleared because only one load can be active and this branch does not
            // record which one it was.
            loadingViewRotate.reset();
            rlLodingBox.setVisibility(View.GONE);
            rlLodingBox.getChildAt(0).clearAnimation();

            rlFootLodingBox.setVisibility(View.GONE);
            rlFootLodingBox.getChildAt(0).clearAnimation();
            isLoading = false;
            listView.setEnabled(true);

        }
        return 0;
    }

    public void loadOver(Runnable needRunning){
        if(!isLoading) return;
        if(handler != null){
            // loadOver posts its retry before this Runnable is posted with the same delay, so the
            // spinner is cleared before needRunning runs.
            handler.postDelayed(needRunning,loadOver());
        }else{
            loadOver();
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Used only for postDelayed; the no-argument constructor binds it to the looper of the thread
     * that creates the manager, so posted blocks run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
        }
    };
}
