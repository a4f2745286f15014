/*
 * Routes a MessageContent to the listener callback that matches its concrete type, for four
 * message classes. conver tests the types in a fixed order and calls at most one callback,
 * synchronously. Content of any other type triggers nothing, and so does a null listener. getCid
 * builds on conver with an adapter whose four callbacks each pass that message's cid to a single
 * OnGetCidListener.
 */
package com.garvefen.hp.im.msgentity;

import io.rong.imlib.model.MessageContent;

public class MessageContentConver {
    /**
     * instanceof is false for null, so a null messageContent falls through every branch without
     * error.
     */
    public static void conver(MessageContent messageContent,OnConverListener listener){
        if(messageContent instanceof DefualtMessage){
            if(listener!=null){
                DefualtMessage defualtMessage= (DefualtMessage) messageContent;
                listener.converDefualtMessage(defualtMessage);
            }
        }else if(messageContent instanceof DefualtEndMessage){
            if(listener!=null){
                DefualtEndMessage defualtEndMessage= (DefualtEndMessage) messageContent;
                listener.converDefualtEndMessage(defualtEndMessage);
            }
        }else if(messageContent instanceof ExceptionEndMessage){
            if(listener!=null){
                ExceptionEndMessage exceptionEndMessage= (ExceptionEndMessage) messageContent;
                listener.converExceptionEndMessage(exceptionEndMessage);
            }
        }else if (messageContent instanceof UpdateAttaMessage){
            if (listener!=null){
                UpdateAttaMessage updateAttaMessage = (UpdateAttaMessage) messageContent;
                listener.converUpdateAttaMessage(updateAttaMessage);
            }
        }
    }

    /**
     * All four methods are abstract, so each subclass must handle every recognised message type.
     */
    public abstract static class OnConverListener{
        public abstract void converDefualtMessage(DefualtMessage defualtMessage);
        public abstract void converDefualtEndMessage(DefualtEndMessage defualtEndMessage);
        public abstract void converExceptionEndMessage(ExceptionEndMessage exceptionEndMessage);
        public abstract void converUpdateAttaMessage(UpdateAttaMessage updateAttaMessage);
    }

    /**
     * Receives the cid of a recognised message and is not called at all for other content.
     */
    public interface OnGetCidListener{
        void get(String cid);
    }
    /**
     * The callback runs before getCid returns, because conver calls the adapter directly. The cid
     * passed is null if that message's cid was never set.
     */
    public static void getCid(MessageContent messageContent,OnGetCidListener onGetCidListener){
        MessageContentConver.conver(messageContent, new MessageContentConver.OnConverListener() {
            @Override
            public void converDefualtMessage(DefualtMessage defualtMessage) {
                if(onGetCidListener!=null){
                    onGetCidListener.get(defualtMessage.getCid());
                }
            }

            @Override
            public void converDefualtEndMessage(DefualtEndMessage defualtEndMessage) {
                if(onGetCidListener!=null){
                    onGetCidListener.get(defualtEndMessage.getCid());
                }
            }

            @Override
            public void converExceptionEndMessage(ExceptionEndMessage exceptionEndMessage) {
                if(onGetCidListener!=null){
                    onGetCidListener.get(exceptionEndMessage.getCid());
                }
            }

            @Override
            public void converUpdateAttaMessage(UpdateAttaMessage updateAttaMessage) {
                if(onGetCidListener!=null){
                    onGetCidListener.get(updateAttaMessage.getCid());
                }
            }

        });
    }
}
