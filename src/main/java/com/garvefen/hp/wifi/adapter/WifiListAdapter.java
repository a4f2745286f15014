/*
 * RecyclerView adapter for a fixed list of two Wi-Fi entries that the constructor creates with
 * only their SSIDs set. Each row shows its SSID. A tap passes the row's position and bean to the
 * listener registered at that moment.
 */
package com.garvefen.hp.wifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvefen.hp.R;
import com.garvefen.hp.wifi.bean.WifiInfoBean;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.MyViewHolder> {

    public interface OnItemClickListener{
        void itemClick(int position, WifiInfoBean bean);
    }

    private Context context;

    /**
     * Filled only in the constructor and never changed afterwards, so getItemCount always returns
     * 2.
     */
    private final List<WifiInfoBean> wifis = new ArrayList<>();

    public WifiListAdapter(Context context){
        this.context = context;
        WifiInfoBean bean =  new WifiInfoBean();
        bean.ssid = "XJK_5G";
        wifis.add(bean);
        bean =  new WifiInfoBean();
        bean.ssid = "XJK_2.4G";
        wifis.add(bean);
    }

    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the item root's layout width and height attributes are not
        // turned into layout params.
        View view = View.inflate(context, R.layout.item_wifi_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        WifiInfoBean bean = wifis.get(position);
        holder.tvSsid.setText(bean.ssid);
        // The position is stored as the view's tag and read back on click, so a reused view
        // reports the position it was last bound to.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set; the listener is read when the tap
                // happens, so one set after binding still receives it.
                if(mOnItemClickListener == null) return;
                int pos = (int)v.getTag();
                mOnItemClickListener.itemClick(pos, wifis.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return wifis.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvSsid;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvSsid = (TextView) itemView.findViewById(R.id.tv_ssid);
        }
    }
}
