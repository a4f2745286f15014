/*
 * Runs the chat screen for one consultation with a doctor. onCreate works out the consultation id
 * from the launch intent, builds the views, then creates a ConsultChatPresenter. The presenter
 * reports back through the ConsultChatView callbacks here, which fill ChatMsgAdapter with messages
 * and HisConsultAdapter with the user's consultation history. mConsultHisList holds every
 * consultation the server returned. mCurrentShowConsultInfos holds the run of consultations whose
 * messages are loaded in the chat list, and paging grows it at either end. Messages that arrive
 * while an older consultation is on screen wait in the mUnSend queues until
 * getHisMessageByIdSuccess flushes them. EventBus is registered in onCreate and unregistered in
 * onDestroy, and setResult(200) or setResult(201) tells the caller that something changed.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garvefen.baseutils.androidtools.uactivity.ActivityQuickFunction;
import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.consult.AddConsultDataActivity;
import com.garvefen.hp.app.consult.EvaluationDocActivity;
import com.garvefen.hp.app.medical.ChooseDoctorActivity;
import com.garvefen.hp.app.newecgconsultactivitys.pay.ConsultingPayActivity;
import com.garvefen.hp.app.newecgconsultactivitys.uiutils.ShoftChangeCheck;
import com.garvefen.hp.app.report.ReportCenterActivity;
import com.garvefen.hp.app.report.ReportListActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.ConsultIDInfo;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.entity.DoctorCostEntity;
import com.garvefen.hp.entity.DownloadHistoryMessageOverInfo;
import com.garvefen.hp.entity.ReportInfo;
import com.garvefen.hp.event.NetworkStateEvent;
import com.garvefen.hp.event.RefreshConsultDataEvent;
import com.garvefen.hp.event.SendOneMessageEvent;
import com.garvefen.hp.http.SampleObserver;
import com.garvefen.hp.http.bean.Page;
import com.garvefen.hp.http.bean.response.ConsultAttaEcgInfo;
import com.garvefen.hp.http.bean.response.ConsultAttaInfo;
import com.garvefen.hp.http.bean.response.ConsultDetailInfo;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.DcTeamMemberInfo;
import com.garvefen.hp.http.bean.response.DocInfo;
import com.garvefen.hp.http.bean.response.EndMessageBackData;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.im.RYIMManager;
import com.garvefen.hp.jpush.JPushController;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.NetworkUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.Utils;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.wxapi.PayOverEvent;
import com.garvefen.hp.wxapi.WXPayEntryActivity;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Description：医生咨询界面
 */
public class ConsultChatActivity extends BaseActivity implements
        ShoftChangeCheck.OnSoftStateChangeListener, com.garvefen.hp.app.newecgconsultactivitys.chat.ConsultChatView,
        ListFootViewShowController.OnClickFooterBtnListener, ListViewLoadingManager.OnStatusListener {
    /**
     * Read once in onCreate into isCloseIn. That flag starts the footer, the attachment views and
     * the input bar in closed mode.
     */
    public static String EXT_CLOSE_IN = "closeIn";
    /**
     * These four keys carry the current attachment counts, the ECG ids and the picture limit to
     * AddConsultDataActivity in clicked(ADD_ATTA).
     */
    public static final String EXT_ECG_IDS = "ecgIds";
    public static final String EXT_ECG_LIST_SIZE = "ext_ecg_list_size";
    public static final String EXT_PIC_NUM = "ext_pic_num";
    public static final String EXT_MAX_PIC_NUM = "ext_max_pic_num";
    /**
     * Read into mPatientId in onCreate.
     */
    public static final String KEY_PATIENT_ID = "key_patient_id";
    /**
     * Last fallback for the consultation id, used when neither key_data nor idinfo is present.
     */
    public static final String KEY_CONSULT_ID = "key_consult_id";
    /**
     * When true, initdata calls getDetail on the presenter right after creating it.
     */
    public static final String KEY_IS_FROM_PUSH = "key_is_from_push";
    private TitleLayout titleLayout;
    private EditText editMsg;
    /**
     * Read when building the ECG id list for ADD_ATTA and in the 1234 result branch. A null value
     * just leaves the id list empty.
     */
    private ConsultAttaInfo attaInfo;

    /**
     * True while the history consultation panel is expanded. doShowFiles flips it, and the
     * keyboard appearing or the chat list scrolling collapses the panel again.
     */
    private boolean isAttachIsShow = false;

    private RelativeLayout rlAttachConBox;
    private TextView tvAttachHint;

    private ShoftChangeCheck shoftChangeCheck;



    private ConsultChatPresenter mPresenter;

    /**
     * Attachment counts passed on to AddConsultDataActivity. subOneImgSucess lowers attaImgSize by
     * one after each picture is removed.
     */
    private int attaImgSize = 0;
    private int attaEcgSize = 0;

    /**
     * True when the consultation is closed. It affects disableBottomView, the footer controller
     * and CreateViewManager. setIsCloseIn and a successful continue-consult payment change it
     * later.
     */
    private boolean isCloseIn = false;
    /**
     * Set to true whenever the user sends, evaluates, adds attachments or receives a message.
     */
    private boolean isChange = false;
    private ChatMsgAdapter adapter;
    /**
     * Picture limit sent to AddConsultDataActivity. It starts at 3 and is replaced by
     * onQueryDocinfoSuccess with the file count of the doctor's fee entry whose fileType is 2.
     */
    private int mMaxPicNum = 3;

    /**
     * All consultations from the last successful history query, in server order. The last entry is
     * treated as the current consultation, and HisConsultAdapter reads this list directly.
     */
    private final ArrayList<ConsultInfo> mConsultHisList = new ArrayList<>();
    /**
     * Consultations whose messages are currently loaded in the chat list, in display order. Index
     * 0 is the top block and the last index is the bottom block. The same instance is handed to
     * the adapter.
     */
    private final ArrayList<ConsultInfo> mCurrentShowConsultInfos = new ArrayList<>();
    /**
     * Text messages typed while an older consultation was displayed, as (message kind, JSON)
     * pairs. They are sent after the current consultation reloads.
     */
    private final ArrayList<Pair<String, String>> mUnSendMessage = new ArrayList<>();
    /**
     * Incoming messages for this consultation that arrived while an older one was displayed, as
     * (consultation id, message) pairs.
     */
    private final ArrayList<Pair<String, Object>> mUnSendOtherMessage = new ArrayList<>();
    /**
     * Patient close notices that could not be sent yet, as (message JSON, EndMessageBackData JSON)
     * pairs. They are sent with kind app:default_end.
     */
    private final ArrayList<Pair<String, String>> mUnSendCloseMessage = new ArrayList<>();
    private String mPatientId;
    private FrameLayout flLoading;
    private ConsultInfo mConsultInfo;
    private int mHistoryListItemViewHight = 0;

    /**
     * Gate for dismissLoading. The presenter sets it through onDismissLoading, and while it is
     * false the loading indicator stays up.
     */
    private boolean isCanDismiss = false;

    private HisConsultAdapter mHisAdapter;
    private ListView lsChatMsgView, mLvHistoryConsult;
    private TextView mTvRightConsultDate;
    private RelativeLayout mRlChat;
    private String mConsultId;
    private ConsultIDInfo mConsultIdInfo;
    private View mViewLine;
    private ListFootViewShowController footController;
    private ImageView ivAnim;
    private Button btnSend;
    private DoctorCostEntity doctorEntity;
    /**
     * The consultation whose date shows at the top right and whose row is highlighted in the
     * history list.
     */
    private ConsultInfo mCurrentShowConsult;
    private CreateViewManager createViewManager;
    private ListViewLoadingManager listViewLoadingManager;
    private boolean isFromPush=false;
    private ArrayList<Pair<String, Object>> mMessagesForHandle = new ArrayList<>();

    /**
     * Sets translucent navigation on KitKat and newer, and on Lollipop and newer also tints the
     * status bar with the title color. The return value is false on every API level.
     */
    @Override
    protected boolean useTransparent() {
        //透明导航栏，并设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.title_bg_color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_chat);
        // Registered before any early return, so the unregister in onDestroy still matches when
        // finish() runs further down.
        EventBus.getDefault().register(this);
        //初始化工具类
        Utils.init(getApplicationContext());
        //初始化融云
        RYIMManager.getManager().init(SharedUtils.getString("key_user_id"),
                SharedUtils.getString("pwd256")).subscribe(
                new SampleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        XJKLog.i(TAG,"聊天融云断线连接完成");
                    }
                });


        ShoftChangeCheck.getStatusBarHeight(this);
        // The helper returned here reports keyboard show and hide. initListener attaches this
        // activity as its listener, and other methods ask it whether the keyboard is showing.
        shoftChangeCheck = ShoftChangeCheck.assistActivity(this);
        // Placeholder title. showDoctorName replaces it once the presenter knows the doctor.
        titleLayout = title().setTitle(getString(R.string.doctor));
        title().setRightTextNoBackground(getString(R.string.report));
        // The right title button asks for the first page of 10 reports for the stored user id.
        // onQueryReportListSuccess then decides which report screen to open.
        title().setRightClick(new Runnable() {
            @Override
            public void run() {
                mPresenter.queryRepotList(1,10,SharedUtils.getString("key_user_id"));
            }
        });
        isCloseIn = getIntent().getBooleanExtra(EXT_CLOSE_IN, false);
       isFromPush= getIntent().getBooleanExtra(KEY_IS_FROM_PUSH,false);
        // The id is resolved in this order: a full ConsultInfo JSON in key_data gives counselId;
        // otherwise a ConsultIDInfo JSON in idinfo gives id; otherwise the plain KEY_CONSULT_ID
        // string is used.
        String data = getIntent().getStringExtra("key_data");
        if (!StringUtils.isEmpty(data)) {
            mConsultInfo = JsonUtils.fromJson(data, ConsultInfo.class);
            mConsultId = mConsultInfo.counselId;
        } else {
            String idinfo = getIntent().getStringExtra("idinfo");
            if (!StringUtils.isEmpty(idinfo)) {
                mConsultIdInfo = JsonUtils.fromJson(idinfo, ConsultIDInfo.class);
                mConsultId = mConsultIdInfo.id;
            } else {
                String consultId = getIntent().getStringExtra(KEY_CONSULT_ID);
                // With no id at all, the activity finishes before initView and initdata.
                // mPresenter stays null, which onDestroy tolerates through its null check.
                if (TextUtils.isEmpty(consultId)) {
                    toast(R.string.data_abnormal);
                    finish();
                    return;
                }
                mConsultId = consultId;
            }
        }
        // mConsultInfo is non-null only on the key_data path, so on the other paths this logs the
        // JSON for null.
        Log.e(TAG, "===========" + new Gson().toJson(mConsultInfo));

        mPatientId = getIntent().getStringExtra(KEY_PATIENT_ID);
        // initView must run before initdata, because initdata hands the presenter to the adapter
        // that initView creates.
        initView();

        initdata();
    }

    /**
     * 支付成功后重新获取附件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payOverEntity(PayOverEvent success) {
        // Attachments are fetched again only for a successful payment. A failed payment event does
        // nothing.
        if (success.success)
            mPresenter.getAtta();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendOneMsgEvent(SendOneMessageEvent msg) {
        // Events for other consultations are ignored. If the bottom block on screen belongs to
        // another consultation, the message is queued and the current consultation is reloaded
        // through getDetailById. The queue is then drained in getHisMessageByIdSuccess, so the
        // message appears after the reload instead of inside the wrong block.
        if (msg.cid.equals(mConsultId)){
            if (mCurrentShowConsultInfos.size() > 0 &&
                    !mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(mConsultId)
                    ) {
                mUnSendOtherMessage.add(new Pair<>(msg.cid, msg.msg));
                mPresenter.getDetailById(mPresenter.mConsultInfo);
                return;
            }else{
                addOneMessage(msg.cid,msg.msg);
            }
        }

    }

    private void initdata() {
        // Whichever of mConsultInfo and mConsultIdInfo was not supplied by the intent is passed as
        // null.
        mPresenter = new ConsultChatPresenter(mConsultInfo,mConsultIdInfo,this, mConsultId);
        adapter.setPresenter(mPresenter);
        // Only a push-launched screen asks for the consultation detail at this point.
        if(isFromPush)
        mPresenter.getDetail();
    }

    private void initView() {
        mRlChat = (RelativeLayout) findViewById(R.id.rl_chat);
        editMsg = (EditText) findViewById(R.id.edit_msg);
        lsChatMsgView = (ListView) findViewById(R.id.list_chat_msgs);
        tvAttachHint = (TextView) findViewById(R.id.tv_file_show_hint);
        rlAttachConBox = (RelativeLayout) findViewById(R.id.rl_show_files_box);
        mLvHistoryConsult = (ListView) findViewById(R.id.lv_history_consult);
        mViewLine = findViewById(R.id.view_line);
        btnSend = (Button) findViewById(R.id.btn_send);
        flLoading = (FrameLayout) findViewById(R.id.fl_loading);
        mTvRightConsultDate = (TextView) findViewById(R.id.tv_right_consult_date);
        ivAnim = (ImageView) findViewById(R.id.iv_anim);
        // The footer controller receives the closed state at construction. Later changes reach it
        // through setIsCloseIn.
        footController = new ListFootViewShowController(this, this, isCloseIn);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_send_msg_loading);
        ivAnim.setAnimation(operatingAnim);
        // The adapter starts empty. notifyMsgsData, getHisMessageByIdSuccess and the addOneMessage
        // methods fill it later.
        adapter = new ChatMsgAdapter(this, new ArrayList<Pair<String, Object>>());
        adapter.setListView(lsChatMsgView);
        lsChatMsgView.setAdapter(adapter);
        lsChatMsgView.addFooterView(footController.getFootView());
        // The loading manager gets a header and a footer loading view and this activity as its
        // listener. It calls back needShowload, needShowBottomLoad, loadMore, loadMoreBottom,
        // onScrollStop and onScrolling.
        listViewLoadingManager = new ListViewLoadingManager(this, lsChatMsgView, View.inflate(this, R.layout.item_header_chat_loading, null), View.inflate(this, R.layout.item_foot_chat_loading, null), this);
        initListener();
        createAttachChildView();
        // Always-scroll keeps the newest row visible while typing. The focus listener below turns
        // it off when the input loses focus, so rows added later do not pull the list away while
        // the user reads older messages.
        lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        editMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }else{
                    lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    XJKLog.d(TAG,"********************** listView model = AbsListView.TRANSCRIPT_MODE_DISABLED focusChange");
                }
            }
        });

    }

    /**
     * Adds up the measured heights of rows that have attached child views, counting 0 where
     * getChildAt returns null. It then scrolls by that total minus the current scroll offset.
     */
    private void scrollToBottom() {
        int bottomHeigh = 0;
        for (int i = 0; i < lsChatMsgView.getCount(); i++) {
            bottomHeigh += lsChatMsgView.getChildAt(i) == null ? 0 : lsChatMsgView.getChildAt(i).getMeasuredHeight();
        }
        XJKLog.d(TAG, "bottomHeigh = " + String.valueOf(bottomHeigh) + "currentY = " + lsChatMsgView.getScrollY());
        lsChatMsgView.scrollTo(0, bottomHeigh - lsChatMsgView.getScrollY());
    }

    /**
     * On a touch-down outside the focused EditText, the keyboard is hidden and focus moves to the
     * chat container. The EditText loses focus, which turns transcript scrolling off through its
     * focus listener. Other actions go to the window and then to onTouchEvent, as the default
     * Activity dispatch does.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mRlChat.setClickable(true);
                    mRlChat.setFocusable(true);
                    mRlChat.setFocusableInTouchMode(true);
                    mRlChat.requestFocusFromTouch();
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Compares the EditText's bounds in window coordinates with the touch point. The checks are
     * strict, so a touch exactly on an edge counts as outside. For example, a box at (20, 1500) of
     * size 800x100 keeps the keyboard only for 20<x<820 and 1500<y<1600. A null view or any view
     * that is not an EditText returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void createAttachChildView() {
        createViewManager = new CreateViewManager(this, isCloseIn);
        mHisAdapter = new HisConsultAdapter();
        mLvHistoryConsult.setAdapter(mHisAdapter);
    }

    /**
     * Only forwards to super. Extras in an intent delivered to this running instance do not change
     * mConsultId or any other value read in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        shoftChangeCheck.setStateChangeListener(this);
        // Touching the chat list hides an open keyboard. Returning false lets the list still
        // scroll with the same gesture.
        lsChatMsgView.setOnTouchListener((View view, MotionEvent motionEvent) -> {
            if (shoftChangeCheck.isSoftIsShow()) {
                hiddenSoft();
            }
            return false;
        });
    }

    /**
     * Blank or whitespace-only input is rejected, but the message content keeps the untrimmed
     * text. Sender 1 plus the stored user id mark the message as the patient's own.
     */
    public void doSend(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if ("".equals(editMsg.getText().toString().trim())) {
            toast(getString(R.string.have_not_input_content));
            return;
        }
        isChange = true;
        setResult(200);
        NormalMessageInfo messageInfo = new NormalMessageInfo();
        messageInfo.content = editMsg.getText().toString();
        messageInfo.type = "text";
        messageInfo.sender = 1;
        messageInfo.senderUserId = SharedUtils.getString("key_user_id");
        // If the bottom block on screen belongs to another consultation, the message is queued and
        // the current consultation is reloaded. Otherwise the list scrolls to its last row and the
        // presenter sends the message with an empty third argument.
        if (mCurrentShowConsultInfos.size() > 0 &&
                !mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(mConsultId)
        ) {
            mUnSendMessage.add(new Pair<>("app:msg", new Gson().toJson(messageInfo)));
            mPresenter.getDetailById(mPresenter.mConsultInfo);
        } else {
            lsChatMsgView.smoothScrollToPosition(lsChatMsgView.getCount()-1);
            mPresenter.getsendLocalMessageInfo("app:msg", new Gson().toJson(messageInfo), "");
        }
    }

    /**
     * The panel toggles only when history exists. Callers pass null because the view argument is
     * never read.
     */
    public void doShowFiles(View view) {
        if (mConsultHisList.size() > 0) {
            isAttachIsShow = !isAttachIsShow;
            attachShowFun();
        } else {
            toast(getString(R.string.have_not_his_consult_record_time_being));
        }
    }

    /**
     * Reads isAttachIsShow without flipping it, so callers that want a toggle flip the flag first.
     * Expanding also hides the keyboard and reselects the current consultation's row.
     */
    private void attachShowFun() {

        if (isAttachIsShow) {
            tvAttachHint.setText(R.string.retract_up);
            if (shoftChangeCheck.isSoftIsShow()) {
                hiddenSoft();
            }
            mLvHistoryConsult.setVisibility(View.VISIBLE);

            mViewLine.setVisibility(View.VISIBLE);
            resetConsultHisView();
        } else {
            tvAttachHint.setText(R.string.open_down);
            mLvHistoryConsult.setVisibility(View.GONE);

            mViewLine.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the rows and then posts setSelection, so the list scrolls to mCurrentShowConsult's
     * row after the refresh has been laid out. The same consultation is also passed on to
     * CreateViewManager.
     */
    private void resetConsultHisView() {
        mHisAdapter.notifyDataSetChanged();
        createViewManager.getLastConsultInfo();
        if (mCurrentShowConsult != null) {
            for (int i = 0; i < mConsultHisList.size(); i++) {
                if (mCurrentShowConsult.counselId.equals(mConsultHisList.get(i).counselId)) {
                    final int position = i;
                    mLvHistoryConsult.post(new Runnable() {
                        @Override
                        public void run() {
                            mLvHistoryConsult.setSelection(position);
                        }
                    });

                }
            }
            createViewManager.setCurrentConsultInfo(mCurrentShowConsult);
        }
    }

    private void hiddenSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editMsg.getWindowToken(), 0); //隐藏键盘
    }

    /**
     * Opening the keyboard collapses an expanded history panel. Closing the keyboard changes
     * nothing.
     */
    @Override
    public void stateChange(boolean isShow) {
        if (isShow) {
            if (isAttachIsShow) {
                isAttachIsShow = !isAttachIsShow;
                attachShowFun();
            }
        }
    }

    /**
     * The top loader shows only when history has more than one consultation and the top displayed
     * block is not the first history entry. For example, with history [A,B,C]: showing [B,C] gives
     * true, and showing [A,B,C] gives false.
     */
    @Override
    public boolean needShowload() {
        XJKLog.d(TAG, "onresumr test needshowload");
        if (mConsultHisList.size() == 0) {
            return false;
        } else if (mConsultHisList.size() > 1) {
            return !mCurrentShowConsultInfos.get(0).counselId.equals(mConsultHisList.get(0).counselId);
        } else {
            return false;
        }
    }

    /**
     * Same test as needShowload, done at the bottom end: the loader shows while the bottom
     * displayed block is not the last history entry.
     */
    @Override
    public boolean needShowBottomLoad() {
        XJKLog.d(TAG, "onresumr test needShowBottomLoad");
        if (mConsultHisList.size() > 1) {
            return !mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(mConsultHisList.get(mConsultHisList.size() - 1).counselId);
        } else {
            return false;
        }
    }

    /**
     * Finds the top displayed consultation in mConsultHisList and requests the entry just before
     * it with load type 1, which prepends. For example, history [A,B,C] with [B] displayed finds B
     * at index 1 and requests A. getHisMessageByIdSuccess case 1 handles the result.
     */
    @Override
    public void loadMore() {
        XJKLog.d(TAG, "onresumr test loadMore");
        if (mConsultHisList.size() > 1 && mCurrentShowConsultInfos.size() > 0) {
            if (!mCurrentShowConsultInfos.get(0).counselId.equals(mConsultHisList.get(0).counselId)) {
                ConsultInfo consultInfo = null;
                for (int i = 0; i < mConsultHisList.size(); i++) {
                    if (mCurrentShowConsultInfos.get(0).counselId.equals(mConsultHisList.get(i).counselId)) {
                        consultInfo = mConsultHisList.get(i - 1);
                        break;
                    }
                }
                mPresenter.downloadAllHistoryMessagesById(consultInfo, 1);
                return;
            }
        }
    }

    /**
     * Finds the bottom displayed consultation and requests the entry just after it with load type
     * 2, which appends. For example, history [A,B,C] with [A] displayed requests B.
     */
    @Override
    public void loadMoreBottom() {
        XJKLog.d(TAG, "onresumr test loadmoerbottom");
        if (mConsultHisList.size() > 1 && mCurrentShowConsultInfos.size() > 0) {
            ConsultInfo consultInfo = null;
            for (int i = 0; i < mConsultHisList.size(); i++) {
                if (mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(mConsultHisList.get(i).counselId)) {
                    consultInfo = mConsultHisList.get(i + 1);
                    break;
                }
            }
            mPresenter.downloadAllHistoryMessagesById(consultInfo, 2);
            return;
        }
    }

    /**
     * Turns the first visible list position into an adapter index. A position of 0 or less becomes
     * 0, positions up to the item count step back one, and anything larger clamps to the last
     * item. For example, with 20 items, position 5 reads item 4 and position 25 reads item 19. The
     * pair's first value is a consultation id, which picks the displayed consultation whose date
     * is shown.
     */
    @Override
    public void onScrollStop(int firstVisibleItem) {
        XJKLog.d(TAG, "onresumr test onsScrollStop");
        int position = 0;
        if (firstVisibleItem <= 0) {
            position = 0;
        } else if (firstVisibleItem <= adapter.getCount()) {
            position = firstVisibleItem - 1;
        } else {
            position = adapter.getCount() - 1;
        }
        if (adapter == null || lsChatMsgView == null) {
            return;
        }
        Pair<String, Object> objectPair = (Pair<String, Object>) adapter.getItem(position);
        ConsultInfo currentShowConsuld = null;
        if (objectPair != null && mCurrentShowConsultInfos.size() > 0) {
            for (int i = 0; i < mCurrentShowConsultInfos.size(); i++) {
                if (mCurrentShowConsultInfos.get(i).counselId.equals(objectPair.first)) {
                    currentShowConsuld = mCurrentShowConsultInfos.get(i);
                    mCurrentShowConsult = currentShowConsuld;
                    break;
                }

            }
        }
        if (currentShowConsuld != null) {
            mTvRightConsultDate.setText(getString(R.string.consult_time_content, currentShowConsuld.counselTime));
            mTvRightConsultDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any scroll collapses an expanded history panel. doShowFiles flips the flag back to false.
     */
    @Override
    public void onScrolling() {
        if (isAttachIsShow) {
            doShowFiles(null);
        }
    }

    /**
     * @param where 0-从前面添加，1-从后面添加
     */
    private void addCurrentShowConsultList(ConsultInfo info, int where) {
        XJKLog.d(TAG, "onresumr test addCurrentShowConsultList");
        if (mCurrentShowConsultInfos.size() > 0) {
            if (where == 0) {
                if (!mCurrentShowConsultInfos.get(0).counselId.equals(info.counselId)) {
                    mCurrentShowConsultInfos.add(0, info);
                }
            } else {
                if (!mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(info.counselId)) {
                    mCurrentShowConsultInfos.add(info);
                }
            }
        } else {
            mCurrentShowConsultInfos.add(info);
        }
        adapter.setCurrentConsultinfos(mCurrentShowConsultInfos);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void receivedNetworkStateEvent(NetworkStateEvent nStateEvent) {
        XJKLog.d(TAG, "onresumr test receivedNetworkStateEvent");
        XJKLog.i(TAG, "receivedNetworkStateEvent=====================================");
        // Detail and attachments are reloaded only when NetworkUtils reports a working network. A
        // lost connection triggers no request.
        if (NetworkUtils.isWork()) {
            mPresenter.getDetail();
            mPresenter.getAtta();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadHistoryMsgOverEntity(DownloadHistoryMessageOverInfo info) {
        XJKLog.d(TAG, "onresumr test onDownloadHistoryMsgOverEntity");
        // Without a consultation id there is nothing to match against. Otherwise, once this
        // consultation's history download has finished, the presenter is asked for messages with
        // queryMessage(0, 9999).
        if (StringUtils.isEmpty(mPresenter.getConsultId())) return;
        if (info.cid.equals(mPresenter.getConsultId())) {
            mPresenter.queryMessage(0, 9999);
            dismissLoading();
        }
    }

    /**
     * Stays silent unless the presenter has allowed dismissal through onDismissLoading(true).
     */
    @Override
    public void dismissLoading() {
        if (isCanDismiss)
            super.dismissLoading();
    }

    @Override
    public void showDoctorName(String name) {
        XJKLog.d(TAG, "onresumr test showDoctorName");
        title().setTitle(name);
    }

    @Override
    public void clearEdit() {
        XJKLog.d(TAG, "onresumr test clearEdit");
        editMsg.setText("");
    }

    /**
     * Disabling always applies, with the given hint or a default closed hint and a grey button.
     * Enabling applies only while isCloseIn is false. For example, with isCloseIn true and flag
     * false, nothing changes.
     */
    @Override
    public void disableBottomView(boolean flag, String text) {
        XJKLog.d(TAG, "onresumr test disableBottomView");
        if (flag || !isCloseIn) {
            editMsg.setEnabled(!flag);
            btnSend.setEnabled(!flag);
            if (flag) {
                editMsg.setHint(StringUtils.isEmpty(text) ? getString(R.string.chat_closed) : text);
                editMsg.setHintTextColor(Color.WHITE);
                btnSend.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_c4_eaeaea));
            } else {
                editMsg.setHint(StringUtils.isEmpty(text) ? getString(R.string.consult_a_doctor) : text);
                editMsg.setHintTextColor(0xffbcbcbc);
                btnSend.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_c4_cff6664));
            }
        }
    }

    /**
     * The adapter's second argument is true only when the history holds exactly one consultation.
     * The list then jumps to its last row.
     */
    @Override
    public void notifyMsgsData(ArrayList<Pair<String, Object>> histiryMsgs) {
        XJKLog.d(TAG, "onresumr test notifyMsgsData");
        if (mConsultHisList != null && mConsultHisList.size() == 1) {
            adapter.setNewData(histiryMsgs, true);
        } else {
            adapter.setNewData(histiryMsgs, false);
        }
        listToBottom();
    }

    /**
     * loadType 0 replaces the list with one consultation, 1 prepends an earlier consultation, and
     * 2 appends a later one. The queued messages are flushed only after the displayed range has
     * been updated, so they land in the right block.
     */
    @Override
    public void getHisMessageByIdSuccess(final ArrayList<Pair<String, Object>> msgs, int loadType, ConsultInfo info) {
        XJKLog.d(TAG, "onresumr test getHisMessageByIdSuccess");
        dismissLoading();
        switch (loadType) {
            case 0:
                // The displayed range is reset to just this consultation. The adapter flag is true
                // when that consultation is the first history entry, the same rule
                // insertMsgToFirst uses.
                mCurrentShowConsultInfos.clear();
                addCurrentShowConsultList(info, 1);
                boolean isSignleConsult = false;
                if (info != null && mConsultHisList.size() > 0) {
                    if (info.counselId.equals(mConsultHisList.get(0).counselId)) {
                        isSignleConsult = true;
                    } else {
                        isSignleConsult = false;
                    }
                } else {
                    isSignleConsult = false;
                }
                adapter.setNewData(msgs, isSignleConsult);
                // Places the row at index msgs.size() 20 px below the top.
                lsChatMsgView.setSelectionFromTop(msgs.size(), 20);
                if (info != null) {

                    // Clearing the unread count here lets the history badge disappear at the next
                    // notifyDataSetChanged.
                    for (int i = 0; i < mConsultHisList.size(); i++) {
                        if (mConsultHisList.get(i).counselId.equals(info.counselId)) {
                            mConsultHisList.get(i).counselUnReadNum = 0;
                            mCurrentShowConsult = mConsultHisList.get(i);
                        }
                    }
                    mTvRightConsultDate.setText(getString(R.string.consult_time_content, mCurrentShowConsult.counselTime));
                    mHisAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                // Transcript scrolling is turned off so the prepended rows do not drag the list to
                // the bottom.
                lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                XJKLog.d(TAG, "********************** listView model = AbsListView.TRANSCRIPT_MODE_DISABLED gitHisByHistory 下拉");

                addCurrentShowConsultList(info, 0);
                if (mCurrentShowConsultInfos.size() > 0 && mConsultHisList.size() > 0) {
                    if (mCurrentShowConsultInfos.get(0).counselId.equals(mConsultHisList.get(0).counselId)) {
                        isSignleConsult = true;
                    } else {
                        isSignleConsult = false;
                    }
                } else {
                    isSignleConsult = false;
                }
                adapter.insertAllToFirst(msgs, isSignleConsult);

                listViewLoadingManager.loadOver(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the previously first message in place. For example, after 12 rows
                        // are prepended, row 12 is placed 20 px from the top.
                        lsChatMsgView.setSelectionFromTop(msgs.size(), 20);
                    }
                });
                break;
            case 2:
                lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                XJKLog.d(TAG, "********************** listView model = AbsListView.TRANSCRIPT_MODE_DISABLED gitHisByHistory 上拉");

                adapter.addData(msgs);
                addCurrentShowConsultList(info, 1);
                listViewLoadingManager.loadOver(new Runnable() {
                    @Override
                    public void run() {
                        // After appending, selects the first new row. For example, 30 rows in
                        // total after adding 10 gives position 21.
                        lsChatMsgView.setSelectionFromTop(adapter.getCount() - msgs.size() + 1, 20);
                    }
                });
                break;
            default:
                break;
        }
        // The queues are drained in a fixed order: own text messages, then incoming messages, then
        // close notices. Each queue is cleared after its loop so nothing is sent twice.
        if (mUnSendMessage.size() > 0) {
            for (int i = 0; i < mUnSendMessage.size(); i++) {
                mPresenter.getsendLocalMessageInfo(mUnSendMessage.get(i).first, mUnSendMessage.get(i).second, "");
            }
            mUnSendMessage.clear();
        }
        if (mUnSendOtherMessage.size() > 0) {
            for (int i = 0; i < mUnSendOtherMessage.size(); i++) {
                addOneMessage(mUnSendOtherMessage.get(i).first, mUnSendOtherMessage.get(i).second);
            }
            mUnSendOtherMessage.clear();
        }
        if (mUnSendCloseMessage.size() > 0) {
            for (int i = 0; i < mUnSendCloseMessage.size(); i++) {
                mPresenter.getsendLocalMessageInfo("app:default_end", mUnSendCloseMessage.get(i).first, mUnSendCloseMessage.get(i).second);
            }
            mUnSendCloseMessage.clear();
        }
        // Refreshes all rows again 2 seconds later.
        lsChatMsgView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 2000);

    }

    @Override
    public void getHisMessageByIdFailed(int failed) {
        XJKLog.d(TAG, "onresumr test getHisMessageByIdFailed");
        // A failed load only ends the loading state. The displayed range and the queues stay as
        // they were.
        listViewLoadingManager.loadOver(null);
    }

    @Override
    public void onDismissLoading(boolean isCanDismiss) {
        this.isCanDismiss = isCanDismiss;
        dismissLoading();
    }

    @Override
    public void addCurrentConsultInfos(ArrayList<ConsultInfo> consultInfos) {
        // Acts only when the last consultation has a non-empty time. Only the adapter receives the
        // given list; mCurrentShowConsultInfos is not replaced.
        if (!TextUtils.isEmpty(consultInfos.get(consultInfos.size() - 1).counselTime)) {
            mTvRightConsultDate.setText(getString(R.string.consult_time_content, consultInfos.get(consultInfos.size() - 1).counselTime));
            mTvRightConsultDate.setVisibility(View.VISIBLE);
            mCurrentShowConsult = consultInfos.get(consultInfos.size() - 1);
            adapter.setCurrentConsultinfos(consultInfos);
        }
    }

    @Override
    public void evaluationOver() {
        toast(getString(R.string.thinks_for_you_evaluate));
        isChange = true;
        setResult(201);
    }

    @Override
    public void onGetTeamInfoSuccess(List<DcTeamMemberInfo> infoList) {
        if (infoList != null && infoList.size() > 0) {
            // Maps each doctor id to a two-digit member label by list order. For example, index 0
            // gives "01", index 8 gives "09" and index 9 gives 10.
            HashMap<String, String> teamMemberInfo = new HashMap<>(16);
            for (int i = 0; i < infoList.size(); i++) {
                teamMemberInfo.put(infoList.get(i).getDid(), getString(R.string.member, (i + 1) < 10 ? "0" + (i + 1) : (i + 1)));
            }
            adapter.setMemberMap(teamMemberInfo);
        }
    }

    @Override
    public void recallOneMessage(Message recallContent) {
        // Turns auto-scroll off so a recalled row does not move the list.
        lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        adapter.recallMessage(recallContent);
    }

    @Override
    public void deleteOneMessage(final Message msg) {
        lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        // Removes the row through runOnUiThread, which runs at once when already on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.deleteOneMessage(msg);
            }
        });
    }

    @Override
    public void onQueryReportListSuccess(List<ReportInfo> lists) {
        // Any existing report opens the report list. A null or empty result opens the report
        // centre.
        if(lists!=null&&lists.size()>0){
            startActivity(new Intent(this,ReportListActivity.class));
        }else{
            startActivity(new Intent(this, ReportCenterActivity.class));
        }
    }

    @Override
    public void onQueryReportListFailed(String msg) {
        toast(msg);
    }

    @Override
    public void onGetAttaFailed(String msg) {

    }

    @Override
    public void onGetAttaSuccess(final ConsultAttaInfo atta) {
    }

    @Override
    public void getHisConsultSuccess(Page<ConsultInfo> consultInfos) {
        XJKLog.d(TAG, "onresume test getHisConsultSuccess");
        // Results that arrive after the activity has started finishing are dropped.
        if(ActivityQuickFunction.activityIsFinishing(this))return;
        XJKLog.i(TAG, "获取咨询历史记录成功");
        // A null or empty page leaves the previous history untouched. A non-empty one replaces it,
        // seeds the displayed range with the last entry when nothing is displayed yet, and makes
        // that last entry the current consultation.
        if (consultInfos != null && consultInfos.dataList != null) {
            if (consultInfos.dataList.size() > 0) {
                mConsultHisList.clear();
                mConsultHisList.addAll(consultInfos.dataList);
                mHisAdapter.notifyDataSetChanged();
                if (mCurrentShowConsultInfos.isEmpty()) {
                    mCurrentShowConsultInfos.add(mConsultHisList.get(mConsultHisList.size() - 1));
                }
                mTvRightConsultDate.setText(getString(R.string.consult_time_content, mConsultHisList.get(mConsultHisList.size() - 1).counselTime));
                mTvRightConsultDate.setVisibility(View.VISIBLE);
                mCurrentShowConsult = mConsultHisList.get(mConsultHisList.size() - 1);
                adapter.setCurrentConsultinfos(mCurrentShowConsultInfos);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void getHisConsultFailed(String msg) {
    }

    /**
     * Measures with UNSPECIFIED in both directions, so the view's natural height is returned even
     * before layout.
     */
    public int unDisplayViewSize(View displayView) {
        displayView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return displayView.getMeasuredHeight();
    }

    /**
     * Wraps one message in a single-item list. Always-scroll is turned on so the new row comes
     * into view, then turned off again after 2 seconds so later updates do not keep jumping the
     * list. setResult(200) marks the change for the caller.
     */
    @Override
    public void addOneMessage(String cid, Object object) {
        XJKLog.d(TAG, "onresumr test addAMessage");
        ArrayList<Pair<String, Object>> msgs = new ArrayList<>();
        msgs.add(new Pair<String, Object>(cid, object));
        adapter.addData(msgs);
        lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        isChange = true;
        setResult(200);
        lsChatMsgView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lsChatMsgView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            }
        }, 2000);
    }

    @Override
    public void addOneMessage(ArrayList<Pair<String, Object>> msgs) {
        XJKLog.d(TAG, "onresumr test addAMessage");
        // Batch version of the method above: it only appends and leaves the transcript mode alone.
        adapter.addData(msgs);
    }

    @Override
    public void insertMsgToFirst(final ArrayList<Pair<String, Object>> msg) {
        XJKLog.d(TAG, "onresumr test insertMsgToFirst");
        // Insertion waits until the loading manager ends its loading state. The list then keeps
        // the old first row in view, as in getHisMessageByIdSuccess case 1.
        listViewLoadingManager.loadOver(new Runnable() {
            @Override
            public void run() {
                boolean isSignleConsult = false;
                if (mCurrentShowConsultInfos.size() > 0 && mConsultHisList.size() > 0) {
                    if (mCurrentShowConsultInfos.get(0).counselId.equals(mConsultHisList.get(0).counselId)) {
                        isSignleConsult = true;
                    } else {
                        isSignleConsult = false;
                    }
                } else {
                    isSignleConsult = false;
                }
                adapter.insertAllToFirst(msg, isSignleConsult);
                lsChatMsgView.setSelectionFromTop(msg.size(), 20);
            }
        });
    }

    /**
     * The index comes from the list's total row count, so the last row is selected.
     */
    @Override
    public void listToBottom() {
        XJKLog.d(TAG, "onresumr test listToBottom");
        // Skips the jump while the list has no child views yet.
        if (lsChatMsgView.getChildCount() > 0) {
            lsChatMsgView.setSelection(lsChatMsgView.getCount() - 1);
        }
    }

    @Override
    public void setPhotoUrl(String toPhoto, String selfPhoto) {
        XJKLog.d(TAG, "onresumr test setPhotoUrl");
        adapter.setPhoto(toPhoto, selfPhoto);
    }

    @Override
    public ListFootViewShowController.FootStyle getFooterShowStyle() {
        XJKLog.d(TAG, "onresumr test getFooterShowStyle");
        return footController.getFootStyle();
    }

    @Override
    public void subOneImgSucess() {
        XJKLog.d(TAG, "onresumr test subOneImgSucess");
        // Keeps the picture count sent as EXT_PIC_NUM in step after each picture is removed.
        attaImgSize--;
    }

    @Override
    public void setFooterShowStyle(ListFootViewShowController.FootStyle consult) {
        XJKLog.d(TAG, "onresumr test setFooterShowStyle");
        footController.setShowStyle(consult);
    }

    @Override
    public void startSomeOneActivity(Intent intent) {
        XJKLog.d(TAG, "onresumr test startSomeOneActivity");
        startActivity(intent);
    }

    @Override
    public void startSomeOneActivityForResult(Intent intent, int requestCode) {
        XJKLog.d(TAG, "onresumr test startSomeOneActivityForResult");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void updateAttaSuccess() {
        XJKLog.d(TAG, "onresumr test updateAttaSuccess");
        // Tells the doctor about the new attachments by sending a fixed notice of kind
        // app:update_atta.
        mPresenter.sendMsg("app:update_atta", "您好，我更新了附件资料，请注意查看！");
    }

    @Override
    public void doUiThread(Runnable runnable) {
        XJKLog.d(TAG, "onresumr test runnable");
        runOnUiThread(runnable);
    }

    @Override
    public void noMoreMsg() {
        XJKLog.d(TAG, "onresumr test noMoreMsg");
        // Acts only while a load is running: it ends the load and scrolls to the top row.
        if (listViewLoadingManager.isLoading())
            listViewLoadingManager.loadOver(new Runnable() {
                @Override
                public void run() {
                    lsChatMsgView.setSelection(0);
                }
            });
    }

    /**
     * Reloads the history and sets result 201. Status 3 is then written to whichever consultation
     * model the presenter holds, preferring detailInfo, and the matching update method is called.
     */
    @Override
    public void reportSuccess() {
        toast(getString(R.string.successfully_complains));
        isChange = true;
        mPresenter.queryConsultHistiryListByUser(mPresenter.getDid());
        setResult(201);
        if (mPresenter.detailInfo == null && mPresenter.mConsultInfo != null) {
            mPresenter.mConsultInfo.status = 3;
            mPresenter.updateViewShowByConsultInfo(mPresenter.mConsultInfo);
        } else if (mPresenter.detailInfo != null) {
            mPresenter.detailInfo.status = 3;
            mPresenter.updateViewShow();
        }
    }

    @Override
    public void sendEndMessageSuccess(String msg) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XJKLog.d(TAG, "onresumr test onActivityResult");
        switch (requestCode) {
            case 1234:
                // Only RESULT_OK with key_data true reopens the consultation. The empty catch
                // absorbs any exception in this block, such as one from a null data intent.
                try {
                    boolean refreshData = resultCode == RESULT_OK ? data.getBooleanExtra("key_data", false) : false;
                    if (refreshData) {
                        isCloseIn = false;
                        mPresenter.getDetail();
                        createViewManager.setCloseIn(false);
                        onGetAttaSuccess(attaInfo);
                        setResult(201);
                    }
                } catch (Exception e) {

                }
                break;
            // Returning from AddConsultDataActivity only records that something changed.
            case 1000:
                isChange = true;
                break;
            case 2002:
                // Only result code 200 from EvaluationDocActivity is handled. Without data, only
                // the history is reloaded.
                if (resultCode == 200) {
                    if (data == null) {
                        mPresenter.queryConsultHistiryListByUser(mPresenter.getDid());
                        break;
                    }
                    // Extras that are missing fall back to their defaults: false, 0, or 1 for num.
                    EndMessageBackData rData = new EndMessageBackData();
                    rData.isReplay = data.getBooleanExtra("ext_is_replay", false);
                    rData.cid = data.getStringExtra("cid");
                    rData.type = data.getIntExtra("ext_type", 0);
                    rData.uid = data.getStringExtra("ext_uid");
                    rData.did = data.getStringExtra("did");
                    rData.cType = data.getIntExtra("ext_ctype", 0);
                    rData.num = data.getIntExtra("ext_num", 1);
                    rData.tag = data.getStringExtra("ext_tag");
                    rData.content = data.getStringExtra("ext_content");
                    rData.status = data.getIntExtra("ext_status", 0);
                    // detailInfo takes priority. mConsultInfo is used only when no detail was
                    // loaded.
                    if (mPresenter.detailInfo == null && mPresenter.mConsultInfo != null) {
                        // Status 0 makes a patient close notice, sent with kind app:default_end or
                        // queued when an older consultation is displayed. close_reason becomes 2
                        // if the doctor had sent messages and 1 otherwise. Status 2 is then set
                        // whatever the previous status was.
                        if (mPresenter.mConsultInfo.status == 0) {
                            NormalMessageInfo messageInfo = new NormalMessageInfo();
                            messageInfo.content = getString(R.string.patient_close_consult);
                            messageInfo.type = "text";
                            messageInfo.sender = 1;
                            messageInfo.senderUserId = SharedUtils.getString("key_user_id");
                            if (mCurrentShowConsultInfos.size() > 0 &&
                                    !mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(mConsultId)
                                    ) {
                                mUnSendCloseMessage.add(new Pair<>(new Gson().toJson(messageInfo), new Gson().toJson(rData)));
                                mPresenter.getDetailById(mConsultInfo);
                            } else {
                                mPresenter.getsendLocalMessageInfo("app:default_end", new Gson().toJson(messageInfo), new Gson().toJson(rData));
                            }
                            if (mPresenter.doctorMsgNum > 0) {
                                mPresenter.mConsultInfo.close_reason = 2;
                            } else {
                                mPresenter.mConsultInfo.close_reason = 1;
                            }

                        }
                        mPresenter.mConsultInfo.status = 2;
                    } else if (mPresenter.detailInfo != null) {
                        // Same close handling as above, applied to the presenter's detailInfo.
                        if (mPresenter.detailInfo.status == 0) {
                            NormalMessageInfo messageInfo = new NormalMessageInfo();
                            messageInfo.content = getString(R.string.patient_close_consult);
                            messageInfo.type = "text";
                            messageInfo.sender = 1;
                            messageInfo.senderUserId = SharedUtils.getString("key_user_id");
                            if (mCurrentShowConsultInfos.size() > 0 &&
                                    !mCurrentShowConsultInfos.get(mCurrentShowConsultInfos.size() - 1).counselId.equals(mConsultId)
                                    ) {
                                mUnSendCloseMessage.add(new Pair<>(new Gson().toJson(messageInfo), new Gson().toJson(rData)));
                                mPresenter.getDetailById(mPresenter.mConsultInfo);
                            } else {

                                mPresenter.getsendLocalMessageInfo("app:default_end", new Gson().toJson(messageInfo), new Gson().toJson(rData));

                            }
                            if (mPresenter.doctorMsgNum > 0) {
                                mPresenter.detailInfo.close_reason = 2;
                            } else {
                                mPresenter.detailInfo.close_reason = 1;
                            }
                        }
                        mPresenter.detailInfo.status = 2;
                    }
                }
                break;
        }
    }

    /**
     * Nothing is uploaded while the presenter's picture count is -1; the user sees a network toast
     * instead. Code 1006 uploads a list of picture paths. Code 1004 uploads ECG JSON only if it
     * parses as a JSONArray, and a parse error just skips the upload.
     */
    private void evaUpAtta(int requestCode, Intent data) {
        XJKLog.d(TAG, "onresumr test evaUpAtta");
        if (mPresenter.imgAttaNum == -1) {
            toast(getString(R.string.please_check_network_is_smooth));
            return;
        }
        switch (requestCode) {
            case 1006:
                ArrayList<String> namePaths = data.getStringArrayListExtra("key_data");
                mPresenter.uploadPicture(namePaths);
                break;
            case 1004:
                String ecgString = data.getStringExtra("ext_ecg_list");
                try {
                    new JSONArray(ecgString);
                    mPresenter.uploadEcg(ecgString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Sets result 200 on every exit. The presenter steps run only if onCreate got as far as
        // creating it.
        setResult(200);
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.updateConsuleReadStatus();
            mPresenter.removeListener();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void clicked(ListFootViewShowController.ClickType clickType) {
        XJKLog.d(TAG, "onresumr test clicked");
        Intent intent = new Intent();
        switch (clickType) {
            case ADD_ATTA:
                // Collects the ECG ids already attached so the next screen knows them.
                ArrayList<String> ecgIds = new ArrayList<>();
                if (attaInfo != null && attaInfo.ecgs != null && attaInfo.ecgs.size() > 0) {
                    for (ConsultAttaEcgInfo consultAttaEcgInfo : attaInfo.ecgs) {
                        ecgIds.add(consultAttaEcgInfo.id);
                    }
                }
                intent.setClass(this, AddConsultDataActivity.class);
                intent.putExtra("timely", true);
                intent.putExtra(EXT_ECG_LIST_SIZE, attaEcgSize);
                intent.putExtra(EXT_ECG_IDS, ecgIds);
                intent.putExtra(EXT_PIC_NUM, attaImgSize);
                intent.putExtra(EXT_MAX_PIC_NUM, mMaxPicNum);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startSomeOneActivityForResult(intent, 1000);
                // Posted as a sticky event for the screens opened from here. onResume removes it
                // once this activity is back in front. oldFileSize is the sum of the two counts;
                // for example, 2 ECGs and 1 picture give 3.
                ConsultingPayParameterEntity entity = new ConsultingPayParameterEntity();
                entity.consultId = mConsultId;
                entity.oldFileSize = mPresenter.ecgAttaNum + mPresenter.imgAttaNum;
                entity.doctorId = mConsultInfo != null ? mConsultInfo.doctorId : mPresenter.getDid();
                entity.ecgSize = mPresenter.ecgAttaNum;
                entity.imgSize = mPresenter.imgAttaNum;
                EventBus.getDefault().postSticky(entity);
                break;
            case EVALUATION_DOC:
                // A status of 0 on either model opens the evaluation as cStatus 0 with the
                // isReplay flag. Otherwise it opens as cStatus 1. Both use request code 2002.
                boolean mIsClose = (mPresenter.detailInfo != null && mPresenter.detailInfo.status == 0) || (mPresenter.mConsultInfo != null && mPresenter.mConsultInfo.status == 0);
                if (mIsClose) {
                    intent.setClass(ConsultChatActivity.this, EvaluationDocActivity.class);
                    intent.putExtra("cStatus", 0);
                    intent.putExtra("isReplay", mPresenter.doctorMsgNum > 0);
                    intent.putExtra("cid", mPresenter.getConsultId());
                    intent.putExtra("did", mPresenter.getDid());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startSomeOneActivityForResult(intent, 2002);
                } else {
                    intent.setClass(ConsultChatActivity.this, EvaluationDocActivity.class);
                    intent.putExtra("cStatus", 1);
                    intent.putExtra("cid", mPresenter.getConsultId());
                    intent.putExtra("did", mPresenter.getDid());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startSomeOneActivityForResult(intent, 2002);

                }
                break;
            case REPORT_DOC:
                mPresenter.evaluation(1, 1, 4);
                break;
            case CONSULT_OTHER_DOC:
                startActivity(new Intent(this, ChooseDoctorActivity.class));
                // Finishes after opening the doctor chooser, so back does not return here.
                finish();
                break;
            case GO_ON_CONSULT:
                // The click does nothing until getFeeSuccess has built doctorEntity. Payment
                // results come back on request 1234.
                if (doctorEntity != null) {

                    Intent consultPayIntent = new Intent(this, ConsultingPayActivity.class);
                    consultPayIntent.putExtra("goon", true);
                    consultPayIntent.putExtra("key_data", JsonUtils.toJson(doctorEntity));
                    startActivityForResult(consultPayIntent, 1234);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        XJKLog.d(TAG, "onresumr test onResume");
        // Drops the sticky pay parameters posted in clicked(ADD_ATTA).
        EventBus.getDefault().removeStickyEvent(ConsultingPayParameterEntity.class);
        WXPayEntryActivity.setDontShowThisPage(false);
        // Set to true while this screen is in front and back to false in onPause.
        JPushController.getInstance().setTag(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XJKLog.d(TAG, "onresumr test onPause");
        JPushController.getInstance().setTag(false);
    }

    @Override
    public void setAllAttaDeleteBtnGone() {
        XJKLog.d(TAG, "onresumr test setAllAttaDeleteBtnGone");
        // Only the first child of the history list is passed to CreateViewManager.
        if (mLvHistoryConsult.getChildAt(0) != null) {
            createViewManager.setAllDeleteBtnGone((mLvHistoryConsult.getChildAt(0)));
        }
    }

    @Override
    public void setIsCloseIn(boolean flag) {
        XJKLog.d(TAG, "onresumr test setIsCloseIn");
        // Passes the closed state on to every helper that received it at construction.
        this.isCloseIn = flag;
        createViewManager.setCloseIn(flag);
        footController.setIsClose(flag);
    }

    @Override
    public void setEditText(String unSendContent) {
        XJKLog.d(TAG, "onresumr test setEditText");
        // Empty content is ignored. The text is set on the UI thread.
        if (!ZpwStringUtils.isEmpty(unSendContent)) {
            runOnUiThread(() -> editMsg.setText(unSendContent));
        }
    }

    @Override
    public void getFeeSuccess(float fee) {
        XJKLog.d(TAG, "onresumr test getFeeSuccess");
        // The intent's ConsultInfo takes priority over the presenter's detailInfo; the detail path
        // carries no phone. A negative fee, or no model at all, shows the retry text and leaves
        // doctorEntity as it was. The fee uses two decimals, so 30 shows as 30.00.
        if (fee >= 0 && mConsultInfo != null) {
            doctorEntity = new DoctorCostEntity();
            doctorEntity.counselFee = fee;
            doctorEntity.consultId = mConsultInfo.counselId;
            doctorEntity.id = mConsultInfo.doctorId;
            doctorEntity.name = mConsultInfo.doctorName;
            doctorEntity.phone = mConsultInfo.doctorPhone;
            doctorEntity.photo = mConsultInfo.doctorPhoto;
            footController.setDoctorCostText(String.format("支付%.2f元,继续咨询医生", fee));
        } else if (fee >= 0 && mPresenter.detailInfo != null) {
            ConsultDetailInfo detailInfo = mPresenter.detailInfo;
            doctorEntity = new DoctorCostEntity();
            doctorEntity.counselFee = fee;
            doctorEntity.consultId = detailInfo.counselId;
            doctorEntity.id = detailInfo.dId;
            doctorEntity.name = detailInfo.dName;
            doctorEntity.photo = detailInfo.dPhoto;
            footController.setDoctorCostText(String.format("支付%.2f元,继续咨询医生", fee));
        } else {
            footController.setDoctorCostText("未获取到医生咨询价格，点击重试");
        }
    }

    @Override
    public void onQueryDocinfoSuccess(DocInfo info) {
        XJKLog.d(TAG, "onresumr test onQueryDocinfoSuccess");
        if (info != null && info.dcCounselFee != null) {
            for (int i = 0; i < info.dcCounselFee.size(); i++) {
                // When several entries have fileType 2, the last one wins.
                if (info.dcCounselFee.get(i).fileType == 2) {
                    mMaxPicNum = info.dcCounselFee.get(i).fileCount;
                }
            }
        }
    }

    @Override
    public void onQueryDocinfoFail(String msg) {

    }

    public void deleteImgAtta(final String attaId) {
        XJKLog.d(TAG, "onresumr test deleteImgAtta");
        // The picture is deleted only through the second button. Cancel just closes the dialog.
        new CustomDialog(this).setContent(getString(R.string.is_delete_pic_atta))
                .setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setSecondButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPresenter.deleteImg(attaId);
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    @Deprecated
    public void sendingMsgState(boolean isSending) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posted after super has handled back, so listeners can refresh this consultation.
        EventBus.getDefault().post(new RefreshConsultDataEvent(mPresenter.getConsultId()));
    }

    /**
     * Backed directly by mConsultHisList, so every change to that list needs notifyDataSetChanged.
     */
    class HisConsultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mConsultHisList.size();
        }

        @Override
        public ConsultInfo getItem(final int position) {
            return mConsultHisList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the ViewHolder stored in the tag. Every listener and visibility is
         * set again on each bind, because a recycled row may carry another consultation's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.list_item_history_consult, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ConsultInfo hisConsult = getItem(position);
            BitmapUtils.loadXjkPic(hisConsult.doctorPhoto, ConsultChatActivity.this, holder.mIvAvatar, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
            // The highlight colour marks the consultation currently shown in the chat.
            if (mCurrentShowConsult != null && mCurrentShowConsult.counselId.equals(hisConsult.counselId)) {
                convertView.setBackgroundColor(0xfff3f5f8);
            } else {
                convertView.setBackgroundColor(0xffffffff);
            }

            if (hisConsult.counselUnReadNum > 0) {
                holder.mTvUnread.setText(String.valueOf(hisConsult.counselUnReadNum));
                holder.mTvUnread.setVisibility(View.VISIBLE);

            } else {
                holder.mTvUnread.setVisibility(View.GONE);
            }
            holder.mTvDate.setText(hisConsult.counselTime);
            holder.mTvQuestion.setText(hisConsult.issue.trim());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the tapped consultation, then collapses the panel through the flag
                    // flip in doShowFiles.
                    mPresenter.getDetailById(hisConsult);
                    doShowFiles(null);
                }
            });

            // The last history entry never shows the evaluation or complaint icons. Other entries
            // show both only for status 1 with close_reason 4 or 6.
            if (hisConsult.counselId.equals(mConsultHisList.get(mConsultHisList.size() - 1).counselId)) {
                holder.mIvComplaint.setVisibility(View.GONE);
                holder.mIvEvalution.setVisibility(View.GONE);
            } else {
                boolean canShow = hisConsult.status == 1 && (hisConsult.close_reason == 4 || hisConsult.close_reason == 6);
                if (canShow) {
                    holder.mIvComplaint.setVisibility(View.VISIBLE);
                    holder.mIvEvalution.setVisibility(View.VISIBLE);

                } else {
                    holder.mIvComplaint.setVisibility(View.GONE);
                    holder.mIvEvalution.setVisibility(View.GONE);
                }
            }
            holder.mIvEvalution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ConsultChatActivity.this, EvaluationDocActivity.class);
                    intent.putExtra("cStatus", 1);
                    intent.putExtra("cid", hisConsult.counselId);
                    intent.putExtra("did", mPresenter.getDid());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startSomeOneActivityForResult(intent, 2002);
                    // Called without flipping the flag, so it reapplies the current panel state.
                    attachShowFun();

                }
            });
            holder.mIvComplaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.evaluationById(hisConsult.counselId, 1, 1, 4);
                    attachShowFun();
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView mIvAvatar, mIvEvalution, mIvComplaint;
            TextView mTvDate, mTvQuestion, mTvUnread;

            /**
             * Stores itself as the view's tag so getView can find it again on recycled rows.
             */
            ViewHolder(View convertView) {
                mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                mTvDate = (TextView) convertView.findViewById(R.id.tv_date);
                mTvQuestion = (TextView) convertView.findViewById(R.id.tv_question);
                mTvUnread = (TextView) convertView.findViewById(R.id.tv_unread);
                mIvComplaint = (ImageView) convertView.findViewById(R.id.iv_complaint);
                mIvEvalution = (ImageView) convertView.findViewById(R.id.iv_evalution);
                convertView.setTag(this);
            }
        }
    }
}
