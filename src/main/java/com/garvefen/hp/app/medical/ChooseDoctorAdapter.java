/*
 * Binds each DocInfo to a row of the doctor list and forwards row taps to an OnChooseCickListener.
 * The consult and team-consult areas report a choice with the team flag false or true, and the
 * doctor area asks for the doctor's details. The team-consult area is shown only for doctors with
 * a team id.
 */
package com.garvefen.hp.app.medical;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.baseutils.androidtools.uadapter.BaseViewHolder;
import com.garvefen.hp.R;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.JsonUtils;

import java.util.List;

public class ChooseDoctorAdapter extends BaseQuickAdapter<DocInfo> {

    private Context mContext;
    private Bundle bundle;
    private String mCurrentChooseDoc;


    /**
     * The context is kept for string resources and avatar loading.
     */
    public ChooseDoctorAdapter(int layoutResId, List<DocInfo> data, Context context) {
        super(layoutResId, data);
        mContext = context;
    }

    /**
     * Implemented by ChooseDoctorActivity; both calls carry the row's DocInfo.
     */
    public interface OnChooseCickListener {
        void onChooseDoctor(DocInfo docInfo, boolean isTeamConsult);

        void onDocInfo(DocInfo docInfo);
    }

    public void setOnChooseCickListener(OnChooseCickListener onChooseCickListener) {
        this.onChooseCickListener = onChooseCickListener;
    }


    public OnChooseCickListener onChooseCickListener;


    @Override
    protected void convert(BaseViewHolder helper, DocInfo item) {
        JsonUtils.toJson(item);
        String photo = item.photo;
        // Default avatar: sex 0 uses the man icon and any other value the woman icon; it serves as
        // both the placeholder and the error image.
        int testDefaultAvarRes = item.sex == 0 ? R.mipmap.ic_man : R.mipmap.ic_woman;
        BitmapUtils.loadXjkPic(photo, mContext, (ImageView) helper.getView(R.id.iv_avatar),
                testDefaultAvarRes, testDefaultAvarRes,
                2, null);
        // A fee of 0 shows the free label; any other fee shows the amount after "￥:", so 50 shows
        // "￥:50".
        helper.setText(R.id.tv_consult_fee, item.counselFee == 0 ? mContext.getString(R.string.free) : "￥:" + String.valueOf(item.counselFee));
        helper.setText(R.id.tv_team_consult_fee, item.teamCounselFee == 0 ? mContext.getString(R.string.free) : "￥:" + String.valueOf(item.teamCounselFee));
        helper.setText(R.id.tv_name, TextUtils.isEmpty(item.name) ? "" : item.name);
        // A negative age leaves the age text empty.
        helper.setText(R.id.tv_age, item.age < 0 ? "" : item.age + mContext.getString(R.string.years_old));
        helper.setText(R.id.tv_hospital, TextUtils.isEmpty(item.hospital) ? "" : item.hospital);
        // Joins department and profession with "、" when both are present, so A and B give "A、B";
        // when only one is present it is shown alone, and when neither is present the text is
        // empty.
        helper.setText(R.id.tv_technical_title, TextUtils.isEmpty(item.department) && TextUtils.isEmpty(item.profession) ? "" : TextUtils.isEmpty(item.department) ? item.profession :
                TextUtils.isEmpty(item.profession) ? item.department : item.department + "、" + item.profession);
        // Listeners are set on every bind because recycled rows keep those of the previous item;
        // the null check skips taps made before a listener is registered.
        helper.getView(R.id.ll_consult_doc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChooseCickListener != null) {
                    onChooseCickListener.onChooseDoctor(item, false);
                }

            }
        });

        //是否有团队专家
        if (!TextUtils.isEmpty(item.tid)) {
            helper.getView(R.id.ll_consult_team).setVisibility(View.VISIBLE);
            helper.getView(R.id.ll_consult_team).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onChooseCickListener != null) {
                        onChooseCickListener.onChooseDoctor(item, true);
                    }
                }
            });
        } else {
            // INVISIBLE keeps the row's space, and setting it on this branch stops a recycled row
            // from a team doctor from showing the team button.
            helper.getView(R.id.ll_consult_team).setVisibility(View.INVISIBLE);
        }


        helper.getView(R.id.ll_doctor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChooseCickListener != null) {
                    onChooseCickListener.onDocInfo(item);
                }
            }
        });

    }


    public void setMode(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setCurrentChooseDoctor(String currentChooseDoctor) {
        mCurrentChooseDoc = currentChooseDoctor;
    }
}
