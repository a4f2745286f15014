/*
 * Keeps two collections filled by the presenter: the submitted ECG records and the unread
 * messages, reduced to a set of ECG ids. Each callback clears and refills its own collection, then
 * redraws the ListView. The two may arrive in either order, and a row gets its red dot once both
 * are in. Tapping a row sends the record as JSON to one of two ECG screens, chosen by file type.
 * The apply button starts the record picker for a result, and only RESULT_OK reloads the records;
 * the unread set is not reloaded then.
 */
package com.garvefen.hp.app.expertread;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.hp.R;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.ECGRecord1Activity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.JPushMessageInfo;
import com.garvefen.hp.http.bean.response.MyCouponsInfo;
import com.garvefen.hp.sensor.FileInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 专家判读：列出已提交专家判读的心电，点一条查看心电和判读结果；有未读判读消息的心电标红点。
 * “申请专家判读”打开心电记录的选择模式，选一条心电去生成判读订单，成功返回后刷新列表。
 */
public class ExpertReadActivity extends BaseActivity implements ExpertReadView {
    /**
     * Request code for the record picker; a reload needs this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_CREATE_READ = 1;

    private ExpertReadPresenter mPresenter;
    private final ArrayList<ECGInfo> mList = new ArrayList<>();
    /**
     * 未读判读消息对应的心电 id（消息的 address）
     */
    private final Set<String> mUnreadEcgIds = new HashSet<>();
    private ReadAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_read);
        title().setTitle(R.string.function_expert_read);
        ListView lvRead = findViewById(R.id.lv_expert_read);
        lvRead.setEmptyView(findViewById(R.id.tv_empty));
        mAdapter = new ReadAdapter();
        lvRead.setAdapter(mAdapter);
        lvRead.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mList directly, the same list the adapter reads.
                openEcg(mList.get(position));
            }
        });
        findViewById(R.id.tv_apply_read).setOnClickListener(this);

        // Both queries start together and report to separate callbacks, so neither waits for the
        // other.
        mPresenter = applyPresenter(new ExpertReadPresenter(this));
        mPresenter.queryExpertReadList();
        mPresenter.queryUnreadExpert();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_apply_read) {
            Intent intent = new Intent(this, ECGRecord1Activity.class);
            // All three flags are set together: pick mode, single choice, and creating a read
            // order.
            intent.putExtra(ECGRecord1Activity.EXT_IS_CHOOSE_MODE, true);
            intent.putExtra(ECGRecord1Activity.EXT_IS_SINGLE_CHOOSE_MODEL, true);
            intent.putExtra(ECGRecord1Activity.EXT_IS_CREATE_EXPERT_READ, true);
            startActivityForResult(intent, REQUEST_CODE_CREATE_READ);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CREATE_READ && resultCode == RESULT_OK) {
            mPresenter.queryExpertReadList();
        }
    }

    /**
     * 文件类型含 TXJ3 位的用 TXJ3 心电页，其余用普通心电页
     */
    private void openEcg(ECGInfo info) {
        Intent intent = new Intent();
        intent.putExtra(KEY_DATA, new Gson().toJson(info));
        // A bit test on the type: a type of 5 has the 4 bit and opens the TXJ3 screen, while a
        // type of 3 does not and opens the plain one.
        if ((FileInfo.getTypeByName(info.dataUrl) & 4) != 0) {
            intent.setClass(this, TXJ3ECGActivity.class);
        } else {
            intent.setClass(this, ECGActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onQueryCouponSuccess(MyCouponsInfo data) {
        // 本页不查询卡券
    }

    @Override
    public void queryListSuccess(ArrayList<ECGInfo> data) {
        // Null data empties the list instead of keeping the old rows.
        mList.clear();
        if (data != null) {
            mList.addAll(data);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetInfomsSuccess(ArrayList<JPushMessageInfo> data) {
        mUnreadEcgIds.clear();
        if (data != null) {
            for (JPushMessageInfo info : data) {
                // Only status 0 messages with a non-empty address count as unread; duplicate
                // addresses collapse in the set.
                if (info.status == 0 && !TextUtils.isEmpty(info.address)) {
                    mUnreadEcgIds.add(info.address);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetInfomsFailed(String reason) {
        toast(reason);
    }

    private class ReadAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ECGInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then recycled; every field is rewritten below so nothing
            // from a previous row stays.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_expert_read, parent, false);
            }
            ECGInfo info = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(info.startTime);
            TextView tvResult = convertView.findViewById(R.id.tv_result);
            // An empty revised result is shown as the waiting text.
            if (TextUtils.isEmpty(info.doctorReviseResult)) {
                tvResult.setText(R.string.expert_read_waiting);
            } else {
                tvResult.setText(info.doctorReviseResult);
            }
            // The dot needs a non-null id that is in the unread set; otherwise it is GONE, which
            // also clears it on a recycled row.
            convertView.findViewById(R.id.v_unread).setVisibility(
                    info.id != null && mUnreadEcgIds.contains(info.id) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
