// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
// Nothing is sent to a real server: an in-process store plays the IM server and each user's local message records.
package io.rong.imlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * 即时通讯客户端（进程内实现，不连任何服务器）。
 * <ul>
 * <li>connect(token)：没有服务器解析 token，token 本身就是登录的 IM 用户 ID；空 token 为 TOKEN_INCORRECT。</li>
 * <li>sendMessage：消息存入发送者本机记录（方向 SEND），内容按 encode() 的字节交给进程内"服务器"，
 * 等收件人（单聊的 targetId）连接时投递。</li>
 * <li>投递：收件人连接（或已连接）时，用已注册内容类的 byte[] 构造器解出内容，存入收件人本机记录（方向 RECEIVE，
 * 会话 targetId 为发送者），再逐条回调 OnReceiveMessageListener。内容类型未注册的消息留在服务器上，注册后下次连接再投递。</li>
 * <li>历史记录、插入、删除都作用于当前用户的本机记录。</li>
 * </ul>
 * 所有回调都在调用者线程上同步执行。数据只在内存里，进程结束即清空。
 */
public class RongIMClient {

    private static final String TAG = "RongIMClient";

    private static final RongIMClient INSTANCE = new RongIMClient();

    private static final Object LOCK = new Object();

    private static Context context;
    private static ConnectionStatusListener connectionStatusListener;
    private static OnReceiveMessageListener onReceiveMessageListener;

    /**
     * objectName -> 内容类的 byte[] 构造器
     */
    private static final Map<String, Constructor<? extends MessageContent>> messageTypes = new HashMap<>();
    /**
     * 需要存入本机记录的 objectName（@MessageTag 的 flag 带 ISPERSISTED 位）
     */
    private static final Set<String> persistedTypes = new HashSet<>();
    /**
     * 服务器上等待投递的消息，按收件人用户 ID
     */
    private static final Map<String, List<Envelope>> undelivered = new HashMap<>();
    /**
     * 每个用户本机的消息记录，按用户 ID
     */
    private static final Map<String, List<Message>> localRecords = new HashMap<>();
    private static int nextMessageId = 1;

    private static String currentUserId;
    private static ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;

    private RongIMClient() {
    }

    /**
     * 初始化。本实现只有一个应用空间，appKey 不参与任何处理。
     */
    public static void init(Context context, String appKey) {
        synchronized (LOCK) {
            RongIMClient.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * 注册自定义消息类型：类上要有 @MessageTag，并有 public X(byte[]) 构造器
     */
    public static void registerMessageType(Class<? extends MessageContent> messageContentClass) {
        MessageTag tag = messageContentClass.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(messageContentClass.getName() + " has no @MessageTag");
        }
        Constructor<? extends MessageContent> constructor;
        try {
            constructor = messageContentClass.getConstructor(byte[].class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(messageContentClass.getName() + " has no (byte[]) constructor", e);
        }
        synchronized (LOCK) {
            messageTypes.put(tag.value(), constructor);
            if ((tag.flag() & MessageTag.ISPERSISTED) != 0) {
                persistedTypes.add(tag.value());
            } else {
                persistedTypes.remove(tag.value());
            }
        }
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        synchronized (LOCK) {
            connectionStatusListener = listener;
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        synchronized (LOCK) {
            onReceiveMessageListener = listener;
        }
    }

    /**
     * 以 token 对应的用户登录。成功后投递服务器上发给该用户的消息。
     */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        // The real SDK's connect returns at once and reports the outcome later. Here every
        // callback, including the status changes and the delivery of waiting messages, has already
        // run before connect returns.
        synchronized (LOCK) {
            if (context == null) {
                if (callback != null) {
                    callback.onError(ErrorCode.RC_CLIENT_NOT_INIT);
                }
                return INSTANCE;
            }
        }
        if (TextUtils.isEmpty(token)) {
            changeStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            if (callback != null) {
                callback.onTokenIncorrect();
            }
            return INSTANCE;
        }
        changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        synchronized (LOCK) {
            currentUserId = token;
        }
        changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        if (callback != null) {
            callback.onSuccess(token);
        }
        deliverPending();
        return INSTANCE;
    }

    /**
     * 退出登录：断开连接，之后发给该用户的消息留在服务器上
     */
    public void logout() {
        synchronized (LOCK) {
            currentUserId = null;
        }
        changeStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        synchronized (LOCK) {
            return status;
        }
    }

    public String getCurrentUserId() {
        synchronized (LOCK) {
            return currentUserId;
        }
    }

    /**
     * 发送消息。message 需有会话类型、targetId 和带 @MessageTag 的内容。
     * 存入本机记录后回调 onAttached，交给服务器后回调 onSuccess（此时已有 UId）。
     * 未连接时不存记录，直接 onError。
     */
    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are ignored, so an offline recipient gets no push notification;
        // the real SDK uses them as the notification text and its extra data.
        MessageContent content = message.getContent();
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        if (tag == null || message.getConversationType() == null || TextUtils.isEmpty(message.getTargetId())) {
            callback.onError(message, ErrorCode.PARAMETER_ERROR);
            return;
        }
        synchronized (LOCK) {
            if (currentUserId == null) {
                message.setSentStatus(Message.SentStatus.FAILED);
            } else {
                message.setObjectName(tag.value());
                message.setMessageDirection(Message.MessageDirection.SEND);
                message.setSenderUserId(currentUserId);
                message.setSentTime(System.currentTimeMillis());
                message.setSentStatus(Message.SentStatus.SENDING);
                message.setMessageId(nextMessageId++);
                List<Message> records = records(currentUserId);
                // 重发同一条消息时不重复存入
                if ((tag.flag() & MessageTag.ISPERSISTED) != 0 && !records.contains(message)) {
                    records.add(message);
                }
            }
        }
        if (message.getSentStatus() == Message.SentStatus.FAILED) {
            callback.onError(message, ErrorCode.RC_NET_CHANNEL_INVALID);
            return;
        }
        callback.onAttached(message);
        byte[] data = content.encode();
        synchronized (LOCK) {
            message.setUId(UUID.randomUUID().toString());
            message.setSentStatus(Message.SentStatus.SENT);
            Envelope envelope = new Envelope(message.getConversationType(), message.getSenderUserId(),
                    message.getObjectName(), data, message.getSentTime(), message.getUId());
            List<Envelope> box = undelivered.get(message.getTargetId());
            if (box == null) {
                box = new ArrayList<>();
                undelivered.put(message.getTargetId(), box);
            }
            box.add(envelope);
        }
        callback.onSuccess(message);
        // 发给自己的消息立即投递
        deliverPending();
    }

    /**
     * 当前用户在某会话中的历史消息，从新到旧。
     *
     * @param dateTime 只取早于此时间（毫秒）的消息；0 表示从最新一条开始
     * @param count    最多条数
     */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, long dateTime, int count,
                                   ResultCallback<List<Message>> callback) {
        List<Message> result = new ArrayList<>();
        synchronized (LOCK) {
            if (currentUserId == null) {
                result = null;
            } else {
                for (Message message : records(currentUserId)) {
                    if (message.getConversationType() == type && TextUtils.equals(message.getTargetId(), targetId)
                            && (dateTime <= 0 || message.getSentTime() < dateTime)) {
                        result.add(message);
                    }
                }
            }
        }
        if (result == null) {
            callback.onError(ErrorCode.RC_NET_CHANNEL_INVALID);
            return;
        }
        Collections.sort(result, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                return Long.compare(o2.getSentTime(), o1.getSentTime());
            }
        });
        callback.onSuccess(result.size() > count ? new ArrayList<>(result.subList(0, count)) : result);
    }

    /**
     * 向当前用户本机记录插入一条发出的消息，不经过服务器
     */
    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, long sentTime, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(sentStatus);
        message.setSentTime(sentTime);
        insertLocal(message, true, callback);
    }

    /**
     * 向当前用户本机记录插入一条收到的消息，不经过服务器
     */
    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      MessageContent content, long sentTime, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setSenderUserId(senderUserId);
        message.setSentStatus(Message.SentStatus.SENT);
        message.setSentTime(sentTime);
        message.setReceivedTime(System.currentTimeMillis());
        insertLocal(message, false, callback);
    }

    /**
     * 从当前用户本机记录删除这些 ID 的消息
     */
    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        boolean connected;
        synchronized (LOCK) {
            connected = currentUserId != null;
            if (connected) {
                Set<Integer> ids = new HashSet<>();
                for (int id : messageIds) {
                    ids.add(id);
                }
                Iterator<Message> iterator = records(currentUserId).iterator();
                while (iterator.hasNext()) {
                    if (ids.contains(iterator.next().getMessageId())) {
                        iterator.remove();
                    }
                }
            }
        }
        if (connected) {
            callback.onSuccess(true);
        } else {
            callback.onError(ErrorCode.RC_NET_CHANNEL_INVALID);
        }
    }

    private static void insertLocal(Message message, boolean outgoing, ResultCallback<Message> callback) {
        MessageContent content = message.getContent();
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        if (tag == null || message.getConversationType() == null || TextUtils.isEmpty(message.getTargetId())) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        boolean connected;
        synchronized (LOCK) {
            connected = currentUserId != null;
            if (connected) {
                message.setObjectName(tag.value());
                if (outgoing) {
                    message.setSenderUserId(currentUserId);
                }
                message.setMessageId(nextMessageId++);
                records(currentUserId).add(message);
            }
        }
        if (connected) {
            callback.onSuccess(message);
        } else {
            callback.onError(ErrorCode.RC_NET_CHANNEL_INVALID);
        }
    }

    /**
     * 把服务器上发给当前用户、内容类型已注册的消息存入本机记录并回调接收监听
     */
    private static void deliverPending() {
        List<Message> received = new ArrayList<>();
        OnReceiveMessageListener listener;
        synchronized (LOCK) {
            listener = onReceiveMessageListener;
            List<Envelope> box = currentUserId == null ? null : undelivered.get(currentUserId);
            if (box == null) {
                return;
            }
            Iterator<Envelope> iterator = box.iterator();
            while (iterator.hasNext()) {
                Envelope envelope = iterator.next();
                Constructor<? extends MessageContent> constructor = messageTypes.get(envelope.objectName);
                // The real SDK hands over unregistered types as an unknown-message placeholder,
                // while this skips the envelope and keeps it for a later pass. An envelope whose
                // constructor throws below also stays, and it is retried on every delivery pass.
                if (constructor == null) {
                    continue;
                }
                MessageContent content;
                try {
                    content = constructor.newInstance((Object) envelope.data);
                } catch (Exception e) {
                    Log.e(TAG, "cannot decode " + envelope.objectName, e);
                    continue;
                }
                iterator.remove();
                Message message = Message.obtain(envelope.senderUserId, envelope.conversationType, content);
                message.setObjectName(envelope.objectName);
                message.setMessageDirection(Message.MessageDirection.RECEIVE);
                message.setSenderUserId(envelope.senderUserId);
                message.setSentStatus(Message.SentStatus.SENT);
                message.setSentTime(envelope.sentTime);
                message.setReceivedTime(System.currentTimeMillis());
                message.setUId(envelope.uid);
                message.setMessageId(nextMessageId++);
                if (persistedTypes.contains(envelope.objectName)) {
                    records(currentUserId).add(message);
                }
                received.add(message);
            }
        }
        if (listener != null) {
            for (int i = 0; i < received.size(); i++) {
                listener.onReceived(received.get(i), received.size() - 1 - i);
            }
        }
    }

    private static void changeStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        ConnectionStatusListener listener;
        synchronized (LOCK) {
            status = newStatus;
            listener = connectionStatusListener;
        }
        if (listener != null) {
            listener.onChanged(newStatus);
        }
    }

    private static List<Message> records(String userId) {
        List<Message> list = localRecords.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            localRecords.put(userId, list);
        }
        return list;
    }

    /**
     * 服务器上的一条待投递消息：内容只以 encode() 的字节保存
     */
    private static final class Envelope {
        final Conversation.ConversationType conversationType;
        final String senderUserId;
        final String objectName;
        final byte[] data;
        final long sentTime;
        final String uid;

        Envelope(Conversation.ConversationType conversationType, String senderUserId, String objectName, byte[] data,
                 long sentTime, String uid) {
            this.conversationType = conversationType;
            this.senderUserId = senderUserId;
            this.objectName = objectName;
            this.data = data;
            this.sentTime = sentTime;
            this.uid = uid;
        }
    }

    /**
     * 连接状态监听
     */
    public interface ConnectionStatusListener {

        void onChanged(ConnectionStatus connectionStatus);

        /**
         * Only these four states exist and are ever reported. The real enum also has states such
         * as NETWORK_UNAVAILABLE and KICKED_OFFLINE_BY_OTHER_CLIENT, so a listener's branches for
         * them never run against this client.
         */
        enum ConnectionStatus {
            CONNECTED(0, "Connect Success."),
            CONNECTING(1, "Connecting"),
            DISCONNECTED(2, "Disconnected"),
            TOKEN_INCORRECT(4, "Token incorrect.");

            private final int value;
            private final String message;

            ConnectionStatus(int value, String message) {
                this.value = value;
                this.message = message;
            }

            public int getValue() {
                return value;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    /**
     * 收到消息的监听
     */
    public interface OnReceiveMessageListener {
        /**
         * @param left 这一批里还剩多少条未回调
         */
        boolean onReceived(Message message, int left);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        /**
         * token 无效，需要重新获取 token
         */
        public abstract void onTokenIncorrect();
    }

    /**
     * Only the three codes this client raises are defined; the real enum has many more, so code
     * that switches on other real codes will not compile against it.
     */
    public enum ErrorCode {
        /**
         * 没有连接
         */
        RC_NET_CHANNEL_INVALID(30001, "Socket does not exist"),
        /**
         * 未调用 init
         */
        RC_CLIENT_NOT_INIT(33001, "Client is not initialized"),
        PARAMETER_ERROR(33003, "Parameter error");

        private final int code;
        private final String message;

        ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
