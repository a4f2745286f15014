/*
 * Shows the signed-in user's ECG recordings, or a linked account's, as a list grouped by day. The
 * list has pull-to-refresh, paged loading, a calendar popup to pick one day and a filter dialog.
 * onCreate picks one of two presenters: the manufacturer presenter in manufacturer or production
 * mode, otherwise ECGRecordPresenter. Every later request repeats that same
 * Config.isManufacturer() || DebugController.beProducMode test to reach the presenter that exists.
 * The presenter answers through view callbacks such as setNewData and addData, or their
 * onManufactue counterparts. These callbacks rebuild the adapter's header and item rows through
 * JsonData and update the paging state (startPage, endTime, totalSize). Shared query state (day,
 * isData, mQueryCondition, mNetError) is set by the calendar, filter, refresh and EventBus
 * handlers and then reused by every following page request. In choose mode the confirm button
 * returns the selected recordings, opens an expert read, or sends them as chat messages.
 */
package com.garvefen.hp.app.hisdata.ecgrecord;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.baseutils.androidtools.uactivity.ActivityTaskManager;
import com.garvefen.baseutils.androidtools.uadapter.BaseQuickAdapter;
import com.garvefen.baseutils.javatools.utext.ZpwStringUtils;
import com.garvefen.hp.Config;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.account.LoginActivity;
import com.garvefen.hp.app.ecg.BaseECGPresenter;
import com.garvefen.hp.app.ecg.BigECGActivityV2;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.ECGPresenter;
import com.garvefen.hp.app.ecg.ECGView;
import com.garvefen.hp.app.ecg.ModifyRemarkActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.ecg.adapter.ECGRecordDataAdapter;
import com.garvefen.hp.app.ecg.adapter.FixIndexOutLinearLayoutManager;
import com.garvefen.hp.app.ecg.util.CounselDoctorUtils;
import com.garvefen.hp.app.expertread.ECGReadActivity;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.CalendarMonth;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.CalenderDay;
import com.garvefen.hp.app.hisdata.ecgrecord.calendar.ECGCalendarPopupWindow;
import com.garvefen.hp.app.hisdata.ecgrecord.dialog.EcgRecordSelectDialog;
import com.garvefen.hp.app.hisdata.ecgrecord.worker.PreloadWorker;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.controller.DebugController;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.ConsultingPayParameterEntity;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.event.BitmapGenerate;
import com.garvefen.hp.event.ECGAnalyseEvent;
import com.garvefen.hp.event.EcgPaySuccessEvent;
import com.garvefen.hp.event.SensorFileStoreEvent;
import com.garvefen.hp.event.SensorFileUploadEvent;
import com.garvefen.hp.http.bean.response.CounselStatusInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.EcgRecordInfo;
import com.garvefen.hp.http.bean.response.GeneratorOrderInfo;
import com.garvefen.hp.http.bean.response.MySession;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.http.bean.response.UserInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.UserModel;
import com.garvefen.hp.sensor.worker.CanRefreshLocalList;
import com.garvefen.hp.sensor.worker.ECGUploadWorker;
import com.garvefen.hp.txj.TXJEventManager;
import com.garvefen.hp.utils.AnimUtil;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.widget.AnimatorTwinkle;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.manufacturer.ManufactueECGRecordView;
import com.garvefen.manufacturer.ManufactureECGRecordPresenter;
import com.garvefen.manufacturer.ManufactureEcgRecordInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 心电记录（按时间查询）
 */
public class ECGRecord1Activity extends BaseActivity implements View.OnClickListener, ECGRecordView, ManufactueECGRecordView, ECGRecordDataAdapter.OnClickListener, ECGView, OnRefreshListener, OnLoadMoreListener, BaseQuickAdapter.RequestLoadMoreListener, EcgLongClickPopupWindow.EcgLongClickListener {

    /**
     * Request code for ECGReadActivity. It has the same value, 1000, as REQUEST_CODE, so
     * onActivityResult's RESULT_OK check also matches results coming back from the expert-read
     * screen.
     */
    public static final int REQUEST_CODE_READ_ECG = 1000;
    /**
     * Used when opening any of the three detail screens from a row tap. A RESULT_OK returned for
     * it makes this activity pass RESULT_OK on and finish.
     */
    public static final int REQUEST_CODE = 1000;
    /**
     * Intent extra keys read once in onCreate. Together they decide whether rows can be selected
     * and whether only one row may be selected.
     */
    public static final String EXT_IS_SINGLE_CHOOSE_MODEL = "ext_is_single_choose_model";
    public static final String EXT_IS_CHOOSE_MODE = "ext_is_choose_mode";
    public static final String EXT_IS_CREATE_EXPERT_READ = "ext_is_create_expert_read";
    /**
     * Carries the ids that are already selected, as a serializable ArrayList of strings. onCreate
     * passes it unchanged to the adapter through setIsChooseEcgIds.
     */
    public static final String EXT_ECG_IDS = "ecgIds";
    /**
     * An int handed to the adapter's setChooseEcgSize. It defaults to 0 when the caller omits it.
     */
    public static final String EXT_ECG_LIST_SIZE = "ext_ecg_list_size";
    /**
     * An int screen preset that defaults to -1. initData compares it with STATUS_CODE_YISIFANGCHAN
     * to start the list with a disease filter.
     */
    public static final String EXT_SCREEN_CONDITION = "ext_screen_condition";

    private static final int CODE_CONSULT = 1;

    // 2,怀疑心房颤动 0 全部
    public static final int STATUS_CODE_ALL = 0;
    /**
     * When the screen condition extra equals this value, initData sets mQueryCondition.disease to
     * 1 before the first delayed refresh runs.
     */
    public static final int STATUS_CODE_YISIFANGCHAN = 2;

    /**
     * Bound in initView. It must exist before initEvent and initData run, because they attach
     * listeners to it and call autoRefresh on it.
     */
    SmartRefreshLayout layoutSwipe;

    RecyclerView mRecyclerViews;

    /**
     * Container in which showContentView and toEmpty switch between the recycler view and the
     * empty-state message and image.
     */
    LinearLayout containerContent;

    TextView mTvAccountsTip;

    /**
     * Row that shows a text summary of the active filter or picked date. It is hidden when a
     * calendar day is chosen and shown by the filter dialog and the suspected-AF preset.
     */
    LinearLayout lyResult;

    TextView tvSelectResult;

    TextView btnSelect;

    /**
     * Shown only in choose mode. Its click runs the confirm branch of onClick.
     */
    TextView mTvConfirm;

    /**
     * Page number starting at 1. Refresh, a calendar pick and the filter dialog reset it to 1.
     * queryNext and onLoadMoreRequested increase it by one before each request.
     */
    private int startPage = 1;
    /**
     * Replaced by 100 in onCreate when the manufacturer presenter is used.
     */
    private int pageSize = 10;   // 下拉刷新page数
    /**
     * Sent with refresh, paging and calendar requests. The filter dialog's callback sends 1 in its
     * place.
     */
    private final int queryType = 2;
    private boolean isChooseMode;
    private boolean isSingleChooseMode;
    private boolean isCreateExpertRead;
    /**
     * Month currently shown in the calendar popup. The count callbacks update the calendar only
     * when the month the presenter reports equals this month's getMonth(), so counts for a month
     * the user has already left are dropped.
     */
    private CalendarMonth mCutMonth;

    private ECGRecordDataAdapter ecgRecordDataAdapter;
    /**
     * After a signed-in onCreate, exactly one of this field and mManufactureEcgPresenter is
     * non-null. Both stay null when onCreate returns early to the login screen.
     */
    private ECGRecordPresenter mPresenter;                                                  //心电记录显示
    private ManufactureECGRecordPresenter mManufactureEcgPresenter;                              //厂家心电记录显示
    private ECGCalendarPopupWindow mEcgCalendarPopupWindow;
    /**
     * Number of ECG entries in the most recent batch, summed over its day groups. A value below 10
     * makes setNewData (when more is true) and addData request the next page at once.
     */
    private int totalSize = 0;
    /**
     * Picked calendar day as a string, sent to the presenters as the day filter. The filter
     * dialog's callback sets it to null, which removes the day filter.
     */
    private String day;
    /**
     * Id read from the "related_user" preference. When it is non-null, another account is being
     * viewed: the title shows that account, edit, delete and collect are refused, and sensor
     * events do not refresh the list.
     */
    private String mCheckUserId;  // 当前账号id
    private int status = -1;
    View mTitle;
    /**
     * Both lists come from the intent and go unchanged to the adapter, which uses them to mark
     * rows already chosen now or chosen last time.
     */
    private ArrayList<String> isChooseEcgIds;//选中的EcgIds
    private ArrayList<String> isLastChooseEcgIds;
    private int mChooseEcgSize;
    /**
     * Queue of cover-drawing tasks filled by updateImage. Its tasks are cleared in onDestroy.
     */
    private PreloadWorker mPreloadWorker;
    /**
     * Filled by the sticky ConsultingPayParameterEntity event. The confirm button uses it only
     * when timelyPay is also set, placing the selected file ids in it before sending.
     */
    private ConsultingPayParameterEntity entity;
    /**
     * Given to the ECGRecordPresenter constructor. onDateChanged rebuilds the adapter rows from
     * this list.
     */
    private final List<EcgRecordInfo> mList = new ArrayList<>();
    /**
     * The latest batch with every day that has no ECG entries removed. setNewData, addData and
     * onEmpty clear it before refilling or emptying the adapter.
     */
    private final List<EcgRecordInfo> loadList = new ArrayList<>();
    private EcgRecordSelectDialog mPopupWindowSelect;
    /**
     * Last device read from XJKDeviceManager in onCreate. It is handed to the filter dialog when
     * the dialog is first built.
     */
    private DeviceInfo lastDeviceInfo;

    /**
     * Day value of the last ECG in the most recent batch, kept as a string. It is passed to
     * JsonData.getSampleData when rows are built. addData builds its rows with the value the
     * previous batch left, and only afterwards overwrites it.
     */
    private String endTime = null;
    /**
     * Becomes true once a calendar day is picked. It is sent with every list request, and the
     * filter dialog does not reset it.
     */
    private boolean isData = false;

    /**
     * Direction flag for toggleBright. false means the next animation dims the window and true
     * means it restores it. The flag flips when each animation ends, so show and dismiss calls
     * must come in pairs.
     */
    private boolean bright = false;
    private AnimUtil animUtil;
    private float bgAlpha = 1.0f;
    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1.0f;
    private static final long DURATION = 500;

    /**
     * Item and its star view remembered by saveClick when it sends a collect update.
     */
    private ECGInfo itemset;
    ImageView imageView;

    /**
     * Created on the first consult, save or analyse action with that action's item, then reused
     * for later items.
     */
    private ECGPresenter ecgPresenter;
    /**
     * Recording whose consult status was last requested. queryCounselStatusSuccess passes it on to
     * CounselDoctorUtils.
     */
    private ECGInfo consultEcg = null;

    /**
     * Read from the "timely" extra in initData. When set, the activity is registered with
     * ActivityTaskManager, and the confirm button sends the selection as messages.
     */
    private boolean timelyPay = false;
    private EcgLongClickPopupWindow mEcgLongClickPopupWindow;
    private int mScreenCondition = -1;
    /**
     * Set by the net-failure callbacks and cleared before each new request. It decides whether the
     * end-of-list footer reads as a network error or as "all loaded".
     */
    private boolean mNetError = false;

    // 厂家用的
    private final List<ManufactureEcgRecordInfo> mManufactureList = new ArrayList<>();
    /**
     * Manufacturer counterparts of loadList and mList. mManufactureList goes to the manufacturer
     * presenter's constructor and is read back by onManufactueDateChanged.
     */
    private final List<ManufactureEcgRecordInfo> mManufactureLoadList = new ArrayList<>();
    /**
     * Only deviceNo is read in this class. It carries the device number of the last group in the
     * latest manufacturer batch into JsonData.manufactureGetSampleData.
     */
    private final ManufactureGroup mManufactureGroup = new ManufactureGroup();

    // 记录手指按下的坐标
    private final float[] mLocation = new float[2];

    /**
     * Plain holder whose fields are written directly by the manufacturer callbacks.
     */
    static class ManufactureGroup {
        String deviceNo;
        String endTime;
    }

    /**
     * Filter values shared with EcgRecordSelectDialog, which receives this instance, and sent with
     * every list request. For each int field, 0 means "no filter", as the summary text in
     * showPopEx treats it. number is sent only to the manufacturer presenter.
     */
    public static class QueryCondition {
        public String number;
        public int ower;
        public int faverate;
        public int disease;
        public int source;

    }

    /**
     * One instance for the activity's whole lifetime. The dialog and the calendar handler change
     * its fields in place rather than replacing it.
     */
    private QueryCondition mQueryCondition = new QueryCondition();

    /**
     * Adapter index of the row the user asked to delete. It is set before the confirm dialog opens
     * and read by the delete-success callbacks to remove that row and possibly its header.
     */
    int deletePosition = -1;
    /**
     * Only written into a log message in the expert-read confirm branch.
     */
    int position = -1;

    /**
     * Setup order matters here. The login check runs first, then the presenter is chosen, then
     * views, listeners and the calendar are built. initData and init come last, because they use
     * the views, the presenters and the calendar that were just created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the transparent status bar style applies before the base
        // class sets up the window.
        transParentStatus();
        super.onCreate(savedInstanceState);
        // Clearing these two flags lets the window take input focus, so the soft keyboard can
        // serve fields in the popups. The next call resizes the layout for the keyboard and keeps
        // it hidden at start.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.ecgrecord1_ac_layout);
        // An empty stored phone is taken as "not logged in". The activity opens the login screen
        // and returns before any presenter exists, which is the case onDestroy checks for.
        String phone = SharedUtils.getString("key_phone");
        if (TextUtils.isEmpty(phone)) {
            XJKLog.i(TAG, "没有登录，进入登录页面");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        lastDeviceInfo = XJKDeviceManager.getLastDeviceInfo();
        mPreloadWorker = new PreloadWorker(this);
        isChooseMode = getIntent().getBooleanExtra(EXT_IS_CHOOSE_MODE, false);
        isSingleChooseMode = getIntent().getBooleanExtra(EXT_IS_SINGLE_CHOOSE_MODEL, false);
        isCreateExpertRead = getIntent().getBooleanExtra(EXT_IS_CREATE_EXPERT_READ, false);
        isChooseEcgIds = (ArrayList<String>) getIntent().getSerializableExtra(EXT_ECG_IDS);//获取选中的eids
        // Extra read under a literal key, not one of the EXT_ constants.
        isLastChooseEcgIds = (ArrayList<String>) getIntent().getSerializableExtra("chooseEcgIds");//上次选中的ecgIds

        mChooseEcgSize = getIntent().getIntExtra(EXT_ECG_LIST_SIZE, 0);
        mScreenCondition = getIntent().getIntExtra(EXT_SCREEN_CONDITION, -1);
        // The first title set is replaced straight away by the year and month text below.
        // Calendar.MONTH is zero-based, so 1 is added: the calendar's 2 becomes month 3.
        mTitle = title().setTitle(R.string.title_ecgrecord);
        Calendar calendar = Calendar.getInstance();
        String titleStr = String.format(Locale.getDefault(), getString(R.string.format_year_month_2), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1) + " ";
        mTitle = title().setTitle(titleStr);
        // Places the drop-down arrow to the right of the title text. The cast relies on title()
        // returning a TitleLayout.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ecg_pulldownarrow_ico);
        TextView textView = ((TitleLayout) mTitle).getTvTitle();
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // pageSize rises to 100 for manufacturer data, and every later paged request uses it.
        if (Config.isManufacturer() || DebugController.beProducMode) {
            mManufactureEcgPresenter = applyPresenter(new ManufactureECGRecordPresenter(this, mManufactureList, isChooseMode));
            pageSize = 100;
        } else {
            mPresenter = applyPresenter(new ECGRecordPresenter(this, mList, isChooseMode, isCreateExpertRead));
        }
        animUtil = new AnimUtil();
        mCheckUserId = SharedUtils.getString("related_user");
        containerContent = findViewById(R.id.containter);
        // Registering here delivers any ConsultingPayParameterEntity that was posted as sticky
        // earlier to doAddAtta at once, before initData reads timelyPay.
        EventBus.getDefault().register(this);
        initView();
        initEvent();
        initCalendar();
        // The long-click popup's dismiss calls toggleBright to undo the dimming done when it was
        // shown.
        mEcgLongClickPopupWindow = new EcgLongClickPopupWindow(this, this);
        mEcgLongClickPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                toggleBright();
            }
        });
        initData();
        // Runs after initView because it writes mTvAccountsTip, and after the month title so that
        // a linked account's name can replace that title.
        init(mCheckUserId);
        TXJEventManager.getInstance().getHistoryMenu();
    }

    /**
     * Same role as onEcgNum on the manufacturer path: daily counts are drawn only if they belong
     * to the month still shown.
     */
    @Override
    public void onManufactueEcgNum(int[] ecgArray, int month) {
        if (mCutMonth.getMonth() == month) {
            mEcgCalendarPopupWindow.updateEcgCalendar(mCutMonth, ecgArray);
        }
    }

    /**
     * Closes the calendar when the presenter reports a move into the previous or next month, then
     * rebuilds rows from the presenter-filled mManufactureList.
     */
    @Override
    public void onManufactueDateChanged(boolean isLastnextMonth) {
        if (isLastnextMonth && mEcgCalendarPopupWindow.isShowing()) {
            mEcgCalendarPopupWindow.dismiss();
        }
        //更新心电列表
        ecgRecordDataAdapter.setNewData(JsonData.manufactureGetSampleData(mManufactureList, mManufactureGroup.deviceNo));
    }

    /**
     * The deleted row is still in the data while this counts rows with the same day and device
     * number. num 1 means it is that header's only row. The header then sits at deletePosition -
     * 1, so that index is removed twice. For example, header at 4 and row at 5: remove(4) drops
     * the header, the row shifts to 4, and remove(4) drops the row.
     */
    @Override
    public synchronized void onManufactueDeleteSuccess() {
        toast(getString(R.string.delete_success));
        int day = ecgRecordDataAdapter.getData().get(deletePosition).t.day;
        String deviceNumber = ecgRecordDataAdapter.getData().get(deletePosition).t.deviceNumber;

        int num = 0;
        for (MySession session : ecgRecordDataAdapter.getData()) {
            if (!session.isHeader) {
                if (session.t.day == day && StringUtils.equals(deviceNumber, session.t.deviceNumber)) {
                    num++;
                    XJKLog.i(TAG, "num:" + num + " session.t:" + session.t.toString());
                }
            }


        }
        if (num == 1) {
            XJKLog.i(TAG, "num == 1 deletePosition:" + deletePosition);
            ecgRecordDataAdapter.remove(deletePosition - 1);
            ecgRecordDataAdapter.remove(deletePosition - 1);

        } else {
            XJKLog.i(TAG, "num: " + num + " deletePosition:" + deletePosition);
            ecgRecordDataAdapter.remove(deletePosition);

        }
        ecgRecordDataAdapter.notifyDataSetChanged();

    }

    @Override
    public void onManufactueDeleteFailure(String error) {
        toast(error);
    }

    @Override
    public void onManufactueAddData(List<ManufactureEcgRecordInfo> list) {
        mManufactureLoadList.clear();
        mManufactureLoadList.addAll(list);
        totalSize = 0;
        hideLoadingDialog();
        ecgRecordDataAdapter.notifyDataChangedAfterLoadMore(JsonData.manufactureGetSampleData(list, mManufactureGroup.deviceNo), true);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                List<EcgRecordInfo> ecgRecordInfoList = list.get(i).ecgTimeList;
                mManufactureGroup.deviceNo = list.get(i).deviceNumber;
                for (int j = 0; j < ecgRecordInfoList.size(); j++) {
                    List<ECGInfo> ecgInfoList = ecgRecordInfoList.get(j).list;
                    totalSize = totalSize + ecgInfoList.size();
                }
            }
        }
        finishRefreshAndLoadMore(layoutSwipe);
        showContentView(getString(R.string.you_havenot_ecg_or_data_un_upload), R.drawable.norecord_doctorenjoin_img, false, containerContent, mRecyclerViews);
    }

    @Override
    public void onManufactueShowLoadCompleteAllData() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(layoutSwipe);
        XJKLog.e("ECGRecord1Activity", "showLoadCompleteAllData");
        try {
            ecgRecordDataAdapter.notifyDataChangedAfterLoadMore(false);
            final View footer = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) mRecyclerViews.getParent(), false);
            TextView tvCenterNoData = footer.findViewById(R.id.tv_center_no_data);
            if (mNetError) {
                tvCenterNoData.setText(getString(R.string.network_abnormal));
            } else {
                tvCenterNoData.setText(R.string.is_all_over);
            }
            layoutSwipe.setEnableLoadMore(false);
            ecgRecordDataAdapter.addFooterView(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onManufactueEmpty() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(layoutSwipe);
        toEmpty(getString(R.string.you_havenot_ecg_or_data_un_upload), R.drawable.norecord_doctorenjoin_img, containerContent, mRecyclerViews, false);
    }

    @Override
    public void onManufactueShowNetRequestFail() {
        mNetError = true;
    }

    @Override
    public void onManufactueSetNewData(List<ManufactureEcgRecordInfo> list) {
        mManufactureGroup.deviceNo = null;
        mManufactureLoadList.clear();
        mManufactureLoadList.addAll(list);
        hideLoadingDialog();
        totalSize = 0;
        finishRefreshAndLoadMore(layoutSwipe);
        ecgRecordDataAdapter.setNewData(JsonData.manufactureGetSampleData(list, mManufactureGroup.deviceNo));
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                List<EcgRecordInfo> ecgRecordInfoList = list.get(i).ecgTimeList;
                mManufactureGroup.deviceNo = list.get(i).deviceNumber;
                for (int j = 0; j < ecgRecordInfoList.size(); j++) {
                    List<ECGInfo> ecgInfoList = ecgRecordInfoList.get(j).list;
                    totalSize = totalSize + ecgInfoList.size();
                }
            }
        }
        showContentView(getString(R.string.you_havenot_ecg_or_data_un_upload), R.drawable.norecord_doctorenjoin_img, false, containerContent, mRecyclerViews);
    }


    /**
     * Sticky and main-thread, so a value posted before this screen opened still arrives when it
     * registers. Each new post replaces the stored entity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void doAddAtta(ConsultingPayParameterEntity list) {
        entity = list;
    }

    /**
     * Builds the calendar popup. The popup reports day taps, month changes (which fetch that
     * month's counts) and dismissals (which undo the dimming).
     */
    private void initCalendar() {
        mEcgCalendarPopupWindow = new ECGCalendarPopupWindow(this);
        mEcgCalendarPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A day tap clears all filter conditions, sets that day, isData and page 1, and
                // requests the first page with queryType 2.
                CalenderDay calenderDay = (CalenderDay) parent.getItemAtPosition(position);
                setCalendarValue(calenderDay.year, calenderDay.month, calenderDay.day);
                day = calenderDay.getDay() + "";
                endTime = null;
                isData = true;
                status = 3;
                startPage = 1;
                mQueryCondition.number = null;
                mQueryCondition.source = 0;
                mQueryCondition.faverate = 0;
                mQueryCondition.ower = 0;
                mQueryCondition.disease = 0;
                // Pads single-digit months with a zero, so month 3 is written as 03 and month 11
                // as 11.
                title().setTitle(calenderDay.year + "-" + (calenderDay.month < 10 ? "0" : "") + calenderDay.month);
                // This hides the summary row that setCalendarValue showed just above, so after a
                // day pick the row is not visible.
                lyResult.setVisibility(View.GONE);
                mNetError = false;
                if (Config.isManufacturer() || DebugController.beProducMode) {
                    mManufactureEcgPresenter.manufactureRefreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);
                } else {
                    mPresenter.refreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
                }
                mEcgCalendarPopupWindow.dismiss();
                // startPage was already 1 when the request was sent. This assignment leaves it at
                // 1.
                startPage = 1;
            }
        });
        mEcgCalendarPopupWindow.setOnSelectedListener(new ECGCalendarPopupWindow.OnSelectedListener() {

            @Override
            public void onSelected(CalendarMonth month) {
                // Stored before the request so the count callbacks can tell whether their reply is
                // for this month.
                mCutMonth = month.copy();
                if (Config.isManufacturer() || DebugController.beProducMode) {
                    mManufactureEcgPresenter.manufactureGetEcgNum(month.getMonth(), mCheckUserId);
                } else {
                    mPresenter.getEcgNum(month.getMonth(), mCheckUserId);
                }
            }
        }).init();
        mEcgCalendarPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                toggleBright();
            }
        });
    }


    // 设置日历信息
    private void setCalendarValue(int year, int month, int day) {
        lyResult.setVisibility(View.VISIBLE);
        tvSelectResult.setText(String.format(Locale.getDefault(), getString(R.string.format_yyyy_mm_dd), year, month, day));
    }

    /**
     * Applies only to a linked account, meaning the id is non-null. If no local user info is found
     * for it, the title and the tip are left unchanged.
     */
    private void init(String mCheckUserId) {
        if (mCheckUserId != null) {
            UserInfo userInfo = UserModel.getLocalUserInfo(mCheckUserId);
            if (userInfo != null) {
                title().setTitle(getString(R.string.current_account, userInfo.name));
                mTvAccountsTip.setVisibility(View.VISIBLE);
                mTvAccountsTip.setText(String.format(getString(R.string.accounts_tip), userInfo.name));
            }
        } else {
            mTvAccountsTip.setVisibility(View.GONE);
        }
    }

    /**
     * Wires taps, long presses and touch tracking on the list. It needs ecgRecordDataAdapter and
     * mTitle, so it runs after initView and the title setup.
     */
    private void initEvent() {
        mTitle.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        ecgRecordDataAdapter.setOnClickListener(this);
        ecgRecordDataAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In choose mode a tap toggles selection in the adapter and never opens a detail
                // screen.
                if (isChooseMode) {
                    ecgRecordDataAdapter.itemClick(position, view);
                } else {
                    try {
                        //当前点击图谱封面
                        MySession mySession = ecgRecordDataAdapter.getData().get(position);
                        if (!mySession.isHeader) {
                            ECGInfo itemData = mySession.t;
                            XJKLog.i(TAG, "点击位置:" + position + " " + itemData.startTime + " " + itemData.endTime);
                            // The detail screen depends on the item: deviceTypeVer "tx3" or "jka"
                            // opens TXJ3ECGActivity, type "group" opens BigECGActivityV2, and
                            // anything else opens ECGActivity. Each receives the item as JSON
                            // under "key_data".
                            if ("tx3".equals(itemData.deviceTypeVer) || "jka".equals(itemData.deviceTypeVer)) {
                                Intent intent = new Intent(ECGRecord1Activity.this, TXJ3ECGActivity.class);
                                intent.putExtra("key_data", JsonUtils.toJson(itemData));
                                startActivityForResult(intent, REQUEST_CODE);
                            } else {
                                if (StringUtils.equals(itemData.type, "group")) {
                                    Intent intent = new Intent(ECGRecord1Activity.this, BigECGActivityV2.class);
                                    intent.putExtra("key_data", JsonUtils.toJson(itemData));
                                    startActivityForResult(intent, REQUEST_CODE);
                                } else {
                                    Intent intent = new Intent(ECGRecord1Activity.this, ECGActivity.class);
                                    intent.putExtra("key_data", JsonUtils.toJson(itemData));
                                    startActivityForResult(intent, REQUEST_CODE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from a stale position or a missing field is printed, and
                        // the tap is dropped.
                        e.printStackTrace();
                    }

                }
            }
        });

        // 为recyclerView添加一个触摸监听器OnItemTouchListener用于捕捉item的触摸事件
        mRecyclerViews.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            // Returns false, so it never takes the touch. It only records the raw screen
            // coordinates, which the long-click handler uses to place its popup.
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView,
                                                 MotionEvent event) {
                //当前获取的是item的触摸事件
                mLocation[0] = event.getRawX();
                mLocation[1] = event.getRawY();
                return false;
            }
        });

        // Header rows get no popup, but the long press is still consumed because true is returned.
        ecgRecordDataAdapter.setOnRecyclerViewItemLongClickListener((view, position) -> {
            if (!ecgRecordDataAdapter.getData().get(position).isHeader) {

                // 当前坐标
                int y = (int) mLocation[1];

                View contentView = mEcgLongClickPopupWindow.getContentView();
                int height = contentView.getMeasuredHeight();
                // Before the popup is first shown its content has not been measured, so measure(0,
                // 0) (unspecified size) is used to get its natural height.
                if (height == 0) {
                    contentView.measure(0, 0);

                    height = contentView.getMeasuredHeight();
                }
                int screenHeight = getWindow().getDecorView().getBottom();

                //最低show处坐标
                int lowY = y + height;

                // Moves the popup up so its bottom stays inside the window. With screenHeight
                // 1920, height 400 and y 1700, lowY is 2100, so y becomes 1520. A popup taller
                // than the screen is pinned at y 0.
                if (lowY >= screenHeight) {
                    y = screenHeight - height;
                    if (y < 0) {
                        y = 0;
                    }
                }
                mEcgLongClickPopupWindow.showAtLocation(view, Gravity.START | Gravity.TOP, (int) mLocation[0], y);
                // The position is stored so onLongClick can find the row when an action in the
                // popup is chosen.
                mEcgLongClickPopupWindow.setPosition(position);
                toggleBright();
            }
            return true;
        });
    }

    /**
     * Binds the views and builds the adapter with no data. The presenter callbacks supply the rows
     * later. Choose-mode settings go to the adapter before it is attached.
     */
    private void initView() {
        btnSelect = findViewById(R.id.btn_select);
        layoutSwipe = findViewById(R.id.layout_swipes);
        lyResult = findViewById(R.id.ly_result);
        mRecyclerViews = findViewById(R.id.rv_list);
        tvSelectResult = findViewById(R.id.tv_selectresult);
        RelativeLayout ecgRecordRlMain = findViewById(R.id.ecgrecord_rl_main);
        mTvConfirm = findViewById(R.id.tv_confirm);
        mTvConfirm.setOnClickListener(this);
        if (isChooseMode) {
            mTvConfirm.setVisibility(View.VISIBLE);
        } else {
            mTvConfirm.setVisibility(View.GONE);
        }
        mTvAccountsTip = findViewById(R.id.tv_accounts_tip);
        mRecyclerViews.setLayoutManager(new FixIndexOutLinearLayoutManager(this));
        mRecyclerViews.setItemAnimator(new AnimatorTwinkle());
        mRecyclerViews.setHasFixedSize(true);
        layoutSwipe.setOnRefreshListener(this);
        layoutSwipe.setOnLoadMoreListener(this);
        // Takes separate layouts for ECG rows and for day header rows.
        ecgRecordDataAdapter = new ECGRecordDataAdapter(R.layout.item_ecgselectresult_layout, R.layout.item_head_layout, null, this);
        ecgRecordDataAdapter.setIsChoose(isChooseMode);
        ecgRecordDataAdapter.setIsSingleChoose(isSingleChooseMode);
        ecgRecordDataAdapter.setIsChooseEcgIds(isChooseEcgIds);
        ecgRecordDataAdapter.setIsLastChooseEcgIds(isLastChooseEcgIds);
        ecgRecordDataAdapter.setChooseEcgSize(mChooseEcgSize);
        ecgRecordDataAdapter.setHasStableIds(true);
        mRecyclerViews.setAdapter(ecgRecordDataAdapter);
        mRecyclerViews.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // When scrolling stops, covers are queued for the rows now visible. Rows scrolled past
            // quickly are not queued.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The adapter receives every scroll state, not only idle.
                ecgRecordDataAdapter.setScrollState(newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = mRecyclerViews.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                        //获取最后一个可见view的位置
                        int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();


                        //获取第一个可见view的位置
                        int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                        updateImage(firstItemPosition, lastItemPosition);
                    }
                }
            }
        });
        // Load-more from the adapter is what pages the list, through onLoadMoreRequested. The
        // first argument is 1 when creating an expert read and 10 otherwise.
        ecgRecordDataAdapter.openLoadMore(isCreateExpertRead ? 1 : 10, true);
        ecgRecordDataAdapter.setOnLoadMoreListener(this);
    }

    @Override
    public void onClick(View v) {
        // Title taps toggle the calendar. The confirm button takes one of three paths in order.
        // btn_select opens the filter dialog.
        switch (v.getId()) {
            case R.id.title:
                if (mEcgCalendarPopupWindow.isShowing()) {
                    mEcgCalendarPopupWindow.dismiss();
                } else {
                    showCalendar();
                }
                break;
            case R.id.tv_confirm:
                // Ids are joined with commas and split again into a list. An empty selection stops
                // here with a prompt. Otherwise the ids go into entity.files and the selected
                // recordings are sent as ECG messages through mPresenter. onSendMessageSuccess
                // then finishes the screen.
                if (timelyPay && entity != null) {
                    ArrayList<ECGInfo> chooseData = ecgRecordDataAdapter.getChooseEcgInfo();
                    String eids = ZpwStringUtils.compoundStringByObject(chooseData, ",", obj -> obj.id);
                    ArrayList<String> selectedFileIdList = new ArrayList<>(ZpwStringUtils.splitStrToArray(eids, ","));
                    if (selectedFileIdList.size() == 0) {
                        toast(getString(R.string.please_choose_ecg));
                        return;
                    }
                    entity.files = selectedFileIdList;
                    mPresenter.getsendLocalMessageInfo("app:msg", getFileMessages(ecgRecordDataAdapter.getChooseEcgInfo()), entity);
                    return;
                }
                // Only the first selected recording is opened for expert reading.
                if (isCreateExpertRead) {
                    ArrayList<ECGInfo> data = ecgRecordDataAdapter.getChooseEcgInfo();
                    if (data != null && data.size() > 0) {
                        ECGInfo readItemData = data.get(0);
                        XJKLog.i(TAG, "点击位置:" + position + " " + readItemData.startTime + " " + readItemData.endTime);
                        Intent intent1 = new Intent(this, ECGReadActivity.class);
                        intent1.putExtra("key_data", new Gson().toJson(readItemData));
                        startActivityForResult(intent1, REQUEST_CODE_READ_ECG);
                    } else {
                        toast(getString(R.string.please_choose_ecg_first));
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("ext_ecg_list", new Gson().toJson(ecgRecordDataAdapter.getChooseEcgInfo()));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.btn_select:
                showPopEx();
                break;
        }

    }

    /**
     * The dialog is built once and reused, so its callback keeps working on the same
     * mQueryCondition instance that the dialog edits.
     */
    private void showPopEx() {

        if (mPopupWindowSelect == null) {
            mPopupWindowSelect = new EcgRecordSelectDialog(this, lastDeviceInfo, mQueryCondition, number -> {
                // A filter search drops the calendar day and starts again from page 1 using
                // queryType 1. isData keeps whatever value an earlier calendar pick left.
                day = null;
                startPage = 1;

                if (Config.isManufacturer() || DebugController.beProducMode) {

                    if (!TextUtils.isEmpty(number)) {
                        mQueryCondition.number = number;
                    } else {
                        mQueryCondition.number = null;
                    }
                    mManufactureEcgPresenter.manufactureRefreshEcgList(startPage, pageSize, day, mCheckUserId, 1, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);
                } else {
                    mPresenter.refreshEcgList(startPage, pageSize, day, mCheckUserId, 1, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
                }
                lyResult.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                // day was just set to null, so only the condition fields and number decide whether
                // the summary reads "all". Each field adds one label: 1 gives the first label and
                // any other non-zero value gives the second. Source values 1 to 4 each have their
                // own label, and other values add nothing.
                if (mQueryCondition.disease == 0 && mQueryCondition.ower == 0 && mQueryCondition.faverate == 0 && mQueryCondition.source == 0 &&
                        TextUtils.isEmpty(mQueryCondition.number) && TextUtils.isEmpty(day)) {
                    stringBuilder.append(getResources().getString(R.string.dot_all));
                } else {
                    if (!TextUtils.isEmpty(day)) {
                        stringBuilder.append(" ").append(day);
                    }
                    if (mQueryCondition.disease == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_like_af));
                    } else if (mQueryCondition.disease != 0) {
                        stringBuilder.append(getResources().getString(R.string.dot_not_af));
                    }

                    if (mQueryCondition.ower == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_self_data));
                    } else if (mQueryCondition.ower != 0) {
                        stringBuilder.append(getResources().getString(R.string.dot_other_data));
                    }
                    if (mQueryCondition.faverate == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_collected));
                    } else if (mQueryCondition.faverate != 0) {
                        stringBuilder.append(getResources().getString(R.string.dot_not_collect));
                    }
                    if (mQueryCondition.source == 1) {
                        stringBuilder.append(getResources().getString(R.string.dot_jkware));
                    } else if (mQueryCondition.source == 2) {
                        stringBuilder.append(getResources().getString(R.string.dot_jkcare));
                    } else if (mQueryCondition.source == 3) {
                        stringBuilder.append(getResources().getString(R.string.dot_txj));
                    } else if (mQueryCondition.source == 4) {
                        stringBuilder.append(getResources().getString(R.string.dot_txj3));
                    }

                    if (!TextUtils.isEmpty(mQueryCondition.number)) {
                        stringBuilder.append(mQueryCondition.number);
                    }
                }

                String finalSelectResultTips = stringBuilder.toString();
                // A leading 、 is removed so the summary does not start with a separator.
                if (!TextUtils.isEmpty(finalSelectResultTips) && finalSelectResultTips.startsWith("、")) {
                    //移除最前面的、
                    finalSelectResultTips = finalSelectResultTips.substring(1);
                }
                tvSelectResult.setText(finalSelectResultTips);
            });
        }
        // Returning early here stops a second tap from dimming the window again while the dialog
        // is open, which would break the bright and dim pairing.
        if (mPopupWindowSelect.isShowing()) return;
        toggleBright();
        mPopupWindowSelect.setOnDismissListener(() -> toggleBright());
        mPopupWindowSelect.show(mRecyclerViews);
    }

    /**
     * Each call runs a 0.7 to 1.0 animation for 500 ms. When bright is false the progress is
     * mirrored (1.7 - progress), so alpha goes from 1.0 down to 0.7. For example, progress 0.8
     * gives alpha 0.9. When bright is true, alpha rises from 0.7 to 1.0. Every popup show must be
     * matched by a dismiss, or the two get out of step.
     */
    private void toggleBright() {
        //一个透明度动画
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION);
        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {

            @Override
            public void progress(float progress) {
                //此处是0.7~1.0的变化
                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA - progress);
                backgroundAlpha(bgAlpha);//设置屏幕透明度
            }
        });
        animUtil.addEndListener(animator -> {
            //在一次动画结束的时候，翻转状态
            bright = !bright;
        });
        animUtil.startAnimator();
    }

    private void showCalendar() {
        mEcgCalendarPopupWindow.showAsDropDown(mTitle);
        toggleBright();
    }

    /**
     * Reads the timely flag, sets the current month for the calendar, and applies the suspected-AF
     * preset. It then fetches this month's counts and schedules the first refresh and the batch
     * update.
     */
    private void initData() {
        timelyPay = getIntent().getBooleanExtra("timely", false);
        if (timelyPay) {
            ActivityTaskManager.insertActivity("timely", this);
        }
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. The month key sent to the presenters is year
        // × 100 + month, so month 7 ends in 07.
        int curMonth = calendar.get(Calendar.MONTH) + 1;
        calendar.get(Calendar.DAY_OF_MONTH);
        mCutMonth = new CalendarMonth(curYear, curMonth);

        // The refresh is delayed 500 ms, so the screen-condition filter set just below is in place
        // before onRefresh sends the first request.
        mSuperHandler.postDelayed(() -> layoutSwipe.autoRefresh(), 500);

        if (mScreenCondition == STATUS_CODE_YISIFANGCHAN) {
            status = STATUS_CODE_YISIFANGCHAN;
            mQueryCondition.disease = 1;
            startPage = 1;
            isData = false;
            endTime = null;
            lyResult.setVisibility(View.VISIBLE);
            tvSelectResult.setText(R.string.suspicious_af);
        }
        if (Config.isManufacturer() || DebugController.beProducMode) {
            mManufactureEcgPresenter.manufactureGetEcgNum(curYear * 100 + curMonth, mCheckUserId);
        } else {
            mPresenter.getEcgNum(curYear * 100 + curMonth, mCheckUserId);
        }
        // Also delayed 500 ms. onDestroy calls the same batch method.
        mRecyclerViews.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (Config.isManufacturer() || DebugController.beProducMode) {
                    mManufactureEcgPresenter.manufactureBatchModifyEcgInfo();
                } else {
                    mPresenter.batchModifyEcgInfo();
                }
            }
        }, 500);

    }

    /**
     * 为可见范围内需要更新封面的心电加入绘制队列
     *
     * @param firstItemPosition 第一个索引
     * @param lastItemPosition  最后一个索引
     */
    private void updateImage(int firstItemPosition, int lastItemPosition) {

        XJKLog.i("ecglist", "updateImage：绘制封面->" + firstItemPosition + "-" + lastItemPosition);
        // The loop also stops at the adapter's size, because the visible range can run past the
        // data after a shrink. Header rows, which have no t, are skipped by the null check.
        for (int i = firstItemPosition; i <= lastItemPosition && i < ecgRecordDataAdapter.getData().size(); i++) {
            ECGInfo itemData = ecgRecordDataAdapter.getItem(i).t;

            if (itemData != null) {
                // A cover needs drawing if any of these hold: a disease with updateImg "0"; beat
                // data with no PVC image name; an empty updateImg; no disease with updateImg "2";
                // or no image URL.
                boolean visible = (itemData.disease != null
                        && StringUtils.equals("0", itemData.updateImg))
                        || (itemData.beatsDisData != null
                        && TextUtils.isEmpty(itemData.pvcImgName))
                        || StringUtils.isEmpty(itemData.updateImg)
                        || (itemData.disease == null
                        && StringUtils.equals("2", itemData.updateImg))
                        || TextUtils.isEmpty(itemData.imgUrl);
                if (visible) {


                    // updateDisplay works as a small state machine. 1 means "needs drawing": the
                    // row is queued with its index and set to 2. 2 means "queued" and is left
                    // alone. Any other value is treated as already drawn.
                    if (itemData.updateDisplay == 1) {
                        //添加任务
                        mPreloadWorker.put(new PreloadWorker.PreloadInfo(itemData, i));
                        itemData.cachePicture = false;
                        itemData.updateDisplay = 2;
                        XJKLog.i("ecglist", "加入队列绘制：" + itemData.updateImg + " "
                                + itemData.startTime + " " + itemData.endTime + ",ecgpath:" + itemData.path + " id:" + itemData.eid);
                    } else if (itemData.updateDisplay == 2) {
                        XJKLog.i("ecglist", "处理中：");
                    } else {
                        XJKLog.i("ecglist", "处理完成" + itemData.updateImg + " "
                                + itemData.startTime + " " + itemData.endTime + ",ecgpath:" + itemData.path + " id:" + itemData.eid);
                    }

                }
            }
        }

    }

    /**
     * Counts are drawn only if the reply is for the month still shown in the calendar. A late
     * reply for an earlier month is ignored.
     */
    @Override
    public void onEcgNum(int[] sigleStatusNumArr, int dateNo) {
        if (mCutMonth.getMonth() == dateNo) {
            mEcgCalendarPopupWindow.updateEcgCalendar(mCutMonth, sigleStatusNumArr);
        }
    }

    /**
     * A move into the previous or next month closes the calendar, then the rows are rebuilt from
     * the presenter-filled mList.
     */
    @Override
    public void onDateChanged(boolean isLastnextMonth) {
        if (isLastnextMonth && mEcgCalendarPopupWindow.isShowing()) {
            mEcgCalendarPopupWindow.dismiss();
        }
        //更新心电列表
        ecgRecordDataAdapter.setNewData(JsonData.getSampleData(mList, endTime));
    }

    /**
     * Same header logic as the manufacturer version, but rows are grouped by day alone. num 1
     * means the deleted row was its header's only row, so the header at deletePosition - 1 and
     * then the shifted row are removed.
     */
    @Override
    public void deleteSuccess() {
        toast(R.string.delete_success);
        int day = ecgRecordDataAdapter.getData().get(deletePosition).t.day;
        int num = 0;
        for (MySession session : ecgRecordDataAdapter.getData()) {
            if (!session.isHeader) {
                if (session.t.day == day)
                    num++;
            }


        }
        if (num == 1) {
            ecgRecordDataAdapter.remove(deletePosition - 1);
            ecgRecordDataAdapter.remove(deletePosition - 1);
        } else {
            ecgRecordDataAdapter.remove(deletePosition);

        }

    }

    @Override
    public void deleteFailure(String message) {
        toast(message);
    }

    /**
     * Starts a fresh list: endTime is cleared, days with no entries are dropped, and the rows are
     * replaced. The entries are then counted, and endTime becomes the day of the last entry for
     * the next page.
     */
    @Override
    public void setNewData(List<EcgRecordInfo> list, boolean more) {
        endTime = null;
        loadList.clear();
        hideLoadingDialog();
        totalSize = 0;
        finishRefreshAndLoadMore(layoutSwipe);
        // 过滤掉没有心电数据的日期
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getList() != null && list.get(i).getList().size() > 0) {
                loadList.add(list.get(i));
            }
        }
        XJKLog.i(TAG, "setNewData,loadList:" + new Gson().toJson(loadList));
        ecgRecordDataAdapter.setNewData(JsonData.getSampleData(loadList, endTime));
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getList() == null) continue;
                totalSize = totalSize + list.get(i).getList().size();

                for (int j = 0; j < list.get(i).getList().size(); j++) {
                    endTime = list.get(i).getList().get(j).day + "";
                }
            }

            // The rows are built again only to learn how many there are, so covers can be queued
            // for every row without waiting for a scroll to stop.
            List<MySession> allData = JsonData.getSampleData(loadList, endTime);
            if (allData.size() > 0) {
                updateImage(0, allData.size() - 1);
            }

        }
        // Tops up a short first page. For example, days with 2, 3 and 1 entries give totalSize 6,
        // so page 2 is requested at once.
        if (more && totalSize < 10) {
            /**
             * 获取下个日期心电
             */
            queryNext();
        }
        showContentView(getString(R.string.you_havenot_ecg_or_data_un_upload), R.drawable.norecord_doctorenjoin_img, false, containerContent, mRecyclerViews);
    }

    /**
     * Appends a page. The rows are built with the endTime left by the previous batch before it is
     * updated. Unlike setNewData there is no more flag, so any batch under 10 entries requests the
     * next page.
     */
    @Override
    public void addData(List<EcgRecordInfo> list) {
        loadList.clear();
        totalSize = 0;
        hideLoadingDialog();
        // 过滤掉没有心电数据的日期
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getList() != null && list.get(i).getList().size() > 0) {
                loadList.add(list.get(i));
            }
        }
        XJKLog.i(TAG, "addData,loadList:" + new Gson().toJson(loadList));
        ecgRecordDataAdapter.notifyDataChangedAfterLoadMore(JsonData.getSampleData(loadList, endTime), true);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getList() == null) continue;
                totalSize = totalSize + list.get(i).getList().size();
                for (int j = 0; j < list.get(i).getList().size(); j++) {
                    endTime = list.get(i).getList().get(j).day + "";
                }
            }
        }
        finishRefreshAndLoadMore(layoutSwipe);
        if (totalSize < 10) {
            /**
             * 获取下个日期心电
             */
            queryNext();
        }
        showContentView(getString(R.string.you_havenot_ecg_or_data_un_upload), R.drawable.norecord_doctorenjoin_img, false, containerContent, mRecyclerViews);
    }

    @Override
    public void showLoadCompleteAllData() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(layoutSwipe);
        XJKLog.e("ECGRecord1Activity", "showLoadCompleteAllData");
        try {
            ecgRecordDataAdapter.notifyDataChangedAfterLoadMore(false);
            final View footer = getLayoutInflater().inflate(R.layout.layout_no_data_more, (ViewGroup) mRecyclerViews.getParent(), false);
            TextView tvCenterNoData = footer.findViewById(R.id.tv_center_no_data);
            if (mNetError) {
                tvCenterNoData.setText(R.string.network_abnormal);
            } else {
                tvCenterNoData.setText(R.string.is_all_over);
            }
            layoutSwipe.setEnableLoadMore(false);
            ecgRecordDataAdapter.addFooterView(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEmpty() {
        hideLoadingDialog();
        finishRefreshAndLoadMore(layoutSwipe);
        loadList.clear();
        ecgRecordDataAdapter.setNewData(JsonData.getSampleData(loadList, endTime));
        toEmpty(getString(R.string.you_havenot_ecg_or_data_un_upload), R.drawable.norecord_doctorenjoin_img, containerContent, mRecyclerViews, false);
    }

    @Override
    public void showNetRequestFail() {
        mNetError = true;
    }

    @Override
    public void onSendMessageSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void queryNext() {
        startPage++;
        mNetError = false;
        if (Config.isManufacturer() || DebugController.beProducMode) {

            mManufactureEcgPresenter.manufactureRefreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);
        } else {
            mPresenter.refreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void received(SensorFileStoreEvent event) {
        if (Config.isManufacturer() || DebugController.beProducMode) {

            if (("" + mManufactureEcgPresenter.getCutDay()).equals("" + event.mEcgInfo.day)) {

                if (mCheckUserId == null) {
                    mNetError = false;
                    mManufactureEcgPresenter.manufactureRefreshEcgList(null, queryType, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);
                }

            }
        } else {
            if (("" + mPresenter.getCutDay()).equals("" + event.mEcgInfo.day)) {

                if (mCheckUserId == null) {
                    mNetError = false;
                    mPresenter.refreshEcgList(null, queryType, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
                }

            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void received(SensorFileUploadEvent event) {
        if (Config.isManufacturer() || DebugController.beProducMode) {

            if (("" + mManufactureEcgPresenter.getCutDay()).equals("" + event.mEcgInfo.day)) {

                if (mCheckUserId == null) {
                    mNetError = false;
                    mManufactureEcgPresenter.manufactureRefreshEcgList(null, queryType, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);
                }

            }
        } else {
            if (("" + mPresenter.getCutDay()).equals("" + event.mEcgInfo.day)) {

                if (mCheckUserId == null) {
                    mNetError = false;
                    mPresenter.refreshEcgList(null, queryType, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
                }

            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedEcgPaySuccess(EcgPaySuccessEvent event) {
        if (event.mEcgInfo != null) {
            handleRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 未登录时直接结束，未初始化任何内容
        if (mPresenter == null && mManufactureEcgPresenter == null) {
            return;
        }
        if (Config.isManufacturer() || DebugController.beProducMode) {

            mManufactureEcgPresenter.manufactureBatchModifyEcgInfo();
        } else {
            mPresenter.batchModifyEcgInfo();
        }
        if (mPreloadWorker != null) {
            mPreloadWorker.clearTasks();
        }
        EventBus.getDefault().unregister(this);
        if (mEcgCalendarPopupWindow.isShowing())
            mEcgCalendarPopupWindow.dismiss();
    }

    @Override
    public void persionClick(ECGInfo itemData) {
        if (ecgPresenter == null) {
            ecgPresenter = applyPresenter(new ECGPresenter(this, itemData));
        }
        consultEcg = itemData;
        ecgPresenter.queryCounselStatus();
    }

    @Override
    public void queryCounselStatusSuccess(CounselStatusInfo info) {
        // 跳转咨询医生
        CounselDoctorUtils.turnCounselDoctor(this, info, consultEcg);
    }

    @Override
    public void writeClick(ECGInfo itemData) {
        Intent intent = new Intent(this, ModifyRemarkActivity.class);
        intent.putExtra("remark", itemData.dataRemark);
        intent.putExtra("fileId", itemData.id);
        intent.putExtra("userId", itemData.userId);
        intent.putExtra("isCollect", itemData.isCollect);
        intent.putExtra("ecgInfo", JsonUtils.toJson(itemData));
        startActivityForResult(intent, 0);
    }

    @Override
    public void deleteClick(ECGInfo itemData, int position) {
        deletePosition = position;
        if (StringUtils.isEmpty(mCheckUserId)) {
            deleteDialog(itemData);
        } else {
            toast(getString(R.string.you_havenot_permission_operate_data));
        }
    }

    /**
     * Nothing is deleted until the second button is pressed. The id is passed with a trailing
     * comma as the list argument, together with the item's user id.
     */
    private void deleteDialog(final ECGInfo item) {
        new CustomDialog(this)
                .setTitle(getString(R.string.notice))
                .setContent(getString(R.string.are_u_sure_del_data))
                .setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSecondButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (Config.isManufacturer() || DebugController.beProducMode) {
                            mManufactureEcgPresenter.manufactureDeleteEcgList(item.id + ",", item.userId, item);
                        } else {
                            mPresenter.deleteEcgList(item.id + ",", item.userId, item);
                        }
                    }
                })
                .show();
    }

    @Override
    public void saveClick(ECGInfo itemData, ImageView imageView, int position) {
        if (StringUtils.isEmpty(mCheckUserId)) {
            this.itemset = itemData;
            this.imageView = imageView;
            if (ecgPresenter == null) {
                ecgPresenter = applyPresenter(new ECGPresenter(this, itemData));
            }
            if (itemData.isCollect == 0) {
                ecgPresenter.updateEcgInfo(itemData, itemData.id, itemData.userId, 0, 1, itemData.dataRemark, false, "");
            } else {
                ecgPresenter.updateEcgInfo(itemData, itemData.id, itemData.userId, 0, 0, itemData.dataRemark, false, "");
            }
        } else {
            toast(R.string.you_havenot_permission_operate_data);
        }
    }

    @Override
    public void analyseClick(ECGInfo itemData, int position) {
        if (ecgPresenter == null) {
            ecgPresenter = applyPresenter(new ECGPresenter(this, itemData));
        }
        if (itemData.analysis == 0) {
            if (!TextUtils.isEmpty(itemData.id)) {
                ecgPresenter.analyseEcg(itemData);
            } else {
                new ECGUploadWorker(new ECGUploadWorker.OnUploadListener() {
                    @Override
                    public void onFinished(ECGInfo ecgInfo, boolean isSuccess) {
                        if (isSuccess) {
                            ecgPresenter.analyseEcg(itemData);
                        } else {
                            toast(R.string.upload_file_failed);
                        }
                    }
                }).put(itemData);
            }
        }
    }

    @Override
    public void onError(String message) {
        toast(message);
    }

    @Override
    public void onCollectError(String message) {
        toast(message);
    }

    @Override
    public void onRemarkUpdateSuccess(ECGInfo itemEcg, String newRemark) {
        toast(getString(R.string.operation_success));
        ECGInfo ecgInfo;
        if (Config.isManufacturer() || DebugController.beProducMode) {
            ecgInfo = mManufactureEcgPresenter.manufactureFindEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
        } else {
            ecgInfo = mPresenter.findEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
        }
        ecgInfo.dataRemark = itemEcg.dataRemark;
        ecgRecordDataAdapter.notifyDataSetChanged();
    }

    @Override
    public void manufacturerOnDataRemarkUpdate(String newRemark) {

    }

    @Override
    public void onCollectUpdateSuccess(ECGInfo itemEcg, boolean isCollect) {
        ECGInfo ecgInfo;
        if (Config.isManufacturer() || DebugController.beProducMode) {
            ecgInfo = mManufactureEcgPresenter.manufactureFindEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
        } else {
            ecgInfo = mPresenter.findEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
        }
        ecgInfo.isCollect = itemEcg.isCollect;
        ecgRecordDataAdapter.notifyDataSetChanged();
        toast(R.string.operation_success);
    }

    @Override
    public void notifySample(int filePos) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 当前为点击某条记录，显示数据，且返回替换心电后再返回的情况
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        if (data == null)
            return;
        if (resultCode == 101) {
            ECGInfo itemEcg = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            ECGInfo ecgInfo;
            if (Config.isManufacturer() || DebugController.beProducMode) {
                ecgInfo = mManufactureEcgPresenter.manufactureFindEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            } else {
                ecgInfo = mPresenter.findEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            }
            ecgInfo.dataRemark = itemEcg.dataRemark;
            ecgRecordDataAdapter.notifyDataSetChanged();
        } else if (resultCode == 1001) {
            // 结束问诊（刷新）
            ECGInfo itemEcg = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            ECGInfo ecgInfo;
            if (Config.isManufacturer() || DebugController.beProducMode) {
                ecgInfo = mManufactureEcgPresenter.manufactureFindEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            } else {
                ecgInfo = mPresenter.findEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            }
            // Ending a consult sets counselStatus to 1 and copies counselId and md5 from the
            // returned item.
            ecgInfo.counselStatus = 1;
            ecgInfo.counselId = itemEcg.counselId;
            ecgInfo.md5 = itemEcg.md5;
            ecgRecordDataAdapter.notifyDataSetChanged();
        } else if (resultCode == 1002) {
            ECGInfo itemEcg = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            ECGInfo ecgInfo;
            if (Config.isManufacturer() || DebugController.beProducMode) {
                ecgInfo = mManufactureEcgPresenter.manufactureFindEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            } else {
                ecgInfo = mPresenter.findEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            }
            ecgInfo.dataRemark = itemEcg.dataRemark;
            ecgRecordDataAdapter.notifyDataSetChanged();
        } else if (resultCode == 102) {
            ECGInfo itemEcg = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
            ECGInfo ecgInfo;
            if (Config.isManufacturer() || DebugController.beProducMode) {
                ecgInfo = mManufactureEcgPresenter.manufactureFindEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            } else {
                ecgInfo = mPresenter.findEcgByMd5(ecgRecordDataAdapter.getData(), itemEcg.md5);
            }
            ecgInfo.isCollect = itemEcg.isCollect;
            ecgRecordDataAdapter.notifyDataSetChanged();
        }
        if (requestCode == 1003) {
            ECGInfo expertReadEcg = JsonUtils.fromJson(data.getStringExtra("ecgInfo"), ECGInfo.class);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        XJKLog.e("onLoadMoreRequested", "onLoadMoreRequested");
        if (loadList == null) {
            finishRefreshAndLoadMore(layoutSwipe);
        } else {
            startPage++;
            mNetError = false;
            if (Config.isManufacturer() || DebugController.beProducMode) {
                mManufactureEcgPresenter.manufactureRefreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);

            } else {
                mPresenter.refreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
            }
        }
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        finishRefreshAndLoadMore(layoutSwipe);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        TXJEventManager.getInstance().getHistoryMenu();
        handleRefresh();
    }

    private void handleRefresh() {
        // Restarts paging from page 1 and turns swipe load-more back on after a completion
        // callback turned it off. day, isData and mQueryCondition are kept, so a refresh repeats
        // the current query.
        endTime = null;
        startPage = 1;
        mNetError = false;
        layoutSwipe.setEnableLoadMore(true);
        if (Config.isManufacturer() || DebugController.beProducMode) {
            mManufactureEcgPresenter.manufactureRefreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source, mQueryCondition.number);

        } else {
            mPresenter.refreshEcgList(startPage, pageSize, day, mCheckUserId, queryType, isData, mQueryCondition.disease, mQueryCondition.ower, mQueryCondition.faverate, mQueryCondition.source);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedFileStore(CanRefreshLocalList event) {
        handleRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedPushMessageEvent(ECGAnalyseEvent event) {
        handleRefresh();
    }

    @Override
    public void onLongClick(int action, int position) {
        // 区分数据
        MySession mySession = ecgRecordDataAdapter.getData().get(position);
        if (mySession.isHeader) return;

        ECGInfo item = mySession.t;
        switch (action) {
            case 2:
                // 修改备注
                if (StringUtils.isEmpty(mCheckUserId)) {
                    Intent intent = new Intent(this, ModifyRemarkActivity.class);
                    intent.putExtra("remark", item.dataRemark);
                    intent.putExtra("fileId", item.id);
                    intent.putExtra("userId", item.userId);
                    intent.putExtra("isCollect", item.isCollect);
                    intent.putExtra("ecgInfo", JsonUtils.toJson(item));
                    startActivityForResult(intent, 1003);
                } else {
                    toast(R.string.current_account_havenot_permission_control_data);
                }
                break;
            case 3:
                // 删除
                deletePosition = position;
                if (StringUtils.isEmpty(mCheckUserId)) {
                    deleteDialog(item);
                } else {
                    toast(R.string.you_havenot_permission_operate_data);
                }
                break;
            case 1:
                // 咨询
                if (ecgPresenter == null) {
                    ecgPresenter = applyPresenter(new ECGPresenter(this, item));
                }
                consultEcg = item;
                ecgPresenter.queryCounselStatus();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitmapGenerate(BitmapGenerate evt) {
        ECGInfo itemData = evt.drwaBitmapImgPara.info;
        XJKLog.i("ecglist", "onBitmapGenerate:" + itemData.startTime + " " + itemData.endTime + " id:" + itemData.eid + " position:" + evt.drwaBitmapImgPara.position);
        if (evt.drwaBitmapImgPara.type != 2) {//不等于2 不再通知ui刷新
            ecgRecordDataAdapter.updateItemChange(evt.drwaBitmapImgPara.position, itemData);
        }

    }


    /**
     * Builds one "ecg" message per recording, with a fixed 280 × 97 thumbnail size, sender 1 and
     * the stored user id, copying the recording's fields into params. A null or empty input gives
     * an empty list.
     */
    private ArrayList<NormalMessageInfo> getFileMessages(List<ECGInfo> ecgInfoList) {
        ArrayList<NormalMessageInfo> fileMessages = new ArrayList<>();
        if (ecgInfoList != null && ecgInfoList.size() > 0) {
            for (int i = 0; i < ecgInfoList.size(); i++) {
                ECGInfo ecgFile = ecgInfoList.get(i);
                NormalMessageInfo newFile = new NormalMessageInfo();
                newFile.type = "ecg";
                newFile.small_img_url = ecgFile.imgUrl;
                newFile.smallWidth = 280;
                newFile.smallHeight = 97;
                newFile.sender = 1;
                newFile.senderUserId = SharedUtils.getString("key_user_id");
                NormalMessageInfo.Params params = new NormalMessageInfo.Params();
                params.fileId = ecgFile.id;
                params.analysis = ecgFile.analysis;
                params.dataRemark = ecgFile.dataRemark;
                params.disease = ecgFile.disease;
                params.startTime = ecgFile.startTime;
                params.isCollect = ecgFile.isCollect;
                params.hasPay = ecgFile.hasPay;
                params.saveFilePayType = ecgFile.saveFilePayType;
                params.endTime = ecgFile.endTime;
                params.deviceTypeVer = ecgFile.deviceTypeVer;
                newFile.params = params;
                fileMessages.add(newFile);
            }
        }
        return fileMessages;
    }

    private void manufacturerSetNewData(List<ManufactureEcgRecordInfo> list) {

    }

    /*---------------------------- not used after this ----------------------------*/
    @Override
    public void showLoading(String message) {

    }

    @Override
    public void dismissLoading() {

    }

    @Override
    public void onDecode(BaseECGPresenter.DecodedData decodedData) {

    }

    @Override
    public void onDrawDhrSuccess(final ArrayList<String> imgfileList) {
    }

    @Override
    public void onTxjFileNotDownloadFromDevice() {

    }

    @Override
    public void unPay() {

    }

    @Override
    public void onAiDataPrepared(ECGView.AIDataInfo aiData) {

    }

    @Override
    public void queryEcgInfoByIdSuccess(ECGInfo itemData) {

    }

    @Override
    public void onGeneratorOrderSuccess(String orderNo, String shopId) {

    }

    @Override
    public void onGeneratrOrderFailed(String msg) {

    }

    @Override
    public void confirmAfSuccess(String afConfirmResult) {

    }

    @Override
    public void confirmAfFailure(String error) {

    }

    /**
     * The list shows the drawn covers, so decoded sample ranges are not used on this screen.
     */
    @Override
    public void onDecodeBig(long start, long end, float[] data) {

    }

    @Override
    public void onDecodeError() {

    }

    @Override
    public void onGenerateOrderSuccess(GeneratorOrderInfo orderInfo) {

    }

    @Override
    public void waitUploading() {

    }

}
