/*
 * Lets the user build a list of timed reminders of one kind and submit the list as a single timer
 * clock. The kinds are medicine, ECG check, blood pressure, hospital visit or a custom one.
 * initData reads the kind, an optional existing RemindInfo and its alarms from the launching
 * intent, turns them into NetTimerEntity rows in mRemindItems, and picks titles and notice text by
 * kind. RemindAdapter shows those rows plus a trailing add row; tapping either opens
 * MedicineRemindEditActivity, and onActivityResult writes its answer back into mRemindItems. save
 * builds a RemindInfo, submitTimerClockForRemind flattens it into string parameters for
 * RemindPresenter, and the success callbacks start SyncRemindService and close the screen.
 */
package com.garvefen.hp.app.todo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.HtmlUtils;
import com.garvefen.hp.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineRemindActivty extends BaseActivity implements RemindViewApi {
    private DateUtils mDateUtils = new DateUtils();
    private RecyclerView mRvRemind;
    private RemindAdapter mAdapter;
    /**
     * Rows shown by the adapter, in display order. The same list object is sent as timeEntity on
     * submit, so edits made here and in onBindViewHolder go straight into the request. Each
     * entry's time must parse with DateUtils.parse_yyyyMMddHHmm.
     */
    private ArrayList<NetTimerEntity> mRemindItems;
    /**
     * Values of msgType. The title switch in initData and the bind switch handle DEFULT, MEDICINE,
     * ECG, BP and HOSPITAL; ADVICE and SYSTEM have no case in either.
     */
    public static final int REMIND_TYPE_DEFULT = 0; //默认提醒类型
    public static final int REMIND_TYPE_ADVICE = 1; //建议用药提醒
    public static final int REMIND_TYPE_SYSTEM = 2; //系统提醒
    public static final int REMIND_TYPE_MEDICINE = 3;//服药提醒
    public static final int REMIND_TYPE_ECG = 4; //检测心电提醒
    public static final int REMIND_TYPE_BP = 5; //测量血压
    public static final int REMIND_TYPE_HOSPITAL = 6; //就诊提醒
    /**
     * Kind of reminder. It starts from the ext_remind_type extra (MEDICINE if absent) and is
     * overridden by msgType of an existing RemindInfo.
     */
    private int mRemindType;
    private RemindInfo mRemindInfo;
    private TextView mTvRemindTitle;
    private TextView mTvRemindContent;
    private String mRemindTitle;
    /**
     * Repeat mode, -1 when neither the extra nor an existing RemindInfo gives one. For DEFULT
     * reminders, 0 shows a month and day, 1 hides the day, and other values show a weekday label.
     */
    private int mRepeatType;
    private RemindPresenter mRemindPresenter;
    /**
     * Request code for every launch of the edit screen, from both row kinds and the add row, so
     * onActivityResult tells results apart only by result code and the returned position.
     */
    private static final int RQ_EDIT_MEDICINE_REMIND = 0x11;
    /**
     * Extra keys shared with MedicineRemindEditActivity. EXT_EDIT_POSITION is the row index echoed
     * back in the result, and EXT_TIMER_ENTITY carries a NetTimerEntity as Gson JSON in both
     * directions.
     */
    public static final String EXT_IS_EDIT = "ext_is_edit";
    public static final String EXT_EDIT_POSITION = "ext_edit_position";
    public static final String EXT_TIMER_ENTITY = "ext_timer_entity";
    public static final String EXT_REPEAT_TYPE = "ext_repeat_type";
    public static final String EXT_REMIND_TITLE = "ext_remind_title";
    /**
     * True when an existing RemindInfo was passed in. save then keeps its id, and
     * submitTimerClockForRemind calls update with a clockId instead of create.
     */
    private boolean isUpdate;
    /**
     * Guards against sending twice. It is set at the start of save and cleared only on the paths
     * that stop or fail, since success finishes the activity.
     */
    private boolean isSubmit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_remind);
        // initView must run first because initData hands the adapter and texts to the views found
        // there.
        initView();
        initData();
    }

    private void initView() {
        mRvRemind = findViewById(R.id.rv_remind);
        mTvRemindTitle = findViewById(R.id.tv_medicine_title);
        mTvRemindContent = findViewById(R.id.tv_medicine_content);
        // The activity itself listens; the click reaches save through onClick.
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    /**
     * Reads the intent extras, fills mRemindItems and sets the texts. It must run before any
     * binding, since the adapter reads mRemindType, mRepeatType and the list.
     */
    private void initData() {
        mRemindPresenter = new RemindPresenter(this);
        mRemindType = getIntent().getIntExtra("ext_remind_type", REMIND_TYPE_MEDICINE);
        // key_data holds a RemindInfo as JSON; a null result means a new reminder is being
        // created.
        mRemindInfo = JsonUtils.fromJson(getIntent().getStringExtra("key_data"), RemindInfo.class);
        mRepeatType = getIntent().getIntExtra(EXT_REPEAT_TYPE, -1);
        mRemindTitle = getIntent().getStringExtra(EXT_REMIND_TITLE);
        String TimerClockTime = getIntent().getStringExtra("alarms");
        // alarms is a JSON array of RemindAlarm. When the extra is missing the result is null and
        // the list starts from the defaults below.
        ArrayList<RemindAlarm> remindAlarms = new Gson().fromJson(TimerClockTime, new TypeToken<ArrayList<RemindAlarm>>() {
        }.getType());
        if (mRemindInfo == null) {
            isUpdate = false;
        } else {
            // When editing, the stored repeat type and kind win over whatever the intent extras
            // said.
            isUpdate = true;
            mRepeatType = mRemindInfo.type;
            mRemindType = mRemindInfo.msgType;
        }

        mRemindItems = new ArrayList<>();

        if (remindAlarms != null && remindAlarms.size() > 0) {
            for (int i = 0; i < remindAlarms.size(); i++) {
                NetTimerEntity netTimerEntity = new NetTimerEntity();
                RemindAlarm alarm = remindAlarms.get(i);
                netTimerEntity.id = alarm.id;
                // The alarm date becomes the time string that parse_yyyyMMddHHmm reads back during
                // binding, duplicate checks and the weekday lookup.
                netTimerEntity.time = DateUtils.format_yyyMMddHHmm(alarm.date);
                netTimerEntity.content = alarm.content;
                netTimerEntity.medicine = alarm.medicine;
                netTimerEntity.hospital = alarm.hospital;
                mRemindItems.add(netTimerEntity);
            }
        } else {
            // Only these three kinds get three starter rows. DEFULT and HOSPITAL with no alarms
            // start empty, so the list shows just the add row. The date part of these strings is
            // never shown, because these kinds display only HH:mm.
            if (mRemindType == REMIND_TYPE_MEDICINE || mRemindType == REMIND_TYPE_ECG || mRemindType == REMIND_TYPE_BP) {
                NetTimerEntity temp1 = new NetTimerEntity();
                temp1.time = "2019-05-14 09:00";
                temp1.content = "";
                mRemindItems.add(temp1);
                NetTimerEntity temp2 = new NetTimerEntity();
                temp2.time = "2019-05-14 12:00";
                temp2.content = "";
                mRemindItems.add(temp2);
                NetTimerEntity temp3 = new NetTimerEntity();
                temp3.time = "2019-05-14 18:00";
                temp3.content = "";
                mRemindItems.add(temp3);
            }
        }

        mAdapter = new RemindAdapter();
        mRvRemind.setLayoutManager(new LinearLayoutManager(this));
        mRvRemind.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The title bar text set here is read back in save as the reminder title for every kind
        // except DEFULT, which uses mRemindTitle instead. For ADVICE or SYSTEM no case matches,
        // and the views keep their layout defaults.
        switch (mRemindType) {
            case REMIND_TYPE_DEFULT:// 默认类型提醒
                title().setTitle(getString(R.string.custom_remind));
                mTvRemindTitle.setText(R.string.remind_time);
                mTvRemindContent.setText(R.string.you_can_choose_interval_remind_time_and_everytime_time);
                break;
            case REMIND_TYPE_MEDICINE: // 服药提醒
                title().setTitle(R.string.medicine_remind);
                mTvRemindTitle.setText(R.string.medicine_remind);
                mTvRemindContent.setText(R.string.medicine_remind_notice_content);
                break;
            case REMIND_TYPE_ECG:// 检测心电提醒提醒
                title().setTitle(R.string.ecg_measure_remind);
                mTvRemindTitle.setText(R.string.ecg_measure_remind);
                mTvRemindContent.setText(R.string.ecg_measure_remind_notice_content);
                break;
            case REMIND_TYPE_BP:// 测量血压提醒
                title().setTitle(R.string.bp_measure_remind);
                mTvRemindTitle.setText(R.string.bp_measure_remind);
                mTvRemindContent.setText(R.string.bp_measure_remind_notice_constnt);
                break;
            case REMIND_TYPE_HOSPITAL:// 定时就诊提醒
                title().setTitle(R.string.hosipital_see_doctor_remind);
                mTvRemindTitle.setText(R.string.hosipital_see_doctor_remind);
                HtmlUtils.setHtmlSourceToTextView(getString(R.string.hospital_remind_notice), mTvRemindContent);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_save:
                save();
                break;
            default:
                break;
        }
    }

    /**
     * Adapter over mRemindItems with one extra row at the end for adding. View type 1 is that add
     * row, 2 is a hospital row and 0 is a plain reminder row.
     */
    class RemindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // i is the view type from getItemViewType, not a position.
            if (i == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_add, viewGroup, false);
                return new AddItemViewHolder(view);
            } else if (i == 2) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_remind_hospital, viewGroup, false);
                return new RemindHospitalViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_remind, viewGroup, false);
                return new ViewHolder(view);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            // The add row sits one past the last item. With 3 reminders, positions 0 to 2 are type
            // 0 (or 2 for HOSPITAL) and position 3 is type 1.
            if (position == mRemindItems.size()) {
                type = 1;
            } else if (mRemindType == REMIND_TYPE_HOSPITAL) {
                type = 2;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
            if (viewHolder instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) viewHolder;
                // The empty-string replacements below write back into this shared entity in
                // mRemindItems, so later JSON for the edit screen and for submit carries "" rather
                // than null.
                final NetTimerEntity entity = mRemindItems.get(i);
                String content = "";
                switch (mRemindType) {
                    case REMIND_TYPE_DEFULT:
                        // For custom reminders the repeat mode decides the second label: 0 gives a
                        // month and day, 1 hides it, and any other value gives a weekday label
                        // from getWeekStr.
                        if (mRepeatType == 0) {
                            holder.mTvRemindDay.setVisibility(View.VISIBLE);
                            holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                            holder.mTvRemindDay.setText(DateUtils.format_CHMMdd(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        } else if (mRepeatType == 1) {
                            holder.mTvRemindDay.setVisibility(View.GONE);
                            holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        } else {
                            holder.mTvRemindDay.setVisibility(View.VISIBLE);
                            holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                            holder.mTvRemindDay.setText(getWeekStr(entity.time));
                        }
                        if (TextUtils.isEmpty(entity.content)) {
                            entity.content = "";
                        }
                        content = entity.content;
                        break;
                    case REMIND_TYPE_MEDICINE:
                        holder.mTvRemindDay.setVisibility(View.GONE);
                        holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        if (TextUtils.isEmpty(entity.medicine)) {
                            entity.medicine = "";
                        }
                        if (TextUtils.isEmpty(entity.content)) {
                            entity.content = "";
                        }
                        // The text is the medicine, then the note, joined by a space. Both are
                        // blanked first so a missing one does not print as null.
                        content = entity.medicine + " " + entity.content;
                        break;
                    case REMIND_TYPE_ECG:
                        holder.mTvRemindDay.setVisibility(View.GONE);
                        holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        if (TextUtils.isEmpty(entity.content)) {
                            entity.content = "";
                        }
                        content = entity.content;
                        break;
                    case REMIND_TYPE_BP:
                        holder.mTvRemindDay.setVisibility(View.GONE);
                        holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        if (TextUtils.isEmpty(entity.content)) {
                            entity.content = "";
                        }
                        content = entity.content;
                        break;
                    case REMIND_TYPE_HOSPITAL:
                        holder.mTvRemindDay.setVisibility(View.VISIBLE);
                        holder.mTvRemindTime.setText(DateUtils.format_HHmm(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        holder.mTvRemindDay.setText(DateUtils.format_CHMMdd(DateUtils.parse_yyyyMMddHHmm(entity.time).getTime()));
                        if (TextUtils.isEmpty(entity.hospital)) {
                            entity.hospital = "";
                        }
                        if (TextUtils.isEmpty(entity.content)) {
                            entity.content = "";
                        }
                        content = entity.hospital + " " + entity.content;
                        break;
                }
                // For a kind with no case above, content stays empty.
                holder.mTvRemindContent.setText(content);
                // The listener captures position i at bind time. Every list change in this
                // activity calls notifyDataSetChanged, which rebinds rows so the captured
                // positions stay current.
                holder.mRlRemind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MedicineRemindActivty.this, MedicineRemindEditActivity.class);
                        // The edit screen returns this position so onActivityResult replaces or
                        // removes the right row.
                        intent.putExtra(EXT_EDIT_POSITION, i);
                        intent.putExtra(EXT_IS_EDIT, true);
                        intent.putExtra(EXT_TIMER_ENTITY, new Gson().toJson(entity));
                        intent.putExtra("ext_remind_type", mRemindType);
                        intent.putExtra(EXT_REPEAT_TYPE, mRepeatType);
                        intent.setFlags(0);
                        startActivityForResult(intent, RQ_EDIT_MEDICINE_REMIND);
                    }
                });
            } else if (viewHolder instanceof RemindHospitalViewHolder) {
                final NetTimerEntity entity = mRemindItems.get(i);
                final RemindHospitalViewHolder holder = (RemindHospitalViewHolder) viewHolder;
                holder.mTvHosipital.setText(entity.hospital);
                // The raw stored time string is shown here, not the HH:mm form used by plain rows.
                holder.mTvTime.setText(entity.time);
                holder.mTvRemake.setText(entity.content);
                holder.mLlHosipital.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MedicineRemindActivty.this, MedicineRemindEditActivity.class);
                        intent.putExtra(EXT_EDIT_POSITION, i);
                        intent.putExtra(EXT_IS_EDIT, true);
                        intent.putExtra(EXT_TIMER_ENTITY, new Gson().toJson(entity));
                        intent.putExtra("ext_remind_type", mRemindType);
                        intent.putExtra(EXT_REPEAT_TYPE, mRepeatType);
                        intent.setFlags(0);
                        startActivityForResult(intent, RQ_EDIT_MEDICINE_REMIND);
                    }
                });

            } else {
                // The add row sends no position, so its result comes back with position -1 and is
                // appended.
                AddItemViewHolder holder = (AddItemViewHolder) viewHolder;
                holder.mLlAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MedicineRemindActivty.this, MedicineRemindEditActivity.class);
                        intent.putExtra("ext_remind_type", mRemindType);
                        intent.putExtra(EXT_REPEAT_TYPE, mRepeatType);
                        intent.setFlags(0);
                        startActivityForResult(intent, RQ_EDIT_MEDICINE_REMIND);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // One more than the data, for the trailing add row, so an empty list still shows it.
            return mRemindItems.size() + 1;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTvRemindDay;
            public TextView mTvRemindTime;
            public TextView mTvRemindContent;
            public RelativeLayout mRlRemind;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                mTvRemindDay = itemView.findViewById(R.id.tv_remind_day);
                mTvRemindTime = itemView.findViewById(R.id.tv_remind_time);
                mTvRemindContent = itemView.findViewById(R.id.tv_remind_content);
                mRlRemind = itemView.findViewById(R.id.rl_remind);
            }
        }

        class AddItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLlAdd;

            public AddItemViewHolder(@NonNull View itemView) {
                super(itemView);
                mLlAdd = itemView.findViewById(R.id.ll_add);
            }
        }

        class RemindHospitalViewHolder extends RecyclerView.ViewHolder {
            public TextView mTvHosipital;
            public TextView mTvRemake;
            public TextView mTvTime;
            public LinearLayout mLlHosipital;

            public RemindHospitalViewHolder(@NonNull View itemView) {
                super(itemView);
                mTvHosipital = itemView.findViewById(R.id.tv_hospital);
                mTvTime = itemView.findViewById(R.id.tv_time);
                mTvRemake = itemView.findViewById(R.id.tv_remake);
                mLlHosipital = itemView.findViewById(R.id.ll_remind_Hosipital);
            }
        }
    }

    /**
     * Maps the weekday of a stored time string to its "every <day>" label using the device's
     * default calendar. For a time falling on a Friday it returns every_firday.
     */
    private String getWeekStr(String date) {
        String weekStr = "";
        Date date1 = DateUtils.parse_yyyyMMddHHmm(date);
        Calendar instance = Calendar.getInstance();
        instance.setTime(date1);
        int week = instance.get(Calendar.DAY_OF_WEEK);
        switch (week) {
            case Calendar.SUNDAY:
                weekStr = getString(R.string.every_sunday);
                break;
            case Calendar.MONDAY:
                weekStr = getString(R.string.every_mondy);
                break;
            case Calendar.TUESDAY:
                weekStr = getString(R.string.every_tuesday);
                break;
            case Calendar.WEDNESDAY:
                weekStr = getString(R.string.every_wednesday);
                break;
            case Calendar.THURSDAY:
                weekStr = getString(R.string.every_thursday);
                break;
            case Calendar.FRIDAY:
                weekStr = getString(R.string.every_firday);
                break;
            case Calendar.SATURDAY:
                weekStr = getString(R.string.every_saturday);
                break;
            default:
                weekStr = getString(R.string.every_saturday);
                break;
        }
        return weekStr;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code 53: the edited item is to be removed
        if (requestCode == RQ_EDIT_MEDICINE_REMIND && resultCode == 53) {
            // Removal happens only for a real row index; a result without a position is ignored.
            int position = data.getIntExtra(EXT_EDIT_POSITION, -1);
            if (position >= 0) {
                mRemindItems.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == RQ_EDIT_MEDICINE_REMIND && resultCode == RESULT_OK) {
            // -1 means the result came from the add row.
            int position = data.getIntExtra(EXT_EDIT_POSITION, -1);
            String str = data.getStringExtra(EXT_TIMER_ENTITY);
            if (!TextUtils.isEmpty(str)) {
                NetTimerEntity entity = new Gson().fromJson(str, NetTimerEntity.class);
                // Rejects a second row at the same minute. A match at the edited row's own index
                // is allowed, and any other match shows a toast and drops the result. Example:
                // editing row 1 and keeping its time passes, but a new item (position -1) at a
                // time already in row 0 is refused.
                for (int i = 0; i < mRemindItems.size(); i++) {
                    //如果重复，判断相同时间是不是自己
                    if (DateUtils.parse_yyyyMMddHHmm(entity.time).getTime() == DateUtils.parse_yyyyMMddHHmm(mRemindItems.get(i).time).getTime()) {
                        //如果相同，且不是自己，则弹出提示,并返回
                        if (i != position) {
                            toast(getString(R.string.please_choose_different_time));
                            return;
                        }
                    }
                }
                if (position >= 0) {
                    // Removing, then inserting at the same index, replaces the row while keeping
                    // list order.
                    mRemindItems.remove(position);
                    mRemindItems.add(position, entity);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mRemindItems.add(entity);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the RemindInfo from the screen state and hands it to submitTimerClockForRemind.
     */
    private void save() {
        // Ignores taps while a request is in flight.
        if (isSubmit) {
            return;
        }
        isSubmit = true;
        RemindInfo remindInfo = new RemindInfo();
        String userId = SharedUtils.getString("key_user_id");
        // New reminders get a random int id, which may be negative. Updates keep the existing id,
        // which is sent later as clockId.
        remindInfo.id = isUpdate ? mRemindInfo.id : new Random().nextInt();
        remindInfo.uid = userId;
        if (mRemindType == REMIND_TYPE_DEFULT) {
            remindInfo.title = mRemindTitle;
        } else {
            // Uses the title bar text set in initData for this kind.
            remindInfo.title = title().getTvTitle().getText().toString().trim();
        }
        // This check runs after the id and title are chosen. isSubmit is cleared so the user can
        // add a row and tap save again.
        if (mRemindItems.size() == 0) {
            toast(R.string.add_a_remind_at_least_once);
            isSubmit = false;
            return;
        }
        remindInfo.enable = 1;
        remindInfo.shake = 1;
        remindInfo.msgType = mRemindType;
        // Hospital visits are always sent with repeat type 0. Other kinds use mRepeatType, falling
        // back to 1 when it is -1, for example a new reminder launched without EXT_REPEAT_TYPE.
        if (remindInfo.msgType == REMIND_TYPE_HOSPITAL) {
            remindInfo.type = 0;
        } else {
            remindInfo.type = mRepeatType >= 0 ? mRepeatType : 1;
        }
        remindInfo.cTime = System.currentTimeMillis();
        // Stored so the field reflects what was last sent.
        mRemindInfo = remindInfo;
        submitTimerClockForRemind(remindInfo);
    }

    /**
     * Sends the reminder through RemindPresenter as a flat map of strings; the result arrives
     * through the RemindViewApi callbacks below.
     */
    private void submitTimerClockForRemind(RemindInfo remindInfo) {
        TimerClockCreateRequest request = new TimerClockCreateRequest();
        request.title = remindInfo.title;
        request.msgType = remindInfo.msgType + "";
        request.shake = 1;
        request.type = remindInfo.type + "";
        request.uid = SharedUtils.getString("key_user_id");
        // The live row list is sent as is, including the "" fields filled in during binding.
        request.timeEntity = mRemindItems;
        request.desc = "";
        request.endtime = "";
        // Serialises the request with JsonUtils and copies each top-level key into the map.
        // org.json's getString coerces non-string values, so the timeEntity list travels as its
        // JSON array text.
        Map<String, String> params = new HashMap<>(16);
        try {
            JSONObject paramsJson = new JSONObject(JsonUtils.toJson(request));
            Iterator<String> keys = paramsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, paramsJson.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isSubmit = false;
        }
        if (isUpdate) {
            // Only updates name the existing clock, using the id that save kept from mRemindInfo.
            params.put("clockId", remindInfo.id + "");
            mRemindPresenter.updateTimerClockInfo(params);
        } else {
            mRemindPresenter.createTimerClock(params);
        }
    }

    /**
     * Empty: this screen only creates or updates a clock and has nothing to do for list queries,
     * deletes or loading states.
     */
    @Override
    public void queryTimerClockListSuccess(ArrayList<TimerClockInfo> clockList) {

    }

    @Override
    public void queryTimerClockListFailed() {

    }

    @Override
    public void createTimerClockSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> timerList) {
        // Success ends the screen, so isSubmit is not reset here; RESULT_OK tells the caller the
        // reminder was saved.
        hideLoadingDialog();
        toast(R.string.operation_success);
        // Starts the reminder sync service; creation passes 0 and update passes 1.
        SyncRemindService.startRemindService(MedicineRemindActivty.this, 0);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void setTimerClockFailed() {
        // Clearing isSubmit lets the user tap save again.
        isSubmit = false;
        hideLoadingDialog();
        toast(R.string.submit_failed_please_retry);
    }

    @Override
    public void updateTimerClockInfoSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> timerList) {
        hideLoadingDialog();
        SyncRemindService.startRemindService(MedicineRemindActivty.this, 1);
        toast(R.string.operation_success);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void updateTimerClockInfoFailed() {
        hideLoadingDialog();
        toast(R.string.submit_failed_please_retry);
        // Same recovery as setTimerClockFailed, so save can be retried.
        isSubmit = false;
    }

    @Override
    public void deleteTimerClockSuccess() {

    }

    @Override
    public void deleteTimerClockFailed() {

    }

    @Override
    public void clearData() {

    }

    @Override
    public void onEmpty(boolean show) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onFinished(boolean show) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onRefresh() {

    }
}
