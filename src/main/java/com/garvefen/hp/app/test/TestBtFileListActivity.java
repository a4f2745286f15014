/*
 * Test screen that lists every BtFileInfo record stored in the database, showing its file name and
 * whether it has been uploaded. onCreate builds the list view and adapter first, then loads the
 * records into mList, which the inner adapter reads directly.
 */
package com.garvefen.hp.app.test;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.entity.BtFileInfo;

import java.util.ArrayList;
import java.util.List;

public class TestBtFileListActivity extends BaseActivity {

    private List<BtFileInfo> mList = new ArrayList<>();
    private ListView mLv;
    private Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_bt_file);
        initView();
        initData();
    }

    private void initView() {
        mLv = findViewById(R.id.bt_file_lv);
        mAdapter = new Adapter();
        mLv.setAdapter(mAdapter);
    }

    private void initData() {
        QueryBuilder<BtFileInfo> queryBuilder = new QueryBuilder<>(BtFileInfo.class);
        // A null or empty query result leaves mList empty, so the list shows no rows.
        List<BtFileInfo> tmp = DataBaseHelper.getInstance().query(queryBuilder);
        if (tmp != null && tmp.size() > 0) {
            mList.clear();
            mList.addAll(tmp);
        }
    }

    /**
     * Reads the activity's mList directly rather than a copy, so its count and rows always reflect
     * that list when the view asks.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; the records' own ids are not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BtFileInfo item = mList.get(position);
            Holder holder;
            // A recycled row reuses the holder stored in its tag, which avoids calling
            // findViewById on every bind.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_test_bt_file, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.fileName.setText(item.fileName);
            // isUpload chooses between the uploaded and the not uploaded strings.
            holder.uploadStatus.setText(item.isUpload ? getString(R.string.upload): getString(R.string.have_not_upload));
            return convertView;
        }

        class Holder {
            TextView fileName;
            TextView uploadStatus;

            Holder(View itemView) {
                fileName = itemView.findViewById(R.id.tv_file_name);
                uploadStatus = itemView.findViewById(R.id.tv_upload_status);
                // Storing the holder in the view's tag is what lets getView get it back when the
                // row is recycled.
                itemView.setTag(this);
            }
        }
    }
}
