// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.imlib.model;

/**
 * 一条消息：所属会话、本地 ID、方向、发送者、发送状态、时间、类型标识、内容和服务器唯一 ID（UId）。
 */
public class Message {

    private Conversation.ConversationType conversationType;
    private String targetId;
    /**
     * 本机消息记录里的 ID
     */
    private int messageId;
    private MessageDirection messageDirection;
    private String senderUserId;
    private SentStatus sentStatus;
    private long sentTime;
    private long receivedTime;
    /**
     * 内容类型，即内容类 @MessageTag 的 value
     */
    private String objectName;
    private MessageContent content;
    /**
     * 发送成功后由服务器分配的全局唯一 ID
     */
    private String UId;

    public Message() {
    }

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.conversationType = type;
        message.content = content;
        return message;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public String getUId() {
        return UId;
    }

    public void setUId(String UId) {
        this.UId = UId;
    }

    public enum MessageDirection {
        SEND,
        RECEIVE
    }

    /**
     * RongCloud's own SentStatus has more states than these three, such as RECEIVED and READ, and
     * each state there carries a numeric value; this stub has neither.
     */
    public enum SentStatus {
        SENDING,
        FAILED,
        SENT
    }
}
