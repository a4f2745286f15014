/*
 * Shows a screen with a vertical list of Wi-Fi rows and a finish button that closes it with
 * RESULT_OK. onCreate sets the layout, then initView finds the list and wires the button, then
 * initData fills the backing list and attaches the adapter. This order matters because initData
 * uses the RecyclerView that initView looked up. The inner adapter reads the activity's list
 * directly, so the number of rows always equals that list's size.
 */
package com.garvefen.hp.app.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;

import java.util.ArrayList;

/**
 * Description: 手表wifi
 */
public class WatchSetWifiActivty extends BaseActivity {
    private RecyclerView mRvRecyclerView;
    private WifiAdapter mAdapter;
    private ArrayList<String> mWifis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_set_wifi);

        initView();
        initData();
    }

    private void initView() {
        title().setTitle(R.string.wifi_set_title);

        mRvRecyclerView = findViewById(R.id.rv_wifi);

        // Passing the activity compiles because BaseActivity is a View.OnClickListener; the click
        // is handled in the onClick override below.
        findViewById(R.id.tv_finish).setOnClickListener(this);
    }

    private void initData() {
        mWifis = new ArrayList<>();
        // Five entries are added, so the list shows five rows, because getItemCount returns the
        // list size.
        mWifis.add("");
        mWifis.add("");
        mWifis.add("");
        mWifis.add("");
        mWifis.add("");

        mAdapter = new WifiAdapter();

        mRvRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRvRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The base class handler runs first; the finish check only reacts to the tv_finish id.
        super.onClick(v);
        if (v.getId() == R.id.tv_finish) {
            // A caller that started this screen for a result receives RESULT_OK when the user taps
            // finish.
            setResult(RESULT_OK);
            finish();
        }
    }

    private class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself; passing the
            // parent still gives the row its layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_wifi_set, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            String wifi = mWifis.get(position);
        }

        @Override
        public int getItemCount() {
            return mWifis.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTvWifiName;
            ImageView mIvWifiLock;
            ImageView mIvWifiLevel;

            /**
             * The three row views are looked up once, when the holder is created, so binding a
             * recycled row needs no findViewById.
             */
            public ViewHolder(View itemView) {
                super(itemView);

                mTvWifiName = itemView.findViewById(R.id.tv_wifi_name);
                mIvWifiLock = itemView.findViewById(R.id.iv_wifi_lock);
                mIvWifiLevel = itemView.findViewById(R.id.iv_wifi_level);
            }
        }
    }
}
