/*
 * Shows one PPG record's atrial fibrillation result and lets a doctor revise it. onCreate binds
 * the views, then initData parses the record from the intent's "key_data" JSON, swaps in the
 * matching local database row if one exists, fills in the result text and its color, and builds
 * the presenter with that record. Tapping the result opens a two-choice dialog, and the answer
 * goes through onConfirm to the presenter. On success, confirmAfSuccess updates the screen, saves
 * the revision to the local database and posts a RefreshPPGInfo event. The decode callbacks from
 * the PPGView interface do nothing here.
 */
package com.garvefen.hp.app.ppg;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.event.RefreshPPGInfo;
import com.garvefen.hp.http.bean.response.PPGListItem;
import com.garvefen.hp.utils.AFUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.widget.CustomDialogNoTitle;
import com.garvefen.hp.widget.TipsDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts both as the PPGView the presenter reports to and as the single click listener for every
 * tappable view.
 */
public class PPGDetailActivity extends BaseActivity implements PPGView, View.OnClickListener {

    /**
     * Created in initData after initEcg has run, so it holds the same record object that
     * confirmAfSuccess later updates; null before that.
     */
    PPGPresenter mEcgPresenter;

    private RelativeLayout rlLayoutAnlysis;

    private ImageView ivComfirm;

    private ImageView ivEditAnlysis;

    private TextView tvAnlysis;

    private TextView tvValideLen;

    private TextView tvAfRatio;

    private TextView tvBack;

    private TextView tvTimeLen;

    /**
     * Set by analysisAf to one of two summary strings, depending on whether AFUtils classifies the
     * record as ecg_af.
     */
    private String mDiseaseStr = "";

    /**
     * The record on display: first the intent copy, then the matching database row if initEcg
     * finds one. It stays null when the intent carries no data.
     */
    private PPGListItem mEcgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppg_detail);
        initView();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Hides any loading indicator still showing when the screen leaves the foreground.
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every tappable view routes to onClick; the help icon is looked up without keeping a field
     * for it.
     */
    private void initView() {
        title().setTitle(R.string.ppg_detail_report);
        rlLayoutAnlysis = findViewById(R.id.rl_anlysis);
        ivComfirm = findViewById(R.id.iv_comfirm);
        tvAnlysis = findViewById(R.id.tv_anlysis);
        ivEditAnlysis = findViewById(R.id.iv_edit_anlysis);
        tvValideLen = findViewById(R.id.tv_valide_len);
        tvAfRatio = findViewById(R.id.tv_af_ratio);
        tvBack = findViewById(R.id.tv_back);
        ivEditAnlysis.setOnClickListener(this);
        rlLayoutAnlysis.setOnClickListener(this);
        ivComfirm.setOnClickListener(this);
        tvAnlysis.setOnClickListener(this);
        tvValideLen.setOnClickListener(this);
        tvAfRatio.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        tvTimeLen = findViewById(R.id.tv_timelen);
        findViewById(R.id.iv_help).setOnClickListener(this);

    }

    private void initData() {



        // An absent or empty extra leaves mEcgInfo null, skips initEcg and hands the presenter
        // null.
        String data = getIntent().getStringExtra("key_data");
        if (!TextUtils.isEmpty(data)) {
            mEcgInfo = JsonUtils.fromJson(data, PPGListItem.class);
            initEcg();
        }

         // Runs after initEcg, so the presenter receives the record as replaced from the database
         // rather than the intent copy.
         mEcgPresenter = applyPresenter(new PPGPresenter(this, mEcgInfo)); //mEcgInfo 是选中的列表标志

    }



    /**
     * Resolves the record against the local database, then writes the result text, its color and
     * placeholders for the length fields, and finally computes mDiseaseStr.
     */
    private void initEcg() {

        PPGListItem ppg = mEcgInfo;
        QueryBuilder queryBuilder = new QueryBuilder(PPGListItem.class);
        queryBuilder.whereEquals("userId", mEcgInfo.userId);
        // The local row with the item's fileId for the same user replaces the intent
        // copy, so a doctorReviseResult saved earlier by confirmAfSuccess is shown. If no row
        // matches, the intent copy is kept.
        queryBuilder.whereAppendAnd().whereIn("fileId", mEcgInfo.fileId);
        List<PPGListItem> pl = DataBaseHelper.getInstance().query(queryBuilder);
        if (pl != null && pl.size()>0) {
            this.mEcgInfo = pl.get(0);
        }

        if (this.mEcgInfo != null) {

            tvTimeLen.setText("--");
            tvValideLen.setText("--");

            // A doctor's revision takes priority over the automatic result and is marked by the
            // confirm icon. Otherwise analysis 0 shows the not-analysed text, and any other value
            // is classified by AFUtils.
            if (!TextUtils.isEmpty(mEcgInfo.doctorReviseResult)) {
                ivComfirm.setVisibility(View.VISIBLE);
                tvAnlysis.setText(mEcgInfo.doctorReviseResult);
            } else {
                ivComfirm.setVisibility(View.GONE);
                if (mEcgInfo.analysis == 0) {
                    tvAnlysis.setText(getResources().getString(R.string.af_brief_not_anlysis));
                } else {
                    String afType = AFUtils.getType(this,mEcgInfo);
                    tvAnlysis.setText(afType);
                    // When AFUtils itself reports not analysed, the length and ratio fields drop
                    // to a single dash.
                    if (StringUtils.equals(afType,getResources().getString(R.string.af_brief_not_anlysis))){
                        tvValideLen.setText("-");
                        tvAfRatio.setText("-");
                    }
                }
            }
            // Colors by reading the text back, so it works for whichever source filled it: the
            // af_brief_ecg_af text gets cd24344, and any other text gets c43cf84.
            if ((StringUtils.equals(tvAnlysis.getText().toString(),getResources().getString(R.string.af_brief_ecg_af)))) {
                tvAnlysis.setTextColor(ContextCompat.getColor(this, R.color.cd24344));
            }else{
                tvAnlysis.setTextColor(ContextCompat.getColor(this, R.color.c43cf84));
            }
        }

        analysisAf();
    }


    /**
     * Classifies from the record through AFUtils only, without looking at doctorReviseResult, and
     * compares the outcome with the ecg_af string.
     */
    private void analysisAf() {

        if ((StringUtils.equals(AFUtils.getType(this,mEcgInfo), getResources().getString(R.string.ecg_af))) ){
            mDiseaseStr = getString(R.string.this_ecg_ysfc);
        }else{
            mDiseaseStr = getString(R.string.this_ecg_normal);
        }

    }

    @Override
    public void onClick(View v) {
        // The three result views share one case, the help icon shows a fixed tip, and unmatched
        // ids reach default and do nothing.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_anlysis:
            case R.id.rl_anlysis:
            case R.id.iv_edit_anlysis:

                // The second button confirms AF and the first confirms normal; each closes the
                // dialog before sending its own label text as the revised result.
                CustomDialogNoTitle customDialogNoTitle = new CustomDialogNoTitle(this)
                        .setTitle(getString(R.string.af_confirm))
                        .setSecondButton(getString(R.string.af_brief_ecg_af), (dialog, which) -> {
                            dialog.dismiss();
                            onConfirm(getString(R.string.af_brief_ecg_af));
                        })
                        .setFirstButton(getString(R.string.af_brief_ecg_normal), (dialog, which) -> {
                            dialog.dismiss();
                            onConfirm(getString(R.string.af_brief_ecg_normal));
                        });
                customDialogNoTitle.show();
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_help:{
                TipsDialog tipsDialog = new TipsDialog(this);
                // The tip defines AF burden as the percentage of the whole recording during which
                // AF was present.
                tipsDialog.setContent("房颤负荷：指房颤发生时间占记录整体时间的百分数，该值越大说明房颤持续时间越长。");
                tipsDialog.show();
                break;
            }

            default:
                break;
        }

    }

    /**
     * 医生修改判读结果
     */
    public void onConfirm(String doctorReviseResult) {//fileId : mEcgInfo.fileId
        // Sends the revision for this record's fileId with the fixed identifier "2"; the screen
        // changes only after the presenter reports back.
        mEcgPresenter.confirmAf("2", mEcgInfo.fileId, doctorReviseResult);
    }

    @Override
    public void confirmAfSuccess(String doctorReviseResult) {
        toast(R.string.modify_success);
        ivComfirm.setVisibility(View.VISIBLE);
        tvAnlysis.setText(doctorReviseResult);

        if ((StringUtils.equals(tvAnlysis.getText().toString(),getResources().getString(R.string.af_brief_ecg_af)))){
            tvAnlysis.setTextColor(ContextCompat.getColor(this, R.color.cd24344));
        }else{
            tvAnlysis.setTextColor(ContextCompat.getColor(this, R.color.c43cf84));
        }

        mEcgInfo.doctorReviseResult = doctorReviseResult;
        DataBaseHelper.getInstance().save(mEcgInfo);
        EventBus.getDefault().post(new RefreshPPGInfo(mEcgInfo));
    }

    @Override
    public void confirmAfFailure(String reason) {
        // The server's reason is not shown, and the result text stays unchanged.
        toast("修改失败");
    }

    @Override
    public void onError(String err) {
    }

    @Override
    public void onDecode(float[][] ppg) {
    }

    @Override
    public void onDecodeError() {
    }

    @Override
    public void onDecodePpg(int[] ppg) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void downLoadPpgFailed() {
        // Only a toast; the presenter dismisses the loading indicator itself right after this
        // call.
        toast(R.string.file_download_failed);
    }
}
