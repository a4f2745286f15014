package com.garvefen.hp.app.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.bt.packet.JKCRemindControllPacket;
import com.garvefen.hp.bt.packet.JKCRemindDataPacket;
import com.garvefen.hp.bt.packet.TodoRequestPacket;
import com.garvefen.hp.controller.BTController;
import com.garvefen.hp.controller.XJKDevice;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.device.XJKDeviceManager;
import com.garvefen.hp.entity.IgnoreRemind;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.event.ClosestAlarmEvent;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.AlarmManagerCompact;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 任务管理类
 */
public class RemindManager {

    /**
     * Static, and overwritten by every getInstance call with the passed context's application
     * context, so no screen is kept alive by it.
     */
    private static Context mContext;
    /**
     * Reminders currently known to the phone; sendToWatch and the scheduling and cancel methods
     * all iterate this list.
     */
    private List<RemindInfo> mRemindInfoList = new ArrayList<>();
    /**
     * Alarm entries for each reminder, keyed by RemindInfo.id; every id in mRemindInfoList is
     * expected to have an entry here.
     */
    private Map<Integer, List<RemindAlarm>> mAlarmMap = new HashMap<>();
    /**
     * Created eagerly and public, so it can be reached without getInstance; in that case mContext
     * stays unset until some getInstance call fills it.
     */
    public static RemindManager remindManager = new RemindManager();
    private final String TAG = getClass().getSimpleName();

    private RemindManager() {
    }

    public static RemindManager getInstance(Context context) {
        // Each call overwrites the shared context, so any method that reaches for mContext needs
        // at least one getInstance call before it.
        mContext = context.getApplicationContext();
        return remindManager;
    }

    /**
     * Cancelling runs before the fields are swapped, so alarms of reminders missing from the new
     * set are cancelled too. The list and map are kept by reference, so later setOneAndSendToWatch
     * calls change the caller's objects.
     */
    public void setAndSendAllToWatch(List<RemindInfo> remindInfoList, Map<Integer, List<RemindAlarm>> alarmMap) {
        cancelAllRemindInPhone();
        mRemindInfoList = remindInfoList;
        mAlarmMap = alarmMap;
        createAllRemindInPhone();
        sendToWatch();
    }

    public void setOneAndSendToWatch(RemindInfo remindInfo, List<RemindAlarm> remindAlarmList) {
        cancelAllRemindInPhone();
        boolean isHaveThis = false;
        // Matches on id and replaces only the first entry with that id; an id not present is
        // appended at the end.
        for (int i = 0; i < mRemindInfoList.size(); i++) {
            if (mRemindInfoList.get(i).id == remindInfo.id) {
                mRemindInfoList.set(i, remindInfo);
                isHaveThis = true;
                break;
            }
        }
        if (!isHaveThis) {
            mRemindInfoList.add(remindInfo);
        }
        mAlarmMap.remove(remindInfo.id);
        // put alone would also replace the old list; either way this reminder's alarms are now
        // exactly remindAlarmList.
        mAlarmMap.put(remindInfo.id, remindAlarmList);

        RemindActivity.printTodoAlarms(TAG, "setOneAndSendToWatch ",  (ArrayList<RemindAlarm>) remindAlarmList);

        // Every alarm was cancelled above, so the whole set is rescheduled here, not just the
        // changed reminder.
        createAllRemindInPhone();
        sendToWatch();
    }

    /**
     * Builds one RemindMsgToWatch per reminder from the current fields, then stores or sends the
     * list depending on Bluetooth state and device type. Nothing is sent or stored when either
     * field is null.
     */
    public void sendToWatch() {
        ArrayList<RemindMsgToWatch> remindMsgList = new ArrayList<>();
        int deviceType = XJKDeviceManager.getManager().getCurrentDeviceType();
        if (mRemindInfoList == null || mAlarmMap == null) {
            return;
        }

        for (RemindInfo remindInfo : mRemindInfoList) {
            RemindMsgToWatch remindMsgToWatch = new RemindMsgToWatch();
            ArrayList<TimeEntity> mTimeEntities = new ArrayList<>();
            for (RemindAlarm remindAlarm : mAlarmMap.get(remindInfo.id)) {
                // For msgType 3 or 6 the text is medicine, hospital, a space, then content;
                // medicine "A", hospital "B", content "C" give "AB C". Other types send content
                // alone.
                String content = remindInfo.msgType == 3 || remindInfo.msgType == 6 ? remindAlarm.medicine + remindAlarm.hospital + " " + remindAlarm.content : remindAlarm.content;
                // JKCare 设备不发送提醒内容
                if (deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
                    content = "";
                }
                long time = remindAlarm.date;
                // For msgType 6 the watch gets the time as returned by
                // DateUtils.getLast8Time(time, 1), not the raw alarm date.
                if (remindInfo.msgType == 6) {
                    time =  DateUtils.getLast8Time(time, 1);
                }
                TimeEntity timeEntity = new TimeEntity(remindAlarm.tId, time, content);
                mTimeEntities.add(timeEntity);
            }
            remindMsgToWatch.timeEntity = mTimeEntities;
            remindMsgToWatch.title = remindInfo.title;
            remindMsgToWatch.desc = remindInfo.desc;
            remindMsgToWatch.id = remindInfo.id;
            remindMsgToWatch.msgType = remindInfo.msgType;
            remindMsgToWatch.shake = remindInfo.shake;
            remindMsgToWatch.type = remindInfo.type;//是否重复
            // Only reminders with at least one time and shake equal to 1 go to the watch; the rest
            // are left out of the list.
            if (remindMsgToWatch.timeEntity.size() > 0 && remindMsgToWatch.shake == 1) {
                remindMsgList.add(remindMsgToWatch);
            }
        }

        // Below state 301, which the log reports as the watch not being connected, the list is
        // saved as JSON under the user id plus "lastMobile" instead, even when empty. When
        // connected, device types other than JKCare and JKWear send nothing.
        if (BTController.getInstance().getBtState() < 301) {
            SharedUtils.putString(SharedUtils.getString("key_user_id") + "lastMobile", new Gson().toJson(remindMsgList));
            XJKLog.w(TAG, "本次发送提醒数据时手表未连接");
        } else {
            if (deviceType == XJKDevice.XJK_DEVICE_JKCARE) {
                sendJkcRemind(remindMsgList);
            } else if (deviceType == XJKDevice.XJK_DEVICE_JKWEAR){
                BTController.getInstance().send(new TodoRequestPacket(remindMsgList));
                XJKLog.i(TAG, "发送提醒数据：" + remindMsgList.size());
                for (RemindMsgToWatch remindMsgToWatch : remindMsgList) {
                    Log.i(TAG, "提醒数据：" + remindMsgToWatch.desc + " " + remindMsgToWatch.title + " " + remindMsgToWatch.id);
                    if (remindMsgToWatch.timeEntity != null) {
                        for (TimeEntity timeEntity : remindMsgToWatch.timeEntity) {
                            // Used only to log each time in readable form.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
                            Log.i(TAG, "timeEntity：" + timeEntity.id + simpleDateFormat.format(timeEntity.time) + " content " + timeEntity.content);
                        }
                    }
                }
            }
        }
    }

    private void sendJkcRemind(ArrayList<RemindMsgToWatch> remindMsgList) {
        if (remindMsgList == null || remindMsgList.size() == 0) {
            XJKLog.i(TAG, "没有提醒数据要发给JKCare");
            return;
        }

        // A control packet with 0 goes out before any data, and the one with 1 after the last
        // reminder.
        BTController.getInstance().send(new JKCRemindControllPacket((byte) 0));
        ArrayList<RemindMsgToWatch> remindList = new ArrayList<>();
        for (RemindMsgToWatch remindMsgToWatch : remindMsgList) {
            // The list is reused, so it is cleared to make each serialized packet hold exactly one
            // reminder.
            remindList.clear();
            remindList.add(remindMsgToWatch);
            byte[] content = new TodoRequestPacket(remindList).read();

            // 按每包最多 800 字节分包发送
            int offset = 0;
            int len;
            // For 1900 bytes this sends slices at offsets 0, 800 and 1600 with lengths 800, 800
            // and 300. Content of 0 bytes sends no data packet.
            while (offset < content.length) {
                if ((offset + 800) <= content.length) {
                    len = 800;
                } else {
                    len = content.length - offset;
                }
                BTController.getInstance().send(new JKCRemindDataPacket(content.length, offset, len, Arrays.copyOfRange(content, offset, offset + len)));
                offset += len;
            }
        }
        BTController.getInstance().send(new JKCRemindControllPacket((byte) 1));
    }

    /**
     * 创建所有提醒
     */
    public void createAllRemindInPhone() {
        // -1 means no alarm scheduled yet; it is replaced by the first scheduled ring time.
        long mostLatestAlarm = -1;
        RemindAlarm mostLatestAlarmInfo = null;
        RemindInfo mostLatestRemindInfo = null;
        AlarmManager amService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (amService == null) {
            // Returns before posting any ClosestAlarmEvent, so subscribers keep the previous
            // sticky value.
            return;
        }
        if (mRemindInfoList != null && mAlarmMap != null) {
            for (RemindInfo remindInfo : mRemindInfoList) {
                // Disabled reminders get no alarm and are not considered for the closest alarm.
                if (remindInfo.enable == 1) {
                    List<RemindAlarm> alarmList = mAlarmMap.get(remindInfo.id);
                    if (alarmList == null)
                        continue;
                    for (RemindAlarm remindAlarm : alarmList) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HHmm");
                        XJKLog.i(TAG, "createAllRemindInPhone addAlarm " + simpleDateFormat.format(remindAlarm.date));
                        Intent intent = new Intent(mContext, AlarmService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("alarminfo_data", JsonUtils.toJson(remindAlarm));
                        bundle.putString("todo_data", JsonUtils.toJson(remindInfo));
                        intent.putExtras(bundle);
                        intent.putExtra("id", remindAlarm.tId);
                        // The request code tId identifies the alarm, so tIds need to be unique
                        // across all reminders. FLAG_UPDATE_CURRENT puts the newest JSON extras
                        // into an existing PendingIntent with the same tId.
                        PendingIntent pendingIntent = PendingIntent.getService(mContext, remindAlarm.tId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        long nextRingTime = remindAlarm.date;
                        if (remindInfo.type == 0) {
                            // A one-time alarm is set only if it is not ignored and still in the
                            // future; otherwise it is skipped and not counted as closest.
                            if (!isIgnoreRemind(remindInfo, nextRingTime)) {
                                //一次性
                                if (remindAlarm.date - System.currentTimeMillis() > 0) {
                                    amService.setExact(AlarmManager.RTC_WAKEUP, nextRingTime, pendingIntent);
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else if (remindInfo.type == 1) {
                            //每天
                            while (nextRingTime - System.currentTimeMillis() < 0L) {
                                nextRingTime += AlarmManager.INTERVAL_DAY;
                            }
                            // The ignore check uses the advanced time. When that occurrence is
                            // ignored, this entry gets no alarm at all; it is not moved on to the
                            // following day.
                            if (!isIgnoreRemind(remindInfo, nextRingTime)) {
                                amService.setExact(AlarmManager.RTC_WAKEUP, nextRingTime, pendingIntent);
                            } else {
                                continue;
                            }
                        } else {
                            //每周
                            while (nextRingTime - System.currentTimeMillis() < 0L) {
                                nextRingTime += AlarmManager.INTERVAL_DAY * 7;
                            }
                            if (!isIgnoreRemind(remindInfo, nextRingTime)) {
                                amService.setExact(AlarmManager.RTC_WAKEUP, nextRingTime, pendingIntent);
                            } else {
                                continue;
                            }
                        }

                        // Keeps the earliest scheduled ring time together with its reminder and
                        // alarm.
                        if (mostLatestAlarm == -1 || mostLatestAlarm > nextRingTime) {
                            mostLatestAlarm = nextRingTime;
                            mostLatestRemindInfo = remindInfo;
                            mostLatestAlarmInfo = remindAlarm;
                        }
                    }
                }
            }
        }

        if (mostLatestAlarmInfo != null) {
            EventBus.getDefault().postSticky(new ClosestAlarmEvent(mostLatestAlarm, mostLatestAlarmInfo.tId, mostLatestRemindInfo));
        } else {
            // With nothing scheduled, an event with time 0, id 0 and no reminder replaces the
            // previous sticky event.
            EventBus.getDefault().postSticky(new ClosestAlarmEvent(0L, 0, null));
        }
    }

    /**
     * 判断该提醒时间是否是被忽略了的
     */
    private boolean isIgnoreRemind(RemindInfo remindInfo, long time) {
        // Loads every IgnoreRemind row on each call. A match needs the same reminder id and an
        // ignored time exactly equal to the given millisecond time.
        List<IgnoreRemind> ignoreRemindList = DataBaseHelper.getInstance().queryAll(IgnoreRemind.class);
        if (ignoreRemindList != null && ignoreRemindList.size() > 0) {
            for (int i = 0; i < ignoreRemindList.size(); i++) {
                if (ignoreRemindList.get(i).getRemindInfo() != null && ignoreRemindList.get(i).getRemindInfo().id == remindInfo.id) {
                    if (time == ignoreRemindList.get(i).getRemindTime()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 创建单条提醒
     */
    public void createOneRemindInPhone(RemindInfo remindInfo) {
        // Schedules one reminder's alarms with the same day and week stepping as
        // createAllRemindInPhone. It does not check enable or the ignore list, does not add the
        // "id" extra, and posts no ClosestAlarmEvent.
        AlarmManagerCompact amService = new AlarmManagerCompact(mContext);

        if (!amService.isAble())
            return;

        if (mAlarmMap != null) {
            List<RemindAlarm> alarmList = mAlarmMap.get(remindInfo.id);
            if (alarmList != null) {
                for (RemindAlarm remindAlarm : alarmList) {
                    Intent intent = new Intent(mContext, AlarmService.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("alarminfo_data", JsonUtils.toJson(remindAlarm));
                    bundle.putString("todo_data", JsonUtils.toJson(remindInfo));
                    intent.putExtras(bundle);
                    PendingIntent pendingIntent = PendingIntent.getService(mContext, remindAlarm.tId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    if (remindInfo.type == 0) {
                        //一次性
                        if (remindAlarm.date - System.currentTimeMillis() > 0) {
                            amService.setExact(AlarmManager.RTC_WAKEUP, remindAlarm.date, pendingIntent);
                        }
                    } else if (remindInfo.type == 1) {
                        //每天
                        long nextRingTime = remindAlarm.date;
                        while (nextRingTime - System.currentTimeMillis() < 0L) {
                            nextRingTime += AlarmManager.INTERVAL_DAY;
                        }
                        amService.setExact(AlarmManager.RTC_WAKEUP, nextRingTime, pendingIntent);
                    } else {
                        //每周
                        long nextRingTime = remindAlarm.date;
                        while (nextRingTime - System.currentTimeMillis() < 0L) {
                            nextRingTime += AlarmManager.INTERVAL_DAY * 7;
                        }
                        amService.setExact(AlarmManager.RTC_WAKEUP, nextRingTime, pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Cancels the alarms of the reminders currently held, so it has to run before the fields are
     * replaced. PendingIntents match on the request code tId and the AlarmService target; extras
     * play no part in the match.
     */
    private void cancelAllRemindInPhone() {
        AlarmManager amService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (amService == null) {
            return;
        }
        if (mRemindInfoList != null && mAlarmMap != null) {
            for (RemindInfo remindInfo : mRemindInfoList) {
                List<RemindAlarm> alarmList = mAlarmMap.get(remindInfo.id);
                if (alarmList != null) {
                    for (RemindAlarm remindAlarm : alarmList) {
                        Intent intent = new Intent(mContext, AlarmService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("alarminfo_data", JsonUtils.toJson(remindAlarm));
                        bundle.putString("todo_data", JsonUtils.toJson(remindInfo));
                        intent.putExtras(bundle);
                        PendingIntent pendingIntent = PendingIntent.getService(mContext, remindAlarm.tId, intent, PendingIntent.FLAG_IMMUTABLE);
                        amService.cancel(pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * 取消提醒
     */
    public void cancelOneRemindInPhone(RemindInfo remindInfo) {
        // Only cancels this reminder's alarms; the reminder stays in the list and map, so a later
        // createAllRemindInPhone schedules it again.
        AlarmManager amService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (amService == null) {
            return;
        }
        if (mAlarmMap != null) {
            List<RemindAlarm> alarmList = mAlarmMap.get(remindInfo.id);
            if (alarmList != null) {
                for (RemindAlarm remindAlarm : alarmList) {
                    Intent intent = new Intent(mContext, AlarmService.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("alarminfo_data", JsonUtils.toJson(remindAlarm));
                    bundle.putString("todo_data", JsonUtils.toJson(remindInfo));
                    intent.putExtras(bundle);
                    PendingIntent pendingIntent = PendingIntent.getService(mContext, remindAlarm.tId, intent, PendingIntent.FLAG_IMMUTABLE);
                    amService.cancel(pendingIntent);
                }
            }
        }
    }

    /**
     * 检查闹钟是否和服务器配置表同步，不同步则取消该闹钟
     */
    public boolean checkAlarmExist(RemindInfo remindInfo, RemindAlarm remindAlarm) {
        // Returns true when the stored alarms of this reminder include one with the same date.
        // Otherwise it cancels the pending alarm with this tId and returns false.
        boolean isExist = false;
        try {
            List<RemindAlarm> alarmList = mAlarmMap.get(remindInfo.id);
            if (alarmList != null) {
                for (RemindAlarm alarm : alarmList) {
                    if (alarm.date == remindAlarm.date) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                AlarmManager amService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (amService == null) {
                    // Without the alarm service nothing is cancelled and false is returned.
                    return isExist;
                }
                Intent intent = new Intent(mContext, AlarmService.class);
                Bundle bundle = new Bundle();
                bundle.putString("alarminfo_data", JsonUtils.toJson(remindAlarm));
                bundle.putString("todo_data", JsonUtils.toJson(remindInfo));
                intent.putExtras(bundle);
                PendingIntent pendingIntent = PendingIntent.getService(mContext, remindAlarm.tId, intent, PendingIntent.FLAG_IMMUTABLE);
                amService.cancel(pendingIntent);
            }
        } catch (Exception e) {
            XJKLog.e(TAG, "检查闹钟是否和服务器配置表同步发生异常" + e.getLocalizedMessage());
        }
        return isExist;
    }

    /**
     * Carries what RemindPresenter.getRemindAlarmInfo builds; invalidRemind lists clock ids, each
     * followed by a comma, of one-time reminders whose alarms are all past.
     */
    public static class RemindAlarmInfo {
        public List<RemindInfo> remindInfos;
        public Map<Integer, List<RemindAlarm>> alarmMap;
        public String invalidRemind;
    }
}
