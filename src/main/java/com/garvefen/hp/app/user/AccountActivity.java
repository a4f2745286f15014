/*
 * Lists the user's linked accounts in two sections: accounts this user manages and accounts that
 * manage this user. Both lists feed one RecyclerView, and each list starts with a placeholder
 * entry that becomes its section label. Adding an account scans a QR code, looks up the user
 * through the presenter, confirms in AddRelatedUserActivity and appends the result. The
 * "related_user" preference holds the account currently switched to; switching, deleting and the
 * tip text all read or write it.
 */
package com.garvefen.hp.app.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.PermissionUtil;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.activity.QRScannerBaseActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.QRCode;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DensityUtils;
import com.garvefen.hp.utils.DrawableUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ScreenUtil;
import com.garvefen.hp.widget.ConfirmDialog;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.RelatedUserEditPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class AccountActivity extends BaseActivity implements AccountView, View.OnClickListener {
    private static final int CODE_QR_CODE = 1;
    /**
     * Request codes that tell onActivityResult whether a result comes from the QR scanner or from
     * the confirm screen.
     */
    private static final int CODE_ENSURE = 2;

    private AccountPresenter mPresenter;
    private List<UserInfo> mRelated;
    /**
     * Each list is empty until the presenter delivers data, after which index 0 of each holds a
     * placeholder used as the section label.
     */
    private List<UserInfo> mRelatedToMe;
    private Adapter mAdapter;
    /**
     * Copy of the "related_user" preference; it is reloaded through initData after every change to
     * the preference.
     */
    private String mCheckUserId;
    private TextView mTvAccountsTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        title().setTitle(R.string.title_account);

        // initView must run before relatedUser, which uses mTvAccountsTip, and initData must run
        // before it to load mCheckUserId.
        initView();
        initData();
        relatedUser(mCheckUserId);

        mPresenter = applyPresenter(new AccountPresenter(this));

        findViewById(R.id.tv_add_account).setOnClickListener(this);

        mPresenter.getRelatedUsers();
    }

    private void initData() {
        mCheckUserId = SharedUtils.getString("related_user");
    }

    /**
     * The tip names the switched-to account and is hidden when none is stored or its details are
     * not cached locally.
     */
    private void relatedUser(String mCheckUserId) {
        if (mCheckUserId == null) {
            mTvAccountsTip.setVisibility(View.GONE);
        } else {
            UserInfo userInfo = UserModel.getLocalUserInfo(mCheckUserId);
            if (userInfo != null) {
                mTvAccountsTip.setVisibility(View.VISIBLE);
                mTvAccountsTip.setText(String.format(getString(R.string.accounts_tip), userInfo.name));
            } else {
                mTvAccountsTip.setVisibility(View.GONE);
            }
        }
    }

    private void initView() {
        mRelated = new ArrayList<>();
        mRelatedToMe = new ArrayList<>();
        mAdapter = new Adapter();

        mTvAccountsTip = (TextView) findViewById(R.id.tv_accounts_tip);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onQrCode(String url) {

    }

    @Override
    public void onUserInfo(UserInfo info) {
        Intent intent = new Intent(this, AddRelatedUserActivity.class);
        intent.putExtra("key_data", JsonUtils.toJson(info));
        startActivityForResult(intent, CODE_ENSURE);
    }

    @Override
    public void onRelatedToMeUsers(List<UserInfo> list) {
        mRelatedToMe.clear();
        // Placeholder for the "related to me" label row.
        mRelatedToMe.add(new UserInfo());
        mRelatedToMe.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRelatedUsers(List<UserInfo> list) {
        mRelated.clear();
        // Placeholder for the first label row, then the own account, so the own account sits at
        // adapter position 1 whenever it is cached.
        mRelated.add(new UserInfo());

        UserInfo userInfo = UserModel.getLocalUserInfo();
        if (userInfo != null) {
            // The own row's remark shows the "myself" text instead of the account's content.
            userInfo.content = getString(R.string.my_self);
            mRelated.add(userInfo);
        }

        if (list != null && list.size() != 0)
            mRelated.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteUser(String userId, boolean son) {
        if (son) {
            // Deleting the account currently switched to also clears the preference and hides the
            // tip.
            if (userId.equals(SharedUtils.getString("related_user"))) {
                SharedUtils.putString("related_user", null);
                initData();
                relatedUser(mCheckUserId);
                mAdapter.notifyDataSetChanged();
            }
            // Starts at 1 to skip the label placeholder; only the first matching entry is removed.
            for (int i = 1; i < mRelated.size(); i++) {
                if (userId.equals(mRelated.get(i).userId)) {
                    mRelated.remove(i);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } else {
            for (int i = 0; i < mRelatedToMe.size(); i++) {
                if (userId.equals(mRelatedToMe.get(i).userId)) {
                    mRelatedToMe.remove(i);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_account:
                // Runtime camera permission applies from API 23, so older versions open the
                // scanner directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    PermissionUtil.requestPermission(this, Manifest.permission.CAMERA, new PermissionUtil.CallBack() {
                        @Override
                        public void granted() {
                            Intent intent = new Intent(AccountActivity.this, QRScannerBaseActivity.class);
                            intent.putExtra("link", "link");
                            startActivityForResult(intent, CODE_QR_CODE);
                        }

                        @Override
                        public void refuse(int type) {
                            new CustomDialog(AccountActivity.this).setContent(getString(R.string.permission_notice_camera))
                                    .setFirstButton(getString(R.string.go_set), (dialog, which) -> {
                                        dialog.dismiss();
                                        // After a refusal the user is sent to the system
                                        // permission settings for this app.
                                        PermissionUtil.showSysPermissionSetting(getBaseContext());
                                    })
                                    .show();
                        }
                    });
                } else {
                    Intent intent = new Intent(AccountActivity.this, QRScannerBaseActivity.class);
                    intent.putExtra("link", "link");
                    startActivityForResult(intent, CODE_QR_CODE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CODE_QR_CODE) {
                String string = data.getStringExtra("key_data");
                QRCode qrCode = JsonUtils.fromJson(string, QRCode.class);
                // Only type "2" codes with non-empty relatedData are accepted; the presenter then
                // looks up the user and onUserInfo opens the confirm screen.
                if (qrCode == null || !("2".equals(qrCode.type)) || TextUtils.isEmpty(qrCode.relatedData)) {
                    toast(R.string.invalid_qr_code);
                } else {
                    mPresenter.getUserInfo(qrCode.relatedData);
                }
                return;
            }

            if (requestCode == CODE_ENSURE) {
                String string = data.getStringExtra("key_data");
                UserInfo user = JsonUtils.fromJson(string, UserInfo.class);
                // Appending to mRelated places the new account at the end of the managed section,
                // directly above the "related to me" label.
                mRelated.add(user);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Positions map onto both lists in sequence; for example, with mRelated of size 3 and
     * mRelatedToMe of size 2 there are 5 rows: 0 is a label, 1 and 2 are managed accounts, 3 is
     * the second label and 4 is mRelatedToMe.get(1).
     */
    class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        /**
         * Labels use bits 4 and 8 and rows use bits 1 and 2, so viewType & 3 is non-zero only for
         * account rows.
         */
        static final int TYPE_RELATED_LABEL = 4;
        static final int TYPE_RELATED_TO_ME_LABEL = 8;
        static final int TYPE_RELATED = 1;
        static final int TYPE_RELATED_TO_ME = 2;

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_RELATED_LABEL;

            if (position < mRelated.size())
                return TYPE_RELATED;

            if (position == mRelated.size())
                return TYPE_RELATED_TO_ME_LABEL;

            return TYPE_RELATED_TO_ME;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // The null root drops any layout params from the inflated row, so VH sets them for
            // account rows.
            return new VH(View.inflate(parent.getContext(),
                    (viewType & 3) > 0 ? R.layout.item_related_user : R.layout.item_related_user_label, null), viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            int type = holder.getItemViewType();
            // Label holders are fully set up in the VH constructor and need no binding.
            if ((type & 3) == 0)
                return;

            UserInfo item;
            if (type == TYPE_RELATED) {
                item = mRelated.get(position);
            } else {
                item = mRelatedToMe.get(position - mRelated.size());
            }

            String check = SharedUtils.getString("related_user");
            // Position 1 holds the own account only when it is cached locally.
            boolean own = position == 1 && UserModel.getLocalUserInfo() != null;
            if (type == TYPE_RELATED) {
                // The own row is marked when no related account is stored; otherwise the row whose
                // userId matches the preference is marked.
                if ((check == null && own) || item.userId.equals(check)) {
                    holder.mTvMark.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundResource(R.color.cc9dbed);
                } else {
                    holder.mTvMark.setVisibility(View.INVISIBLE);
                    holder.itemView.setBackgroundResource(R.color.transparent);
                }
            }

            BitmapUtils.loadXjkPic(item.photo, AccountActivity.this, holder.mIvHead,
                    DrawableUtils.getDefaultGenderRes(item.isMan()),
                    R.drawable.visit_photo_bg, 1,
                    null);
            holder.mTvName.setText(item.name);
            holder.mTvPhone.setText(item.phone);
            holder.mTvRemark.setText(item.content);

            UserInfo info = item;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the account currently in use does nothing.
                    if (holder.mTvMark.getVisibility() == View.VISIBLE)
                        return;

                    Context context = holder.itemView.getContext();
                    // y shifts the popup up by one row height, plus half of 13dp for managed rows;
                    // x aligns its right edge with the screen's right edge.
                    float y = -holder.itemView.getHeight() + (type == TYPE_RELATED ? DensityUtils.dp2px(context, 13) / 2.0F : 0);
                    float x = ScreenUtil.getScreenWidth() - new RelatedUserEditPopupWindow(context).getWidth();
                    new RelatedUserEditPopupWindow(context)
                            .setShowSwitch(type == TYPE_RELATED)
                            .setShowDelete(type != TYPE_RELATED || !own)
                            .setOnItemClickListener(new RelatedUserEditPopupWindow.OnItemClickListener() {
                                @Override
                                public void onClick(RelatedUserEditPopupWindow window, int which) {
                                    window.dismiss();
                                    Adapter.this.click(holder, info, which, type);
                                }
                            })
                            .init().showAsDropDown(holder.itemView, (int) x, (int) y, Gravity.END);
                }
            });
        }

        // type 1 switches the related account, type 2 deletes it
        private void click(VH holder, UserInfo info, int type, int listType) {
            if (type == 1) {
                // Switching at position 1 stores null when the own account is cached there, which
                // means going back to the own account.
                if (holder.getAdapterPosition() != 1 || UserModel.getLocalUserInfo() == null) {
                    SharedUtils.putString("related_user", info.userId);
                    // Caching the info lets relatedUser later find the account's name by its id.
                    UserModel.putUserInfo(info);
                } else {
                    SharedUtils.putString("related_user", null);
                }
                // Reload the preference, refresh the tip, and rebind all rows so the mark moves to
                // the new account.
                AccountActivity.this.initData();
                AccountActivity.this.relatedUser(mCheckUserId);
                notifyDataSetChanged();
            } else if (type == 2) {
                new ConfirmDialog(AccountActivity.this)
                        .setTxt(getString(R.string.confirm_delete_associated_accounts))
                        .setOnConfirmListener(new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void confirm(ConfirmDialog dialog, boolean ensure) {
                                dialog.dismiss();
                                if (ensure)
                                    mPresenter.deleteRelatedUser(info.userId, listType == TYPE_RELATED);
                            }
                        })
                        .show();
            }
        }


        @Override
        public int getItemCount() {
            // Includes both placeholders, so each section label counts as a row.
            return mRelated.size() + mRelatedToMe.size();
        }

        class VH extends RecyclerView.ViewHolder {
            ImageView mIvHead;
            TextView mTvName;
            TextView mTvPhone;
            TextView mTvRemark;
            TextView mTvMark;

            VH(View itemView, int type) {
                super(itemView);
                if ((type & 3) > 0) {
                    mIvHead = (ImageView) itemView.findViewById(R.id.iv_head);
                    mTvName = (TextView) itemView.findViewById(R.id.tv_name);
                    mTvPhone = (TextView) itemView.findViewById(R.id.tv_phone);
                    mTvRemark = (TextView) itemView.findViewById(R.id.iv_remark);
                    mTvMark = (TextView) itemView.findViewById(R.id.tv_mark);

                    // Managed rows are 80dp high and related-to-me rows 67dp, which also hide the
                    // remark.
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) DensityUtils.dp2px(itemView.getContext(), type == TYPE_RELATED_TO_ME ? 67 : 80))
                    );

                    if (type == TYPE_RELATED_TO_ME) {
                        mTvRemark.setVisibility(View.GONE);
                    }
                } else {
                    ImageView ivLabel = (ImageView) itemView.findViewById(R.id.iv_label);
                    TextView tvLabel = (TextView) itemView.findViewById(R.id.tv_label);

                    // The label text and icon are fixed when the holder is created, since label
                    // holders are never rebound.
                    if (type == TYPE_RELATED_LABEL) {
                        ivLabel.setImageResource(R.mipmap.ic_accounts_myaccounts);
                        tvLabel.setText(R.string.related_account);
                    } else {
                        ivLabel.setImageResource(R.mipmap.ic_accounts_relevancetome);
                        tvLabel.setText(R.string.related_account_other);
                    }
                }
            }


        }
    }
}
