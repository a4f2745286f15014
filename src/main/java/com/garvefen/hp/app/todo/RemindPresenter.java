/*
 * Runs the reminder server calls (list by page, create, update, delete) and reports each outcome
 * to the attached RemindViewApi view. Server records store their times as a JSON string; this is
 * stripped of backslashes and parsed with Gson into NetTimerEntity lists. Create and update
 * results become a RemindInfo with RemindAlarm entries through handleResult. getRemindAlarmInfo
 * turns a queried list into the reminder list and alarm map that RemindManager keeps, and drops
 * one-time reminders that have nothing left to ring.
 */
package com.garvefen.hp.app.todo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvefen.hp.base.BasePresenter;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.DateUtils;

import io.reactivex.observers.ResourceObserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: RemindPresenter
 * @Description: 计划任务提醒业务类.
 */
public class RemindPresenter extends BasePresenter<RemindViewApi> {

    /**
     * Used by handleResult to turn each server time into milliseconds through formatDate(time, 1).
     */
    private DateUtils mDateUtils;

    public RemindPresenter(RemindViewApi view) {
        mDateUtils = new DateUtils();
        attach(view);
    }

    /**
     * @param page    页码
     * @param size    每页数量
     */
    public synchronized void queryTimerClockList(String clockId, final int page, int size) {
        // Each request goes through applyDestroyEvent from the base presenter before subscribing.
        HttpEngine.api()
                .queryTimerClockList(clockId, page, size)
                .compose(applyDestroyEvent())
                .subscribe(new ResourceObserver<Result<ArrayList<TimerClockInfo>>>() {

                    @Override
                    public void onNext(Result<ArrayList<TimerClockInfo>> result) {
                        try {
                            ArrayList<TimerClockInfo> list = result.result;
                            XJKLog.i(tag, "queryTimerClockList:" + view().getClass().getSimpleName());
                            if (list != null && list.size() > 0) {
                                Gson gson = new Gson();
                                for (TimerClockInfo item : list) {
                                    // Strips every backslash before parsing, so an escaped string
                                    // such as [{\"id\":1}] becomes the plain JSON [{"id":1}].
                                    String timeEntity = item.getTimeEntity().replaceAll("\\\\", "");
                                    ArrayList<NetTimerEntity> timerEntities = gson.fromJson(timeEntity, new TypeToken<ArrayList<NetTimerEntity>>() {
                                    }.getType());
                                    item.setTimeEntitys(timerEntities);
                                }
                                // Page 0 clears the view's data before this page is delivered;
                                // later pages are passed on after what the view already holds.
                                if (page == 0) {
                                    view().clearData();
                                }
                                view().queryTimerClockListSuccess(list);
                            } else {
                                // A null or empty result reports empty on any page, including
                                // pages after the first.
                                view().onEmpty(true);
                            }
                        } catch (Exception e) {
                            // Parse errors and view failures land here; the onError call is itself
                            // guarded, so a failure there is only logged.
                            XJKLog.i(tag, "查询计划提醒数据异常" + e.getLocalizedMessage());
                            try {
                                view().onError();
                            } catch (Exception e1) {
                                XJKLog.i(tag, "onError " + e1);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XJKLog.i(tag, "onError " + e);
                        try {
                            view().onError();
                        } catch (Exception e1) {
                            XJKLog.i(tag, "onError " + e1);
                        }
                    }

                    @Override
                    public void onComplete() {
                        XJKLog.d(tag, "onComplete");
                    }
                });
    }

    /**
     * The params map is forwarded unchanged. A success result goes through handleResult as a
     * create.
     */
    public synchronized void createTimerClock(Map<String, String> getParams) {
        HttpEngine.api()
                .createTimerClock(getParams)
                .compose(applyDestroyEvent())
                .subscribe(new ResourceObserver<Result<TimerClockInfo>>() {

                    @Override
                    public void onNext(Result<TimerClockInfo> result) {
                        try {
                            // Exceptions from handleResult, such as a non-numeric clock id, are
                            // only logged, and the view gets no callback.
                            handleResult(result, true);
                        } catch (Exception e) {
                            XJKLog.e(tag, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors on create report the same failure callback that
                        // handleResult uses for non-success codes.
                        view().setTimerClockFailed();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public synchronized void updateTimerClockInfo(Map<String, String> getParams) {
        HttpEngine.api()
                .updateTimerClockInfo(getParams)
                .compose(applyDestroyEvent())
                .subscribe(new ResourceObserver<Result<TimerClockInfo>>() {

                    @Override
                    public void onNext(Result<TimerClockInfo> result) {
                        try {
                            // Same conversion as create, but success goes to
                            // updateTimerClockInfoSuccess.
                            handleResult(result, false);
                        } catch (Exception e) {
                            XJKLog.e(tag, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only transport errors use the update-specific failure; non-success codes
                        // still call setTimerClockFailed.
                        view().updateTimerClockInfoFailed();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Only code 10000 counts as success. Any other code calls setTimerClockFailed for both create
     * and update.
     */
    private void handleResult(Result<TimerClockInfo> result, boolean isCreate) {
        if (result.code == 10000) {
            TimerClockInfo item = result.result;
            String timeEntity = item.getTimeEntity().replaceAll("\\\\", "");
            Gson gson = new Gson();
            ArrayList<NetTimerEntity> timerEntities = gson.fromJson(timeEntity, new TypeToken<ArrayList<NetTimerEntity>>() {
            }.getType());
            item.setTimeEntitys(timerEntities);

            RemindInfo remindInfo = new RemindInfo();
            remindInfo.msgType = item.getMsgType();
            // enable and shake are both taken from the server's shake value.
            remindInfo.enable = item.getShake();
            remindInfo.shake = item.getShake();
            remindInfo.type = item.getType();
            remindInfo.desc = item.getDesc();
            // Integer.parseInt throws NumberFormatException on a non-numeric clock id; the caller
            // catches it and only logs it.
            remindInfo.id = Integer.parseInt(item.getClockId());
            remindInfo.title = item.getTitle();

            ArrayList<NetTimerEntity> timeEntitys= item.getTimeEntitys();
            ArrayList<RemindAlarm> remindAlarmList = new ArrayList<>();
            for (NetTimerEntity timerEntity:timeEntitys) {
                RemindAlarm remindAlarm = new RemindAlarm();
                remindAlarm.nId = remindInfo.id;
                remindAlarm.tId = timerEntity.id;
                // Unlike getRemindAlarmInfo, medicine, hospital and cTime are not filled in here.
                remindAlarm.date = mDateUtils.formatDate(timerEntity.time, 1).getTime();
                remindAlarm.content = timerEntity.content;
                remindAlarmList.add(remindAlarm);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HHmm");
                XJKLog.i(tag, "handleResult alarm" + simpleDateFormat.format(remindAlarm.date));
            }
            if (isCreate) {
                view().createTimerClockSuccess(remindInfo, remindAlarmList);
            } else {
                view().updateTimerClockInfoSuccess(remindInfo, remindAlarmList);
            }
        } else {
            view().setTimerClockFailed();
        }
    }

    public synchronized void deleteTimerClock(String clockId) {
        HttpEngine.api()
                .deleteTimerClock(clockId)
                .compose(applyDestroyEvent())
                .subscribe(new ResourceObserver<Result<String>>() {

                    @Override
                    public void onNext(Result<String> result) {
                        try {
                            // Code 10000 reports success; any other code uses the shared
                            // setTimerClockFailed, and transport errors call
                            // deleteTimerClockFailed.
                            if (result.code == 10000) {
                                view().deleteTimerClockSuccess();
                            } else {
                                view().setTimerClockFailed();
                            }
                        } catch (Exception e) {
                            XJKLog.e(tag, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view().deleteTimerClockFailed();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds the reminder list, the alarm map and the invalid ids from already queried records.
     * Repeating reminders are always kept, and a null list gives empty results.
     */
    public RemindManager.RemindAlarmInfo getRemindAlarmInfo(ArrayList<TimerClockInfo> list) {
        DateUtils mDateUtils = new DateUtils();
        StringBuilder invalidRemindIds = new StringBuilder();
        List<RemindInfo> remindInfoList = new ArrayList<>();
        Map<Integer, List<RemindAlarm>> alarmMap = new HashMap<>(16);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (list != null) {
            for (TimerClockInfo item : list) {
                XJKLog.i(tag, "query alarm " + item.getTitle() + " " + item.getTime());
                RemindInfo remindInfo = new RemindInfo();
                remindInfo.msgType = item.getMsgType();
                remindInfo.enable = item.getShake();
                remindInfo.shake = item.getShake();
                remindInfo.type = item.getType();
                remindInfo.desc = item.getDesc();
                remindInfo.id = Integer.parseInt(item.getClockId());
                remindInfo.title = item.getTitle();
                try {
                    // Expects "yyyy-MM-dd HH:mm:ss"; on a parse failure cTime keeps its default
                    // and the record is still used.
                    remindInfo.cTime = simpleDateFormat.parse(item.getCreateTime()).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                ArrayList<NetTimerEntity> timeEntitys= item.getTimeEntitys();
                ArrayList<RemindAlarm> remindAlarmList = new ArrayList<>();
                // getTimeEntitys has to be non-null here; queryTimerClockList fills it through
                // setTimeEntitys.
                for (NetTimerEntity timerEntity:timeEntitys) {
                    RemindAlarm remindAlarm = new RemindAlarm();
                    remindAlarm.nId = remindInfo.id;
                    remindAlarm.tId = timerEntity.id;
                    remindAlarm.date = mDateUtils.formatDate(timerEntity.time, 1).getTime();
                    remindAlarm.content = timerEntity.content;
                    remindAlarm.medicine = timerEntity.medicine;
                    remindAlarm.hospital = timerEntity.hospital;
                    remindAlarmList.add(remindAlarm);
                }

                if (remindInfo.type == 0) {
                    // For one-time reminders, alarms before the current time are removed one by
                    // one.
                    for (Iterator<RemindAlarm> iterator = remindAlarmList.iterator(); iterator.hasNext(); ) {
                        RemindAlarm remindAlarm = iterator.next();
                        if (remindAlarm.date < System.currentTimeMillis()) {
                            iterator.remove();//迭代器遍历删除操作，不会抛异常
                        }
                    }

                    if (remindAlarmList.size() == 0) {
                        // With no alarm left, the clock id is recorded and the reminder is left
                        // out; ids 12 and 15 give "12,15,".
                        invalidRemindIds.append(item.getClockId());
                        invalidRemindIds.append(",");
                        continue;
                    }
                }

                remindInfoList.add(remindInfo);
                alarmMap.put(remindInfo.id, remindAlarmList);
            }
        }
        RemindManager.RemindAlarmInfo remindAlarmInfo = new RemindManager.RemindAlarmInfo();
        remindAlarmInfo.alarmMap = alarmMap;
        remindAlarmInfo.remindInfos = remindInfoList;
        remindAlarmInfo.invalidRemind = invalidRemindIds.toString();
        return remindAlarmInfo;
    }
}
