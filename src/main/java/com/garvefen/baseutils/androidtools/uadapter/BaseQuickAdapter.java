package com.garvefen.baseutils.androidtools.uadapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garvefen.baseutils.androidtools.uanimation.BaseAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的 RecyclerView 适配器：每条数据用 mLayoutResId 的布局，子类在 convert 里绑定。
 * <p>
 * Rows are laid out as: the data rows, then a loading row while loading more is on, then one row
 * holding the footer views. With no data and an empty view set, the empty view replaces the data
 * (and, unless isFootAndEmpty was given, the footer).
 * <p>
 * 加载更多：openLoadMore(pageSize, true) plus setOnLoadMoreListener. When the loading row is bound
 * and the list holds at least pageSize rows, onLoadMoreRequested is called once; it is called
 * again only after notifyDataChangedAfterLoadMore. Adding a footer ends loading more.
 */
public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    protected static final String TAG = BaseQuickAdapter.class.getSimpleName();

    /**
     * Animation types of openLoadAnimation. Any other value uses ALPHAIN.
     */
    public static final int ALPHAIN = 0x00000001;
    public static final int SCALEIN = 0x00000002;
    public static final int SLIDEIN_BOTTOM = 0x00000003;
    public static final int SLIDEIN_LEFT = 0x00000004;
    public static final int SLIDEIN_RIGHT = 0x00000005;

    /**
     * View types of the rows that are not data. getDefItemViewType must not return these.
     */
    protected static final int LOADING_VIEW = 0x00000222;
    protected static final int FOOTER_VIEW = 0x00000333;
    protected static final int EMPTY_VIEW = 0x00000555;

    protected Context mContext;
    protected int mLayoutResId;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;

    private int pageSize = -1;
    private boolean mNextLoadEnable = false;
    private boolean mLoadingMoreEnable = false;
    private RequestLoadMoreListener mRequestLoadMoreListener;
    private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
    private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    private final List<View> mFooterViews = new ArrayList<>();
    private View mEmptyView;
    private boolean mFootAndEmptyEnable;

    private boolean mOpenAnimationEnable = false;
    private BaseAnimation mSelectAnimation = ALPHA_IN;
    private final Interpolator mInterpolator = new LinearInterpolator();
    private final int mDuration = 300;
    private int mLastPosition = -1;

    /**
     * @param layoutResId 每条数据的布局
     * @param data        初始数据，null 时为空列表
     */
    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        this.mLayoutResId = layoutResId;
    }

    /**
     * 数据项被点击
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * 数据项被长按，返回 true 表示已处理
     */
    public interface OnRecyclerViewItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * 列表滑到加载行时请求下一页
     */
    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    /**
     * The listeners are read when the row is clicked, so one set after the rows exist still
     * applies. position is the data index.
     */
    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }

    public void setOnRecyclerViewItemLongClickListener(OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
        this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener) {
        this.mRequestLoadMoreListener = requestLoadMoreListener;
    }

    /**
     * 打开加载更多。pageSize 是一页的条数：列表少于一页时不会请求下一页。
     */
    public void openLoadMore(int pageSize, boolean enable) {
        this.pageSize = pageSize;
        mNextLoadEnable = enable;
        notifyDataSetChanged();
    }

    /**
     * 一页加载完成。isNextLoad 为 false 时不再加载更多。
     */
    public void notifyDataChangedAfterLoadMore(boolean isNextLoad) {
        mNextLoadEnable = isNextLoad;
        mLoadingMoreEnable = false;
        notifyDataSetChanged();
    }

    /**
     * 追加一页数据，再同 notifyDataChangedAfterLoadMore(isNextLoad)。
     */
    public void notifyDataChangedAfterLoadMore(List<T> data, boolean isNextLoad) {
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataChangedAfterLoadMore(isNextLoad);
    }

    /**
     * Replaces the data (the adapter keeps the list itself; null gives an empty list), removes
     * the footer views and turns loading more back on when a load-more listener is set.
     */
    public void setNewData(List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        mFooterViews.clear();
        if (mRequestLoadMoreListener != null) {
            mNextLoadEnable = true;
        }
        mLoadingMoreEnable = false;
        mLastPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * 追加数据
     */
    public void addData(List<T> data) {
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * 删除第 position 条数据
     */
    public void remove(int position) {
        int oldCount = getItemCount();
        mData.remove(position);
        if (getItemCount() == oldCount - 1 && !isShowEmpty()) {
            notifyItemRemoved(position);
        } else {
            notifyDataSetChanged();
        }
    }

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    /**
     * 在列表底部加一个 View（例如“没有更多数据”），并结束加载更多。同一个 View 只加一次。
     */
    public void addFooterView(View footer) {
        mNextLoadEnable = false;
        if (!mFooterViews.contains(footer)) {
            mFooterViews.add(footer);
        }
        notifyDataSetChanged();
    }

    /**
     * 没有数据时显示 emptyView。isHeadAndEmpty: this adapter has no header views, so it changes
     * nothing; isFootAndEmpty keeps the footer views below the empty view. A null emptyView shows
     * nothing for an empty list.
     */
    public void setEmptyView(boolean isHeadAndEmpty, boolean isFootAndEmpty, View emptyView) {
        mFootAndEmptyEnable = isFootAndEmpty;
        mEmptyView = emptyView;
        notifyDataSetChanged();
    }

    /**
     * 打开数据项第一次出现时的动画，类型见 ALPHAIN 等常量。
     */
    public void openLoadAnimation(int animationType) {
        mOpenAnimationEnable = true;
        switch (animationType) {
            case SCALEIN:
                mSelectAnimation = SCALE_IN;
                break;
            case SLIDEIN_BOTTOM:
                mSelectAnimation = SLIDE_IN_BOTTOM;
                break;
            case SLIDEIN_LEFT:
                mSelectAnimation = SLIDE_IN_LEFT;
                break;
            case SLIDEIN_RIGHT:
                mSelectAnimation = SLIDE_IN_RIGHT;
                break;
            default:
                mSelectAnimation = ALPHA_IN;
                break;
        }
    }

    private boolean isShowEmpty() {
        return mData.size() == 0 && mEmptyView != null;
    }

    private boolean isLoadMore() {
        return mNextLoadEnable && pageSize != -1 && mRequestLoadMoreListener != null && mData.size() >= pageSize;
    }

    private boolean hasFooter() {
        return mFooterViews.size() > 0 && (!isShowEmpty() || mFootAndEmptyEnable);
    }

    @Override
    public int getItemCount() {
        int count = isShowEmpty() ? 1 : mData.size() + (isLoadMore() ? 1 : 0);
        return count + (hasFooter() ? 1 : 0);
    }

    /**
     * Rows are told apart by position, which is what setHasStableIds users need.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (isShowEmpty()) {
            return position == 0 ? EMPTY_VIEW : FOOTER_VIEW;
        }
        if (position < mData.size()) {
            return getDefItemViewType(position);
        }
        if (position == mData.size() && isLoadMore()) {
            return LOADING_VIEW;
        }
        return FOOTER_VIEW;
    }

    /**
     * View type of data row position; 0 unless overridden.
     */
    protected int getDefItemViewType(int position) {
        return 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case LOADING_VIEW:
                return new BaseViewHolder(mContext, createLoadingView());
            case FOOTER_VIEW:
            case EMPTY_VIEW:
                return new BaseViewHolder(mContext, createContainer());
            default:
                BaseViewHolder holder = onCreateDefViewHolder(parent, viewType);
                initItemClickListener(holder);
                return holder;
        }
    }

    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(mContext, getItemView(mLayoutResId, parent));
    }

    protected View getItemView(int layoutResId, ViewGroup parent) {
        return mLayoutInflater.inflate(layoutResId, parent, false);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case LOADING_VIEW:
                addLoadMore(holder);
                break;
            case FOOTER_VIEW:
                fillContainer((ViewGroup) holder.itemView, mFooterViews);
                break;
            case EMPTY_VIEW:
                List<View> empty = new ArrayList<>();
                empty.add(mEmptyView);
                fillContainer((ViewGroup) holder.itemView, empty);
                break;
            default:
                convert(holder, mData.get(position), position);
                addAnimation(holder);
                break;
        }
    }

    /**
     * Binds data row position. By default it calls convert(helper, item); override to use the
     * position too.
     */
    public void convert(BaseViewHolder helper, T item, int position) {
        convert(helper, item);
    }

    /**
     * 把 item 绑定到 helper 的 View 上
     */
    protected abstract void convert(BaseViewHolder helper, T item);

    /**
     * Makes the row span every column of a StaggeredGridLayoutManager; other layouts are left as
     * they are.
     */
    protected void setFullSpan(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
    }

    private void initItemClickListener(final BaseViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerViewItemClickListener != null) {
                    onRecyclerViewItemClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onRecyclerViewItemLongClickListener != null
                        && onRecyclerViewItemLongClickListener.onItemLongClick(v, holder.getLayoutPosition());
            }
        });
    }

    /**
     * Asks for the next page once per loading row. The request is posted, so the listener may
     * change the adapter at once without doing so while the list is laying out.
     */
    private void addLoadMore(BaseViewHolder holder) {
        if (isLoadMore() && !mLoadingMoreEnable) {
            mLoadingMoreEnable = true;
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    if (mRequestLoadMoreListener != null) {
                        mRequestLoadMoreListener.onLoadMoreRequested();
                    }
                }
            });
        }
    }

    private View createLoadingView() {
        FrameLayout layout = new FrameLayout(mContext);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(mContext);
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    private View createContainer() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Moves the views into this row's container, taking each out of the container it was in.
     */
    private void fillContainer(ViewGroup container, List<View> views) {
        container.removeAllViews();
        for (View view : views) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    /**
     * Each data row is animated the first time it appears.
     */
    private void addAnimation(RecyclerView.ViewHolder holder) {
        if (mOpenAnimationEnable && holder.getLayoutPosition() > mLastPosition) {
            for (Animator anim : mSelectAnimation.getAnimators(holder.itemView)) {
                anim.setDuration(mDuration);
                anim.setInterpolator(mInterpolator);
                anim.start();
            }
            mLastPosition = holder.getLayoutPosition();
        }
    }

    private static final BaseAnimation ALPHA_IN = new BaseAnimation() {
        @Override
        public Animator[] getAnimators(View view) {
            return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)};
        }
    };

    private static final BaseAnimation SCALE_IN = new BaseAnimation() {
        @Override
        public Animator[] getAnimators(View view) {
            return new Animator[]{ObjectAnimator.ofFloat(view, "scaleX", .5f, 1f),
                    ObjectAnimator.ofFloat(view, "scaleY", .5f, 1f)};
        }
    };

    private static final BaseAnimation SLIDE_IN_BOTTOM = new BaseAnimation() {
        @Override
        public Animator[] getAnimators(View view) {
            return new Animator[]{ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0)};
        }
    };

    private static final BaseAnimation SLIDE_IN_LEFT = new BaseAnimation() {
        @Override
        public Animator[] getAnimators(View view) {
            return new Animator[]{ObjectAnimator.ofFloat(view, "translationX", -view.getRootView().getWidth(), 0)};
        }
    };

    private static final BaseAnimation SLIDE_IN_RIGHT = new BaseAnimation() {
        @Override
        public Animator[] getAnimators(View view) {
            return new Animator[]{ObjectAnimator.ofFloat(view, "translationX", view.getRootView().getWidth(), 0)};
        }
    };
}
