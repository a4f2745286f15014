/*
 * Shows two kinds of rows, section headers and ordinary items, chosen per entry by the isHeader
 * flag of SectionEntity. getDefItemViewType maps each position to SECTION_HEADER_VIEW or 0, and
 * onCreateDefViewHolder inflates the header layout for the former. Both convert overloads send
 * headers to setFullSpan and convertHead, and send items to convertItem. Subclasses must supply
 * convertHead and the two-argument convertItem.
 */
package com.garvefen.baseutils.androidtools.uadapter;

import android.view.ViewGroup;

import java.util.List;

/**
 * 需要section的adapter
 */
public abstract class BaseSectionQuickAdapter<T extends SectionEntity> extends BaseQuickAdapter<T> {
    /**
     * Layout resource inflated for header rows. Item rows use the layout passed to the superclass.
     */
    protected int mSectionHeadResId;

    protected abstract void convertHead(BaseViewHolder helper, T item);

    /**
     * @param layoutResId      The item layout id
     * @param sectionHeadResId The section head layout id
     * @param data             The initial data
     */
    public BaseSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        mSectionHeadResId = sectionHeadResId;
    }

    @Override
    protected int getDefItemViewType(int position) {
        // Reads mData by index, so position must lie within the data list.
        return mData.get(position).isHeader ? SECTION_HEADER_VIEW : 0;
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_HEADER_VIEW) {
            return new BaseViewHolder(mContext, getItemView(mSectionHeadResId, parent));
        }
        return super.onCreateDefViewHolder(parent, viewType);
    }

    @Override
    protected final void convert(BaseViewHolder helper, T item) {
        switch (helper.getItemViewType()) {
            case SECTION_HEADER_VIEW:
                setFullSpan(helper);
                convertHead(helper, item);
                break;
            default:
                convertItem(helper, item);
                break;
        }
    }

    @Override
    public final void convert(BaseViewHolder holder, T t, int position) {
        // The superclass binding runs first, then the header or item hook. Item binding receives
        // the holder's adapter position rather than the position argument.
        super.convert(holder, t, position);
        switch (holder.getItemViewType()) {
            case SECTION_HEADER_VIEW:
                setFullSpan(holder);
                convertHead(holder, t);
                break;
            default:
                convertItem(holder, t, holder.getAdapterPosition());
                break;
        }
    }

    /**
     * Empty by default. Override it to bind items with their adapter position on the
     * three-argument path.
     */
    protected void convertItem(BaseViewHolder helper, T item, int position) {

    }

    protected abstract void convertItem(BaseViewHolder helper, T item);

    /**
     * Must differ from 0, which getDefItemViewType returns for ordinary items.
     */
    protected static final int SECTION_HEADER_VIEW = 0x00000444;
}
