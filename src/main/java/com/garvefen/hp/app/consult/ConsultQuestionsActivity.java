/*
 * Collects a consultation question for a doctor, made of free text, chosen symptom tags, ECG
 * records and pictures, prices it, and opens ConfirmPayActivity with the resulting order. The
 * activity is the view side of ConsultQuePresenter: it calls presenter methods for tags, order
 * details, file fees, picture upload and order creation, and receives results through the
 * ConsultQuestionView callbacks it implements. The lists mEcgs, mImages and mImageList are shared
 * by the three list adapters, the fee requests and getFiles. Adding or deleting an attachment on
 * screen re-queries the fee for the new count. Submitting runs in order: validation, an optional
 * notice dialog, picture upload, generatorOrder, then onGeneratorOrderSuccess opening the pay
 * screen.
 */
package com.garvefen.hp.app.consult;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.baseutils.androidtools.udisplay.DisplayUtils;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.record.ShowImageActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.HttpConfig;
import com.garvefen.hp.http.bean.response.ConsultFileInfo;
import com.garvefen.hp.http.bean.response.Disease;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.FileFeeInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.OrderDetailInfo;
import com.garvefen.hp.http.bean.response.SymptomInfo;
import com.garvefen.hp.http.bean.response.UploadImageInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.sensor.FileInfo;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.MoneyRound;
import com.garvefen.hp.utils.TimeUtils;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * All form state lives in fields that the inner adapters read directly, so any change to mTags,
 * mEcgs or mImages must be followed by notifying the adapters that show that list.
 */
public class ConsultQuestionsActivity extends BaseActivity implements ConsultQuestionView {

    /**
     * Created in initData, so click handlers and callbacks that use it depend on onCreate having
     * run initData first.
     */
    private ConsultQuePresenter mPesenter;
    /**
     * When this extra is non-empty the screen edits an existing order loaded through
     * queryOrderDetail. When it is empty the doctor comes from the EXT_DOC_INFO JSON instead.
     */
    public static final String EXT_ORDER_ID = "ext_order_id";
    public static final String EXT_DOC_INFO = "ext_doc_info";
    public static final String EXT_IS_MODIFY = "ext_is_modify";
    public static final String EXT_IS_CONSULT_TEAM = "ext_is_consult_team";
    /**
     * Request code for AddConsultDataActivity; onActivityResult accepts a result only when this
     * code and one of that activity's two result codes match.
     */
    private static final int RQ_CODE_ADD_DATA = 1101;
    /**
     * Milliseconds added to an ECG start time read from an existing order before it is formatted
     * for display.
     */
    private static final int ECG_DELAY_TIME = 6 * 1000;
    /**
     * Extra name under which the picture limit worked out in onClick is sent to
     * AddConsultDataActivity.
     */
    public static final String EXT_MAX_PIC_NUM = "ext_max_pic_num";
    private EditText mEtQuestionCount;
    private RecyclerView mRvQuestionTag;
    /**
     * Every tag offered by the server, replaced wholesale in onGetTagSuccess; the chosen subset is
     * kept inside QuestionTagAdapter.
     */
    private ArrayList<SymptomInfo> mTags;
    private QuestionTagAdapter mQuestionTagAdapter;
    private RecyclerView mRvEcg;
    private RecyclerView mRvEcgCharges;
    private EcgAdapter mEcgAdapter;
    /**
     * ECG records attached to the question, shown both by EcgAdapter and by the charges list, and
     * turned into order files by getFiles.
     */
    private ArrayList<ECGInfo> mEcgs;
    /**
     * Picture paths or download URLs for display, kept index-aligned with mImageList: each add
     * goes to both lists in the same order and ImageAdapter removes the same position from both.
     */
    private ArrayList<String> mImages;
    private RecyclerView mRvPic;
    private ImageAdapter mImageAdapter;
    private TextView mTvOriginalPrice;
    private TextView mTvAmountSum;
    private TextView mTvConsult;
    private RelativeLayout mRlConfirm;
    private RelativeLayout mRlDetailCharges;
    private RecyclerView mRvReportCharges;
    private DateUtils mDateUtils = new DateUtils();
    private EcgChargesAdapter mEcgChargesAdapter;
    /**
     * Pairs each picture path with its upload info; a null second means no server file id is known
     * for that path, and getFiles skips such entries.
     */
    private List<Pair<String, UploadImageInfo>> mImageList = new ArrayList<>();
    /**
     * Per-file fees written into each ConsultFileInfo.amount by getFiles.
     */
    private float mEcgUnitPrice = 0;
    private float mPicUnitPrice = 0;
    /**
     * Total file fees from the latest fee query of each type, summed with the consult fee whenever
     * the price text is rebuilt.
     */
    private float mEcgAmount = 0;
    private float mPicAmount = 0;
    /**
     * Comma-joined tag names and ids, rebuilt from the adapter selection by getSymptom before each
     * validation and order request.
     */
    private String symptom = "";
    private String symptomIds = "";
    private DocInfo mDocInfo;
    /**
     * Set back to null on each submit; onUploadFinished fills it with the local paths whose pair
     * still has no upload info.
     */
    private ArrayList<String> mUploadFiledImgs;
    /**
     * Read from the intent; only when true are ECG records taken from the ecgData and
     * ext_ecg_infos extras.
     */
    private boolean hasData = false;
    private String ecgDataStr = null;
    private String ecgDatasStr = null;
    private ECGInfo ecgInfo = null;
    private OrderDetailInfo mOrderDetailInfo;
    private String mOrderId = "";
    /**
     * User id from shared preferences, used for the tag request, the local UserInfo lookup and the
     * order request.
     */
    private String mCheckUserId;
    /**
     * Read from the intent and passed unchanged as the last argument of checkNeedFirstUploadEcg.
     */
    private boolean isModify;  // 能否修改
    /**
     * Picks teamCounselFee over counselFee in every price total and sends mDocInfo.tid with the
     * order instead of an empty string.
     */
    private boolean isConsultTeam; //是否是团队咨询
    /**
     * Chat message entries rebuilt by getFiles, in the same order as the files, then sent with the
     * pay intent as ext_file_message.
     */
    private ArrayList<NormalMessageInfo> fileMessages;
    /**
     * Built on first use and then reused, so later submits show the same dialog and listener.
     */
    private NoticeDialog mNoticeDialog;

    /**
     * Builds the timeout handler before initView and initData, so it exists before any presenter
     * work starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_questions);
        // Registers this activity with ActivityTaskManager under the key "pay".
        ActivityTaskManager.insertActivity("pay", this);
        // Runs on the main looper so the timeout branch can touch views; on UPLOAD_FILE_TIMEOUT it
        // hides the loading state, shows a retry toast and re-enables the consult button.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ConsultQuePresenter.UPLOAD_FILE_TIMEOUT) {
                    dismissLoading();
                    toast("请重试...");
                    btnEnable(true);
                }
            }
        };
        // initView must run first: initData fills lists and sets price texts on objects that
        // initView creates.
        initView();
        initData();
    }

    /**
     * Wires views to adapters and click handling; every adapter here reads the activity's lists,
     * which are created in this method.
     */
    private void initView() {
        title().setTitle(R.string.cousult_question);
        title().setLeftClick(mLeftRunnable);
        // The question box; its text is checked on submit and sent as the question.
        mEtQuestionCount = (EditText) findViewById(R.id.et_questions);
        findViewById(R.id.rl_add_data).setOnClickListener(this);
        // 问题标签
        mTags = new ArrayList<>();
        mQuestionTagAdapter = new QuestionTagAdapter();
        mRvQuestionTag = (RecyclerView) findViewById(R.id.rv_question_tag);
        // Symptom tags are laid out three per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRvQuestionTag.setLayoutManager(layoutManager);
        mRvQuestionTag.setAdapter(mQuestionTagAdapter);
        mQuestionTagAdapter.notifyDataSetChanged();
        // 新增的ECG数据
        mEcgs = new ArrayList<>();
        mImages = new ArrayList<>();
        mEcgAdapter = new EcgAdapter();
        mRvEcg = (RecyclerView) findViewById(R.id.rv_ecg);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        mRvEcg.setLayoutManager(layoutManager2);
        // Nested scrolling is turned off so the ECG list scrolls with its parent rather than on
        // its own.
        mRvEcg.setNestedScrollingEnabled(false);
        mRvEcg.setAdapter(mEcgAdapter);
        // 详细计费
        mRlDetailCharges = (RelativeLayout) findViewById(R.id.rl_detail_charges);
        mEcgChargesAdapter = new EcgChargesAdapter();
        mRvEcgCharges = (RecyclerView) findViewById(R.id.rv_ecg_datail_charges);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this);
        mRvEcgCharges.setLayoutManager(layoutManager3);
        mRvEcgCharges.setAdapter(mEcgChargesAdapter);
        mRvReportCharges = (RecyclerView) findViewById(R.id.rv_report_detail_charges);
        // 图片
        mImageAdapter = new ImageAdapter();
        mRvPic = (RecyclerView) findViewById(R.id.rv_image_data);
        // Six pictures per row; the height recalculation in onActivityResult assumes this same
        // column count.
        GridLayoutManager layoutManager1 = new GridLayoutManager(this, 6);
        mRvPic.setLayoutManager(layoutManager1);
        mRvPic.setAdapter(mImageAdapter);
        // 价格
        mTvOriginalPrice = (TextView) findViewById(R.id.tv_original_price); //原价
        // Draws a line through the original price text.
        mTvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
        mTvAmountSum = (TextView) findViewById(R.id.tv_amount_sum);     // 总价
        mTvConsult = (TextView) findViewById(R.id.tv_consult);
        mTvConsult.setOnClickListener(this);
        mRlConfirm = (RelativeLayout) findViewById(R.id.rl_confirm);
        mRlConfirm.setOnClickListener(this);

    }


    /**
     * Chooses between editing an existing order and starting a new consult, based on whether
     * EXT_ORDER_ID is empty.
     */
    private void initData() {
        // The same mImageList object is handed to the presenter, so both sides refer to one list
        // of path and upload pairs.
        mPesenter = new ConsultQuePresenter(this, mImageList);
        mOrderId = getIntent().getStringExtra(EXT_ORDER_ID);
        mCheckUserId = SharedUtils.getString("key_user_id");
        isModify = getIntent().getBooleanExtra(EXT_IS_MODIFY, false);
        // Tags are requested in both modes; onGetTagSuccess fills mTags when they arrive.
        mPesenter.getSymptomTagInfo(mCheckUserId);
        if (!TextUtils.isEmpty(mOrderId)) {
            //获取单号详情
            mPesenter.queryOrderDetail(mOrderId);
        } else {
            // In the new-consult branch the doctor must come from the intent, since every later
            // price and order step reads mDocInfo.
            mDocInfo = new Gson().fromJson(getIntent().getStringExtra(EXT_DOC_INFO), DocInfo.class);

            hasData = getIntent().getBooleanExtra("hasData", false);
            isConsultTeam = getIntent().getBooleanExtra(EXT_IS_CONSULT_TEAM, false);
            // A single record from ecgData and a list from ext_ecg_infos are both appended, in
            // that order, and either may be absent.
            if (hasData) {
                ecgDataStr = getIntent().getStringExtra("ecgData");
                ecgInfo = JsonUtils.fromJson(ecgDataStr, ECGInfo.class);
                if (ecgInfo != null) {
                    mEcgs.add(ecgInfo);
                }
                //多个ecg数据
                ecgDatasStr = getIntent().getStringExtra("ext_ecg_infos");
                ArrayList<ECGInfo> ecgInfoArrayList = (ArrayList<ECGInfo>) new Gson().fromJson(ecgDatasStr, new TypeToken<ArrayList<ECGInfo>>() {
                }.getType());
                if (ecgInfoArrayList != null && ecgInfoArrayList.size() > 0) {
                    mEcgs.addAll(ecgInfoArrayList);
                }
            }

            // File amounts are still zero here, so the total equals the consult fee: a fee of 20
            // shows MoneyRound.floatScaleToString(20) followed by 元, and a fee that rounds to 0
            // shows the free label instead.
            mTvAmountSum.setText(MoneyRound.floatScaleToFloat(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) == 0 ? "免费" : MoneyRound.floatScaleToString(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) + "元");
            mTvOriginalPrice.setText("原价：" + (MoneyRound.floatScaleToFloat(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) == 0 ? "免费" : MoneyRound.floatScaleToString(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) + "元"));

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the presenter's event bus before the activity is torn down.
        mPesenter.unregisterEventBus();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_consult: {
                // Refreshes symptom from the current tag selection so the empty check sees what is
                // selected right now.
                getSymptom();
                String trim = mEtQuestionCount.getText().toString();
                if (TextUtils.isEmpty(symptom) && TextUtils.isEmpty(trim)) {
                    toast(R.string.please_input_question_or_choose_tag);
                    return;
                }
                // Clears the failed-upload list from an earlier attempt before a new submit
                // begins.
                mUploadFiledImgs = null;
                // With any picture or ECG attached the user confirms the notice first; with
                // neither, the order is requested at once.
                if ((mImages != null && mImages.size() > 0) || (mEcgs != null && mEcgs.size() > 0)) {
                    showNoticeDialog();
                } else {
                    generatorOrder();
                }
                break;
            }
            case R.id.rl_confirm: {
                // Toggles the fee detail panel; it only opens when something is attached, and the
                // charges list is refreshed whenever the panel is not being closed.
                if (mRlDetailCharges.getVisibility() == View.VISIBLE) {
                    mRlDetailCharges.setVisibility(View.GONE);
                } else {
                    if ((mImages != null && mImages.size() > 0) || (mEcgs != null && mEcgs.size() > 0)) {
                        mRlDetailCharges.setVisibility(View.VISIBLE);

                    }
                    mEcgChargesAdapter.notifyDataSetChanged();
                }

                break;
            }

            case R.id.rl_add_data: {
                Intent intent = new Intent(this, AddConsultDataActivity.class);
                //心电的个数和图片的数量

                intent.putExtra("ext_ecg_list_size", mEcgs.size());
                // The current ECG and picture counts are sent so the add screen can work out how
                // many more it may accept.
                intent.putExtra("ext_pic_num", mImages.size());
                // The default of 3 is replaced by the fileCount of each entry with fileType 2 and
                // fileCount above 0, so the last such entry wins: entries for type 2 with counts 5
                // and then 9 give 9. This relies on mDocInfo already being set by initData or
                // onQueryOrderdetailSuccess.
                int maxPicNum = 3;//默认加载三张
                if (mDocInfo.dcCounselFee != null) {
                    for (int i = 0; i < mDocInfo.dcCounselFee.size(); i++) {
                        if (mDocInfo.dcCounselFee.get(i).fileType == 2 && mDocInfo.dcCounselFee.get(i).fileCount > 0) {
                            maxPicNum = mDocInfo.dcCounselFee.get(i).fileCount;
                        }
                    }
                }
                intent.putExtra(EXT_MAX_PIC_NUM, maxPicNum);
                // Ids of ECGs already attached, and below the paths already chosen, are sent so
                // the add screen can mark them as chosen.
                ArrayList<String> chooseEcgIds = new ArrayList<>();
                if (mEcgs != null && mEcgs.size() > 0) {
                    for (ECGInfo ecg : mEcgs) {
                        chooseEcgIds.add(ecg.id);
                    }
                }

                ArrayList<String> chooseImgPath = new ArrayList<>();
                if (mImageList != null && mImageList.size() > 0) {
                    for (Pair<String, UploadImageInfo> item : mImageList) {
                        chooseImgPath.add(item.first);
                    }
                }
                intent.putExtra("chooseEcgIds", chooseEcgIds);
                intent.putExtra("chooseImgPath", chooseImgPath);
                startActivityForResult(intent, RQ_CODE_ADD_DATA);
                // Drops the stored order, since the attachments may change when the add screen
                // returns.
                orderInfo = null;
                break;
            }
        }
    }

    /**
     * 注意事项弹窗
     */
    private void showNoticeDialog() {
        // The dialog is created once; its listener reads mImages at click time, so it acts on the
        // current attachments.
        if (mNoticeDialog == null) {
            mNoticeDialog = new NoticeDialog(this);
            mNoticeDialog.setContent("请确保图片清晰，心电图选择准确，\n否则可能影响咨询结果。");
            mNoticeDialog.setConfirmStr("确定");
            mNoticeDialog.setCancelStr("取消");
            mNoticeDialog.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
                @Override
                public void confirm(NoticeDialog dialog, boolean confirm) {
                    // If pictures exist they are uploaded first, starting at index 0, and
                    // onUploadFinished then calls generatorOrder; with only ECGs the order is
                    // requested directly. Cancel just dismisses.
                    if (confirm) {
                        if (mImages != null && mImages.size() > 0) {
                            mPesenter.uploadEx(0);
                        } else {
                            generatorOrder();
                        }
                    }
                    mNoticeDialog.dismiss();
                }
            });
        }
        mNoticeDialog.show();
    }

    @Override
    public void btnEnable(boolean enable) {
        // Enabled, focusable and clickable are switched together so a disabled button accepts no
        // input at all.
        mTvConsult.setEnabled(enable);
        mTvConsult.setFocusable(enable);
        mTvConsult.setClickable(enable);
    }

    /**
     * Loads an existing order into the form: question text, doctor and fees, chosen tags, and the
     * attached pictures and ECG records, then asks for the file fees of each attachment type.
     */
    @Override
    public void onQueryOrderdetailSuccess(OrderDetailInfo orderDetailInfo) {
        if (orderDetailInfo != null) {
            mOrderDetailInfo = orderDetailInfo;
            // When the stored question equals this fixed sentence the box is left as it is, so
            // that sentence is not shown as if the user had typed it.
            final String AUTO_REPLY_STR = "您好，我的心电图正常吗？";
            if (!AUTO_REPLY_STR.equals(orderDetailInfo.getQuestion())) {
                mEtQuestionCount.setText(orderDetailInfo.getQuestion());
            }
            // In edit mode mDocInfo is not read from the intent, so it is created here and filled
            // from the order.
            if (mDocInfo == null) {
                mDocInfo = new DocInfo();
            }
            mDocInfo.docId = orderDetailInfo.getDoctorId();
            mDocInfo.counselFee = orderDetailInfo.getCounselFee();
            mDocInfo.teamCounselFee = orderDetailInfo.getTeamCounselFee();
            mDocInfo.name = orderDetailInfo.getDoctorName();
            // 标签
            if (!TextUtils.isEmpty(orderDetailInfo.getSymptomId())) {
                // Ids and names are split on commas and paired by index: symptomId "1,2" with
                // symptom "a,b" gives tags (1,a) and (2,b).
                ArrayList<SymptomInfo> chooseTags = new ArrayList<>();
                String[] splitsymptomId = orderDetailInfo.getSymptomId().split(",");
                String[] splitSymptom = orderDetailInfo.getSymptom().split(",");
                for (int i = 0; i < splitsymptomId.length; i++) {
                    SymptomInfo symptomInfo = new SymptomInfo();
                    symptomInfo.id = splitsymptomId[i];
                    symptomInfo.name = splitSymptom[i];
                    chooseTags.add(symptomInfo);
                }
                mQuestionTagAdapter.setChooseTags(chooseTags);
                // 延时刷新标签
                mRvQuestionTag.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Redraws 500 ms later so already bound tags pick up the selection; if the
                        // tag list arrives afterwards, onGetTagSuccess's own refresh applies it
                        // too.
                        mQuestionTagAdapter.notifyDataSetChanged();
                    }
                }, 500);
            }
            // 心电&图片
            List<OrderDetailInfo.FilesBean> files = orderDetailInfo.getFiles();
            // Files of type 2 become picture download URLs built from the file id; every other
            // type is rebuilt as an ECGInfo record.
            if (files != null && files.size() > 0) {
                for (int i = 0; i < orderDetailInfo.getFiles().size(); i++) {
                    if (files.get(i).getFileType() == 2) { // 图片
                        String path = HttpConfig.URL + "eventService/file/download?fileId=" + files.get(i).getFileId();
                        mImages.add(path);
                    } else {    // 心电
                        ECGInfo ecgInfo = new ECGInfo();
                        ecgInfo.filterPath = files.get(i).getFilePath();
                        ecgInfo.id = files.get(i).getFileId();
                        ecgInfo.url = files.get(i).getFileId();

                        ecgInfo.disease = (ArrayList<Disease>) files.get(i).getDisease();
                        ecgInfo.path = files.get(i).getFilePath();
                        DateUtils dateUtils = new DateUtils();
                        // The start time gets the 6 s offset and is cut to whole seconds: 1000500
                        // ms plus 6000 is 1006500, and 1006500 / 1000 * 1000 is 1006000.
                        ecgInfo.startTime = dateUtils.format_yyyyMMddHHmmss(((files.get(i).getStartTime() + ECG_DELAY_TIME) / 1000) * 1000);
                        XJKLog.i("定位ECG时间异常", "定位ECG时间异常6：" + ecgInfo.startTime);
                        // The end time is only cut to whole seconds, with no offset.
                        ecgInfo.endTime = dateUtils.format_yyyyMMddHHmmss(files.get(i).getEndTime() / 1000 * 1000);
                        mEcgs.add(ecgInfo);
                    }
                }

                // addPhoto pairs each remote URL with an UploadImageInfo holding its file id,
                // keeping mImageList aligned with mImages before the picture fee is asked for.
                if (mImages.size() > 0) {
                    addPhoto(mImages);
                    mImageAdapter.notifyDataSetChanged();
                    mPesenter.queryConsultFileFee(String.valueOf(2), String.valueOf(mImageList.size()), mDocInfo.docId, null);
                }

                // The ECG fee is asked for the total record count; onQueryFileFeeSuccess updates
                // the totals when it answers.
                if (mEcgs.size() > 0) {
                    mPesenter.queryConsultFileFee(String.valueOf(1), String.valueOf(mEcgs.size()), mDocInfo.docId, null);
                    mEcgAdapter.notifyDataSetChanged();
                }
            } else {
                // With no files no fee query is made, so the price is shown from the consult fee
                // alone.
                mTvAmountSum.setText(MoneyRound.floatScaleToFloat(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) == 0 ? "免费" : MoneyRound.floatScaleToString(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) + "元");
                mTvOriginalPrice.setText("原价：" + (MoneyRound.floatScaleToFloat(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) == 0 ? "免费" : "" + MoneyRound.floatScaleToString(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) + "元"));
            }
        }
    }

    /**
     * Opens the pay screen with the stored order and the fileMessages from the last getFiles call,
     * building the same intent as onGeneratorOrderSuccess.
     */
    @Override
    public void onSaveUploadFileSuccess() {
        Intent intent = new Intent(this, ConfirmPayActivity.class);
        intent.putExtra("ext_order_info", new Gson().toJson(orderInfo));
        intent.putExtra("ext_operation_type", String.valueOf(1));
        intent.putExtra("ext_doc_name", mDocInfo.name);//医生姓名
        intent.putExtra("ext_file_message", fileMessages);
        startActivity(intent);
    }

    @Override
    public void onUploadFinished() {
        // 生成订单

        for (Pair<String, UploadImageInfo> p : mImageList) {
            // Any pair whose upload info is still null after the upload is collected as a failed
            // upload; onGeneratorOrderSuccess later reads this list.
            if (p.second == null) {
                if (mUploadFiledImgs == null) {
                    mUploadFiledImgs = new ArrayList<>();
                }
                mUploadFiledImgs.add(p.first);
            }
        }
        // The order is requested even when some pictures failed; getFiles leaves those pictures
        // out because their info is null.
        generatorOrder();
    }

    @Override
    public void onGeneratorOrderSuccess(GeneratorOrderInfo orderInfo) {
        // Keeps the order for the pay intent and takes its outTradeNo as the order id for later
        // requests.
        this.orderInfo = orderInfo;
        mOrderId = orderInfo.outTradeNo;
        // With failed picture uploads the presenter is given those paths and the new order id, and
        // the pay screen is not opened from this method.
        if (mUploadFiledImgs != null && mUploadFiledImgs.size() > 0) {
            mPesenter.getImgLocalMessageInfo(mUploadFiledImgs, mOrderId);
            return;
        }
        Intent intent = new Intent(this, ConfirmPayActivity.class);
        intent.putExtra("ext_order_info", new Gson().toJson(orderInfo));
        intent.putExtra("ext_operation_type", String.valueOf(1));
        intent.putExtra("ext_doc_name", mDocInfo.name);//医生姓名
        intent.putExtra("ext_file_message", fileMessages);
        startActivity(intent);
    }


    @Override
    public void onGeneratorOrderFailed(String msg) {
        // Appends the server message to a fixed failure prefix in a toast.
        toast("生成订单失败" + msg);
    }

    @Override
    public void onQueryFileFeeSuccess(String consultType, FileFeeInfo fileFeeInfo) {
        // The type codes match those passed to queryConsultFileFee: "1" updates the ECG unit price
        // and amount, "2" the picture ones, and any other code only redraws the totals.
        if ("1".equals(consultType)) {
            mEcgUnitPrice = fileFeeInfo.fileAddFee;
            mEcgAmount = fileFeeInfo.amount;
        } else if ("2".equals(consultType)) {
            mPicUnitPrice = fileFeeInfo.fileAddFee;
            mPicAmount = fileFeeInfo.amount;
        }
        // Worked example: ECG amount 10, picture amount 5 and consult fee 20 give the string form
        // of 35 followed by 元; a sum that rounds to 0 shows the free label.
        mTvAmountSum.setText(MoneyRound.floatScaleToFloat(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) == 0 ? "免费" : MoneyRound.floatScaleToString(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) + "元");
        mTvOriginalPrice.setText("原价：" + (MoneyRound.floatScaleToFloat(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) == 0 ? "免费" : "" + MoneyRound.floatScaleToString(mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee)) + "元"));
    }

    @Override
    public void onQueryFileFeeFailed(String msg) {

    }

    @Override
    public void onUpload(final int progress, final boolean success) {

    }

    @Override
    public void onGetTagSuccess(ArrayList<SymptomInfo> symptomInfos) {
        // A null or empty answer keeps the tags already shown.
        if (symptomInfos != null && symptomInfos.size() > 0) {
            mTags.clear();
            mTags.addAll(symptomInfos);
            mQuestionTagAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ECGs from the add screen are attached only after the fee query for the combined count
        // reports willVoer as true; otherwise a toast is shown and nothing is added.
        if (requestCode == RQ_CODE_ADD_DATA && resultCode == AddConsultDataActivity.RQSULT_CODE_ECG) {
            String ecgs_json = data.getStringExtra("ext_ecg_list");
            Type sr = new TypeToken<ArrayList<ECGInfo>>() {
            }.getType();
            // Parses the JSON list of new records; a null result skips the fee query entirely.
            final ArrayList<ECGInfo> ecgs = new Gson().fromJson(ecgs_json, sr);
            if (ecgs != null) {
                ConsultQuePresenter.OnQueryFeeListener listener = new ConsultQuePresenter.OnQueryFeeListener() {
                    @Override
                    public void voer(boolean willVoer) {
                        if (willVoer) {
                            mEcgs.addAll(ecgs);
                            mEcgAdapter.notifyDataSetChanged();
                        } else {
                            toast(R.string.add_atta_failed_check_wlan);
                        }
                    }
                };
                // Worked example: 2 attached plus 3 new asks the ECG fee for 5 files.
                mPesenter.queryConsultFileFee(String.valueOf(1), String.valueOf(mEcgs.size() + ecgs.size()), mDocInfo.docId, listener);
            }
        } else if (requestCode == RQ_CODE_ADD_DATA && resultCode == AddConsultDataActivity.RQSULT_CODE_PIC) {
            final ArrayList<String> pics = data.getStringArrayListExtra("key_data");
            if (pics != null && pics.size() > 0) {
                ConsultQuePresenter.OnQueryFeeListener listener = new ConsultQuePresenter.OnQueryFeeListener() {
                    @Override
                    public void voer(boolean willVoer) {
                        if (willVoer) {
                            // Both picture lists are appended in the same order to keep them
                            // index-aligned; new local paths get null upload info.
                            mImages.addAll(pics);
                            addPhoto(pics);
                            mImageAdapter.notifyDataSetChanged();
                            //重新设置高度
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mRvPic.getLayoutParams();
                            // Rows are the picture count over 6, rounded up: 7 pictures give 1.17,
                            // which rounds to 2 rows of 56 dp, so 112 dp is passed to dip2px.
                            BigDecimal b = new BigDecimal(mImages.size() / 6f); //向上取整
                            float fl = b.setScale(0, BigDecimal.ROUND_UP).floatValue();
                            linearParams.height = DisplayUtils.dip2px(ConsultQuestionsActivity.this, fl * 56);
                            mRvPic.setLayoutParams(linearParams);
                        } else {
                            toast(R.string.add_atta_failed_check_wlan);
                        }
                    }
                };
                // The picture count uses mImageList, which stays the same length as mImages.
                mPesenter.queryConsultFileFee(String.valueOf(2), String.valueOf(mImageList.size() + pics.size()), mDocInfo.docId, listener);
            }
        }
    }

    /**
     * Paths beginning with http are treated as already on the server and given an UploadImageInfo
     * carrying their file id; any other path gets null info until an upload fills it.
     */
    private void addPhoto(List<String> paths) {
        for (String path : paths) {
            if (path.startsWith("http")) {// 云端图片
                UploadImageInfo imageInfo = new UploadImageInfo();
                // The id is everything after the first '=': a URL ending in ?fileId=abc gives abc.
                imageInfo.id = path.substring(path.indexOf("=") + 1);
                mImageList.add(new Pair<>(path, imageInfo));
            } else {
                mImageList.add(new Pair<String, UploadImageInfo>(path, null));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through onBackPress so an open fee panel closes
        // first.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Runnable mLeftRunnable = new Runnable() {
        @Override
        public void run() {
            onBackPress();
        }
    };


    /**
     * Shared by the title bar's left button and the back key: closes the fee detail panel if it is
     * open, otherwise finishes the activity.
     */
    private void onBackPress() {
        if (mRlDetailCharges.getVisibility() == View.VISIBLE) {
            mRlDetailCharges.setVisibility(View.GONE);
        } else {
            finish();
        }
    }


    /**
     * Last order returned by onGeneratorOrderSuccess, serialised into the pay intent; it is
     * cleared whenever attachments are added or removed.
     */
    private GeneratorOrderInfo orderInfo;

    /**
     * Validates the form again because the dialog and upload paths reach it without going through
     * onClick, then sends the full order request to the presenter.
     */
    private void generatorOrder() {
        getSymptom();
        final String trim = mEtQuestionCount.getText().toString();
        if (TextUtils.isEmpty(symptom) && TextUtils.isEmpty(trim)) {
            toast(R.string.please_input_question_or_choose_tag);
            return;
        }
        // An empty question box falls back to the is_my_ecg_normal string, which is stored in the
        // static WXPayEntryActivity.question.
        WXPayEntryActivity.question = TextUtils.isEmpty(trim) ? getString(R.string.is_my_ecg_normal) : trim;
        // Carriage returns and line feeds are removed, so "a\r\nb" becomes "ab", and the stripped
        // text is both stored and sent.
        String replaceAll = WXPayEntryActivity.question.replaceAll("\r", "");
        replaceAll = replaceAll.replaceAll("\n", "");
        WXPayEntryActivity.question = replaceAll;
        // The user's name is read from the local UserInfo table by user id; when no row matches,
        // no order request is sent.
        QueryBuilder<UserInfo> qb = new QueryBuilder<>(UserInfo.class).whereEquals("user_id", mCheckUserId);
        List<UserInfo> query = DataBaseHelper.getInstance().query(qb);
        if (query != null && query.size() > 0) {

            // fileAmount covers attachments only, while totalAmount adds the team or single
            // consult fee.
            final float fileAmount = mEcgAmount + mPicAmount;
            final float totalAmount = mEcgAmount + mPicAmount + (isConsultTeam ? mDocInfo.teamCounselFee : mDocInfo.counselFee);
            // getFiles is evaluated here, which also rebuilds fileMessages for the pay intent;
            // mOrderId is empty for a new consult unless it was set from the intent or an earlier
            // success.
            mPesenter.checkNeedFirstUploadEcg(mDocInfo.docId, symptom, mCheckUserId, query.get(0).name, symptomIds,
                    replaceAll, fileAmount, totalAmount, getFiles(), "1", "", "", mOrderId, isConsultTeam ? mDocInfo.tid : "", isModify);
        }
    }


    /**
     * Joins the selected tags in selection order: names a, b, c with ids 1, 2, 3 give symptom
     * "a,b,c" and symptomIds "1,2,3"; with nothing selected both are empty.
     */
    private void getSymptom() {
        ArrayList<SymptomInfo> chooseTags = mQuestionTagAdapter.getChooseTags();
        symptom = "";
        symptomIds = "";
        if (chooseTags != null && chooseTags.size() > 0) {
            for (int i = 0; i < chooseTags.size(); i++) {
                if (i != chooseTags.size() - 1) {
                    symptom += chooseTags.get(i).name + ",";
                    symptomIds += chooseTags.get(i).id + ",";
                } else {
                    symptom += chooseTags.get(i).name;
                    symptomIds += chooseTags.get(i).id;
                }
            }
        }
    }

    /**
     * Converts the attached ECGs and pictures into ConsultFileInfo entries for the order request
     * and, as a side effect, rebuilds fileMessages with one chat message per file in the same
     * order.
     */
    private ArrayList<ConsultFileInfo> getFiles() {
        ArrayList<ConsultFileInfo> fileInfos = new ArrayList<>();
        fileMessages = new ArrayList<>();
        if (mEcgs != null && mEcgs.size() > 0) {
            for (int i = 0; i < mEcgs.size(); i++) {
                ConsultFileInfo consultFileInfo = new ConsultFileInfo();
                ECGInfo ecgInfo = mEcgs.get(i);
                consultFileInfo.fileId = ecgInfo.id;
                consultFileInfo.ecgMd5 = ecgInfo.md5;
                consultFileInfo.fileType = 1;
                // Each ECG is charged the current per-file ECG price, not a share of the total
                // amount.
                consultFileInfo.amount = mEcgUnitPrice;
                consultFileInfo.disease = ecgInfo.disease;
                consultFileInfo.filePath = ecgInfo.path;
                // Start and end times are parsed back from the yyyyMMddHHmmss strings set when the
                // records were loaded.
                consultFileInfo.startTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.startTime).getTime();
                consultFileInfo.endTime = DateUtils.parse_yyyyMMddHHmmss(ecgInfo.endTime).getTime();
                fileInfos.add(consultFileInfo);
                //设置消息实体
                NormalMessageInfo message = new NormalMessageInfo();
                message.type = "ecg";
                message.small_img_url = ecgInfo.imgUrl;
                // ECG messages use a fixed thumbnail size of 280 by 97, while picture messages
                // take their sizes from the upload info.
                message.smallHeight = 97.0;
                message.smallWidth = 280.0;
                message.sender = 1;
                message.senderUserId = SharedUtils.getString("key_user_id");
                NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                params.fileId = ecgInfo.id;
                params.analysis = ecgInfo.analysis;
                params.dataRemark = ecgInfo.dataRemark;
                params.disease = ecgInfo.disease;
                params.startTime = ecgInfo.startTime;
                params.isCollect = ecgInfo.isCollect;
                params.hasPay = ecgInfo.hasPay;
                params.saveFilePayType = ecgInfo.saveFilePayType;
                params.endTime = ecgInfo.endTime;
                params.deviceTypeVer = ecgInfo.deviceTypeVer;
                message.params = params;
                fileMessages.add(message);
            }
        }
        if (mImageList != null && mImageList.size() > 0) {
            for (int i = 0; i < mImageList.size(); i++) {
                // Pictures with null upload info have no server id, so they are left out of both
                // the files and the messages.
                if (mImageList.get(i).second != null) {
                    ConsultFileInfo consultFileInfo2 = new ConsultFileInfo();
                    consultFileInfo2.fileId = mImageList.get(i).second.id;
                    consultFileInfo2.fileType = 2;
                    consultFileInfo2.amount = mPicUnitPrice;
                    fileInfos.add(consultFileInfo2);
                    //设置消息实体
                    NormalMessageInfo message = new NormalMessageInfo();
                    message.type = "img";
                    message.small_img_url = mImageList.get(i).second.smallUrl;
                    message.smallWidth = mImageList.get(i).second.smallWidth;
                    message.smallHeight = mImageList.get(i).second.smallHeight;
                    message.sender = 1;
                    message.senderUserId = SharedUtils.getString("key_user_id");
                    NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                    params.fileId = mImageList.get(i).second.id;
                    message.params = params;
                    fileMessages.add(message);
                }
            }
        }
        return fileInfos;
    }

    /**
     * 收费数据
     */
    private boolean queryFilePrice() {
        // Sends at most one fee query: the ECG fee when any ECG is attached, otherwise the picture
        // fee when any picture is; returns false when neither is attached.
        if (mEcgs != null && mEcgs.size() > 0) {
            mPesenter.queryConsultFileFee(String.valueOf(1), String.valueOf(mEcgs.size()), mDocInfo.docId, null);
            return true;
        } else if (mImageList != null && mImageList.size() > 0) {
            mPesenter.queryConsultFileFee(String.valueOf(2), String.valueOf(mImageList.size()), mDocInfo.docId, null);
            return true;
        }
        return false;
    }

    /**
     * Created in onCreate; its only handled message is the presenter's UPLOAD_FILE_TIMEOUT.
     */
    public Handler handler;

    /**
     * Fee detail rows, one per attached ECG, each showing the current per-file ECG price.
     */
    class EcgChargesAdapter extends RecyclerView.Adapter<EcgChargesAdapter.GirdHolder> {

        @Override
        public int getItemCount() {
            return mEcgs.size();
        }

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = View.inflate(parent.getContext(), R.layout.list_item_datail_charges, null);
            return new GirdHolder(inflate);
        }

        @Override
        public void onBindViewHolder(GirdHolder holder, int position) {
            final int pos = position;
            ECGInfo ecgInfo = mEcgs.get(position);
            holder.mTvName.setText(R.string.ecg_wave);
            // A unit price of 0 or less shows the free label.
            if (mEcgUnitPrice > 0) {
                holder.mTvPrice.setText("￥：" + MoneyRound.floatScaleToString(mEcgUnitPrice));
            } else {
                holder.mTvPrice.setText("￥:" + getString(R.string.free));
            }

            holder.mTvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the record at the bound position, redraws this list and the main ECG
                    // list, asks the ECG fee for the new count and drops the stored order.
                    mEcgs.remove(mEcgs.get(pos));
                    mRvEcgCharges.getAdapter().notifyDataSetChanged();
                    mEcgAdapter.notifyDataSetChanged();
                    mPesenter.queryConsultFileFee(String.valueOf(1), String.valueOf(mEcgs.size()), mDocInfo.docId, null);
                    orderInfo = null;
                }
            });
            if (Disease.hasAf(ecgInfo.disease)) {
                holder.mIvIcon.setImageResource(R.drawable.consult_data_ecg_af);
            } else {
                holder.mIvIcon.setImageResource(R.drawable.consult_data_ecg);
            }
        }

        class GirdHolder extends RecyclerView.ViewHolder {

            TextView mTvName, mTvPrice, mTvDel;
            ImageView mIvIcon;

            GirdHolder(View itemView) {
                super(itemView);
                mTvName = itemView.findViewById(R.id.tv_name);
                mTvPrice = itemView.findViewById(R.id.tv_price);
                mTvDel = itemView.findViewById(R.id.tv_del);
                mIvIcon = itemView.findViewById(R.id.iv_ecg_img);
            }
        }
    }

    /**
     * Picture grid backed by mImages; deleting a picture must also remove the matching mImageList
     * pair so the two lists stay aligned.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.GirdHolder> {
        @Override
        public int getItemCount() {
            return mImages.size();
        }

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = View.inflate(parent.getContext(), R.layout.list_item_consult_pic, null);
            return new GirdHolder(inflate);
        }

        @Override
        public void onBindViewHolder(GirdHolder holder, int position) {
            final int pos = position;
            BitmapUtils.loadXjkPic(mImages.get(pos), holder.mIvPic.getContext(), holder.mIvPic, R.mipmap.img_load_default, R.mipmap.img_load_default, 2, null);
            holder.mIvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both lists are removed at the same index, which holds only while they stay
                    // index-aligned.
                    mImages.remove(pos);
                    mImageList.remove(pos);
                    notifyDataSetChanged();
                    mPesenter.queryConsultFileFee(String.valueOf(2), String.valueOf(mImageList.size()), mDocInfo.docId, null);
                    orderInfo = null;
                }
            });
            holder.mRlImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConsultQuestionsActivity.this, ShowImageActivity.class);
                    // Tapping a picture opens the viewer with the whole list and the tapped
                    // position.
                    intent.putExtra("image_list", mImages);
                    intent.putExtra("position", pos);
                    startActivity(intent);
                }
            });
        }

        class GirdHolder extends RecyclerView.ViewHolder {
            ImageView mIvPic;
            ImageView mIvDel;
            RelativeLayout mRlImage;

            GirdHolder(View itemView) {
                super(itemView);
                mIvPic = itemView.findViewById(R.id.iv_pic);
                mIvDel = itemView.findViewById(R.id.iv_delete);
                mRlImage = itemView.findViewById(R.id.rl_img);
            }
        }
    }

    /**
     * Main ECG list showing measure time and length for each record; tapping a row opens a viewer
     * and deleting re-queries the ECG fee.
     */
    class EcgAdapter extends RecyclerView.Adapter<EcgAdapter.GirdHolder> {
        @Override
        public int getItemCount() {
            return mEcgs.size();
        }

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = View.inflate(parent.getContext(), R.layout.list_item_ecg_data, null);
            return new GirdHolder(inflate);
        }

        @Override
        public void onBindViewHolder(GirdHolder holder, int position) {
            final int pos = position;
            final ECGInfo ecgInfo = mEcgs.get(position);
            holder.mTvMesureTime.setText(getString(R.string.measure_time_content, mEcgs.get(pos).startTime));
            // The measure length is the span between startTime and endTime, worked out by
            // TimeUtils.getFitTimeSpan with 5 as its third argument.
            String dateTime = TimeUtils.getFitTimeSpan(mEcgs.get(pos).endTime, mEcgs.get(pos).startTime, 5);
            holder.mTvMesureLength.setText(getString(R.string.measure_time_length_content, dateTime));
            holder.mTvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEcgs.remove(mEcgs.get(pos));
                    notifyDataSetChanged();
                    mPesenter.queryConsultFileFee(String.valueOf(1), String.valueOf(mEcgs.size()), mDocInfo.docId, null);
                    orderInfo = null;
                }
            });
            // Uses the alternate icon when Disease.hasAf is true for the record's disease list.
            if (Disease.hasAf(ecgInfo.disease)) {
                holder.mIvIcon.setImageResource(R.drawable.consult_data_ecg_af);
            } else {
                holder.mIvIcon.setImageResource(R.drawable.consult_data_ecg);
            }
            holder.mRlEcg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // TXJ3ECGActivity is chosen when FileInfo.getTypeByName of dataUrl has bit
                    // value 4 set, and ECGActivity otherwise; the record goes along as JSON under
                    // key_data.
                    if ((FileInfo.getTypeByName(ecgInfo.dataUrl) & 4) != 0) {
                        intent.setClass(ConsultQuestionsActivity.this, TXJ3ECGActivity.class);
                    } else {
                        intent.setClass(ConsultQuestionsActivity.this, ECGActivity.class);
                    }
                    intent.putExtra("key_data", JsonUtils.toJson(ecgInfo));
                    startActivity(intent);
                }
            });
        }

        class GirdHolder extends RecyclerView.ViewHolder {
            TextView mTvMesureTime, mTvMesureLength, mTvDel;
            ImageView mIvIcon;
            RelativeLayout mRlEcg;

            GirdHolder(View itemView) {
                super(itemView);
                mTvMesureTime = itemView.findViewById(R.id.tv_measure_time);
                mTvMesureLength = itemView.findViewById(R.id.tv_measure_leanth);
                mTvDel = itemView.findViewById(R.id.tv_del);
                mIvIcon = itemView.findViewById(R.id.iv_ecg_img);
                mRlEcg = itemView.findViewById(R.id.rl_ecg);
            }
        }
    }

    /**
     * Tag grid over mTags; selection lives in mChooseTags and is matched by id, so SymptomInfo
     * objects rebuilt from an order still show as selected.
     */
    class QuestionTagAdapter extends RecyclerView.Adapter<QuestionTagAdapter.GirdHolder> {

        /**
         * Null until the first tap or setChooseTags; getSymptom treats null the same as an empty
         * selection.
         */
        private ArrayList<SymptomInfo> mChooseTags;

        public ArrayList<SymptomInfo> getChooseTags() {
            return mChooseTags;
        }

        public void setChooseTags(ArrayList<SymptomInfo> chooseTags) {
            mChooseTags = chooseTags;
        }

        @Override
        public int getItemCount() {
            return mTags.size();
        }

        @Override
        public GirdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = View.inflate(parent.getContext(), R.layout.item_evaluation_slogan, null);
            return new GirdHolder(inflate);
        }

        @Override
        public void onBindViewHolder(final GirdHolder holder, int position) {
            final int pos = position;
            holder.mTvTag.setText(mTags.get(position).name);
            boolean isSelect = false;
            // A tag is drawn as selected when any chosen tag has the same id.
            if (mChooseTags != null) {
                for (int i = 0; i < mChooseTags.size(); i++) {
                    if (mChooseTags.get(i).id.equals(mTags.get(pos).id)) {
                        isSelect = true;
                        break;
                    }
                }
            }
            if (isSelect) {
                holder.mTvTag.setTextColor(0xffffffff);
                holder.mTvTag.setBackgroundResource(R.drawable.questions_tag_bg_full);
            } else {
                holder.mTvTag.setTextColor(0xffa0a0a0);
                holder.mTvTag.setBackgroundResource(R.drawable.questions_tag_bg_empty);
            }

            // A tap toggles selection by id and restyles only this holder, without notifying the
            // adapter.
            holder.mTvTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mChooseTags == null) {
                        mChooseTags = new ArrayList<>();
                    }
                    if (mChooseTags.size() > 0) {
                        boolean isSelect = false;
                        SymptomInfo symptomInfoState = null;
                        for (int i = 0; i < mChooseTags.size(); i++) {
                            if (mTags.get(pos).id.equals(mChooseTags.get(i).id)) {
                                symptomInfoState = mChooseTags.get(i);
                                isSelect = true;
                                break;
                            }
                        }
                        if (isSelect) {
                            // Removes the chosen entry found by id, which may be a different
                            // object from the mTags item.
                            mChooseTags.remove(symptomInfoState);
                            holder.mTvTag.setBackgroundResource(R.drawable.questions_tag_bg_empty);
                            holder.mTvTag.setTextColor(0xffa0a0a0);
                        } else {
                            mChooseTags.add(mTags.get(pos));
                            holder.mTvTag.setBackgroundResource(R.drawable.questions_tag_bg_full);
                            holder.mTvTag.setTextColor(0xffffffff);
                        }
                    } else {
                        mChooseTags.add(mTags.get(pos));
                        holder.mTvTag.setBackgroundResource(R.drawable.questions_tag_bg_full);
                        holder.mTvTag.setTextColor(0xffffffff);
                    }
                }
            });
        }

        class GirdHolder extends RecyclerView.ViewHolder {
            TextView mTvTag;

            GirdHolder(View itemView) {
                super(itemView);
                mTvTag = itemView.findViewById(R.id.tv_tag);
            }
        }
    }
}
