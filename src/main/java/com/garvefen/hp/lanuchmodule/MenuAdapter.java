package com.garvefen.hp.lanuchmodule;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.event.ConsultNewMessageEvent;
import com.garvefen.hp.http.bean.response.UnreadMsgCountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能模块宫格（首页和“更多”页共用）：每格显示 LanuchModule.Module 的图标和名称，
 * 右上角角标提示新消息：问医生格显示未读咨询数，我的格在有新版本时显示红点。
 * 首页（isMore 为 false）上没有对应格子时，提示改由“更多”格的红点显示。
 */
public class MenuAdapter extends BaseAdapter {

    private static final int COLOR_TEXT = 0xff333333;
    private static final int COLOR_BADGE = 0xfff04b4b;

    private final Context mContext;
    /**
     * true 表示这是“更多”页的宫格，false 表示首页宫格
     */
    private final boolean isMore;
    private final List<LanuchModule.Module> mData = new ArrayList<>();
    /**
     * 名称文字大小（sp）
     */
    private int mTextSize = 14;
    /**
     * 为 true 时每格高度固定为 mItemHeight（px），用来让宫格铺满整个区域
     */
    private boolean isFillHeight;
    private int mItemHeight;

    private int mConsultUnreadNum;
    private boolean hasNewVersion;

    public MenuAdapter(Context context, boolean isMore) {
        this.mContext = context;
        this.isMore = isMore;
    }

    /**
     * 换成新的模块列表（复制一份）并刷新
     */
    public void setData(List<LanuchModule.Module> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public LanuchModule.Module getData(int position) {
        return mData.get(position);
    }

    /**
     * 名称字号（sp），图标随之等比放大；下次刷新时生效
     */
    public void setTextSize(int sp) {
        this.mTextSize = sp;
    }

    /**
     * @param fill   true 时每格高度固定为 height（px）；false 时按内容高度
     * @param height 每格高度（px）
     */
    public void setFillHeight(boolean fill, int height) {
        this.isFillHeight = fill;
        this.mItemHeight = height;
    }

    /**
     * 服务器返回的未读数：问医生格显示咨询未读数
     */
    public void updateNewMessages(UnreadMsgCountInfo info) {
        mConsultUnreadNum = info == null ? 0 : info.counselUnReadNum;
        notifyDataSetChanged();
    }

    /**
     * 会话收到新消息：问医生格显示新消息数；调用方随后刷新
     */
    public void updateConsultNewMessage(ConsultNewMessageEvent event) {
        mConsultUnreadNum = event == null ? 0 : event.messageNum;
    }

    /**
     * 是否有新版本：我的格显示红点；调用方随后刷新
     */
    public void updateNewVersion(boolean hasNew) {
        this.hasNewVersion = hasNew;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public LanuchModule.Module getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = createItemView(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        LanuchModule.Module module = mData.get(position);

        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
        lp.height = isFillHeight && mItemHeight > 0 ? mItemHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        convertView.setLayoutParams(lp);

        int iconSize = dp(mTextSize * 2.4f);
        ViewGroup.LayoutParams iconLp = holder.icon.getLayoutParams();
        iconLp.width = iconSize;
        iconLp.height = iconSize;
        holder.icon.setLayoutParams(iconLp);
        if (module.icon != 0) {
            holder.icon.setImageResource(module.icon);
        } else {
            holder.icon.setImageDrawable(null);
        }
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        holder.name.setText(module.name);
        bindBadge(holder.badge, module.name);
        return convertView;
    }

    private void bindBadge(TextView badge, String name) {
        if (TextUtils.equals(name, mContext.getString(R.string.function_main_func_consult_doc))
                && mConsultUnreadNum > 0) {
            showBadge(badge, mConsultUnreadNum > 99 ? "99+" : String.valueOf(mConsultUnreadNum));
        } else if (TextUtils.equals(name, mContext.getString(R.string.function_title_mine)) && hasNewVersion) {
            showBadge(badge, null);
        } else if (!isMore && TextUtils.equals(name, mContext.getString(R.string.function_title_more))
                && hasHiddenNews()) {
            showBadge(badge, null);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * 首页没有放出来、但有新消息的格子（在“更多”页里）
     */
    private boolean hasHiddenNews() {
        boolean hasConsult = false;
        boolean hasMine = false;
        String consult = mContext.getString(R.string.function_main_func_consult_doc);
        String mine = mContext.getString(R.string.function_title_mine);
        for (LanuchModule.Module module : mData) {
            if (TextUtils.equals(module.name, consult)) {
                hasConsult = true;
            } else if (TextUtils.equals(module.name, mine)) {
                hasMine = true;
            }
        }
        return (mConsultUnreadNum > 0 && !hasConsult) || (hasNewVersion && !hasMine);
    }

    /**
     * text 为 null 时显示为小红点
     */
    private void showBadge(TextView badge, String text) {
        ViewGroup.LayoutParams lp = badge.getLayoutParams();
        if (text == null) {
            badge.setText("");
            badge.setPadding(0, 0, 0, 0);
            badge.setMinWidth(0);
            badge.setMinHeight(0);
            lp.width = dp(8);
            lp.height = dp(8);
        } else {
            badge.setText(text);
            badge.setPadding(dp(4), 0, dp(4), 0);
            badge.setMinWidth(dp(16));
            badge.setMinHeight(dp(16));
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        badge.setLayoutParams(lp);
        badge.setVisibility(View.VISIBLE);
    }

    private View createItemView(Holder holder) {
        FrameLayout root = new FrameLayout(mContext);
        root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, dp(8), 0, dp(8));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // 图标外包一层，角标挂在图标右上角
        FrameLayout iconBox = new FrameLayout(mContext);
        content.addView(iconBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(mContext);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(36), dp(36));
        iconLp.setMargins(dp(6), dp(6), dp(6), 0);
        iconBox.addView(icon, iconLp);

        TextView badge = new TextView(mContext);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(0xffffffff);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(COLOR_BADGE);
        badgeBg.setCornerRadius(dp(8));
        badge.setBackground(badgeBg);
        badge.setVisibility(View.GONE);
        iconBox.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        TextView name = new TextView(mContext);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(COLOR_TEXT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(6);
        content.addView(name, nameLp);

        holder.icon = icon;
        holder.badge = badge;
        holder.name = name;
        return root;
    }

    private int dp(float value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static class Holder {
        ImageView icon;
        TextView badge;
        TextView name;
    }
}
