/*
 * Binds each DocInfo to an item_my_doc row with photo, age, name, hospital, department and title.
 * The row layout and starting data come from the constructor, and the Context is kept for strings
 * and image loading.
 */
package com.garvefen.hp.app.medical;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.utils.BitmapUtils;

import java.util.List;

public class MyDoctorAdapter extends BaseQuickAdapter<DocInfo> {

    private Context mContext;

    public MyDoctorAdapter(int layoutResId, List<DocInfo> data, Context context) {
        super(layoutResId, data);
        mContext = context;
    }

    /**
     * Every view is set on each bind, blanks included, because recycled rows would otherwise keep
     * the previous doctor's text. A sex value of 0 picks the male placeholder for both the loading
     * and failure images; any other value picks the female one.
     */
    @Override
    protected void convert(BaseViewHolder helper, DocInfo docInfo) {

        //头像
        BitmapUtils.loadXjkPic(docInfo.photo,
                mContext,
                (ImageView) helper.getView(R.id.iv_head),
                docInfo.sex == 0 ? R.mipmap.ic_man : R.mipmap.ic_woman,
                docInfo.sex == 0 ? R.mipmap.ic_man : R.mipmap.ic_woman,
                1,
                null);
        //年龄
        if(docInfo.age > 0){
            // An age of 35 shows as 35 followed by the years_old string; an age of 0 or below
            // shows nothing.
            helper.setText(R.id.tv_age,docInfo.age + mContext.getString(R.string.years_old));
        }else {
            helper.setText(R.id.tv_age,"");
        }
        //医生姓名
        helper.setText(R.id.tv_name,TextUtils.isEmpty(docInfo.name)?"":docInfo.name);
        //医院
        helper.setText(R.id.tv_hospital,TextUtils.isEmpty(docInfo.hospital)?"":docInfo.hospital);
        //科室
        helper.setText(R.id.tv_depart,TextUtils.isEmpty(docInfo.department)?"":docInfo.department);
        //职称
        helper.setText(R.id.tv_profession,TextUtils.isEmpty(docInfo.profession)?"":docInfo.profession);
    }
}
