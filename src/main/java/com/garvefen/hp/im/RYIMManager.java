package com.garvefen.hp.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.event.ConsultNewMessageEvent;
import com.garvefen.hp.im.listener.BusListener;
import com.garvefen.hp.im.listener.ConnectionListener;
import com.garvefen.hp.im.listener.InsertMsgCallback;
import com.garvefen.hp.im.listener.MsgResponseListener;
import com.garvefen.hp.im.msgentity.DefualtEndMessage;
import com.garvefen.hp.im.msgentity.DefualtMessage;
import com.garvefen.hp.im.msgentity.ExceptionEndMessage;
import com.garvefen.hp.im.msgentity.MessageContentConver;
import com.garvefen.hp.im.msgentity.UpdateAttaMessage;
import com.garvefen.hp.im.msgentity.UserCloseMessage;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.CacheUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.greenrobot.eventbus.EventBus;

/**
 * 融云即时通讯管理（单例）：登录/退出、咨询消息的收发、本地消息记录，以及"哪些咨询有未读新消息"。
 * <ul>
 * <li>每个咨询（cid）的消息内容里都带着 cid；收到不属于当前打开咨询的消息时，该咨询记为有新消息，
 * 列表存入 SharedUtils（CacheUtils.saveUnreadMessage），并发出 ConsultNewMessageEvent（有新消息的咨询数）。</li>
 * <li>收到的消息在主线程交给 registerListener 注册的 BusListener。</li>
 * </ul>
 */
public class RYIMManager {

    private static final String TAG = "RYIMManager";

    /**
     * 融云应用 key（本副本中已替换为占位文本）
     */
    private static final String APP_KEY = "YOUR_RONG_APP_KEY";

    private static volatile RYIMManager manager;

    /**
     * 消息方向：IN 收到的，OUT 发出的
     */
    public enum MsgDirection {
        IN, OUT
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DBManager dBmanager = new DBManager();
    private final ConversationManager conversationManager = new ConversationManager();

    private volatile BusListener busListener;
    private volatile String currentConsultId;
    private boolean clientInitialized;

    /**
     * 有新消息的咨询 id：全部、进行中的、已结束的
     */
    private final ArrayList<String> newMessageConsults;
    private final ArrayList<String> newNormalMessageConsults;
    private final ArrayList<String> newCloseMessageConsults;

    public static RYIMManager getManager() {
        if (manager == null) {
            synchronized (RYIMManager.class) {
                if (manager == null) {
                    manager = new RYIMManager();
                }
            }
        }
        return manager;
    }

    private RYIMManager() {
        // 上次保存的未读列表
        newMessageConsults = readList(SharedUtils.CONSULE_UNREAD_MESSAGE);
        newNormalMessageConsults = readList(SharedUtils.CONSULE_UNREAD_NORMAL_MESSAGE);
        newCloseMessageConsults = readList(SharedUtils.CONSULE_UNREAD_CLOSE_MESSAGE);
    }

    private static ArrayList<String> readList(String key) {
        String json = SharedUtils.getString(key);
        if (!TextUtils.isEmpty(json)) {
            try {
                ArrayList<String> list = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (list != null) {
                    return list;
                }
            } catch (JsonParseException e) {
                XJKLog.e(TAG, "unread list unreadable: " + key);
            }
        }
        return new ArrayList<>();
    }

    /**
     * 登录融云。调用即开始连接（不必订阅）；返回的 Observable 缓存结果：成功发出 IM 用户 id 后完成，失败发出错误。
     * 已连接时直接成功。
     *
     * @param userId 用户 id
     * @param token  登录时服务器下发的融云 token（存于 SharedUtils "pwd256"）
     */
    public Observable<String> init(final String userId, final String token) {
        Observable<String> observable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                initClient();
                if (isConnected()) {
                    String current = RongIMClient.getInstance().getCurrentUserId();
                    emitter.onNext(current != null ? current : userId);
                    emitter.onComplete();
                    return;
                }
                RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                    @Override
                    public void onTokenIncorrect() {
                        emitter.onError(new IllegalStateException("RongIM token incorrect, user " + userId));
                    }

                    @Override
                    public void onSuccess(String imUserId) {
                        XJKLog.i(TAG, "融云连接成功:" + imUserId);
                        emitter.onNext(imUserId);
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        emitter.onError(imError(errorCode));
                    }
                });
            }
        }).cache();
        observable.subscribe(new Consumer<String>() {
            @Override
            public void accept(String imUserId) {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                XJKLog.e(TAG, "融云连接失败:" + throwable.getMessage());
            }
        });
        return observable;
    }

    private synchronized void initClient() {
        if (clientInitialized) {
            return;
        }
        RongIMClient.init(XJKApplication.getInstance(), APP_KEY);
        RongIMClient.registerMessageType(DefualtMessage.class);
        RongIMClient.registerMessageType(DefualtEndMessage.class);
        RongIMClient.registerMessageType(ExceptionEndMessage.class);
        RongIMClient.registerMessageType(UpdateAttaMessage.class);
        RongIMClient.registerMessageType(UserCloseMessage.class);
        RongIMClient.setConnectionStatusListener(new ConnectionListener());
        RongIMClient.setOnReceiveMessageListener(new MsgResponseListener() {
            @Override
            public void doSomething(Message message) {
                onMessageReceived(message);
            }
        });
        clientInitialized = true;
    }

    /**
     * 退出融云登录
     */
    public void loginOut() {
        RongIMClient.getInstance().logout();
        currentConsultId = null;
    }

    public boolean isConnected() {
        return RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    /**
     * 设置收到消息的分发对象；null 取消
     */
    public void registerListener(BusListener listener) {
        busListener = listener;
    }

    /**
     * 当前打开的咨询；它的新消息不计为未读。null 表示没有打开的咨询。
     */
    public void setCurrentConsultId(String consultId) {
        currentConsultId = consultId;
    }

    /**
     * 该咨询的新消息已读
     */
    public void removeConsultId(String consultId) {
        synchronized (this) {
            newMessageConsults.remove(consultId);
            newNormalMessageConsults.remove(consultId);
            newCloseMessageConsults.remove(consultId);
        }
        unreadChanged();
    }

    /**
     * 清除全部未读（退出登录时）
     */
    public void delAllNewMessage() {
        synchronized (this) {
            newMessageConsults.clear();
            newNormalMessageConsults.clear();
            newCloseMessageConsults.clear();
        }
        unreadChanged();
    }

    public synchronized ArrayList<String> getNewMessageConsults() {
        return new ArrayList<>(newMessageConsults);
    }

    public synchronized ArrayList<String> getNewNomalMessageConsults() {
        return new ArrayList<>(newNormalMessageConsults);
    }

    public synchronized ArrayList<String> getNewCloseMessageConsults() {
        return new ArrayList<>(newCloseMessageConsults);
    }

    public DBManager getdBmanager() {
        return dBmanager;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    /**
     * 发送一条消息给 receId，内容为 objectName 对应的消息类型，携带咨询 cid 和 info。
     * 成功时发出已发送的 Message（带服务器 UId）后完成。
     */
    public Observable<Message> sendTextMsg(String objectName, String cid, String receId, String info) {
        return send(objectName, cid, receId, info, false);
    }

    /**
     * 穿透消息：照常发给对方，但不留在本机消息记录里
     */
    public Observable<Message> sendThroughMsg(String objectName, String cid, String receId, String info) {
        return send(objectName, cid, receId, info, true);
    }

    private Observable<Message> send(final String objectName, final String cid, final String receId,
                                     final String info, final boolean through) {
        return Observable.create(new ObservableOnSubscribe<Message>() {
            @Override
            public void subscribe(final ObservableEmitter<Message> emitter) {
                MessageContent content = buildContent(objectName, cid, info, cid + System.currentTimeMillis());
                if (content == null || TextUtils.isEmpty(receId)) {
                    emitter.onError(new IllegalArgumentException("cannot send " + objectName + " to " + receId));
                    return;
                }
                Message message = Message.obtain(receId, Conversation.ConversationType.PRIVATE, content);
                RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message attached) {
                    }

                    @Override
                    public void onSuccess(final Message sent) {
                        conversationManager.remember(cid, receId);
                        if (!through) {
                            emitter.onNext(sent);
                            emitter.onComplete();
                            return;
                        }
                        RongIMClient.getInstance().deleteMessages(new int[]{sent.getMessageId()},
                                new RongIMClient.ResultCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean deleted) {
                                        emitter.onNext(sent);
                                        emitter.onComplete();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        // 已发出，只是本机记录没删掉
                                        XJKLog.e(TAG, "穿透消息本地记录删除失败:" + errorCode.getMessage());
                                        emitter.onNext(sent);
                                        emitter.onComplete();
                                    }
                                });
                    }

                    @Override
                    public void onError(Message failed, RongIMClient.ErrorCode errorCode) {
                        emitter.onError(imError(errorCode));
                    }
                });
            }
        });
    }

    /**
     * 撤回消息：从本机消息记录删除。成功发出该消息后完成。
     */
    public Observable<Message> recallMessage(final Message message) {
        return Observable.create(new ObservableOnSubscribe<Message>() {
            @Override
            public void subscribe(final ObservableEmitter<Message> emitter) {
                RongIMClient.getInstance().deleteMessages(new int[]{message.getMessageId()},
                        new RongIMClient.ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean deleted) {
                                emitter.onNext(message);
                                emitter.onComplete();
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                emitter.onError(imError(errorCode));
                            }
                        });
            }
        });
    }

    /**
     * 收到消息（融云回调线程）
     */
    private void onMessageReceived(final Message message) {
        String cid = cidOf(message.getContent());
        if (!TextUtils.isEmpty(cid)) {
            conversationManager.remember(cid, message.getTargetId());
            if (!cid.equals(currentConsultId)) {
                boolean closed = isCloseType(message.getObjectName());
                synchronized (this) {
                    addOnce(newMessageConsults, cid);
                    if (closed) {
                        newNormalMessageConsults.remove(cid);
                        addOnce(newCloseMessageConsults, cid);
                    } else {
                        addOnce(newNormalMessageConsults, cid);
                    }
                }
                unreadChanged();
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusListener listener = busListener;
                if (listener != null) {
                    listener.getMessageListener().newMessage(message);
                }
            }
        });
    }

    private static void addOnce(List<String> list, String cid) {
        if (!list.contains(cid)) {
            list.add(cid);
        }
    }

    private void unreadChanged() {
        CacheUtils.saveUnreadMessage();
        int count;
        synchronized (this) {
            count = newMessageConsults.size();
        }
        EventBus.getDefault().post(new ConsultNewMessageEvent(count));
    }

    /**
     * 结束类消息：咨询被结束或关闭
     */
    private static boolean isCloseType(String objectName) {
        return Constant.SUPPORT_DEFUALT_END_TXT.equals(objectName)
                || Constant.SUPPORT_EXCEPTION_END_TXT.equals(objectName)
                || Constant.SUPPORT_USER_CLOSE.equals(objectName);
    }

    /**
     * 按消息类型构造内容；未知类型返回 null
     */
    private static MessageContent buildContent(String objectName, String cid, String msg, String msgId) {
        if (Constant.SUPPORT_MSG_TXT.equals(objectName)) {
            return new DefualtMessage(cid, msg, msgId, "");
        } else if (Constant.SUPPORT_DEFUALT_END_TXT.equals(objectName)) {
            return new DefualtEndMessage(cid, msg, msgId, "");
        } else if (Constant.SUPPORT_EXCEPTION_END_TXT.equals(objectName)) {
            return new ExceptionEndMessage(cid, msg, msgId, "");
        } else if (Constant.SUPPORT_UPDATE_ATTA_TXT.equals(objectName)) {
            return new UpdateAttaMessage(cid, msg);
        } else if (Constant.SUPPORT_USER_CLOSE.equals(objectName)) {
            return new UserCloseMessage(cid, msg, msgId, "");
        }
        return null;
    }

    /**
     * 消息内容里的咨询 id；无法识别的内容为 null
     */
    private static String cidOf(MessageContent content) {
        if (content instanceof UserCloseMessage) {
            return ((UserCloseMessage) content).getCid();
        }
        final String[] cid = new String[1];
        MessageContentConver.getCid(content, new MessageContentConver.OnGetCidListener() {
            @Override
            public void get(String id) {
                cid[0] = id;
            }
        });
        return cid[0];
    }

    private static Exception imError(RongIMClient.ErrorCode errorCode) {
        return new Exception("RongIM error " + errorCode.getValue() + ": " + errorCode.getMessage());
    }

    /**
     * 会话管理：记录每个咨询涉及的会话对象（对方用户 id 或插入记录时给出的 targetId）
     */
    public class ConversationManager {

        private final Map<String, Set<String>> targetsByCid = new HashMap<>();

        /**
         * 咨询 id 对应的单聊会话（targetId 即该 id）
         */
        public Observable<Conversation> getConverIdByTargetUserId(String id) {
            return Observable.just(Conversation.obtain(Conversation.ConversationType.PRIVATE, id, null));
        }

        synchronized void remember(String cid, String targetId) {
            if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(targetId)) {
                return;
            }
            Set<String> targets = targetsByCid.get(cid);
            if (targets == null) {
                targets = new LinkedHashSet<>();
                targetsByCid.put(cid, targets);
            }
            targets.add(targetId);
        }

        synchronized Set<String> targetsOf(String cid) {
            Set<String> targets = targetsByCid.get(cid);
            return targets == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(targets);
        }
    }

    /**
     * 本机消息记录
     */
    public class DBManager {

        /**
         * 构造一条不存储的消息对象（本地待发消息或占位显示用）
         *
         * @param uid      消息唯一 id，同时作为内容的 messageId
         * @param targetId 会话对象
         */
        public Message getMessageByContent(MsgDirection direction, String uid, String objectName, String cid,
                                           String targetId, String senderUserId, String content, long sentTime) {
            Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE,
                    buildContent(objectName, cid, content, uid));
            message.setUId(uid);
            message.setObjectName(objectName);
            message.setMessageDirection(direction == MsgDirection.OUT
                    ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
            message.setSenderUserId(senderUserId);
            message.setSentStatus(Message.SentStatus.SENT);
            message.setSentTime(sentTime);
            return message;
        }

        /**
         * 把一条（服务器上的历史）消息写入本机记录；同一会话里已有相同 uid 的消息时不重复写入，直接回调成功。
         * 结果通过 callback.status 返回。
         */
        public void insertMessage(final MsgDirection direction, final String uid, final String objectName,
                                  final String cid, final String targetId, final String senderUserId,
                                  final String content, final long sentTime, final InsertMsgCallback callback) {
            final MessageContent messageContent = buildContent(objectName, cid, content, uid);
            if (messageContent == null || TextUtils.isEmpty(targetId)) {
                callback.status(false, null, new IllegalArgumentException("cannot insert " + objectName));
                return;
            }
            RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, targetId, 0,
                    Integer.MAX_VALUE, new RongIMClient.ResultCallback<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            if (messages != null && uid != null) {
                                for (Message existing : messages) {
                                    if (uid.equals(existing.getUId())) {
                                        callback.status(true, existing, null);
                                        return;
                                    }
                                }
                            }
                            insert(direction, uid, cid, targetId, senderUserId, messageContent, sentTime, callback);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            insert(direction, uid, cid, targetId, senderUserId, messageContent, sentTime, callback);
                        }
                    });
        }

        private void insert(MsgDirection direction, final String uid, final String cid, final String targetId,
                            String senderUserId, MessageContent content, long sentTime,
                            final InsertMsgCallback callback) {
            RongIMClient.ResultCallback<Message> resultCallback = new RongIMClient.ResultCallback<Message>() {
                @Override
                public void onSuccess(Message message) {
                    message.setUId(uid);
                    conversationManager.remember(cid, targetId);
                    callback.status(true, message, null);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    callback.status(false, null, imError(errorCode));
                }
            };
            if (direction == MsgDirection.OUT) {
                RongIMClient.getInstance().insertOutgoingMessage(Conversation.ConversationType.PRIVATE, targetId,
                        Message.SentStatus.SENT, content, sentTime, resultCallback);
            } else {
                RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetId,
                        senderUserId, content, sentTime, resultCallback);
            }
        }

        /**
         * 从本机记录删除这条消息
         */
        public void deleteMsg(final Message message) {
            RongIMClient.getInstance().deleteMessages(new int[]{message.getMessageId()},
                    new RongIMClient.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean deleted) {
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            XJKLog.e(TAG, "删除消息失败:" + errorCode.getMessage());
                        }
                    });
        }

        /**
         * 查询某咨询的本机消息：targetId 会话以及该咨询涉及过的其它会话中，内容 cid 为 cid 的消息，
         * 只取早于 startTime 的（0 表示从最新开始），按时间从新到旧最多 count 条。
         */
        public Observable<List<Message>> queryMsgByCid(final String targetId, final String cid,
                                                      final long startTime, final int count) {
            return Observable.create(new ObservableOnSubscribe<List<Message>>() {
                @Override
                public void subscribe(final ObservableEmitter<List<Message>> emitter) {
                    Set<String> targets = conversationManager.targetsOf(cid);
                    targets.add(targetId);
                    final List<Message> result = new ArrayList<>();
                    final Exception[] error = new Exception[1];
                    for (String target : targets) {
                        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, target,
                                startTime, Integer.MAX_VALUE, new RongIMClient.ResultCallback<List<Message>>() {
                                    @Override
                                    public void onSuccess(List<Message> messages) {
                                        for (Message message : messages) {
                                            if (cid != null && cid.equals(cidOf(message.getContent()))) {
                                                result.add(message);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        error[0] = imError(errorCode);
                                    }
                                });
                        if (error[0] != null) {
                            emitter.onError(error[0]);
                            return;
                        }
                    }
                    Collections.sort(result, new Comparator<Message>() {
                        @Override
                        public int compare(Message o1, Message o2) {
                            return Long.compare(o2.getSentTime(), o1.getSentTime());
                        }
                    });
                    emitter.onNext(result.size() > count ? new ArrayList<>(result.subList(0, count)) : result);
                    emitter.onComplete();
                }
            });
        }
    }
}
