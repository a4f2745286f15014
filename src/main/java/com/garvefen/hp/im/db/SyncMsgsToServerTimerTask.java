/*
 * Resends messages kept in the local failed-message table from one background thread. startSync,
 * locked on the class, creates and starts a new thread unless the held one is alive, and run then
 * loops forever calling mRun. Each mRun pass queries every MessageInfoEntity row, posts each row
 * that has a cid through HttpEngine, and deletes the rows the server accepts. It then sleeps ten
 * minutes before returning.
 */
package com.garvefen.hp.im.db;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.Call;
import com.garvefen.hp.http.HttpEngine;
import com.garvefen.hp.http.bean.Result;
import com.garvefen.hp.http.bean.response.MessageInfo;
import com.garvefen.hp.logger.XJKLog;

import java.util.List;


public class SyncMsgsToServerTimerTask extends Thread {

    private static final String TAG = SyncMsgsToServerTimerTask.class.getSimpleName();

    /**
     * Holds the last started thread so startSync can tell whether one is still alive.
     */
    private static SyncMsgsToServerTimerTask task;

    private SyncMsgsToServerTimerTask(String name) {
        setName(name);
    }

    private SyncMsgsToServerTimerTask() {

    }

    public static synchronized void startSync() {
        if (task == null || !task.isAlive()) {
            task = new SyncMsgsToServerTimerTask("thread-sync-msg");
            task.start();
        }
    }

    @Override
    public synchronized void start() {
        if (isAlive()) {
            return;
        }
        super.start();
    }

    @Override
    public void run() {
        XJKLog.i(TAG, "同步消息线程启动");
        while (true) {

            try {
                // A pass that throws, from the query or the HTTP call, is cut short. The loop then
                // waits 30 seconds and starts a full pass again, and an interrupt during that wait
                // is ignored.
                mRun();
            } catch (Exception e) {
                try {
                    Thread.sleep(1000 * 30);
                } catch (InterruptedException e1) {

                }
            }
        }
    }

    private void mRun() throws Exception {

        QueryBuilder qb = QueryBuilder.create(MessageInfoEntity.class);

        List<MessageInfoEntity> infos = DataBaseHelper.getInstance().query(qb);

        XJKLog.i(TAG, "本地失败消息总条数：" + (infos != null ? infos.size() : 0));

        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                MessageInfoEntity entity = infos.get(i);
                XJKLog.i(TAG, "本地失败消息：" + entity.content);

                // Rows without a cid are neither sent nor deleted, so they come back on every
                // pass.
                if (entity.cid == null || "".equals(entity.cid)) {
                    continue;
                }

                Call.Response<Result<MessageInfo>> serverResp =
                        HttpEngine.api().addConsultInfoSycn(entity.uid, entity.cid, entity.content,
                                "0", entity.msgId, entity.type).execute();

                // Only HTTP 200 with a successful body deletes the row. A rejected body waits 10
                // seconds before the next row, and other codes just log, so the row is retried on
                // the next pass.
                if (serverResp.getCode() == 200) {
                    Result<MessageInfo> body = serverResp.body();

                    if (body.isSuccess()) {
                        DataBaseHelper.getInstance().delete(entity);
                        XJKLog.i(TAG, "异步同步聊天记录成功");

                    } else {
                        Thread.sleep(1000 * 10);
                        XJKLog.i(TAG,
                                "异步同步聊天记录失败" + "---msg：" + body.reason + "   code:" + body.code);
                    }

                } else {
                    XJKLog.i(TAG, "异步同步聊天记录" + "---网络异常或服务器异常");
                }

            }
        } else {
            XJKLog.i(TAG, "本地消息失败表没有失败记录");
        }

        Thread.sleep(1000 * 60 * 10);
    }

    public SyncMsgsToServerTimerTask put(int i, String cid) {
        return null;
    }
}
