/*
 * Lets the user create a reminder, or edit one passed in as JSON, with a title, repeat type, ring,
 * shake flag and a date-sorted list of alarm times, then submits it through RemindPresenter. The
 * repeat type is an Integer tag on mTvRepeat, and most steps read it to choose the time dialog,
 * the row format and the past-time checks. Times come from dialogs or EditTimeActivity results
 * into mAlarmList, which the inner Adapter shows between a header and a footer. save validates and
 * sends a string map; presenter callbacks either finish the activity or clear isSubmit for a
 * retry.
 */
package com.garvefen.hp.app.todo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.todo.ui.SelectOnceDialog;
import com.garvefen.hp.app.todo.ui.SelectRingDialog;
import com.garvefen.hp.app.todo.ui.SelectTodoDayDialog;
import com.garvefen.hp.app.todo.ui.SelectTodoWeekDialog;
import com.garvefen.hp.app.todo.ui.SelectTypeDialog;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRemindActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RemindViewApi {

    /**
     * Key for an alarm time in milliseconds, sent to EditTimeActivity when editing and read back
     * from its result.
     */
    public static final String EXT_SELECT_TIME = "ext_select_time";
    /**
     * Request code for EditTimeActivity; onActivityResult uses it to tell time results from title
     * results.
     */
    private static final int RQ_EDIT_TIME = 1366;
    /**
     * Request code for EditRemindTitleActivity, whose result replaces the title text.
     */
    private static final int CODE_EDIT_DESC = 1;
    public static final String EXT_REMARK = "ext_remark";
    public static final String EXT_IS_EDIT = "ext_is_edit";
    /**
     * Carries the ListView position of the clicked row, which counts the header, so the matching
     * mAlarmList index is one less.
     */
    public static final String EXT_CURRENT_POSITION = "ext_current_position";
    public static final String EXT_REMIND_TITLE = "ext_remind_title";

    private DateUtils mDateUtils = new DateUtils();

    private Button mButtonSave;
    private ListView mListView;
    private TextView mTvDesc;
    private CompoundButton mCheckShake;
    private TextView mTvRepeat;
    private TextView mTvRing;

    private View mFooterView;
    private Adapter mAdapter = new Adapter();

    /**
     * Alarms shown in the list, re-sorted by date after each add or edit; the adapter reads this
     * list directly, so each change must be followed by notifyDataSetChanged.
     */
    private List<RemindAlarm> mAlarmList = new ArrayList<>();
    /**
     * In edit mode this is the same list object as mAlarmList, so it changes along with it.
     */
    private List<RemindAlarm> mStartList = new ArrayList<>();
    /**
     * Collects alarms deleted from the list, each with its date set to 0.
     */
    private List<RemindAlarm> updateList = new ArrayList<>();

    /**
     * Passes the current repeat type to EditTimeActivity.
     */
    public static final String EXT_TIME_CHOOSE_TYPE = "ext_time_choose_type";

    private RemindInfo mRemindInfo;
    /**
     * True when the intent carried a reminder; it switches the screen title, the initial values
     * and the save request to edit mode.
     */
    private boolean isUpdate;

    private RemindPresenter mRemindPresenter;
    /**
     * Blocks a second submit while one is pending; it is cleared on each validation failure and on
     * the presenter failure callbacks.
     */
    private boolean isSubmit = false;
    private View mHeaderView;
    private RelativeLayout mRlValidityPeriod;
    private TextView mTvValidityPeriod;
    private Context mContext;

    public static final String EXT_SELECT_WEEK = "ext_select_week";
    public static final String EXT_SELECT_TIME_STR = "ext_select_time_str";

    /**
     * Weekday names keyed by Calendar DAY_OF_WEEK constants, read by the adapter for weekly rows;
     * being static, it is shared by all instances and refilled with the same keys on each
     * onCreate.
     */
    static SparseArray<String> WEEK = new SparseArray<>();

    // Needs mContext, so it runs once the activity exists
    private void initWeek() {
        WEEK.put(Calendar.MONDAY, mContext.getString(R.string.one));
        WEEK.put(Calendar.TUESDAY, mContext.getString(R.string.two));
        WEEK.put(Calendar.WEDNESDAY, mContext.getString(R.string.three));
        WEEK.put(Calendar.THURSDAY, mContext.getString(R.string.four));
        WEEK.put(Calendar.FRIDAY, mContext.getString(R.string.five));
        WEEK.put(Calendar.SATURDAY, mContext.getString(R.string.six));
        WEEK.put(Calendar.SUNDAY, mContext.getString(R.string.day));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_todo);
        // Set before initWeek, which reads it.
        mContext=this;
        initWeek();
        // The reminder to edit arrives as JSON under key_data; whether it parses to an object
        // decides create or edit mode below.
        mRemindInfo = JsonUtils.fromJson(getIntent().getStringExtra("key_data"), RemindInfo.class);
        mRemindPresenter = applyPresenter(new RemindPresenter(this));    //构造方法获取网络数据对象

        if (mRemindInfo == null) {
            isUpdate = false;
        } else {
            isUpdate = true;
        }
        // initView must run before initData, which writes into the header views that initView
        // finds; isUpdate is already set, so initView can pick the screen title.
        initView();
        initData();
    }

    private void initData() {
        if (isUpdate) {
            mTvDesc.setText(mRemindInfo.title);
            mTvRepeat.setTag(mRemindInfo.type);
            mTvRepeat.setText(RemindInfo.getTypeDesc(mRemindInfo.type));
            mCheckShake.setChecked(mRemindInfo.shake == 1);
            // Alarms arrive as a separate JSON extra; both list fields are pointed at the same
            // parsed list.
            mAlarmList = mStartList = new Gson().fromJson(getIntent().getStringExtra("alarms"), new TypeToken<ArrayList<RemindAlarm>>() {
            }.getType());
            // A nonzero msgType shows the validity-period row with a fixed once label.
            if (mRemindInfo.msgType != 0) {
                mRlValidityPeriod.setVisibility(View.VISIBLE);
                mTvValidityPeriod.setText(R.string.once);
            } else {
                mRlValidityPeriod.setVisibility(View.GONE);
            }
            sort();
        } else {
            mTvRepeat.setText(RemindInfo.TYPE_ONCE);
            // Tag 0 is the once type; the tag must be an Integer because every reader casts it
            // with (int).
            mTvRepeat.setTag(0);
            mTvRing.setText(R.string.defult_bells);
            // The ring tag holds the chosen path or name, while the text shows what the user sees.
            mTvRing.setTag(getString(R.string.defult_bells));
            mRlValidityPeriod.setVisibility(View.GONE);
        }
    }

    private void initView() {
        title().setTitle(!isUpdate ? R.string.title_add_todo : R.string.title_edit_todo);
        mHeaderView = View.inflate(this, R.layout.item_edit_todo_header, null);
        mFooterView = View.inflate(this, R.layout.item_todo_add, null);
        mCheckShake = mHeaderView.findViewById(R.id.switch_shake);
        mTvDesc = mHeaderView.findViewById(R.id.tv_desc);
        mTvRepeat = mHeaderView.findViewById(R.id.tv_repeat);
        mTvRing = mHeaderView.findViewById(R.id.tv_ring);
        mRlValidityPeriod = mHeaderView.findViewById(R.id.rl_validityperiod);
        mTvValidityPeriod = mHeaderView.findViewById(R.id.tv_validityperiod);
        mHeaderView.findViewById(R.id.rl_desc).setOnClickListener(this);
        mHeaderView.findViewById(R.id.rl_repeat).setOnClickListener(this);
        mHeaderView.findViewById(R.id.rl_ring).setOnClickListener(this);

        mButtonSave = findViewById(R.id.btn_save);
        mButtonSave.setOnClickListener(this);
        mFooterView.findViewById(R.id.btn_add_class).setOnClickListener(this);
        mFooterView.findViewById(R.id.ll_add_class).setOnClickListener(this);
        initList();
    }

    private void initList() {
        mListView = findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        // Header and footer are added as non-selectable, so onItemClick fires only for alarm rows,
        // whose positions start at 1.
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.addFooterView(mFooterView, null, false);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Appends without sorting, so callers sort afterwards; it also shows the footer again.
     */
    private void addAlarm(RemindAlarm alarm) {
        mAlarmList.add(alarm);
        mFooterView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a time dialog matching the repeat type and adds the picked time unless the checks in
     * its branch reject it.
     */
    private void addAlarm() {
        // Tag 0 opens the once dialog, 1 the day dialog, and any other value the week dialog.
        int curType = (int) mTvRepeat.getTag();
        long curTime = System.currentTimeMillis();
        if (curType == 0) {
            new SelectOnceDialog(this).setTime(curTime).
                    setListener(new SelectOnceDialog.OnSelectValueListener() {
                        @Override
                        public void selected(SelectOnceDialog dialog, long date) {
                            dialog.dismiss();
                            // A one-time alarm in the past is rejected with a toast.
                            if (date < System.currentTimeMillis()) {
                                toast(getString(R.string.please_choose_right_remind_time));
                                return;
                            }
                            for (RemindAlarm alarm : mAlarmList) {
                                //比较秒
                                if (date / 1000 == alarm.date / 1000) {
                                    return;
                                }
                            }
                            RemindAlarm alarm = new RemindAlarm();
                            alarm.date = date;
                            addAlarm(alarm);
                            sort();
                            // The list holds the header at position 0 and alarms at 1 to size, so
                            // size + 1 is the footer and this scrolls to the end.
                            mListView.smoothScrollToPosition(mAlarmList.size() + 1);
                        }
                    }).show();
        } else if (curType == 1) {
            new SelectTodoDayDialog(this).setTime(curTime).
                    setOnSelectValueListener(new SelectTodoDayDialog.OnSelectValueListener() {
                        @Override
                        public void selected(SelectTodoDayDialog dialog, long date) {
                            dialog.dismiss();
                            // Day and week alarms are deduplicated by exact millisecond, unlike
                            // the once branch, which compares seconds.
                            boolean isContain = false;
                            for (RemindAlarm alarm : mAlarmList) {
                                if (alarm.date == date) {
                                    isContain = true;
                                }
                            }
                            if (isContain) {
                                return;
                            }
                            RemindAlarm alarm = new RemindAlarm();
                            alarm.date = date;
                            addAlarm(alarm);
                            sort();
                            mListView.smoothScrollToPosition(mAlarmList.size() + 1);
                        }
                    }).show();
        } else {
            new SelectTodoWeekDialog(this).setTime(curTime).
                    setOnSelectValueListener(new SelectTodoWeekDialog.OnSelectValueListener() {
                        @Override
                        public void selected(SelectTodoWeekDialog dialog, long date) {
                            dialog.dismiss();
                            boolean isContain = false;
                            for (RemindAlarm alarm : mAlarmList) {
                                if (alarm.date == date) {
                                    isContain = true;
                                }
                            }
                            if (isContain) {
                                return;
                            }
                            RemindAlarm alarm = new RemindAlarm();
                            alarm.date = date;
                            addAlarm(alarm);
                            sort();
                            mListView.smoothScrollToPosition(mAlarmList.size() + 1);
                        }
                    }).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_desc:
                Intent intent = new Intent(this, EditRemindTitleActivity.class);
                intent.putExtra(EXT_REMIND_TITLE, mTvDesc.getText().toString());
                startActivityForResult(intent, CODE_EDIT_DESC);
                break;
            case R.id.rl_repeat:
                // The dialog opens on the current type.
                new SelectTypeDialog(this).setType((int) mTvRepeat.getTag())
                        .setListener(new SelectTypeDialog.OnSelectValueListener() {
                    @Override
                    public void selected(SelectTypeDialog dialog, int tag) {
                        dialog.dismiss();
                        mTvRepeat.setText(RemindInfo.getTypeDesc(tag));
                        mTvRepeat.setTag(tag);
                        // Changing the type empties the alarm list, because rows are formatted and
                        // validated by the current type; in edit mode mStartList is emptied too,
                        // being the same list.
                        mAlarmList.clear();
                        mFooterView.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                }).show();
                break;
            case R.id.rl_ring:
                // The ring dialog starts from the value held in the tag.
                new SelectRingDialog(this).setChooseMusic((String) mTvRing.getTag())
                        .setListener(new SelectRingDialog.OnSelectValueListener() {
                            @Override
                            public void selected(SelectRingDialog dialog, String path) {
                                File di = new File(path);
                                // A path that is not an existing file is shown as it is; an
                                // existing file shows only its name, while the tag keeps the full
                                // path.
                                if (!di.exists()) {
                                    mTvRing.setText(path);
                                } else {
                                    mTvRing.setText(di.getName());
                                }
                                mTvRing.setTag(path);
                            }
                        }).show();
                break;
            case R.id.btn_save:
                save();
                break;
            case R.id.btn_add_class:
            case R.id.ll_add_class:
                Intent intent1 = new Intent(this, EditTimeActivity.class);
                // Only the repeat type is sent here, unlike onItemClick, which also sends the
                // time, position, remark and edit flag.
                int curType = (int) mTvRepeat.getTag();
                intent1.putExtra(EXT_TIME_CHOOSE_TYPE, curType);
                startActivityForResult(intent1, RQ_EDIT_TIME);
                break;
        }
    }

    private void enableButton(View view, boolean enable) {
        view.setEnabled(enable);
    }

    private void save() {
        // A pending submit ignores further taps until a presenter failure callback or a validation
        // failure clears the flag.
        if (isSubmit) {
            return;
        }
        isSubmit = true;
        RemindInfo info = new RemindInfo();
        String curId = SharedUtils.getString("key_user_id");
        // Edits keep the existing id; new reminders get a random int.
        info.id = isUpdate ? mRemindInfo.id : new Random().nextInt();
        info.uid = curId;
        info.title = mTvDesc.getText().toString().trim();
        if (TextUtils.isEmpty(info.title)) {
            toast(getString(R.string.please_set_remind_title));
            isSubmit = false;
            return;
        }
        if (mAlarmList.size() == 0) {
            toast(getString(R.string.add_a_remind_at_least_once));
            isSubmit = false;
            return;

        }
        // Only type 0 is checked for past times, and a single past alarm aborts the whole save.
        for (RemindAlarm alarm : mAlarmList) {
            if ((int) mTvRepeat.getTag() == 0) {
                if (alarm.date < System.currentTimeMillis()) {
                    toast(getString(R.string.exist_out_of_date_please_modify));
                    isSubmit = false;
                    return;
                }
            }
        }
        info.enable = 1;
        info.shake = mCheckShake.isChecked() ? 1 : 0;
        info.type = (int) mTvRepeat.getTag();
        // msgType comes from the edited reminder, or 0 for a new one.
        info.msgType = isUpdate ? mRemindInfo.msgType : 0;
        info.cTime = System.currentTimeMillis();
        // From here mRemindInfo holds the values being submitted rather than the ones loaded from
        // the intent.
        mRemindInfo = info;

        submitTimerClockForRemind(info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so data is read only when RESULT_OK came back.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CODE_EDIT_DESC) {
            mTvDesc.setText(data.getStringExtra(EXT_REMIND_TITLE));
        }
        if (requestCode == RQ_EDIT_TIME) {
            // A missing time defaults to 0 and a missing position to -1, which sends the result
            // down the add path.
            long timeInMills = data.getLongExtra(EXT_SELECT_TIME, 0);
            String content = data.getStringExtra(EXT_REMARK);
            boolean isEdit = data.getBooleanExtra(EXT_IS_EDIT, false);
            int currentPosition = data.getIntExtra(EXT_CURRENT_POSITION, -1);
            int curType = (int) mTvRepeat.getTag();
            // For type 0 a past time is rejected for both adds and edits.
            if (curType == 0 && timeInMills < System.currentTimeMillis()) {
                toast(getString(R.string.please_choose_right_remind_time));
                return;
            }
            // The position is the ListView position from onItemClick, counting the header, so row
            // 1 maps to index 0.
            if (isEdit && currentPosition > 0) {//编辑
                if (mAlarmList.get(currentPosition - 1) != null) {
                    mAlarmList.get(currentPosition - 1).date = timeInMills;
                    mAlarmList.get(currentPosition - 1).content = content;
                    // An edited time may move the alarm, so the list is re-sorted.
                    sort();
                }
            } else {//添加
                boolean isContain = false;
                // An add whose time is already in the list, to the millisecond, is dropped with no
                // message.
                for (RemindAlarm alarm : mAlarmList) {
                    if (alarm.date == timeInMills) {
                        isContain = true;
                    }
                }
                if (isContain) {
                    return;
                }
                RemindAlarm alarm = new RemindAlarm();
                alarm.content = content;
                alarm.date = timeInMills;
                addAlarm(alarm);
                sort();
                mListView.smoothScrollToPosition(mAlarmList.size() + 1);
            }
        }
    }

    private void sort() {
        // Sorts by ascending date; the long difference is mapped to -1, 0 or 1 instead of cast,
        // since a cast keeps only the low 32 bits and a gap of 4294967296 ms would become 0.
        Collections.sort(mAlarmList, new Comparator<RemindAlarm>() {
            @Override
            public int compare(RemindAlarm o1, RemindAlarm o2) {
                long ret = o1.date - o2.date;
                if (ret > 0) return 1;
                else if (ret < 0) return -1;
                else return 0;
            }
        });
        // Each sort refreshes the list, so callers of sort need no separate notify.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads mAlarmList live and reads the repeat tag at bind time to format each row.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAlarmList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAlarmList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RemindAlarm alarm = mAlarmList.get(position);
            ViewHolder holder;
            // A new row view gets a ViewHolder that stores itself in the view tag; a recycled view
            // fetches it back.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_todo_alarm, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarm.date);
            // Rows follow the current repeat type, so a type change needs a redraw, which the type
            // dialog triggers.
            int type = (int) mTvRepeat.getTag();
            if (type == 2) {
                holder.mTvWeek.setVisibility(View.VISIBLE);
                // Weekly rows show a prefix plus the weekday looked up in WEEK by the alarm's
                // DAY_OF_WEEK; for example, Calendar.MONDAY, which is 2, gives the text of
                // R.string.one.
                String key = getString(R.string.every_week) + WEEK.get(calendar.get(Calendar.DAY_OF_WEEK));
                holder.mTvWeek.setText(key);
            } else {
                holder.mTvWeek.setVisibility(View.GONE);
            }
            //格式化时间
            if (type == 0) {
                // Type 0 shows full date and time; other types show only the hour and minute.
                holder.mTvTime.setText(DateUtils.format_yyyMMddHHmm(alarm.date));
            } else {
                holder.mTvTime.setText(DateUtils.format_HHmm(alarm.date));
            }
            holder.mTvRemark.setText(alarm.content);

            // A new listener is set on each bind and captures this row's position; the
            // notifyDataSetChanged after a delete rebinds the rows, so the captured positions are
            // refreshed.
            holder.mIvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemindAlarm curItem = mAlarmList.get(position);
                    // The removed alarm is kept in updateList with date 0.
                    curItem.date = 0;
                    updateList.add(curItem);
                    mAlarmList.remove(position);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView mTvTime;
            TextView mTvWeek;
            ImageView mIvDelete;
            TextView mTvRemark;

            ViewHolder(View view) {
                mTvTime = view.findViewById(R.id.tv_time);
                mTvWeek = view.findViewById(R.id.tv_week);
                mIvDelete = view.findViewById(R.id.iv_delete);
                mTvRemark = view.findViewById(R.id.tv_remark);
                view.setTag(this);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getAdapter returns the wrapper that ListView built around the header and footer, so the
        // raw position, header included, selects the right alarm.
        RemindAlarm item = (RemindAlarm) parent.getAdapter().getItem(position);
        int mCurTimeChooseType = (int) mTvRepeat.getTag();
        long selectTime = item.date;
        String remark = item.content;
        Intent intent = new Intent(EditRemindActivity.this, EditTimeActivity.class);
        intent.putExtra(EXT_TIME_CHOOSE_TYPE, mCurTimeChooseType);
        intent.putExtra(EXT_SELECT_TIME, selectTime);
        // The raw list position goes out and comes back in the result, where onActivityResult
        // subtracts one for the header.
        intent.putExtra(EXT_CURRENT_POSITION, position);
        intent.putExtra(EXT_IS_EDIT, true);
        intent.putExtra(EXT_REMARK, remark);
        startActivityForResult(intent, RQ_EDIT_TIME);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void queryTimerClockListSuccess(ArrayList<TimerClockInfo> tim) {
    }

    @Override
    public void queryTimerClockListFailed() {
    }

    /**
     * Create success starts SyncRemindService with 0, returns RESULT_OK to the caller and closes;
     * isSubmit stays set while the activity finishes.
     */
    @Override
    public void createTimerClockSuccess(RemindInfo info, ArrayList<RemindAlarm> submitList) {
        hideLoadingDialog();
        toast(getString(R.string.operate_success));
        SyncRemindService.startRemindService(this, 0);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Clearing isSubmit lets the user save again.
     */
    @Override
    public void setTimerClockFailed() {
        isSubmit = false;
        hideLoadingDialog();
        toast(getString(R.string.submit_failed_please_retry));
    }

    @Override
    public void deleteTimerClockSuccess() {

    }

    @Override
    public void deleteTimerClockFailed() {

    }

    /**
     * Same as create success, but starts SyncRemindService with 1.
     */
    @Override
    public void updateTimerClockInfoSuccess(RemindInfo info, ArrayList<RemindAlarm> submitList) {
        hideLoadingDialog();
        SyncRemindService.startRemindService(this, 1);
        toast(getString(R.string.operate_success));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void updateTimerClockInfoFailed() {
        hideLoadingDialog();
        toast(getString(R.string.submit_failed_please_retry));
        isSubmit = false;
    }

    @Override
    public void clearData() {
    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onEmpty(boolean is) {

    }

    @Override
    public void onFinished(boolean isSuccess) {

    }

    @Override
    public void onError() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the request from info and mAlarmList, flattens it to a string map and calls update or
     * create on the presenter depending on isUpdate.
     */
    private void submitTimerClockForRemind(RemindInfo info) {
        TimerClockCreateRequest timerClockCreateRequest = new TimerClockCreateRequest();
        timerClockCreateRequest.title = info.title;
        // Numeric fields go into the request as strings.
        timerClockCreateRequest.msgType = info.msgType + "";
        timerClockCreateRequest.shake = 1;
        timerClockCreateRequest.type = info.type + "";
        timerClockCreateRequest.uid = SharedUtils.getString("key_user_id");

        ArrayList<NetTimerEntity> timeList = new ArrayList<>();
        NetTimerEntity entity;
        for (RemindAlarm alarm : mAlarmList) {
            entity = new NetTimerEntity();
            entity.id = alarm.tId;
            // Each time is sent as a formatted date-time string whatever the repeat type.
            entity.time = DateUtils.format_yyyMMddHHmm(alarm.date);
            entity.content = alarm.content;
            timeList.add(entity);
        }

        timerClockCreateRequest.timeEntity = timeList;
        timerClockCreateRequest.desc = "";
        timerClockCreateRequest.endtime = "";

        // The request is serialized with JsonUtils and read back as a JSONObject; getString
        // coerces each top-level value to text, so the timeEntity list lands in the map as JSON
        // array text.
        Map<String, String> paramMap = new HashMap<String, String>(16);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(JsonUtils.toJson(timerClockCreateRequest));
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = jsonObject.getString(key);
                paramMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isSubmit = false;
        }
        // Updates add clockId with the reminder's id; creates send no id.
        if (isUpdate) {
            paramMap.put("clockId", info.id + "");
            mRemindPresenter.updateTimerClockInfo(paramMap);
        } else {
            mRemindPresenter.createTimerClock(paramMap);
        }
    }
}
