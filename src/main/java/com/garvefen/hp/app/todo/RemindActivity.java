/*
 * Shows the user's reminders in a pull-to-refresh list, where each one can be switched on or off,
 * opened for editing, or picked for deletion. Data comes in when RemindPresenter calls back
 * through RemindViewApi. The activity asks for a list in onCreate, after an edit screen returns
 * OK, on pull-to-refresh and on any RemindInfo event, and each reply replaces mRemindInfos and
 * mAlarmMap wholesale. The adapter reads those two collections, plus checkedMap and the
 * delete-mode flags, every time it binds a row. Toggles and deletions send requests through the
 * presenter, and their success callbacks restart SyncRemindService and rebuild the alarms on the
 * phone.
 */
package com.garvefen.hp.app.todo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.app.user.ActivationCardActivity;
import com.garvefen.hp.app.user.VipCenterActivity;
import com.garvefen.hp.base.BaseActivity;
import com.garvefen.hp.bt.packet.WatchInfoPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.BTInfo;
import com.garvefen.hp.entity.DeviceInfo;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.model.LocalModel;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.view.TitleLayout;
import com.garvefen.hp.view.XJKSwitchButton;
import com.garvefen.hp.widget.CustomDialog;
import com.garvefen.hp.widget.NoticeDialog;
import com.garvefen.hp.widget.VIPActivationTipDialog;
import com.garvefen.hp.widget.guide.base.Guide;
import com.garvefen.hp.widget.guide.base.GuideBuilder;
import com.garvefen.hp.widget.guide.component.NewGuideComponent;
import com.garvefen.hp.widget.guide.component.RecordListNewGuideComponent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
    RemindViewApi, OnRefreshListener, OnLoadMoreListener{

  /**
   * Reads mRemindInfos, mAlarmMap and checkedMap through the outer fields on every call, so those
   * fields can be replaced without handing the adapter a new list.
   */
  private Adapter mAdapter = new Adapter();
  private SmartRefreshLayout mRefreshLayout;
  private List<RemindInfo> mRemindInfos = new ArrayList<>();
  /**
   * Alarm times for each reminder, keyed by RemindInfo.id; rows, the edit screens and update
   * requests all look up a reminder's alarms here.
   */
  private Map<Integer,List<RemindAlarm>> mAlarmMap = new HashMap<>();
  private static final int CODE_EDIT = 1;
  private LinearLayout llTips;

  private View noDataView;
  private LinearLayout containerLayout;
  private RemindPresenter mRemindPresenter;
  private ConstraintLayout flAddBox;
  private LinearLayout llManagerBox;
  private boolean indeleteMode;
  private boolean isCheckall;
  /**
   * Reminders ticked for deletion, keyed by id; filled by the row checkboxes or by select-all, and
   * emptied after a delete succeeds or select-all is undone.
   */
  private final HashMap<Integer, RemindInfo> checkedMap = new HashMap<Integer, RemindInfo>();
  private TitleLayout mTitle;
  /**
   * Runs on a tap of the title's right button. Outside delete mode the first tap only enters
   * delete mode. After that, taps alternate between selecting every loaded reminder and clearing
   * the selection, with the button label swapped each time.
   */
  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      if (indeleteMode) {
        if (isCheckall) {
          mTitle.setRightText(getString(R.string.choose_all));
          isCheckall = false;
          checkedMap.clear();
        } else {
          mTitle.setRightText(getString(R.string.cancel_choose_all));
          isCheckall = true;
          for (RemindInfo info : mRemindInfos) {
            checkedMap.put(info.id, info);
          }
        }
      } else {
        toDeleteMode(true);
        isCheckall = false;
      }
      mAdapter.notifyDataSetChanged();
    }
  };
  private Guide mGuide;

  /**
   * Static so initWeek can reach the activity's strings when filling the static WEEK table;
   * onDestroy clears it.
   */
  private static Context mContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_todo);
    // Must be set before initWeek, which reads strings through mContext.
    mContext = this;

    initWeek();
    title().setTitle(R.string.title_todo);
    // Starts the reminder sync service each time the screen is created.
    startService(new Intent(this, SyncRemindService.class)); //开启同步服务
    // Registration must come before any event is posted; onDestroy unregisters so the bus drops
    // its reference to this activity.
    EventBus.getDefault().register(this);
    initView();
    mRemindPresenter = applyPresenter(new RemindPresenter(this));
    initData();
    // Posted so the guide runs after flAddBox has been laid out and has a size and position it can
    // highlight.
    flAddBox.post(new Runnable() {
      @Override
      public void run() {
        showNewGuide();
      }
    });
  }

  /**
   * Asks for the first 200 reminders of the stored user id; the reply comes back in
   * queryTimerClockListSuccess, or in onError/queryTimerClockListFailed.
   */
  private void initData() {
    showLoadingDialog();
    String uid = SharedUtils.getString("key_user_id");
    mRemindPresenter.queryTimerClockList(uid, 0, 200);
  }

  private void initView() {
    title().setRightText(getString(R.string.delete));
    ListView listView = (ListView) findViewById(R.id.list_view);
    listView.setOnItemClickListener(this);
    listView.setAdapter(mAdapter);
    mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.layout_swipe);
    containerLayout = (LinearLayout) findViewById(R.id.containercontext);

    llManagerBox = (LinearLayout) findViewById(R.id.ll_manager_box);
    flAddBox = (ConstraintLayout) findViewById(R.id.box_add);
    flAddBox.setOnClickListener(this);
    mTitle = title().setRightClick(mRunnable);
    mRefreshLayout.setOnRefreshListener(this);
    mRefreshLayout.setOnLoadMoreListener(this);

    // The tips header is added only when the last known device is an XJK_DEVICE_TXJ_RXD. Once a
    // header is present, ListView positions are offset by one, which is why onItemClick reads
    // items through parent.getAdapter().
    remindTips=View.inflate(this,R.layout.remind_tips,null);
    DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
    if (deviceInfo != null) {
      int deviceType = XJKDevice.getDeviceTypeById(deviceInfo.number);
      if (deviceType == XJKDevice.XJK_DEVICE_TXJ_RXD) {
        listView.addHeaderView(remindTips);
      }
    }

  }

  View remindTips;

  /**
   * Handles taps on the add box, which registers this activity as its click listener; the tap only
   * reloads the list.
   */
  @Override
  public void onClick(View v) {
    initData();
  }

  /**
   * Users whose stored VIP type is 0 get the VIP dialog. Other users are refused when the bound
   * device is an XJK_DEVICE_TXJ_RXD, and otherwise go on to choose a reminder mode, with a result
   * that triggers a reload.
   */
  public void doAddNewTodo(View view) {
    int vipType = SharedUtils.getInt("key_vip_type", 0);
    if (vipType == 0) {
      showUserDialog();
    } else {
      DeviceInfo deviceInfo = XJKDeviceManager.getLastDeviceInfo();
      if (deviceInfo != null) {
        if (XJKDevice.getDeviceTypeById(deviceInfo.number) == XJKDevice.XJK_DEVICE_TXJ_RXD) {
          toast(R.string.current_bind_device_unsurpport);
          return;
        }
      }
      Intent newTodoIntent = new Intent(this, ChooseRemindModeActivity.class);
      startActivityForResult(newTodoIntent,CODE_EDIT);
    }
  }


  /**
   * Picks a watch in two steps: first the local record of the currently connected watch, then the
   * first bound watch whose type is 0. If that watch has activateVipStatus 0, the activation
   * dialog opens, carrying the watch as JSON under "ext_watch_info". In every other case,
   * including when no watch is found, a notice dialog offers the VIP center.
   */
  private void showUserDialog() {
    WatchInfoPacket watchInfoPacket = BTController.getInstance().getCurrentDevice();
    BTInfo currentBTInfo = null;
    if (watchInfoPacket != null) {
      currentBTInfo = LocalModel.getLocalInfo(watchInfoPacket.name);
    }
    if (currentBTInfo == null) {
      List<BTInfo> watches = LocalModel.getAllBoundWatches();
      if (watches != null && watches.size() > 0) {
        for (int index = 0; index < watches.size(); index++) {
          if (watches.get(index).type == 0) {
            currentBTInfo = watches.get(index);
            break;
          }
        }
      }
    }

    if (currentBTInfo != null && currentBTInfo.activateVipStatus == 0) {
      //立即激活
      VIPActivationTipDialog dialog = new VIPActivationTipDialog(RemindActivity.this);
      Intent intent = new Intent(this, ActivationCardActivity.class);
      Gson gson = new Gson() ;
      intent.putExtra("ext_watch_info", gson.toJson(currentBTInfo));
      dialog.setIntent(intent);
      dialog.show();
    } else {
      NoticeDialog dialog = new NoticeDialog(RemindActivity.this);
      dialog.setOnConfirmClickListen(new NoticeDialog.OnConfirmListener() {
        @Override
        public void confirm(NoticeDialog dialog, boolean cancelOrVip) {
          if (cancelOrVip) {
            startActivity(new Intent(RemindActivity.this, VipCenterActivity.class));
            dialog.dismiss();
          } else {
            dialog.dismiss();
          }
        }
      });

      dialog.show();
    }

  }

  /**
   * Handles the cancel and delete buttons in the manager bar; a delete with nothing ticked only
   * shows a toast.
   */
  public void doManager(View view) {
    switch (view.getId()) {
      case R.id.btn_cancel:
        toDeleteMode(false);
        break;
      case R.id.btn_delete:
        if (checkedMap.size() <= 0) {
          toast(R.string.hava_not_choose_any_data);
          return;
        }
        deleteDialog();
        break;
    }
  }

  private void deleteDialog() {
    new CustomDialog(RemindActivity.this)
        .setTitle(getString(R.string.reminder)).setContent(getString(R.string.are_u_sure_del_data))
        .setFirstButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).setSecondButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            delete();
          }
        }).show();
  }

  /**
   * Joins the ticked ids with a trailing comma, in HashMap key order, so ids 3 and 7 become "3,7,"
   * or "7,3,". Delete mode is left straight away. checkedMap stays filled, because
   * deleteTimerClockSuccess needs it to know which rows to drop.
   */
  private void delete() {
    StringBuilder ids = new StringBuilder();
    for (Integer id : checkedMap.keySet()) {
      ids.append(checkedMap.get(id).id).append(",");
    }

    //delete_timer_clock
    mRemindPresenter.deleteTimerClock(ids.toString());
    showLoadingDialog();
    llManagerBox.setVisibility(View.GONE);
    flAddBox.setVisibility(View.VISIBLE);
    mTitle.setRightText(getString(R.string.delete));
    indeleteMode = false;
  }

  /**
   * Only switches the bars and the title label. Leaving the mode refreshes the rows so their
   * checkboxes hide, but the selection in checkedMap is kept.
   */
  public void toDeleteMode(boolean indeleteMode) {
    this.indeleteMode = indeleteMode;
    if (indeleteMode) {// 进入删除模式
      llManagerBox.setVisibility(View.VISIBLE);
      flAddBox.setVisibility(View.GONE);
      mTitle.setRightText(getString(R.string.choose_all));
      isCheckall = false;
    } else { // 退出删除模式
      llManagerBox.setVisibility(View.GONE);
      flAddBox.setVisibility(View.VISIBLE);
      mTitle.setRightText(getString(R.string.delete));
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK replies to CODE_EDIT reload the list; a cancelled editor changes nothing.
    switch (resultCode){
      case Activity.RESULT_OK:
        switch (requestCode){
          //从编辑提醒界面返回后刷新数据
          case CODE_EDIT:
            String uid = SharedUtils.getString("key_user_id");
            mRemindPresenter.queryTimerClockList(uid,0,200);
            break;
        }
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    RemindInfo info = (RemindInfo) parent.getAdapter().getItem(position);
    // 列表头部的提示视图没有数据
    if (info == null) {
      return;
    }
    // msgType 1 reminders open no editor. Types 0, 3, 4, 5 and 6 go to the medicine screen and
    // every other type to EditRemindActivity; both get the reminder and its alarms as JSON.
    if (info.msgType == 1) {
      toast(getString(R.string.doc_follow_up_can_not_modify));
      return;
    }
    Intent intent = new Intent(RemindActivity.this, EditRemindActivity.class);
    if (info.msgType == 0
        || info.msgType == 3
        || info.msgType == 4
            || info.msgType == 5
            || info.msgType == 6) {
      intent.setClass(RemindActivity.this, MedicineRemindActivty.class);
    }
    intent.putExtra("key_data", JsonUtils.toJson(info));
    intent.putExtra("alarms", JsonUtils.toJson(mAlarmMap.get(info.id)));
    startActivityForResult(intent,CODE_EDIT);
  }

  @Override
  public void queryTimerClockListSuccess(ArrayList<TimerClockInfo> timerClockInfos) {
    hideLoadingDialog();
    showContentView(getString(R.string.have_not_record), R.drawable.norecord_note_img, false, containerLayout, mRefreshLayout);
    mRemindInfos.clear();
    mAlarmMap.clear();
    RemindManager.RemindAlarmInfo remindAlarmInfo = mRemindPresenter.getRemindAlarmInfo(timerClockInfos);
    if (remindAlarmInfo.remindInfos != null && remindAlarmInfo.remindInfos.size() > 0) {
      mAlarmMap = remindAlarmInfo.alarmMap;
      mRemindInfos = remindAlarmInfo.remindInfos;
      sortRemind();
    } else {
      onEmpty(true);
    }

    mAdapter.notifyDataSetChanged();
  }

  /**
   * Newest first by cTime: a reminder with cTime 200 comes before one with 100, and equal values
   * keep their relative order.
   */
  private void sortRemind() {
    Collections.sort(mRemindInfos, new Comparator<RemindInfo>() {
      @Override
      public int compare(RemindInfo first, RemindInfo second) {
        if (first.cTime < second.cTime) {
          return 1;
        } else if ((first.cTime > second.cTime)) {
          return -1;
        } else {
          return 0;
        }
      }
    });
  }

  @Override
  public void queryTimerClockListFailed() {
    XJKLog.i(TAG, "queryTimerClockListFailed");
  }

  @Override
  public void createTimerClockSuccess(RemindInfo timerClockInfo, ArrayList<RemindAlarm> alarmInfo) {
  }

  @Override
  public void updateTimerClockInfoSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> alarmInfo) {
    hideLoadingDialog();
    SyncRemindService.startRemindService(this,1);
    printTodoAlarms(TAG,"updateTimerClockInfoSuccess",alarmInfo);
  }

  /**
   * Logs each alarm's id and its date formatted as yyyyMMdd HHmm, prefixed by the action text.
   */
  public static void printTodoAlarms(String tag,String action,ArrayList<RemindAlarm> alarmInfo){
    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd HHmm");
    for(RemindAlarm alarm:alarmInfo){
      XJKLog.i(tag,action+alarm.id+" time: "+simpleDateFormat.format(alarm.date));
    }
  }

  /**
   * Undoes the switch's optimistic change by flipping mInfo.enable and copying the result into
   * shake. The refresh then rebinds the row, which rebuilds openAlarmMap from the restored enable
   * value and puts the switch back.
   */
  @Override
  public void updateTimerClockInfoFailed() {
    hideLoadingDialog();
    if (mInfo != null) {
      mInfo.enable = mInfo.shake = mInfo.enable == 1 ? 0 : 1;
    }
    mAdapter.notifyDataSetChanged();
    toast(getString(R.string.update_remind_failed));
  }

  @Override
  public void setTimerClockFailed() {
  }

  @Override
  public void deleteTimerClockSuccess() {
    hideLoadingDialog();
    for (Integer id : checkedMap.keySet()) {
      Iterator<RemindInfo> iterator = mRemindInfos.iterator();
      while (iterator.hasNext()) {
        RemindInfo info = iterator.next();
        if (info.id == id) {
          RemindManager.getInstance(this).cancelOneRemindInPhone(info);
          iterator.remove();
        }
      }
      mAlarmMap.remove(id);
    }
    checkedMap.clear();
    SyncRemindService.startRemindService(this,2);
    RemindManager.getInstance(this).createAllRemindInPhone();
    mAdapter.notifyDataSetChanged();
    if (mRemindInfos.size() == 0) {
      onEmpty(true);
    }
  }

  @Override
  public void deleteTimerClockFailed() {
    XJKLog.i(TAG, "deleteTimerClockFailed");
  }

  @Override
  public void clearData() {
    mRemindInfos.clear();
    mAlarmMap.clear();
    checkedMap.clear();
  }

  /**
   * Reloads the first page; pull-to-refresh routes here through onRefresh(RefreshLayout).
   */
  @Override
  public void onRefresh() {
    showLoadingDialog();
    initData();
  }

  @Override
  public void onFinished(boolean success) {

  }

  @Override
  public void onEmpty(boolean flag) {
    if (flag) {
      hideLoadingDialog();
      toEmpty(getString(R.string.todo_emptytips), R.drawable.norecord_note_img, containerLayout, mRefreshLayout, true);
    }
  }

  @Override
  public void onError() {
    hideLoadingDialog();
    showError();
    XJKLog.i(TAG, "onError");
  }

  /**
   * Takes the refresh layout and any earlier placeholder out of the container before adding the
   * network error view, so placeholders never stack up.
   */
  private void showError() {
    removeView();
    noDataView = getNoDataView(getString(R.string.wlan_connection_abnormal_please_check), R.drawable.nonetwork, true,
        RemindActivity.this);
    containerLayout.addView(noDataView);
  }

  private void removeView() {
    if (noDataView != null) {
      containerLayout.removeView(noDataView);
    }
    containerLayout.removeView(mRefreshLayout);
  }

  @Override
  public void onLoad() {

  }

  @Override
  public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
    refreshLayout.finishLoadMore();
  }

  @Override
  public void onRefresh(@NonNull RefreshLayout refreshLayout) {
    onRefresh();
  }

  @Override
  public void onLoadError() {

  }

  /**
   * Day names keyed by Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday; rows of
   * type 2 look up each alarm's weekday here.
   */
  static SparseArray<String> WEEK = new SparseArray<>();

  private void initWeek() {
    WEEK.put(2, mContext.getString(R.string.one));
    WEEK.put(3, mContext.getString(R.string.two));
    WEEK.put(4, mContext.getString(R.string.three));
    WEEK.put(5, mContext.getString(R.string.four));
    WEEK.put(6, mContext.getString(R.string.five));
    WEEK.put(7, mContext.getString(R.string.six));
    WEEK.put(1, mContext.getString(R.string.day));
  }

  class Adapter extends BaseAdapter {

    /**
     * Stores the on/off state each row's switch should show, keyed by list position. getView fills
     * it before binding, and the switch listener compares against it.
     */
    HashMap<Integer,Boolean> openAlarmMap = new HashMap<>();

    @Override
    public int getCount() {
      return mRemindInfos.size();
    }

    @Override
    public Object getItem(int position) {
      return mRemindInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View view;
      Holder holder;
      if (convertView == null) {
        view = View.inflate(parent.getContext(), R.layout.item_todo, null);
        holder = new Holder(view);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (Holder) view.getTag();
      }
      final RemindInfo info = mRemindInfos.get(position);
      final List<RemindAlarm> alarms = mAlarmMap.get(info.id);
      // A type 0 reminder shows as on only if it is enabled and at least one alarm is still in the
      // future. With alarms at yesterday and tomorrow it shows on; with both in the past it shows
      // off, even when enable is 1.
      if (info.type == 0) {
        boolean disable = true;
        for (RemindAlarm alarm : alarms) {
          if (alarm.date > System.currentTimeMillis()) {
            disable = false;
          }
        }
        openAlarmMap.put(position, !disable && info.enable == 1);
      } else {
        openAlarmMap.put(position,info.enable == 1);
      }

      switch(info.msgType) {
        case 0:
          holder.mTodoType.setImageResource(R.drawable.remind_custom);
          break;

        case 1:
          holder.mTodoType.setImageResource(R.drawable.remind_doctor);
          break;

        case 2:
          holder.mTodoType.setImageResource(R.drawable.remind_system);
          break;

        default:
          holder.mTodoType.setImageResource(R.drawable.remind_custom);
          break;
      }


      holder.mTvDesc.setText(info.title);
      if (indeleteMode) {
        holder.mCbCheck.setVisibility(View.VISIBLE);
      } else {
        holder.mCbCheck.setVisibility(View.GONE);
      }

      // Detaches the listener a recycled row may still carry before calling setChecked. Without
      // this, binding would add or remove the previous reminder in checkedMap.
      holder.mCbCheck.setOnCheckedChangeListener(null);
      // Select-all ticks every row as it is drawn; otherwise the tick comes from checkedMap.
      if (isCheckall) {
        holder.mCbCheck.setChecked(true);
      } else {
        holder.mCbCheck.setChecked(checkedMap.containsKey(info.id));
      }
      // 从头删除
      holder.mTodoContainer.removeAllViews();
      if (alarms != null && alarms.size() > 0) {
        String typeDesc = RemindInfo.getTypeDesc(info.type);
        for(int i = 0;i<alarms.size();i++){
          StringBuilder alarmShow = new StringBuilder();
          // Type 0 alarms show a full date and time, type 2 show the weekday and time, and all
          // other types show only the time.
          if(info.type == 0){
            alarmShow.append(typeDesc);
            alarmShow.append("   ");
            alarmShow.append(DateUtils.format_yyyMMddHHmm(alarms.get(i).date));
          } else if(info.type == 2) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarms.get(i).date);
            String weekContent = getString(R.string.week_content, WEEK.get(calendar.get(Calendar.DAY_OF_WEEK)));
            alarmShow.append(typeDesc);
            alarmShow.append("    ");
            alarmShow.append(weekContent);
            alarmShow.append("    ");
            alarmShow.append(DateUtils.format_HHmm(alarms.get(i).date));
          }else{
            alarmShow.append(typeDesc);
            alarmShow.append("    ");
            alarmShow.append(DateUtils.format_HHmm(alarms.get(i).date));
          }
          TextView view1 = new TextView(RemindActivity.this);
          view1.setText(alarmShow.toString());
          view1.setTextSize(12);
          view1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
              , ViewGroup.LayoutParams.WRAP_CONTENT));
          int dimen = ContextCompat.getColor(RemindActivity.this, R.color.txt_666666_color);
          view1.setTextColor(dimen);
          view1.invalidate();
          holder.mTodoContainer.addView(view1);
        }
      }
      holder.mCbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            checkedMap.put(info.id, info);
          } else {
            checkedMap.remove(info.id);
          }
        }
      });

      holder.mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // mInfo remembers which reminder was toggled, so updateTimerClockInfoFailed can undo the
          // change.
          mInfo = mRemindInfos.get(position);
          // Binding calls setChecked, which fires this listener too. Returning when the state
          // already matches the shown state stops a plain redraw from sending an update request.
          if (isChecked == openAlarmMap.get(position)) return;
          mInfo.enable = isChecked ? 1:0;
          mInfo.shake = isChecked ? 1:0;
          if(isChecked){
            openAlarmMap.put(position,true);
          }else{
            openAlarmMap.put(position,false);
          }
          updateTimerClock(mInfo);
        }
      });

      // Must come after the listener above is attached; the guard in that listener makes this
      // binding call send nothing.
      holder.mSwitchButton.setChecked(openAlarmMap.get(position));

      return view;
    }

    class Holder {
      private TextView mTvDesc;
      private XJKSwitchButton mSwitchButton;
      private LinearLayout mTodoContainer;
      private CheckBox mCbCheck;
      private ImageView mTodoType;

      public Holder(View v) {
        mTvDesc = (TextView) v.findViewById(R.id.tv_desc);
        mSwitchButton = (XJKSwitchButton) v.findViewById(R.id.switch_enable);
        mTodoContainer = (LinearLayout) v.findViewById(R.id.ll_todo_container);
        mCbCheck = (CheckBox) v.findViewById(R.id.cb_check);
        mTodoType = (ImageView) v.findViewById(R.id.iv_todoType);
        v.setTag(this);
      }
    }
  }

  RemindInfo mInfo;
  /**
   * Sends back the reminder's title, types, shake flag and every alarm in mAlarmMap, each alarm
   * with its id, full timestamp and text. The request goes to JSON and is flattened into string
   * pairs, so the alarm list arrives as a single JSON string value. clockId is added at the end to
   * name the reminder being updated.
   */
  private void updateTimerClock(RemindInfo info) {
    showLoadingDialog();
    TimerClockCreateRequest request = new TimerClockCreateRequest();
    request.title = info.title;
    request.msgType = info.msgType + "";
    request.shake = info.shake;
    request.type = info.type + "";
    request.uid = SharedUtils.getString("key_user_id");
    final ArrayList<NetTimerEntity> list = new ArrayList<>();
    for (RemindAlarm alarm : mAlarmMap.get(info.id)) {
      NetTimerEntity entity = new NetTimerEntity();
      entity.id = alarm.id;
      entity.time = DateUtils.format_yyyyMMddHHmmss(alarm.date);
      // An alarm with empty text reuses the reminder title.
      if (TextUtils.isEmpty(alarm.content))
        entity.content = info.title;
      else
        entity.content = alarm.content;
      list.add(entity);
    }
    request.timeEntity = list;
    request.desc = "";
    request.endtime = "";

    HashMap<String, String> param = new HashMap<>(16);
    try {
      JSONObject jsonObject = new JSONObject(JsonUtils.toJson(request));
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        param.put(key, jsonObject.getString(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    param.put("clockId", info.id + "");
    mRemindPresenter.updateTimerClockInfo(param);
  }

  /**
   * Any RemindInfo posted on the bus triggers a full reload on the main thread, whatever the
   * event's contents.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onAlarm(RemindInfo info) {
    mRemindPresenter.queryTimerClockList(SharedUtils.getString("key_user_id"), 0, 200);
  }




  /**
   * Highlights the add box once. Guide status slot 5 is marked only when the guide is dismissed,
   * so the guide shows again on each visit until then.
   */
  private void showNewGuide() {
    if (SharedUtils.getNewGuideStatus(5)) {
      return;
    }
    GuideBuilder builder = new GuideBuilder();
    // 显示区域
    builder.setTargetView(flAddBox).setAlpha(200).setHighTargetCorner(20).setHighTargetPadding(5).setOverlayTarget(false).setOutsideTouchable(true);
    builder.addComponent(new RecordListNewGuideComponent(new NewGuideComponent.OnBtnClickListener() {
      @Override
      public void onclick() {
        dismissNewGuide();
      }

      @Override
      public void onSkipClick() {
        dismissNewGuide();
      }
    },getString(R.string.click_here_create_remind)).setNextButtonText(getString(R.string.i_know)).setSkipVisiblity(View.GONE));
    mGuide = builder.createGuide();
    mGuide.setShouldCheckLocInWindow(true);
    mGuide.show(this);
  }

  private void dismissNewGuide() {
    if (mGuide != null) {
      mGuide.dismiss();
      SharedUtils.setNewGuideStatus(true, 5);
    }
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    // Clears the static context only when it still points at this instance, so a newer instance's
    // reference survives this one's destruction.
    if (mContext == this) {
      mContext = null;
    }
    super.onDestroy();
  }
}
