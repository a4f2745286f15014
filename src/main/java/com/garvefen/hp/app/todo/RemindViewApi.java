/*
 * Callbacks through which RemindPresenter hands server results to the reminder screen: success or
 * failure of list, create, update and delete, plus clearing before page 0 arrives.
 */
package com.garvefen.hp.app.todo;

import com.garvefen.hp.base.BaseLoadView;
import com.garvefen.hp.entity.RemindAlarm;
import com.garvefen.hp.entity.RemindInfo;

import java.util.ArrayList;

/**
 * @ClassName: RemindViewApi
 * @Description: 计划任务提醒页面操作接口
 */
public interface RemindViewApi extends BaseLoadView {
    void queryTimerClockListSuccess(ArrayList<TimerClockInfo> goodsInfoList);

    void queryTimerClockListFailed();

    void createTimerClockSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> remindAlarmList);

    /**
     * Also called for non-success codes from create, update and delete, and for create transport
     * errors.
     */
    void setTimerClockFailed();

    void updateTimerClockInfoSuccess(RemindInfo remindInfo, ArrayList<RemindAlarm> remindAlarmList);

    void updateTimerClockInfoFailed();

    void deleteTimerClockSuccess();

    void deleteTimerClockFailed();

    void clearData();
}
