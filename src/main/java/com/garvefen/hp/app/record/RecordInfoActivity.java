/*
 * Displays one record's date, hospital, remark and attachment images grouped by category. The
 * record arrives as JSON in the "key_data" extra. Its adjunct JSON can only be mapped to
 * categories once the category list has been fetched from the server and extended with locally
 * stored categories and one fixed category; after that, reconvertData rebuilds mAdjuncts and the
 * outer list refreshes. The edit button opens AddRecordActivity with the same record, and an OK
 * result replaces the record, redraws the screen and is handed back to this activity's caller. The
 * outer adapter lists categories and gives each row a four-column grid over that category's
 * path/id pairs.
 */
package com.garvefen.hp.app.record;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.AccessoryLocalInfo;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.AccessoryInfo;
import com.garvefen.hp.http.bean.response.RecordInfo;
import com.garvefen.hp.http.handler.ObserverHandler;
import com.garvefen.hp.model.RecordModel;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.ScreenUtil;
import com.garvefen.hp.view.LoadImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** 就医记录详情(只显示) */
public class RecordInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The rows shown by AccessoryAdapter; reconvertData clears and refills this same list, so the
     * adapter keeps a valid reference.
     */
    private List<AccessoryLocalInfo> mAdjuncts = new ArrayList<>();
    private RecordInfo mRecordInfo;
    private TextView mTvDate, mTvHospital, mTvRemark;
    private AccessoryAdapter mAccessoryAdapter;
    /**
     * Categories used to match adjunct ids. The list is empty until the fetch in onCreate
     * succeeds, and onActivityResult reuses it.
     */
    private List<AccessoryInfo> accessories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_info);
        title().setTitle(R.string.title_record_info);
        String json = getIntent().getStringExtra("key_data");
        mRecordInfo = JsonUtils.fromJson(json, RecordInfo.class);
        initView();
        initData();
        //获取附件的分类信息，并重新解析
        RecordModel
                .getAccessory()
                .compose(applyDestroyEvent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverHandler<Result<List<AccessoryInfo>>>(this) {
                    @Override
                    public void success(Result<List<AccessoryInfo>> v) {
                        // The server list is extended in place with the database rows and then
                        // with a category built here, which has a hard-coded classifyId and the
                        // discharge certificate name. This lets adjunct entries filed under that
                        // id still be matched.
                        accessories = v.result;
                        List<AccessoryInfo> temp = DataBaseHelper.getInstance().queryAll(AccessoryInfo.class);
                        if (temp != null && temp.size() > 0) {
                            accessories.addAll(temp);
                        }
                        AccessoryInfo info = new AccessoryInfo();
                        info.classifyId = "3e8411633259487c96af19f944c142a1";
                        info.name = getString(R.string.discharge_certificate);
                        info.number = 9;
                        accessories.add(info);
                        reconvertData(mRecordInfo, accessories);
                        mAccessoryAdapter.notifyDataSetChanged();
                    }
                });
        // Records with archiveType 1 never show the edit button, overriding the visibility set in
        // initView.
        if (mRecordInfo.archiveType == 1) {
            findViewById(R.id.tv_edit).setVisibility(View.GONE);
        }
    }

    private void initView() {
        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvHospital = (TextView) findViewById(R.id.tv_hospital);
        mTvRemark = (TextView) findViewById(R.id.tv_remark);
        View tv = findViewById(R.id.tv_edit);
        // The edit button starts visible only when no "related_user" value is stored.
        tv.setVisibility(SharedUtils.getString("related_user") == null ? View.VISIBLE : View.GONE);
        tv.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAccessoryAdapter = new AccessoryAdapter();
        recyclerView.setAdapter(mAccessoryAdapter);
    }

    private void initData() {
        mTvDate.setText(mRecordInfo.cureTime);
        mTvHospital.setText(mRecordInfo.hospital);
        mTvRemark.setText(mRecordInfo.content);
        /*-------------- 解决一句话 单行右对齐，多行左对齐问题 -------------*/
        mTvHospital.post(new Runnable() {
            @Override
            public void run() {
                if (mTvHospital.getLineCount() > 1) { //两行以上左对齐
                    mTvHospital.setGravity(Gravity.LEFT);
                } else {  // 一行右对齐
                    mTvHospital.setGravity(Gravity.RIGHT);
                }
            }
        });
    }

    /**
     * Unlike the presenter's version, this clears mAdjuncts first so it can run again after an
     * edit, and it leaves accessories untouched. It stops at the first category with a matching
     * classifyId, so a later category with the same id, such as one also stored in the database,
     * is ignored. Empty or missing adjunct JSON leaves the current rows as they are.
     */
    @SuppressWarnings("unchecked")
    void reconvertData(RecordInfo info, List<AccessoryInfo> accessories) {
        if (info != null && !TextUtils.isEmpty(info.adjunct)) {
            Type type = new TypeToken<ArrayList<com.garvefen.hp.entity.AccessoryInfo>>() {
            }.getType();
            // Drops the quote before "[" and after "]" so an array written as a string value
            // parses as an array; for example "ids":"[]" becomes "ids":[].
            info.adjunct = info.adjunct.replaceAll("\"\\[", "[").replaceAll("]\"", "]");
            List<com.garvefen.hp.entity.AccessoryInfo> list = JsonUtils.fromJson(info.adjunct, type);
            mAdjuncts.clear();
            for (com.garvefen.hp.entity.AccessoryInfo accessoryInfo : list) {
                for (int i = 0; i < accessories.size(); i++) {
                    AccessoryInfo metadata = accessories.get(i);
                    if (metadata.classifyId.equals(accessoryInfo.id)) {
                        AccessoryLocalInfo accessory = new AccessoryLocalInfo(metadata);
                        for (String s : accessoryInfo.ids) {
                            accessory.fds.add(new Pair<String, String>(null, s));
                        }
                        mAdjuncts.add(accessory);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, AddRecordActivity.class);
        intent.putExtra("key_data", JsonUtils.toJson(mRecordInfo));
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If an edit returns before the categories have loaded, accessories is still empty, so
        // reconvertData clears the rows and matches nothing. The fetch's success handler later
        // runs reconvertData again with the new record.
        if (resultCode == RESULT_OK) {
            String json = data.getStringExtra("key_data");
            mRecordInfo = JsonUtils.fromJson(json, RecordInfo.class);
            initData();
            reconvertData(mRecordInfo, accessories);
            mAccessoryAdapter.notifyDataSetChanged();
            // Hands the edited record back to the screen that opened this one; it is set on every
            // OK result, so the last edit is the one returned.
            Intent intent = new Intent();
            intent.putExtra("key_data", JsonUtils.toJson(mRecordInfo));
            setResult(RESULT_OK, intent);
        }

    }

    class AccessoryAdapter extends RecyclerView.Adapter<AccessoryAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_accessory_block, null);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            AccessoryLocalInfo accessoryLocalInfo = mAdjuncts.get(position);
            holder.mTvName.setText(accessoryLocalInfo.info.name);
            // The grid reads the category's own pair list by reference. The delete control is
            // hidden on every row here.
            holder.mAdapter.mList = accessoryLocalInfo.fds;
            holder.mAdapter.notifyDataSetChanged();
            holder.mTvDelete.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return mAdjuncts.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView mTvName;
            TextView mTvDesc;
            TextView mTvDelete;
            RecyclerView mRecyclerView;
            Adapter mAdapter;

            Holder(View itemView) {
                super(itemView);
                mTvName = (TextView) itemView.findViewById(R.id.tv_name);
                mTvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
                mTvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
                mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycle_view);
                mRecyclerView.setHasFixedSize(true);
                // Four columns match the quarter-screen cell width set in
                // Adapter.onCreateViewHolder. Nested scrolling is off so the outer list does the
                // scrolling.
                mRecyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
                mRecyclerView.setNestedScrollingEnabled(false);
                mAdapter = new Adapter();
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    class Adapter extends RecyclerView.Adapter<Adapter.GirdHolder> {

        /**
         * Set by the outer holder to one category's pairs; it starts empty, so the grid shows
         * nothing before binding.
         */
        List<Pair<String, String>> mList = new ArrayList<>();
        ArrayList<String> listImage = new ArrayList<>();

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.item_select_img, null);
            // Cells are square and a quarter of the screen wide: on a 1080-pixel-wide screen each
            // image is 270 by 270.
            int width = ScreenUtil.getScreenWidth() / 4;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
            view.setLayoutParams(params);
            return new GirdHolder(view);
        }

        @Override
        public void onBindViewHolder(GirdHolder holder, final int position) {
            // Hides the add and delete icons and clears any item click listener, so a reused cell
            // shows only the image.
            holder.mIvAdd.setVisibility(View.GONE);
            holder.mIvDelete.setVisibility(View.GONE);
            holder.mImageView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
            Pair<String, String> pair = mList.get(position);
            String tag = pair.first;
            // A server-only pair has no local path, so its image is loaded from the download
            // endpoint using the file id. A pair that has a path passes that path to setImgUrl as
            // is.
            if (pair.first == null) {
                tag = HttpConfig.URL + "eventService/file/download?fileId=" + pair.second;
            }
            holder.mImageView.setImgUrl(tag);

            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer gets download URLs built from every pair's file id, plus the
                    // tapped position and the record remark. The list is cleared first so repeated
                    // taps don't append to the previous one.
                    listImage.clear();
                    Intent intent = new Intent(RecordInfoActivity.this, ShowImageActivity.class);
                    for (int i = 0; i < mList.size(); i++) {
                        String s;
                        s = HttpConfig.URL + "eventService/file/download?fileId=" + mList.get(i).second;
                        listImage.add(s);
                    }
                    intent.putExtra("image_list", listImage);
                    intent.putExtra("position", position);
                    intent.putExtra("description", mRecordInfo.content);
                    startActivity(intent);
                }
            });
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }

        class GirdHolder extends RecyclerView.ViewHolder {
            LoadImageView mImageView;
            ImageView mIvAdd;
            ImageView mIvDelete;

            GirdHolder(View itemView) {
                super(itemView);
                mImageView = (LoadImageView) itemView.findViewById(R.id.iv);
                mIvAdd = (ImageView) itemView.findViewById(R.id.iv_add);
                mIvDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }

}
