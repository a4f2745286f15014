// Stand-in for the RongCloud IM SDK: only the members this app calls, written from its callers.
package io.rong.imlib.model;

/**
 * 一个会话：会话类型加对方 ID。
 */
public class Conversation {

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;

    public static Conversation obtain(ConversationType type, String targetId, String title) {
        Conversation conversation = new Conversation();
        conversation.conversationType = type;
        conversation.targetId = targetId;
        conversation.conversationTitle = title;
        return conversation;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public enum ConversationType {
        /**
         * 单聊：targetId 是对方的用户 ID
         */
        PRIVATE
    }
}
