/*
 * Lays out child views as a grid with a column count of two, filling row by row, and can build its
 * own one-line TextView cells from a list of IConponentMethod items. setDatas binds each item to a
 * pooled TextView, tags the view with the item's index and adds it; a click reads that index back
 * and hands the item to the OnTagClickListener. onMeasure takes the tallest child's height as the
 * row height, stores the content size in vWidth and vHeight, writes each child's cell size into
 * its TableViewLayoutParams and measures again. onLayout reads vWidth and vHeight, so it relies on
 * onMeasure having run first, and centres each child horizontally in its cell.
 */
package com.garvefen.hp.app.followup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.baseutils.androidtools.udisplay.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Table View Layout：表格布局，按列排列子Item<br>
 */
public class TableView<V extends TableView.IConponentMethod> extends ViewGroup {

    /** Item点击监听者 */
    private OnTagClickListener onTagClickListener = null;

    /**
     * The bound items; each child's tag is its index into this list, so the click listener reads
     * the item from here.
     */
    private List<V> datas = new ArrayList<>();
    /**
     * Pool of TextViews built by setDatas; it only grows, and views from earlier calls are rebound
     * rather than recreated.
     */
    private List<TextView> views = new ArrayList<>();

    /**
     *   添加Item时的点击事件
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View clickView) {
            // Clicks are ignored while no listener is set. The tag must be the Integer index set
            // in setDatas.
            if(onTagClickListener != null) {
                int index = (int) clickView.getTag();
                onTagClickListener.onClick(TableView.this, datas.get(index), index);
            }
        }
    };
    /**行间距*/
    private int lineSpacing = 25;
    /**列间距*/
    private int columnSpacing = 10;
    /** 几列 */
    private int column = 2;

    /**
     * Content height and width worked out in onMeasure, with the height excluding padding, and
     * read again by onLayout.
     */
    private int vHeight = 0;
    private int vWidth = 0;
    /**
     * Display size in pixels, refreshed on every onMeasure; setDatas sizes new cells from wWidth,
     * so before the first measure it uses 1080.
     */
    private int wHeight = 1920;
    private int wWidth = 1080;

    public TableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs , 0);
    }

    /**
     * 摆放View位置
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(getChildCount() == 0) {
            return;
        }
        int childCount = getChildCount();

        //行
        int line = new BigDecimal(childCount / (float)column).setScale(0, BigDecimal.ROUND_UP).intValue();

        // Rows are ceil(childCount / column), e.g. 5 children in 2 columns give 3. Cell width
        // splits vWidth less horizontal padding and the column gaps: 1080 wide, no padding,
        // 2 columns, gap 10 gives 535.
        int lwidth = (vWidth - getPaddingLeft() - getPaddingRight() - (column - 1) * columnSpacing) / column;

        // Row height is what is left after the row gaps, split evenly. Since onMeasure sets
        // vHeight to tallest child times rows plus gaps, this equals the tallest child: tallest
        // 100, 3 rows, gap 25 gives vHeight 350 and (350 - 50) / 3 = 100.
        int lHeight = (vHeight - (line - 1) * lineSpacing) / line;

        for (int i = 0; i < getChildCount(); i++) {//遍历每一个子View
            View child = getChildAt(i);//获取每一个子view

            // Row index is i / column rounded down, e.g. child 3 in 2 columns sits in row 1; its
            // column is i % column.
            int lineY = new BigDecimal(i / (float) column).setScale(0, BigDecimal.ROUND_DOWN)
                    .intValue();

            //拿到View的LayoutParams，可以是通过xml写死的值也可以是代码中写的
            TableViewLayoutParams params = (TableViewLayoutParams) child.getLayoutParams();//参数

            //宽度美化代码
            int destWidth = lwidth;
            // A cell at least as wide as the child's measured width is shrunk to 90%, and the left
            // offset adds half the leftover to centre it: cell 535 gives 481, offset (535 - 481) /
            // 2 = 27.
            if (destWidth - child.getMeasuredWidth() >= 0) {
                destWidth = (int) (destWidth * 0.9F);
            }
            if (params.width == destWidth) {
                destWidth = params.width;
            }
            params.width = destWidth;
            params.height = lHeight;

            //子view左、上的点（即对应X、Y轴）
            int originalLeft =  getPaddingLeft() + (i % column) * lwidth + ((i % column) * columnSpacing) + (lwidth - destWidth) / 2;

            // lHeight - lHeight is zero, so the child's top sits at the top of its row; row lineY
            // starts lineY * (lHeight + lineSpacing) below the top padding.
            int lHeightRight = (lHeight - lHeight) / 2;
            int originalTop = getPaddingTop() + lineY * lHeight + (lineSpacing * lineY) + lHeightRight;

            child.layout(originalLeft, originalTop,
                    originalLeft + destWidth, originalTop + lHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Cached so setDatas can size the TextViews it creates from the screen width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        wWidth = dm.widthPixels;
        wHeight = dm.heightPixels;


        //如果没有子元素，直接返回
        if(getChildCount() == 0) {
            // With no children the default measure is used and vWidth and vHeight keep their
            // earlier values.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        //标准的调用measureChildren，来交给下层的子元素自行测量自己的布局
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int totalHeight = 0;
        int maxChildrenHeight = 0;

        // The tallest child, measured against this view's own specs, sets the height of every row.
        for(int i = 0; i < getChildCount(); i++) {
            maxChildrenHeight = Math.max(maxChildrenHeight, getChildAt(i).getMeasuredHeight());
        }

        //行数
        int line = new BigDecimal(getChildCount() / (float)column).setScale(0, BigDecimal.ROUND_UP).intValue();
        // Width is the spec size whatever its mode, so the grid spans all the width the parent
        // offers.
        vWidth = MeasureSpec.getSize(widthMeasureSpec);

        // E.g. tallest 100 and 5 children in 2 columns: 3 rows, 100 * 3 + 2 * 25 = 350; padding is
        // added only to the measured height.
        vHeight = (maxChildrenHeight) *line + (line-1) * lineSpacing;

        totalHeight = vHeight + getPaddingTop() + getPaddingBottom();

        this.setMeasuredDimension(vWidth,totalHeight);

        if(getChildCount() == 0) {
            return;
        }
        int childCount = getChildCount();
        //行数
        int line0 = new BigDecimal(childCount / (float)column).setScale(0, BigDecimal.ROUND_UP).intValue();

        // Same cell arithmetic as onLayout, done here so each child's params hold its final cell
        // size before it is measured again.
        int lwidth0 = (vWidth - getPaddingLeft() - getPaddingRight() - (column - 1) * columnSpacing) / column;

        int lHeight0 = (vHeight - (line0 - 1) * lineSpacing) / line0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);//获取每一个子view
            int lineY = new BigDecimal(i / (float) column).setScale(0, BigDecimal.ROUND_DOWN)
                    .intValue();
            TableViewLayoutParams params = (TableViewLayoutParams) child.getLayoutParams();

            //宽度美化代码
            int destWidth = lwidth0;
            if (destWidth - child.getMeasuredWidth() >= 0) {
                destWidth = (int) (destWidth * 0.9F);
            }
            if (params.width == destWidth) {
                destWidth = params.width;
            }

            params.width = destWidth;

            params.height = lHeight0;


            child.setLayoutParams(params);

        }
        // Second pass: children are now measured against the cell width and row height in their
        // params, so their measured sizes match the cells onLayout gives them.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap-content TableViewLayoutParams, because onMeasure
        // and onLayout cast every child's params to this type.
        return new TableViewLayoutParams(TableViewLayoutParams.WRAP_CONTENT, TableViewLayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new TableViewLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TableViewLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other types makes addView convert them through generateLayoutParams(p), which
        // keeps those casts valid.
        return p instanceof TableViewLayoutParams;
    }

    private void init() {
    }

    /**
     * TableView的自定义LayoutParams属性<br>
     */
    public static class TableViewLayoutParams extends ViewGroup.MarginLayoutParams {

        public TableViewLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public TableViewLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public TableViewLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public TableViewLayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * 设置数据
     *
     * @param datas
     */
    public void setDatas(List<V> datas) {

       // Children are removed first, so a null or empty list leaves the table blank while the
       // previous list stays in datas.
       this.removeAllViews();
        if(datas == null || datas.size() == 0) {
            return;
        }
        // The caller's list itself is held, so a click index resolves against whatever that list
        // holds at click time.
        this.datas = datas;

        // Only the shortfall is created: with 3 pooled views and 5 items, 2 new TextViews are
        // built.
        if(views.size() < datas.size()) {
            int add = datas.size() - views.size();
            for(int i = 0; i < add; i++) {
                TextView tagView = new TextView(getContext());
                // The starting width halves the screen less 60 dp; if 60 dp is 180 px on a 1080 px
                // screen that is 450. onMeasure replaces it with the cell width.
                TableViewLayoutParams params = new TableViewLayoutParams(TableViewLayoutParams.FILL_PARENT, TableViewLayoutParams.WRAP_CONTENT);
                //屏幕宽度减去边距后平分为两列
                params.width = (wWidth - DisplayUtils.dip2px(getContext(), 60.0F)) / 2;
                tagView.setLayoutParams(params);
                tagView.setTextSize(18);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
                tagView.setMaxLines(1);
                tagView.setGravity(Gravity.CENTER);
                //设置TextView内边距
                tagView.setPadding(DisplayUtils.dip2px(getContext(), 12.0F), DisplayUtils.dip2px(getContext(), 6.0F),
                        DisplayUtils.dip2px(getContext(), 12.0F), DisplayUtils.dip2px(getContext(), 6.0F));
                // All pooled views share one listener, which tells cells apart by their tag.
                tagView.setOnClickListener(onClickListener);
                views.add(tagView);
            }

        }

        // Binds item i to pooled view i and tags it with i; pooled views past the list size are
        // not added.
        for(int i = 0; i < datas.size(); i++) {
            IConponentMethod method = datas.get(i);
            TextView tagView = views.get(i);
            tagView.setText(method.getText());
            tagView.setBackgroundResource(method.getBackgroundDrawable());
            tagView.setTextColor(method.getTextColor());
            tagView.setTag(i);
            this.addView(tagView);
        }
    }

    /**
     * 设置Item点击事件监听者
     *
     * @param onTagClickListener
     */
    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    /**
     * Item点击监听
     */
    public interface OnTagClickListener {
        /**
         * Receives this view, the clicked item and its index in the bound list.
         */
        public void onClick(TableView flowLayout, IConponentMethod element, int position);
    }

    /**
     * 子Item预备方法<br>
     */
    public interface IConponentMethod {
        /**
         * 获取内容Text
         */
        @NonNull
        public String getText();
        /**
         * 获取字体颜色
         */
        public int getTextColor();
        /**
         * 背景色Drawbale文件
         *
         * @return 背景色Drawable文件ID
         */
        public int getBackgroundDrawable();
        /**
         * 是否为空
         */
        public boolean isEmpty();
    }



}
