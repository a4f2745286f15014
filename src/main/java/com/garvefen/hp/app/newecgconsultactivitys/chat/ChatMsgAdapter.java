/*
 * Binds a consultation chat, held as a list of pairs, to a ListView row layout. Each pair joins a
 * consultation id with either an IM Message or a LocalMessageInfo, whose stored JSON is turned
 * into a Message through MyMessage. getView takes each row through fixed stages: a header when the
 * consultation id changes, a side chosen from the message direction and sender id, content chosen
 * by the message's object name, a timestamp, and a bubble colour. For local entries, the row also
 * drives sending through the presenter and swaps in the server's pair with replaceItem on success.
 * setListView must come before addData, which reads the list view, and setPresenter must come
 * before any local row is bound.
 */
package com.garvefen.hp.app.newecgconsultactivitys.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.garvefen.hp.R;
import com.garvefen.hp.SharedUtils;
import com.garvefen.hp.XJKApplication;
import com.garvefen.hp.app.ecg.ECGActivity;
import com.garvefen.hp.app.ecg.TXJ3ECGActivity;
import com.garvefen.hp.app.record.ShowImageActivity;
import com.garvefen.hp.db.DataBaseHelper;
import com.garvefen.hp.http.bean.response.ConsultInfo;
import com.garvefen.hp.http.bean.response.ECGInfo;
import com.garvefen.hp.http.bean.response.LocalMessageInfo;
import com.garvefen.hp.http.bean.response.MyMessage;
import com.garvefen.hp.http.bean.response.NormalMessageInfo;
import com.garvefen.hp.im.msgentity.DefualtEndMessage;
import com.garvefen.hp.im.msgentity.DefualtMessage;
import com.garvefen.hp.im.msgentity.ExceptionEndMessage;
import com.garvefen.hp.im.msgentity.UpdateAttaMessage;
import com.garvefen.hp.im.msgentity.UserCloseMessage;
import com.garvefen.hp.logger.XJKLog;
import com.garvefen.hp.utils.AsyncImageLoader;
import com.garvefen.hp.utils.BitmapUtils;
import com.garvefen.hp.utils.DateUtils;
import com.garvefen.hp.utils.JsonUtils;
import com.garvefen.hp.utils.StringUtils;
import com.garvefen.hp.utils.ToastUtils;
import com.garvefen.hp.view.ChatPaoTextView;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图文咨询聊天消息适配器
 */
public class ChatMsgAdapter extends BaseAdapter {


    /**
     * Views inside the shared popup's content. showPop looks these up again on every call and
     * rebinds their click listeners, so they always point at the latest long-pressed message.
     */
    private TextView mTvDelete;
    private TextView mTvCopy;
    private TextView mTvRecall;
    private View mViewLine1;
    private View mViewLine2;
    /**
     * One popup for the whole adapter. showPop creates it on first use together with contentView,
     * the layout inflated into it, and reuses both for every long press after that.
     */
    private PopupWindow popupWindow;
    private View contentView;
    private Context context;
    private AsyncImageLoader imageLoader;
    private DateUtils mDateUtils = new DateUtils();
    private ListView mListView;
    /**
     * The caller's list, kept by reference and changed in place: inserts, removals and
     * replacements here are seen by the caller. first is a consultation id; second is a Message,
     * and any other value is cast to LocalMessageInfo wherever it is read.
     */
    private ArrayList<Pair<String, Object>> mMessages;
    private ConsultChatPresenter mPresenter;
    /**
     * Full-size image addresses for every app:msg entry of type img, in list order. notifyImgs
     * rebuilds it after each data change, and the image click handler sends it to
     * ShowImageActivity together with the index of the tapped image.
     */
    private ArrayList<String> imgs = new ArrayList<>();
    /**
     * Written in getView with the consultation id of the row now showing a header. It is read only
     * by the lookup that follows it in the same bind.
     */
    private String mLastConsultId = "";
    /**
     * Searched by counselId when a header is drawn. When it is null or has no match, the header's
     * date and status text keep whatever the recycled row showed before.
     */
    private ArrayList<ConsultInfo> mCurrentConsultinfos;
    /**
     * Chooses the text of the pull-to-refresh notice that row 0 shows. setNewData and
     * insertAllToFirst set it.
     */
    private boolean isTop;
    private ConsultInfo mConsultInfo;
    private String pPhoto;
    private String dPhoto;
    /**
     * Maps a sender user id to the member label shown beside that sender's rows. setMemberMap only
     * adds or overwrites entries; it never removes them.
     */
    private HashMap<String, String> mMemberMap = new HashMap<>();

    /**
     * Keeps messages by reference rather than copying it, so the caller's list and this adapter's
     * data are the same object for the adapter's whole life.
     */
    public ChatMsgAdapter(Context context, ArrayList<Pair<String, Object>> messages) {
        super();
        this.context = context;
        this.mMessages = messages;
        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "********************" + System.identityHashCode(mMessages));
        imageLoader = new AsyncImageLoader(context);
    }

    /**
     * 更新头像
     */
    public void setPhoto(String dPhoto, String pPhoto) {
        // Stores the avatar URLs. New holders read them in their constructor and recycled rows
        // read them again when rebound.
        this.pPhoto = pPhoto;
        this.dPhoto = dPhoto;
        // Rebinding the visible rows lets rows that come back as recycled views reload both
        // avatars with the new URLs.
        notifyDataSetChanged();
    }

    /**
     * The presenter receives every send, upload, delete and recall request made from rows and
     * menus. It must be set before a local entry is bound or a menu item is tapped.
     */
    public void setPresenter(ConsultChatPresenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Stored by reference and read on every header bind, so later changes to that list show up at
     * the next refresh.
     */
    public void setCurrentConsultinfos(ArrayList<ConsultInfo> mConsultinfos) {
        this.mCurrentConsultinfos = mConsultinfos;
    }

    /**
     * 设置新的数据
     *
     * @param isTop    //是否到聊天消息的顶部
     */
    public void setNewData(ArrayList<Pair<String, Object>> messages, boolean isTop) {
        // The list is cleared and refilled in place, so the object given to the constructor stays
        // the adapter's data. A null argument leaves the chat empty.
        mMessages.clear();
        if (messages == null) {
            messages = new ArrayList<>();
        }
        this.isTop = isTop;
        mMessages.addAll(messages);
        // imgs is rebuilt before the refresh so that image rows bound next resolve their viewer
        // index against the new data.
        notifyImgs();
        notifyDataSetChanged();
    }

    /**
     * 添加到集合尾部
     */
    public void addData(ArrayList<Pair<String, Object>> messages) {
        // A null or empty batch returns early, without rebuilding imgs and without a refresh.
        if (messages == null || messages.size() == 0) {
            return;
        }
        mMessages.addAll(messages);
        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "******************** addData" + System.identityHashCode(mMessages));
        notifyImgs();
        // These log lines call mListView, so setListView must have been called before any append.
        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "************************* 调用刷新前 listView isShown = " + mListView.isShown() + "" + mListView.isEnabled() + "" + mListView.isClickable());
        notifyDataSetChanged();
        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "************************* 调用刷新后 listView isShown = " + mListView.isShown() + "" + mListView.isEnabled() + "" + mListView.isClickable());

    }

    /**
     * Removes only the first Message entry whose UID equals the argument's. Local entries are
     * skipped. The argument's UID must not be null, since equals is called on it.
     */
    public void recallMessage(Message recallMessage) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).second instanceof Message) {
                Message message = (Message) mMessages.get(i).second;
                if (recallMessage.getUId().equals(message.getUId())) {
                    //同一个UID 移除掉
                    mMessages.remove(i);
                    //一条一条的处理，不然当删除条目时候角标越界也会有问题
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void deleteOneMessage(Message deleteMessage) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).second instanceof Message) {
                Message message = (Message) mMessages.get(i).second;
                // Two messages match when they share a non-null UID, or when both UIDs are null
                // and their message ids are equal. For example, UID null on both sides with equal
                // ids is removed, while UID "a" against a null UID never matches.
                boolean isSameUid = (message.getUId() != null && message.getUId().equals(deleteMessage.getUId())) || (message.getUId() == null && deleteMessage.getUId() == null && (message.getMessageId() == deleteMessage.getMessageId()));
                if (isSameUid) {
                    //同一个UID 移除掉
                    mMessages.remove(i);
                    //一条一条的处理，不然当删除条目时候角标越界也会有问题
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setListView(ListView mListView) {
        this.mListView = mListView;
    }

    /**
     * 插入到开头
     *
     * @param isTop    是否消息到头部
     */
    public void insertAllToFirst(ArrayList<Pair<String, Object>> messages, boolean isTop) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        mMessages.addAll(0, messages);
        this.isTop = isTop;
        notifyImgs();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    /**
     * Returns null only when the list is empty. Otherwise position must be within the list.
     */
    @Override
    public Object getItem(int position) {
        return mMessages != null && mMessages.size() > 0 ? mMessages.get(position) : null;
    }

    /**
     * The position doubles as the id, so ids move when entries are inserted before a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled, so every branch below that shows a view must also hide or reset the views
     * other branches show; otherwise content from the previous message bound into this row stays
     * visible.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "*************************getView");
        // holder stays null only for a recycled view. A newly inflated row gets its holder, and
        // its avatars, from the Holder constructor.
        Holder holder = null;
        View view;
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_chat_msg, null);
            holder = new Holder(view);
            view.setTag(holder);
        } else {
            view = convertView;
        }
        // For recycled rows, the avatars are loaded again here so that changes from setPhoto reach
        // rows that already exist. A stored sex of 0 picks the male placeholder; any other value
        // picks the female one.
        if (holder == null) {
            holder = (Holder) view.getTag();
            BitmapUtils.loadXjkPic(dPhoto, context, holder.ivDoctorHeadImg, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
            int selfErrorImg = SharedUtils.getInt("key_user_sex", 0) == 0 ? R.mipmap.ic_man : R.mipmap.ic_woman;
            BitmapUtils.loadXjkPic(pPhoto, context, holder.ivSelfHeadImg, selfErrorImg, selfErrorImg, 1, null);
        }

        Message currentMsg;
        if (mMessages.get(position).second instanceof Message) {
            currentMsg = (Message) mMessages.get(position).second;
        } else {
            // Local entries keep the message as MyMessage JSON. It is parsed again on every bind
            // and converted into a Message, so both kinds of entry go through the same steps
            // below.
            currentMsg = MyMessage.getMessage(new Gson().fromJson(((LocalMessageInfo) mMessages.get(position).second).message, MyMessage.class));
        }
        // The self image is shrunk to 0 by 0 on every bind so that a size set for an earlier image
        // message does not carry into this row. Only the image and ECG branches size it again.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.ivSelfMsg.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.width = 0;
        holder.ivSelfMsg.setLayoutParams(layoutParams);
        // The previous row's message, used only for the timestamp gap at the end. It stays null at
        // position 0, where that check stops at position == 0 before reading it.
        Message lastMsg = null;
        if (position > 0) {
            if (mMessages.get((position - 1)).second instanceof Message) {
                lastMsg = (Message) mMessages.get((position - 1)).second;
            } else {
                lastMsg = MyMessage.getMessage(new Gson().fromJson(((LocalMessageInfo) mMessages.get((position - 1)).second).message, MyMessage.class));
            }
        }
        // The header shows only on the first row of each run of equal consultation ids. For ids A,
        // A, B, rows 0 and 2 get a header and row 1 does not.
        if (position > 0 && mMessages.get((position - 1)) != null && mMessages.get((position - 1)).first.equals(mMessages.get(position).first)) {
            holder.mRlNoticeHead.setVisibility(View.GONE);
        } else {
            //加载完成后
            if (position == 0) {
                holder.mTvRefreshNotice.setVisibility(View.VISIBLE);
                if (isTop) {
                    holder.mTvRefreshNotice.setText(R.string.have_no_more_his_message);
                } else {
                    holder.mTvRefreshNotice.setText(R.string.pull_down_can_check_more_his_message);
                }
            } else {
                holder.mTvRefreshNotice.setVisibility(View.GONE);
            }
            mLastConsultId = mMessages.get(position).first;
            holder.mRlNoticeHead.setVisibility(View.VISIBLE);
            ConsultInfo consultInfo = null;
            if (mCurrentConsultinfos != null) {
                // Linear search by counselId; the first consultation with this row's id wins.
                for (int i = 0; i < mCurrentConsultinfos.size(); i++) {
                    if (mCurrentConsultinfos.get(i).counselId.equals(mLastConsultId)) {
                        consultInfo = mCurrentConsultinfos.get(i);
                        break;
                    }
                }
            }
            if (consultInfo != null) {
                holder.mTvNoticeDate.setText(consultInfo.counselTime);
                int status = consultInfo.status;
                // Statuses 1, 2, 3 and 9 count as finished. Status 1 shows have_close when
                // close_reason is 3 or 5 and have_not_evaluate otherwise; 3 shows have_complaints;
                // 2 and 9 show have_close. Any other status shows consulting. For example, status
                // 1 with close_reason 4 shows have_not_evaluate.
                boolean isFinished = (status >= 1 && status <= 3) || status == 9;
                if (isFinished) {
                    if (status == 1) {
                        if (consultInfo.close_reason == 3 || consultInfo.close_reason == 5 ) {
                            //已经关闭
                            holder.mTvConsultStatus.setText(R.string.have_close);
                        } else {
                            holder.mTvConsultStatus.setText(R.string.have_not_evaluate);
                        }
                    } else if (status == 3) {
                        //已经投诉
                        holder.mTvConsultStatus.setText(R.string.have_complaints);
                    } else {
                        //已经关闭
                        holder.mTvConsultStatus.setText(R.string.have_close);
                    }
                } else {
                    //正在咨询
                    holder.mTvConsultStatus.setText(R.string.consulting);
                }
            }
        }
        MessageContent msgContent = currentMsg.getContent();
        String msgVersion = currentMsg.getObjectName();
        // Both unsupported notices are hidden first; only the final fallback branch turns one back
        // on.
        holder.tvDoctorDontSupportMsg.setVisibility(View.GONE);
        holder.tvSelfDontSupportMsg.setVisibility(View.GONE);
        String userId = SharedUtils.getString("key_user_id");
        // The stored id is cut at its first underscore when that underscore is past index 0. For
        // example "123_ab" becomes "123", while "_ab" stays unchanged because indexOf returns 0.
        if (userId.indexOf("_") > 0) {
            userId = userId.substring(0, userId.indexOf("_"));
        }
        // A message is on the self side when the IM library marks it as sent from this device, or
        // when the sender id contains the trimmed user id. For example sender "123_x" with user id
        // "123" counts as self.
        boolean isSelfMsg = currentMsg.getMessageDirection() == Message.MessageDirection.SEND || (currentMsg.getSenderUserId() != null && currentMsg.getSenderUserId() != null && currentMsg.getSenderUserId().contains(userId));
        if (isSelfMsg) {
            //...右侧 我的消息
            holder.rlDoctorSuper.setVisibility(View.GONE);
            holder.rlSelfSuper.setVisibility(View.VISIBLE);
            holder.tvSelfMsg.setVisibility(View.VISIBLE);
        } else {
            //左侧医生消息
            holder.rlDoctorSuper.setVisibility(View.VISIBLE);
            holder.tvDoctorMsg.setVisibility(View.VISIBLE);
            holder.rlSelfSuper.setVisibility(View.GONE);
        }
        // Dispatch on the message's object name. Each branch casts the content to the matching
        // message class, so the names and the classes must stay paired.
        if (msgVersion.equals("app:msg")) {
            final DefualtMessage message = (DefualtMessage) msgContent;
            // A null result, meaning content that could not be read, goes to the else branch
            // further down, which hides every bubble and avatar in the row.
            final NormalMessageInfo msgInfo = message.getMessageInfoByData(message);
            if (msgInfo != null) {
                // These are turned back on because an earlier bind of this recycled row, for
                // content that could not be read, may have hidden them.
                holder.tvSelfMsg.setVisibility(View.VISIBLE);
                holder.tvDoctorMsg.setVisibility(View.VISIBLE);
                holder.ivSelfHeadImg.setVisibility(View.VISIBLE);
                holder.ivDoctorHeadImg.setVisibility(View.VISIBLE);
                if (msgInfo.type.equals("text")) {
                    //文字消息
                    if (isSelfMsg) {
                        //我的消息
                        holder.tvSelfMsg.setText(msgInfo.content);
                        holder.tvSelfMsg.setVisibility(View.VISIBLE);
                        holder.tvDoctorMsg.setVisibility(View.GONE);
                        holder.sendImgProgress.setVisibility(View.GONE);
                        holder.sendEcgProgress.setVisibility(View.GONE);
                        holder.ivImgSendFiled.setVisibility(View.GONE);
                        holder.ivEcgSendFiled.setVisibility(View.GONE);
                        // Only local entries get the resend controls. Message rows hide the text
                        // progress bar and failed icon in the else below.
                        if (mMessages.get(position).second instanceof LocalMessageInfo) {
                            //未发送的为本地数据，进行添加再次发送的图标
                            final LocalMessageInfo mLocalMessageInfo = (LocalMessageInfo) mMessages.get(position).second;
                            final Holder finalHolder = holder;
                            // The retry listener marks the entry as sending and shows progress
                            // right away, before the presenter reports onStart. This keeps a
                            // rebind during the request from showing the failed icon again.
                            View.OnClickListener txtFailedClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mLocalMessageInfo.isSending = true;
                                    finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                    //同步消息状态到服务器
                                    mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                        @Override
                                        public void onStart() {
                                            finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                            finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                            finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                            finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                            // On success, the local placeholder, wherever it
                                            // now is, is replaced by the server-backed pair
                                            // from the presenter. Later binds then take the
                                            // Message path and get the long-press menu.
                                            replaceItem(mLocalMessageInfo, messageInfoPair);
                                            notifyDataSetChanged();
                                            mLocalMessageInfo.isSending = false;
                                        }

                                        @Override
                                        public void onSendFailed() {
                                            finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                            finalHolder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                            mLocalMessageInfo.isSending = false;
                                        }
                                    });
                                }
                            };
                            // The failed icon shows only when the entry is neither synced, nor
                            // waiting to send, nor in flight. For example, an entry with
                            // isNeedSend true hides it here and starts sending just below.
                            if (mLocalMessageInfo.isSyncServerSuccess || mLocalMessageInfo.isNeedSend || mLocalMessageInfo.isSending) {
                                holder.ivTxtSendFiled.setVisibility(View.GONE);
                            } else {
                                holder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                holder.ivTxtSendFiled.setOnClickListener(txtFailedClickListener);
                            }
                            // isNeedSend is cleared before the request so that rebinding this row
                            // during the send does not start a second one, and isSending keeps the
                            // failed icon hidden on those rebinds.
                            if (mLocalMessageInfo.isNeedSend) {
                                //如果消息为需要把状态同步到服务器的消息
                                mLocalMessageInfo.isNeedSend = false;
                                mLocalMessageInfo.isSending = true;
                                holder.ivTxtSendFiled.setVisibility(View.GONE);
                                mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                    @Override
                                    public void onStart() {
                                        finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                        finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                        finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                        finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                        replaceItem(mLocalMessageInfo, messageInfoPair);
                                        notifyDataSetChanged();
                                        mLocalMessageInfo.isSending = false;
                                    }

                                    @Override
                                    public void onSendFailed() {
                                        finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                        finalHolder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                        // The retry listener is attached again here because this
                                        // icon was hidden, without a listener, when the automatic
                                        // send started.
                                        finalHolder.ivTxtSendFiled.setOnClickListener(txtFailedClickListener);
                                        mLocalMessageInfo.isSending = false;
                                    }

                                });
                            }
                        } else {
                            holder.ivTxtSendFiled.setVisibility(View.GONE);
                            holder.sendTxtProgress.setVisibility(View.GONE);
                        }
                    } else {
                        // The label shows only when the sender has a map entry. An empty value
                        // shows member_zero, for example {"d1": ""}; a missing key hides the
                        // label.
                        if (mMemberMap != null && mMemberMap.get(currentMsg.getSenderUserId()) != null) {
                            holder.tvMemberNum.setText(TextUtils.isEmpty(mMemberMap.get(currentMsg.getSenderUserId())) ? context.getString(R.string.member_zero) : mMemberMap.get(currentMsg.getSenderUserId()));
                            holder.tvMemberNum.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvMemberNum.setVisibility(View.GONE);
                        }
                        //医生的消息
                        holder.tvDoctorMsg.setText(msgInfo.content);
                        holder.tvSelfMsg.setVisibility(View.GONE);
                        holder.tvDoctorMsg.setVisibility(View.VISIBLE);
                        holder.ivDoctorMsg.setVisibility(View.GONE);
                        holder.ivDoctorEcg.setVisibility(View.GONE);
                    }
                    // A text message shows neither the self image nor the self ECG thumbnail, on
                    // either side.
                    holder.ivSelfMsg.setVisibility(View.GONE);
                    holder.ivSelfEcg.setVisibility(View.GONE);
                } else if (msgInfo.type.equals("img")) {
                    //图片消息
                    if (isSelfMsg) {
                        holder.tvSelfMsg.setVisibility(View.GONE);
                        holder.ivSelfMsg.setVisibility(View.VISIBLE);
                        holder.ivSelfEcg.setVisibility(View.GONE);
                        holder.sendTxtProgress.setVisibility(View.GONE);
                        holder.ivTxtSendFiled.setVisibility(View.GONE);
                        holder.sendEcgProgress.setVisibility(View.GONE);
                        holder.ivEcgSendFiled.setVisibility(View.GONE);
                        // When the message carries thumbnail dimensions, they are used as dp.
                        // Fractions are dropped before conversion, so 120.7 by 90.2 becomes 120dp
                        // by 90dp, which is 240 by 180 px at density 2.
                        if (msgInfo.smallHeight > 0 && msgInfo.smallWidth > 0) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivSelfMsg.getLayoutParams();
                            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) msgInfo.smallHeight, context.getResources().getDisplayMetrics());
                            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) msgInfo.smallWidth, context.getResources().getDisplayMetrics());
                            holder.ivSelfMsg.setLayoutParams(params);
                            XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "image load url = " + msgInfo.small_img_url);
                            holder.tvSelfMsg.setTag(msgInfo.small_img_url);
                            String smallImgUrl = msgInfo.small_img_url;
                            if (!TextUtils.isEmpty(msgInfo.small_img_url)) {
                                XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "*************************loadImg start = " + System.currentTimeMillis() + "smallImgUrl = " + smallImgUrl);
                                BitmapUtils.loadXjkConsultPic(smallImgUrl, parent.getContext(), holder.ivSelfMsg, holder.tvSelfMsg, R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
                            }
                        } else if (msgInfo.small_img_url != null && new File(msgInfo.small_img_url).exists()) {
                            //本地文件存在时加载本地图片
                            XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "*************************loadImg start = " + System.currentTimeMillis());
                            File file = new File(msgInfo.small_img_url);
                            holder.ivSelfMsg.setImageURI(Uri.fromFile(file));
                            XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "*************************loadImg end = " + System.currentTimeMillis());
                        } else {
                            if (!TextUtils.isEmpty(msgInfo.small_img_url)) {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivSelfMsg.getLayoutParams();
                                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
                                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                                holder.ivSelfMsg.setLayoutParams(params);
                                XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "image load url = " + msgInfo.small_img_url);
                                holder.tvSelfMsg.setTag(msgInfo.small_img_url);
                                String smallImgUrl = msgInfo.small_img_url;
                                if (!TextUtils.isEmpty(msgInfo.small_img_url)) {
                                    XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "*************************loadImg start = " + System.currentTimeMillis() + "smallImgUrl = " + smallImgUrl);
                                    BitmapUtils.loadXjkConsultPic(smallImgUrl, parent.getContext(), holder.ivSelfMsg, holder.tvSelfMsg, R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
                                }
                            } else {
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivSelfMsg.getLayoutParams();
                                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
                                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
                                holder.ivSelfMsg.setLayoutParams(params);
                                holder.ivSelfMsg.setImageResource(R.mipmap.img_load_default);
                            }
                        }
                        // Opens the viewer with the whole image list. The tapped image's fileId is
                        // resolved the same way notifyImgs does: an http address as is, an
                        // existing local path as is, otherwise through BitmapUtils.getImgUrl. The
                        // index of the first equal entry becomes the position extra. For list [u1,
                        // u2, u3] with u2 tapped, position is 1. With no match, no position is
                        // sent.
                        holder.ivSelfMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent showImgIntent = new Intent(context, ShowImageActivity.class);
                                showImgIntent.putExtra("image_list", imgs);
                                for (int i = 0; i < imgs.size(); i++) {
                                    String url;
                                    if (msgInfo.params.fileId.startsWith("http")) {
                                        url = msgInfo.params.fileId;
                                    } else {
                                        File imgFile = new File(msgInfo.params.fileId);
                                        if (imgFile.exists()) {
                                            url = msgInfo.params.fileId;
                                        } else {
                                            url = BitmapUtils.getImgUrl(msgInfo.params.fileId);
                                        }
                                    }
                                    if (!TextUtils.isEmpty(url)) {
                                        if (url.equals(imgs.get(i))) {
                                            showImgIntent.putExtra("position", i);
                                            break;
                                        }
                                    }
                                }
                                context.startActivity(showImgIntent);
                            }
                        });
                        // Local image entries: the retry path depends on whether the file upload
                        // had already succeeded.
                        if (mMessages.get(position).second instanceof LocalMessageInfo) {
                            //未发送的为本地数据，进行添加再次发送的图标
                            final LocalMessageInfo mLocalMessageInfo = (LocalMessageInfo) mMessages.get(position).second;
                            holder.tvSelfMsg.setTag(msgInfo.small_img_url);
                            final Holder finalHolder = holder;
                            //图片上传失败点击事件
                            View.OnClickListener imgFiledClickListen = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mLocalMessageInfo.isSending = true;
                                    finalHolder.sendImgProgress.setVisibility(View.VISIBLE);
                                    finalHolder.ivImgSendFiled.setVisibility(View.GONE);
                                    //如果之前已经发送图片到服务器
                                    if (mLocalMessageInfo.isUploadSuccess) {
                                        //同步消息状态到服务器
                                        mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                            @Override
                                            public void onStart() {
                                                finalHolder.sendImgProgress.setVisibility(View.VISIBLE);
                                                finalHolder.ivImgSendFiled.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                                finalHolder.sendImgProgress.setVisibility(View.GONE);
                                                finalHolder.ivImgSendFiled.setVisibility(View.GONE);
                                                replaceItem(mLocalMessageInfo, messageInfoPair);
                                                // imgs is rebuilt after the swap because the
                                                // server's entry can resolve to a different address
                                                // than the local path did.
                                                notifyImgs();
                                                notifyDataSetChanged();
                                                mLocalMessageInfo.isSending = false;
                                            }

                                            @Override
                                            public void onSendFailed() {
                                                finalHolder.sendImgProgress.setVisibility(View.GONE);
                                                finalHolder.ivImgSendFiled.setVisibility(View.VISIBLE);
                                                mLocalMessageInfo.isSending = false;
                                            }
                                        });
                                    } else {
                                        mPresenter.uploadImgByLocalMessageInfo(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                            @Override
                                            public void onStart() {
                                                finalHolder.sendImgProgress.setVisibility(View.VISIBLE);
                                                finalHolder.ivImgSendFiled.setVisibility(View.GONE);

                                            }

                                            @Override
                                            public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                                finalHolder.sendImgProgress.setVisibility(View.GONE);
                                                finalHolder.ivImgSendFiled.setVisibility(View.GONE);
                                                replaceItem(mLocalMessageInfo, messageInfoPair);
                                                notifyImgs();
                                                notifyDataSetChanged();
                                                mLocalMessageInfo.isSending = false;
                                            }

                                            @Override
                                            public void onSendFailed() {
                                                finalHolder.sendImgProgress.setVisibility(View.GONE);
                                                finalHolder.ivImgSendFiled.setVisibility(View.VISIBLE);
                                                ToastUtils.show(XJKApplication.getInstance(), XJKApplication.getInstance().getString(R.string.message_send_failed));
                                                mLocalMessageInfo.isSending = false;
                                            }
                                        });
                                    }
                                }
                            };
                            // Same rule as for text: the failed icon shows only for a local image
                            // that is not synced, not pending and not in flight.
                            if (mLocalMessageInfo.isSyncServerSuccess || mLocalMessageInfo.isNeedSend || mLocalMessageInfo.isSending) {
                                holder.ivImgSendFiled.setVisibility(View.GONE);
                            } else {
                                holder.ivImgSendFiled.setVisibility(View.VISIBLE);
                                holder.ivImgSendFiled.setOnClickListener(imgFiledClickListen);
                            }
                            // A pending image always starts with the upload, not the sync,
                            // whatever isUploadSuccess holds.
                            if (mLocalMessageInfo.isNeedSend) {
                                //如果之前未成功发送到服务器
                                mLocalMessageInfo.isNeedSend = false;
                                mLocalMessageInfo.isSending = true;
                                holder.ivImgSendFiled.setVisibility(View.GONE);
                                //需要重新发送
                                mPresenter.uploadImgByLocalMessageInfo(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                    @Override
                                    public void onStart() {
                                        finalHolder.sendImgProgress.setVisibility(View.VISIBLE);
                                        finalHolder.ivImgSendFiled.setVisibility(View.GONE);
                                        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "------------------图片消息发送开始，更新UI locaMesagInfo path =" + mLocalMessageInfo.localPath);
                                    }

                                    @Override
                                    public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "------------------图片消息发送成功");
                                        finalHolder.sendImgProgress.setVisibility(View.GONE);
                                        finalHolder.ivImgSendFiled.setVisibility(View.GONE);
                                        replaceItem(mLocalMessageInfo, messageInfoPair);
                                        notifyImgs();
                                        notifyDataSetChanged();
                                        mLocalMessageInfo.isSending = false;
                                        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "------------------图片消息发送成功，更新UI localMessageInfo path = " + mLocalMessageInfo.localPath);
                                    }

                                    @Override
                                    public void onSendFailed() {
                                        XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "***************************** isMainThread = " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                                        finalHolder.sendImgProgress.setVisibility(View.GONE);
                                        finalHolder.ivImgSendFiled.setVisibility(View.VISIBLE);
                                        // The retry listener is attached here because the failed
                                        // icon was hidden without one when the automatic upload
                                        // began.
                                        finalHolder.ivImgSendFiled.setOnClickListener(imgFiledClickListen);
                                        mLocalMessageInfo.isSending = false;
                                    }
                                });
                            }
                        } else {
                            holder.ivImgSendFiled.setVisibility(View.GONE);
                            holder.sendImgProgress.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tvDoctorMsg.setVisibility(View.GONE);
                        holder.ivDoctorMsg.setVisibility(View.VISIBLE);
                        holder.ivDoctorEcg.setVisibility(View.GONE);
                        BitmapUtils.loadXjkPic(msgInfo.small_img_url, context, holder.ivDoctorMsg, R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
                    }
                } else if (msgInfo.type.equals("ecg")) {
                    //ECG消息
                    if (isSelfMsg) {
                        //我的ECG信息
                        holder.tvSelfMsg.setVisibility(View.GONE);
                        holder.ivSelfMsg.setVisibility(View.GONE);
                        holder.ivSelfEcg.setVisibility(View.VISIBLE);
                        holder.sendTxtProgress.setVisibility(View.GONE);
                        holder.ivTxtSendFiled.setVisibility(View.GONE);
                        holder.sendImgProgress.setVisibility(View.GONE);
                        holder.ivImgSendFiled.setVisibility(View.GONE);

                        // The ECG thumbnail box is fixed at 97dp high by 280dp wide. With a fileId
                        // the thumbnail loads with the download and failed drawables; without one
                        // the failed drawable is shown directly.
                        if (!TextUtils.isEmpty(msgInfo.params.fileId)) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivSelfMsg.getLayoutParams();
                            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97, context.getResources().getDisplayMetrics());
                            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
                            holder.ivSelfEcg.setLayoutParams(params);
                            XJKLog.d(ChatMsgAdapter.class.getSimpleName(), "image load url = " + msgInfo.small_img_url);
                            holder.tvSelfMsg.setTag(msgInfo.small_img_url);
                            String smallImgUrl = msgInfo.small_img_url;
                            if (!TextUtils.isEmpty(msgInfo.small_img_url)) {
                                BitmapUtils.loadXjkConsultPic(smallImgUrl, parent.getContext(), holder.ivSelfEcg, holder.tvSelfMsg, R.drawable.ecglist_download_bg, R.drawable.ecglist_failed_bg, 0, null);
                            }
                        } else {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivSelfMsg.getLayoutParams();
                            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97, context.getResources().getDisplayMetrics());
                            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, context.getResources().getDisplayMetrics());
                            holder.ivSelfEcg.setLayoutParams(params);
                            holder.ivSelfEcg.setImageResource(R.drawable.ecglist_failed_bg);
                        }
                        // The tap builds an ECGInfo from the message's params and reformats
                        // startTime by parsing it and writing it back in the same yyyyMMddHHmmss
                        // form. File paths, data and image addresses and the end time come from
                        // the first cached row in the local database with the same id, when there
                        // is one.
                        holder.ivSelfEcg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final NormalMessageInfo.Params params = msgInfo.params;
                                ECGInfo item = new ECGInfo();
                                item.id = params.fileId;
                                item.url = params.fileId;
                                item.startTime = DateUtils.format_yyyyMMddHHmmss(DateUtils.parse_yyyyMMddHHmmss(params.startTime).getTime());
                                XJKLog.i("定位ECG时间异常", "定位ECG时间异常5：" + item.startTime);
                                item.dataRemark = params.dataRemark;
                                item.analysis = params.analysis;
                                item.disease = params.disease;
                                item.deviceTypeVer = params.deviceTypeVer;
                                item.hasPay = params.hasPay;
                                item.saveFilePayType = params.saveFilePayType;
                                final QueryBuilder qb = new QueryBuilder(ECGInfo.class).whereEquals("id", params.fileId);
                                List<ECGInfo> list = DataBaseHelper.getInstance().query(qb);
                                if (list != null && list.size() > 0) {
                                    ECGInfo cacheEcg = list.get(0);
                                    item.path = cacheEcg.path;
                                    item.filterPath = cacheEcg.filterPath;
                                    item.dataUrl = cacheEcg.dataUrl;
                                    item.imgUrl = cacheEcg.imgUrl;
                                    item.endTime = cacheEcg.endTime;
                                }
                                Intent intent = new Intent();
                                // Device types "tx3" and "jka" open TXJ3ECGActivity; every other
                                // value, null included, opens ECGActivity. The record travels as
                                // JSON under key_data.
                                if (StringUtils.equals(item.deviceTypeVer, "tx3") || StringUtils.equals(item.deviceTypeVer, "jka")) {
                                    intent.setClass(context, TXJ3ECGActivity.class);
                                } else {
                                    intent.setClass(context, ECGActivity.class);
                                }
                                intent.putExtra("isChatView", true);
                                intent.putExtra("disableConsult", true);
                                intent.putExtra("key_data", JsonUtils.toJson(item));
                                context.startActivity(intent);
                            }
                        });
                        // Local ECG entries never go through an upload step: both the retry and
                        // the automatic send only call msgSyncRy.
                        if (mMessages.get(position).second instanceof LocalMessageInfo) {
                            //未发送的为本地数据，进行添加再次发送的图标
                            final LocalMessageInfo mLocalMessageInfo = (LocalMessageInfo) mMessages.get(position).second;
                            final Holder finalHolder = holder;
                            View.OnClickListener ecgFailedClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mLocalMessageInfo.isSending = true;
                                    finalHolder.sendEcgProgress.setVisibility(View.VISIBLE);
                                    finalHolder.ivEcgSendFiled.setVisibility(View.GONE);
                                    //同步消息状态到服务器
                                    mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                        @Override
                                        public void onStart() {
                                            finalHolder.sendEcgProgress.setVisibility(View.VISIBLE);
                                            finalHolder.ivEcgSendFiled.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                            finalHolder.sendEcgProgress.setVisibility(View.GONE);
                                            finalHolder.ivEcgSendFiled.setVisibility(View.GONE);
                                            replaceItem(mLocalMessageInfo, messageInfoPair);
                                            notifyDataSetChanged();
                                            mLocalMessageInfo.isSending = false;
                                        }

                                        @Override
                                        public void onSendFailed() {
                                            finalHolder.sendEcgProgress.setVisibility(View.GONE);
                                            finalHolder.ivEcgSendFiled.setVisibility(View.VISIBLE);
                                            mLocalMessageInfo.isSending = false;
                                        }
                                    });
                                }
                            };
                            if (mLocalMessageInfo.isSyncServerSuccess || mLocalMessageInfo.isNeedSend || mLocalMessageInfo.isSending) {
                                holder.ivEcgSendFiled.setVisibility(View.GONE);
                            } else {
                                holder.ivEcgSendFiled.setVisibility(View.VISIBLE);
                                holder.ivEcgSendFiled.setOnClickListener(ecgFailedClickListener);
                            }
                            if (mLocalMessageInfo.isNeedSend) {
                                //如果消息为需要把状态同步到服务器的消息
                                mLocalMessageInfo.isNeedSend = false;
                                mLocalMessageInfo.isSending = true;
                                holder.ivEcgSendFiled.setVisibility(View.GONE);
                                mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                    @Override
                                    public void onStart() {
                                        finalHolder.sendEcgProgress.setVisibility(View.VISIBLE);
                                        finalHolder.ivEcgSendFiled.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                        finalHolder.sendEcgProgress.setVisibility(View.GONE);
                                        finalHolder.ivEcgSendFiled.setVisibility(View.GONE);
                                        replaceItem(mLocalMessageInfo, messageInfoPair);
                                        notifyDataSetChanged();
                                        mLocalMessageInfo.isSending = false;
                                    }

                                    @Override
                                    public void onSendFailed() {
                                        finalHolder.sendEcgProgress.setVisibility(View.GONE);
                                        finalHolder.ivEcgSendFiled.setVisibility(View.VISIBLE);
                                        finalHolder.ivEcgSendFiled.setOnClickListener(ecgFailedClickListener);
                                        mLocalMessageInfo.isSending = false;
                                    }

                                });
                            }
                        } else {
                            holder.ivEcgSendFiled.setVisibility(View.GONE);
                            holder.sendEcgProgress.setVisibility(View.GONE);
                        }
                    } else {
                        //医生的ECG信息
                        holder.tvDoctorMsg.setVisibility(View.GONE);
                        holder.ivDoctorMsg.setVisibility(View.GONE);
                        holder.ivDoctorEcg.setVisibility(View.VISIBLE);
                        BitmapUtils.loadXjkPic(msgInfo.small_img_url, context, holder.ivDoctorEcg, R.mipmap.img_load_default, R.mipmap.img_load_default, 0, null);
                    }
                }
                // Long-press menus are wired only for Message entries. Local entries clear all
                // four listeners below so that a recycled row does not keep a menu acting on
                // another message.
                if (mMessages.get(position).second instanceof Message) {
                    String msgUid = currentMsg.getUId();
                    // An empty UID falls back to the content's message id, which is written back
                    // into the Message. This lets deleteOneMessage and recallMessage later match
                    // this entry by UID.
                    final String finalMsgUid = TextUtils.isEmpty(msgUid) ? message.getMessageId() : msgUid;
                    currentMsg.setUId(finalMsgUid);
                    //添加长按此消息删除事件
                    final Holder finalHolder = holder;
                    // Own text within 2 minutes (120000 ms) of its sent time, sent from this
                    // device, gets menu type 0 with recall; anything older gets type 1. For
                    // example, sent 90 s ago gives type 0 and sent 150 s ago gives type 1.
                    holder.tvSelfMsg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            OnPopClickListen o = new OnPopClickListen() {
                                @Override
                                public void onDelete() {
                                    //点击删除事件
                                    mPresenter.deleteMessage(currentMsg, finalMsgUid);
                                }

                                @Override
                                public void onRecall() {
                                    //撤回事件
                                    mPresenter.recallMessage(currentMsg, new ConsultChatPresenter.RecallMessageListen() {
                                        @Override
                                        public void onRecallMessageSuccess(Message recallMessage) {
                                            // The removal uses currentMsg, captured at bind time,
                                            // not the message the callback passes in, so the entry
                                            // is found by the UID set above.
                                            recallMessage(currentMsg);
                                        }
                                    });
                                }

                                @Override
                                public void onCopy() {
                                    //复制事件
                                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    //将文本内容放到系统剪贴板里。
                                    ClipData clipData = ClipData.newPlainText("simple text", finalHolder.tvSelfMsg.getText());
                                    cmb.setPrimaryClip(clipData);
                                    ToastUtils.show(context, "已经复制到剪贴板");
                                }
                            };
                            if ((System.currentTimeMillis() - currentMsg.getSentTime() <= 2 * 60 * 1000) && currentMsg.getMessageDirection() == Message.MessageDirection.SEND) {
                                showPop(finalHolder.tvSelfMsg, 0, o);
                            } else {
                                showPop(finalHolder.tvSelfMsg, 1, o);
                            }
                            // Returning false marks the long press as not consumed, so the view's
                            // normal press handling goes on after the popup opens.
                            return false;
                        }
                    });
                    // Doctor text is never recallable, so it always gets menu type 1: delete and
                    // copy.
                    holder.tvDoctorMsg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            OnPopClickListen o = new OnPopClickListen() {
                                @Override
                                public void onDelete() {
                                    //点击删除事件
                                    mPresenter.deleteMessage(currentMsg, finalMsgUid);
                                }

                                @Override
                                public void onRecall() {
                                    //撤回事件
                                    mPresenter.recallMessage(currentMsg, new ConsultChatPresenter.RecallMessageListen() {
                                        @Override
                                        public void onRecallMessageSuccess(Message recallMessage) {
                                            recallMessage(currentMsg);
                                        }
                                    });
                                }

                                @Override
                                public void onCopy() {
                                    //复制事件
                                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    //将文本内容放到系统剪贴板里。
                                    ClipData clipData = ClipData.newPlainText("simple text", finalHolder.tvDoctorMsg.getText());
                                    cmb.setPrimaryClip(clipData);
                                    ToastUtils.show(context, "已经复制到剪贴板");
                                }
                            };
                            showPop(finalHolder.tvDoctorMsg, 1, o);
                            return false;
                        }
                    });
                    // Own images use type 2 (delete and recall) within the same 2-minute window
                    // and type 3 (delete only) after it. onCopy stays empty because neither type
                    // shows copy.
                    holder.ivSelfMsg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            OnPopClickListen o = new OnPopClickListen() {
                                @Override
                                public void onDelete() {
                                    //点击删除事件
                                    mPresenter.deleteMessage(currentMsg, finalMsgUid);
                                }

                                @Override
                                public void onRecall() {
                                    //撤回事件
                                    mPresenter.recallMessage(currentMsg, new ConsultChatPresenter.RecallMessageListen() {
                                        @Override
                                        public void onRecallMessageSuccess(Message recallMessage) {
                                            recallMessage(currentMsg);
                                        }
                                    });
                                }

                                @Override
                                public void onCopy() {
                                }
                            };
                            if ((System.currentTimeMillis() - currentMsg.getSentTime() <= 2 * 60 * 1000) && currentMsg.getMessageDirection() == Message.MessageDirection.SEND) {
                                showPop(finalHolder.ivSelfMsg, 2, o);
                            } else {
                                showPop(finalHolder.ivSelfMsg, 3, o);
                            }
                            return false;
                        }
                    });
                    // The ECG thumbnail follows the same window and menu types as the self image.
                    holder.ivSelfEcg.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            OnPopClickListen o = new OnPopClickListen() {
                                @Override
                                public void onDelete() {
                                    //点击删除事件
                                    mPresenter.deleteMessage(currentMsg, finalMsgUid);
                                }

                                @Override
                                public void onRecall() {
                                    //撤回事件
                                    mPresenter.recallMessage(currentMsg, new ConsultChatPresenter.RecallMessageListen() {
                                        @Override
                                        public void onRecallMessageSuccess(Message recallMessage) {
                                            recallMessage(currentMsg);
                                        }
                                    });
                                }

                                @Override
                                public void onCopy() {
                                }
                            };
                            if ((System.currentTimeMillis() - currentMsg.getSentTime() <= 2 * 60 * 1000) && currentMsg.getMessageDirection() == Message.MessageDirection.SEND) {
                                showPop(finalHolder.ivSelfEcg, 2, o);
                            } else {
                                showPop(finalHolder.ivSelfEcg, 3, o);
                            }
                            return false;
                        }
                    });
                } else {
                    holder.tvSelfMsg.setOnLongClickListener(null);
                    holder.tvDoctorMsg.setOnLongClickListener(null);
                    holder.ivSelfMsg.setOnLongClickListener(null);
                    holder.ivSelfEcg.setOnLongClickListener(null);
                }
            } else {
                //防止信息重用
                holder.tvSelfMsg.setVisibility(View.GONE);
                holder.tvDoctorMsg.setVisibility(View.GONE);
                holder.ivSelfHeadImg.setVisibility(View.GONE);
                holder.ivDoctorHeadImg.setVisibility(View.GONE);
                holder.ivDoctorMsg.setVisibility(View.GONE);
                holder.ivDoctorEcg.setVisibility(View.GONE);
                holder.ivSelfMsg.setVisibility(View.GONE);
            }
        } else if (msgVersion.equals("app:default_end")) {
            //咨询结束 默认消息
            DefualtEndMessage message = (DefualtEndMessage) msgContent;
            final NormalMessageInfo msgInfo;
            if (!TextUtils.isEmpty(message.getMsg())) {
                msgInfo = DefualtMessage.getMessageCount(message.getMsg());
            } else {
                msgInfo = null;
            }
            if (isSelfMsg) {
                if (msgInfo != null) {
                    holder.tvSelfMsg.setText(msgInfo.content);
                } else {
                    holder.tvSelfMsg.setText(message.getMsg());
                }
                if (mMessages.get(position).second instanceof LocalMessageInfo) {
                    final LocalMessageInfo mLocalMessageInfo = (LocalMessageInfo) mMessages.get(position).second;
                    final Holder finalHolder = holder;
                    View.OnClickListener txtFailedClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLocalMessageInfo.isSending = true;
                            //同步消息状态到服务器
                            mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                @Override
                                public void onStart() {
                                    finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                }

                                @Override
                                public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                    finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                    replaceItem(mLocalMessageInfo, messageInfoPair);
                                    notifyDataSetChanged();
                                    mLocalMessageInfo.isSending = false;
                                }

                                @Override
                                public void onSendFailed() {
                                    finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                    mLocalMessageInfo.isSending = false;
                                }
                            });
                        }
                    };
                    // For this type, isEvaluationSuccess, not isSyncServerSuccess, is what marks
                    // the local entry as done and keeps the failed icon hidden.
                    if (mLocalMessageInfo.isEvaluationSuccess || mLocalMessageInfo.isNeedSend || mLocalMessageInfo.isSending) {
                        holder.ivTxtSendFiled.setVisibility(View.GONE);
                    } else {
                        holder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                        holder.ivTxtSendFiled.setOnClickListener(txtFailedClickListener);
                    }
                    if (mLocalMessageInfo.isNeedSend) {
                        //如果消息为需要把状态同步到服务器的消息
                        mLocalMessageInfo.isNeedSend = false;
                        mLocalMessageInfo.isSending = true;
                        holder.ivTxtSendFiled.setVisibility(View.GONE);
                        mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                            @Override
                            public void onStart() {
                                finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                replaceItem(mLocalMessageInfo, messageInfoPair);
                                notifyDataSetChanged();
                                mLocalMessageInfo.isSending = false;
                            }

                            @Override
                            public void onSendFailed() {
                                finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                finalHolder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                finalHolder.ivTxtSendFiled.setOnClickListener(txtFailedClickListener);
                                mLocalMessageInfo.isSending = false;
                            }

                        });
                    }
                } else {
                    holder.ivTxtSendFiled.setVisibility(View.GONE);
                    holder.sendTxtProgress.setVisibility(View.GONE);
                }
            } else {
                // Same member-label rule as for doctor text: an empty value shows member_zero and
                // a missing key hides the label.
                if (mMemberMap != null && mMemberMap.get(currentMsg.getSenderUserId()) != null) {
                    holder.tvMemberNum.setText(TextUtils.isEmpty(mMemberMap.get(currentMsg.getSenderUserId())) ? context.getString(R.string.member_zero) : mMemberMap.get(currentMsg.getSenderUserId()));
                    holder.tvMemberNum.setVisibility(View.VISIBLE);
                } else {
                    holder.tvMemberNum.setVisibility(View.GONE);
                }
                if (msgInfo != null) {
                    holder.tvDoctorMsg.setText(msgInfo.content);
                } else {
                    holder.tvDoctorMsg.setText(message.getMsg());
                }
            }
            // End notices are text-only, so all four image views are hidden on both sides.
            holder.ivDoctorMsg.setVisibility(View.GONE);
            holder.ivDoctorEcg.setVisibility(View.GONE);
            holder.ivSelfMsg.setVisibility(View.GONE);
            holder.ivSelfEcg.setVisibility(View.GONE);
        } else if (msgVersion.equals("app:exception_end")) {
            //异常 关闭通知
            ExceptionEndMessage message = (ExceptionEndMessage) msgContent;
            NormalMessageInfo msgInfo;
            if (!TextUtils.isEmpty(message.getMsg())) {
                msgInfo = DefualtMessage.getMessageCount(message.getMsg());
            } else {
                msgInfo = null;
            }
            if (isSelfMsg) {
                if (msgInfo != null) {
                    holder.tvSelfMsg.setText(msgInfo.content);
                } else {
                    holder.tvSelfMsg.setText(message.getMsg());
                }
            } else {
                if (mMemberMap != null && mMemberMap.get(currentMsg.getSenderUserId()) != null) {
                    holder.tvMemberNum.setText(TextUtils.isEmpty(mMemberMap.get(currentMsg.getSenderUserId())) ? context.getString(R.string.member_zero) : mMemberMap.get(currentMsg.getSenderUserId()));
                    holder.tvMemberNum.setVisibility(View.VISIBLE);
                } else {
                    holder.tvMemberNum.setVisibility(View.GONE);
                }
                if (msgInfo != null) {
                    holder.tvDoctorMsg.setText(msgInfo.getContent());
                } else {
                    holder.tvDoctorMsg.setText(message.getMsg());
                }
            }
            holder.ivDoctorMsg.setVisibility(View.GONE);
            holder.ivDoctorEcg.setVisibility(View.GONE);
            holder.ivSelfMsg.setVisibility(View.GONE);
            holder.ivSelfEcg.setVisibility(View.GONE);
        } else if (msgVersion.equals("app:update_atta")) {
            UpdateAttaMessage message = (UpdateAttaMessage) msgContent;
            if (isSelfMsg) {
                holder.tvSelfMsg.setText(message.getMsg());
            } else {
                holder.tvDoctorMsg.setText(message.getMsg());
            }
            holder.ivDoctorMsg.setVisibility(View.GONE);
            holder.ivDoctorEcg.setVisibility(View.GONE);
            holder.ivSelfMsg.setVisibility(View.GONE);
            holder.ivSelfEcg.setVisibility(View.GONE);
        } else if (msgVersion.equals("app:user_close")) {
            UserCloseMessage message = (UserCloseMessage) msgContent;
            NormalMessageInfo msgInfo;
            if (!TextUtils.isEmpty(message.getMsg())) {
                msgInfo = DefualtMessage.getMessageCount(message.getMsg());
            } else {
                msgInfo = null;
            }
            if (isSelfMsg) {
                if (msgInfo != null) {
                    holder.tvSelfMsg.setText(msgInfo.content);
                } else {
                    holder.tvSelfMsg.setText(message.getMsg());
                }
                if (mMessages.get(position).second instanceof LocalMessageInfo) {
                    final LocalMessageInfo mLocalMessageInfo = (LocalMessageInfo) mMessages.get(position).second;
                    final Holder finalHolder = holder;
                    View.OnClickListener txtFailedClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLocalMessageInfo.isSending = true;
                            //同步消息状态到服务器
                            mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                                @Override
                                public void onStart() {
                                    finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                }

                                @Override
                                public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                    finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                    replaceItem(mLocalMessageInfo, messageInfoPair);
                                    notifyDataSetChanged();
                                    mLocalMessageInfo.isSending = false;
                                }

                                @Override
                                public void onSendFailed() {
                                    finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                    finalHolder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                    mLocalMessageInfo.isSending = false;
                                }
                            });
                        }
                    };
                    if (mLocalMessageInfo.isEvaluationSuccess || mLocalMessageInfo.isNeedSend || mLocalMessageInfo.isSending) {
                        holder.ivTxtSendFiled.setVisibility(View.GONE);
                    } else {
                        holder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                        holder.ivTxtSendFiled.setOnClickListener(txtFailedClickListener);
                    }
                    if (mLocalMessageInfo.isNeedSend) {
                        //如果消息为需要把状态同步到服务器的消息
                        mLocalMessageInfo.isNeedSend = false;
                        mLocalMessageInfo.isSending = true;
                        holder.ivTxtSendFiled.setVisibility(View.GONE);
                        mPresenter.msgSyncRy(mLocalMessageInfo, new ConsultChatPresenter.MessageSendListener() {
                            @Override
                            public void onStart() {
                                finalHolder.sendTxtProgress.setVisibility(View.VISIBLE);
                                finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSendSuccess(Pair<String, Object> messageInfoPair) {
                                finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                finalHolder.ivTxtSendFiled.setVisibility(View.GONE);
                                replaceItem(mLocalMessageInfo, messageInfoPair);
                                notifyDataSetChanged();
                                mLocalMessageInfo.isSending = false;
                            }

                            @Override
                            public void onSendFailed() {
                                finalHolder.sendTxtProgress.setVisibility(View.GONE);
                                finalHolder.ivTxtSendFiled.setVisibility(View.VISIBLE);
                                finalHolder.ivTxtSendFiled.setOnClickListener(txtFailedClickListener);
                                mLocalMessageInfo.isSending = false;
                            }

                        });
                    }
                } else {
                    holder.ivTxtSendFiled.setVisibility(View.GONE);
                    holder.sendTxtProgress.setVisibility(View.GONE);
                }
            } else {
                if (msgInfo != null) {
                    holder.tvDoctorMsg.setText(msgInfo.getContent());
                } else {
                    holder.tvDoctorMsg.setText(message.getMsg());
                }
            }
            holder.ivDoctorMsg.setVisibility(View.GONE);
            holder.ivDoctorEcg.setVisibility(View.GONE);
            holder.ivSelfMsg.setVisibility(View.GONE);
            holder.ivSelfEcg.setVisibility(View.GONE);
        } else {
            if (isSelfMsg) {
                holder.tvSelfMsg.setVisibility(View.GONE);
                holder.tvSelfDontSupportMsg.setVisibility(View.VISIBLE);
            } else {
                holder.tvDoctorMsg.setVisibility(View.GONE);
                holder.tvDoctorDontSupportMsg.setVisibility(View.VISIBLE);
            }
            holder.ivDoctorMsg.setVisibility(View.GONE);
            holder.ivDoctorEcg.setVisibility(View.GONE);
            holder.ivSelfMsg.setVisibility(View.GONE);
            holder.ivSelfEcg.setVisibility(View.GONE);
        }
        // A timestamp shows on row 0 and whenever more than 3 minutes (180000 ms) passed since the
        // previous row. For a previous row at 10:00:00, a row at 10:03:01 shows one and a row at
        // 10:02:59 does not.
        if (position == 0 || (currentMsg.getSentTime() - lastMsg.getSentTime() > 3 * 60 * 1000)) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(DateUtils.format_yyyMMddHHmm(currentMsg.getSentTime()));
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }
        // Every bind sets one of the two colours, so a recycled row never keeps the failed colour
        // of another message. tvSelfMsg must be a ChatPaoTextView in the layout for this cast.
        if (currentMsg.getMessageDirection() == Message.MessageDirection.SEND && currentMsg.getSentStatus() == Message.SentStatus.FAILED) {
            ((ChatPaoTextView) holder.tvSelfMsg).setPaoBackgroundColor(0xFFFA4649);
        } else {
            ((ChatPaoTextView) holder.tvSelfMsg).setPaoBackgroundColor(0xFF46ABFA);
        }
        return view;
    }

    /**
     * Clears both bubbles' text and hides both message images; setImageResource(0) removes their
     * drawables.
     */
    public void resetViewHolder(Holder holder) {
        holder.tvDoctorMsg.setText("");
        holder.ivDoctorMsg.setVisibility(View.GONE);
        holder.ivDoctorMsg.setImageResource(0);

        holder.tvSelfMsg.setText("");
        holder.ivSelfMsg.setVisibility(View.GONE);
        holder.ivSelfMsg.setImageResource(0);
    }

    /**
     * Puts pair in the row that now holds item, wherever rows added or removed since the bind
     * have moved it.
     */
    private void replaceItem(Object item, Pair<String, Object> pair) {
        for (int i = 0; i < mMessages.size(); i++) {
            // The match is by identity, so only the exact object captured at bind time is
            // replaced. If that entry was deleted in the meantime, the list is left unchanged.
            if (mMessages.get(i).second == item) {
                mMessages.set(i, pair);
                return;
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Rebuilds the viewer's image list from scratch in list order, so an index into imgs is the
     * image's order among image messages.
     */
    private void notifyImgs() {
        imgs.clear();
        for (int i = 0; i < mMessages.size(); i++) {
            Message currentMsg;
            if (mMessages.get(i).second instanceof Message) {
                currentMsg = (Message) mMessages.get(i).second;
            } else {
                currentMsg = MyMessage.getMessage(new Gson().fromJson(((LocalMessageInfo) mMessages.get(i).second).message, MyMessage.class));
            }
            // An entry whose message could not be built is skipped instead of stopping the
            // rebuild.
            if (currentMsg == null) {
                continue;
            }
            MessageContent msgContent = currentMsg.getContent();
            String msgVersion = currentMsg.getObjectName();
            // Only app:msg entries of type img add an address; text, ECG and notice rows are
            // skipped.
            if (msgVersion.equals("app:msg")) {
                final DefualtMessage message = (DefualtMessage) msgContent;
                final NormalMessageInfo msgInfo = DefualtMessage.getMessageCount(message.getMsg());
                if (msgInfo != null) {
                    if (msgInfo.type.equals("img")) {
                        // Addresses starting with http and existing local paths are kept as is.
                        // Any other fileId goes through BitmapUtils.getImgUrl, matching the
                        // resolution the image click handler repeats.
                        if (msgInfo.params.fileId.startsWith("http")) {
                            imgs.add(msgInfo.params.fileId);
                        } else {
                            File file = new File(msgInfo.params.fileId);
                            if (file.exists()) {
                                imgs.add(msgInfo.params.fileId);
                            } else {
                                String imgUrl = BitmapUtils.getImgUrl(msgInfo.params.fileId);
                                imgs.add(imgUrl);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges into the existing map, so ids missing from memberMap keep their old labels. A null
     * argument throws from putAll.
     */
    public void setMemberMap(HashMap<String, String> memberMap) {
        mMemberMap.putAll(memberMap);
        notifyDataSetChanged();
    }

    /**
     * View references for one row, created once per inflated view and kept as its tag so recycled
     * rows skip the id lookups.
     */
    public class Holder {
        public TextView tvDate;
        public RelativeLayout mRlNoticeHead;
        public TextView mTvNoticeDate;
        public TextView mTvConsultStatus;
        public TextView mTvRefreshNotice;

        public RelativeLayout rlSelfSuper;
        public TextView tvSelfMsg;
        public ImageView ivSelfMsg;
        public ImageView ivSelfEcg;
        public ImageView ivSelfHeadImg;
        public TextView tvSelfDontSupportMsg;
        public ImageView ivTxtSendFiled;
        public ImageView ivImgSendFiled;
        public ImageView ivEcgSendFiled;
        public ProgressBar sendTxtProgress;
        public ProgressBar sendImgProgress;
        public ProgressBar sendEcgProgress;

        public RelativeLayout rlDoctorSuper;
        public TextView tvDoctorMsg;
        public TextView tvMemberNum;
        public ImageView ivDoctorMsg;
        public ImageView ivDoctorEcg;
        public ImageView ivDoctorHeadImg;
        public TextView tvDoctorDontSupportMsg;

        /**
         * Looks up every view by id in item_chat_msg, so those ids must all exist in that layout.
         */
        public Holder(View view) {
            tvDate = (TextView) view.findViewById(R.id.tv_date);

            mRlNoticeHead = (RelativeLayout) view.findViewById(R.id.rl_notice_head);
            mTvNoticeDate = (TextView) view.findViewById(R.id.tv_notice_date);
            mTvConsultStatus = (TextView) view.findViewById(R.id.tv_consult_status);
            mTvRefreshNotice = (TextView) view.findViewById(R.id.tv_refresh_notice);
            //用户消息
            //root view
            rlSelfSuper = (RelativeLayout) view.findViewById(R.id.box_self);
            tvSelfMsg = (TextView) view.findViewById(R.id.tv_self_msg);
            ivSelfMsg = (ImageView) view.findViewById(R.id.iv_self_msg);
            ivSelfEcg = (ImageView) view.findViewById(R.id.iv_self_ecg);
            ivSelfHeadImg = (ImageView) view.findViewById(R.id.iv_self_head);
            tvSelfDontSupportMsg = (TextView) view.findViewById(R.id.tv_self_dont_support);
            ivTxtSendFiled = (ImageView) view.findViewById(R.id.iv_send_failed_txt);
            ivImgSendFiled = (ImageView) view.findViewById(R.id.iv_send_failed_img);
            ivEcgSendFiled = (ImageView) view.findViewById(R.id.iv_send_failed_ecg);
            sendTxtProgress = (ProgressBar) view.findViewById(R.id.send_txt_progress);
            sendImgProgress = (ProgressBar) view.findViewById(R.id.send_img_progress);
            sendEcgProgress = (ProgressBar) view.findViewById(R.id.send_ecg_progress);

            //医生消息
            //root view
            rlDoctorSuper = (RelativeLayout) view.findViewById(R.id.box_doctor);
            tvDoctorMsg = (TextView) view.findViewById(R.id.tv_doctor_msg);
            tvMemberNum = (TextView) view.findViewById(R.id.tv_member_num);
            ivDoctorMsg = (ImageView) view.findViewById(R.id.iv_doctor_msg);
            ivDoctorEcg = (ImageView) view.findViewById(R.id.iv_doctor_ecg);
            ivDoctorHeadImg = (ImageView) view.findViewById(R.id.iv_doctor_head);
            tvDoctorDontSupportMsg = (TextView) view.findViewById(R.id.tv_doctor_dont_support);
            //更新医生头像
            BitmapUtils.loadXjkPic(dPhoto, context, ivDoctorHeadImg, R.mipmap.ic_man, R.mipmap.ic_man, 1, null);
            //更新我的头像
            int sex = SharedUtils.getInt("key_user_sex", 0);
            // Avatars are loaded here, using dPhoto and pPhoto as they are at that moment, and
            // again whenever the row is rebound. A stored sex of 0 uses the male placeholder; any other value
            // uses the female one.
            int errorImg = R.mipmap.ic_man;
            if (sex == 0) {
                errorImg = R.mipmap.ic_man;
            } else {
                errorImg = R.mipmap.ic_woman;
            }
            BitmapUtils.loadXjkPic(pPhoto, context, ivSelfHeadImg, errorImg, errorImg, 1, null);
        }
    }

    /**
     * Chooses the menu items by popType: 0 shows copy, delete, recall and both dividers; 1 shows
     * delete, copy and the first divider; 2 shows delete, recall and the second divider; 3 shows
     * delete only. Other values leave the previous visibility. The popup is focusable and ignores
     * outside touches.
     */
    private void showPop(View view, int popType, final OnPopClickListen listen) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            contentView = LayoutInflater.from(context).inflate(R.layout.item_msg_pop_window, null);
            popupWindow.setContentView(contentView);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.transparent)));
            popupWindow.setAnimationStyle(R.style.pop_add);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(false);
        }
        mTvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
        mTvRecall = (TextView) contentView.findViewById(R.id.tv_recall);
        mTvCopy = (TextView) contentView.findViewById(R.id.tv_copy);
        mViewLine1 = contentView.findViewById(R.id.view_line1);
        mViewLine2 = contentView.findViewById(R.id.view_line2);
        if (popType == 0) {
            //可撤回的文字消息
            mTvCopy.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvDelete.setVisibility(View.VISIBLE);
            mViewLine2.setVisibility(View.VISIBLE);
            mTvRecall.setVisibility(View.VISIBLE);
        } else if (popType == 1) {
            //不可撤回的文字消息
            mTvDelete.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvCopy.setVisibility(View.VISIBLE);

            mViewLine2.setVisibility(View.GONE);
            mTvRecall.setVisibility(View.GONE);
        } else if (popType == 2) {
            //可撤回的图片/ecg消息
            mTvDelete.setVisibility(View.VISIBLE);
            mTvRecall.setVisibility(View.VISIBLE);
            mViewLine2.setVisibility(View.VISIBLE);

            mViewLine1.setVisibility(View.GONE);
            mTvCopy.setVisibility(View.GONE);
        } else if (popType == 3) {
            //不可撤回的图片/ecg消息
            mViewLine1.setVisibility(View.GONE);
            mTvCopy.setVisibility(View.GONE);
            mTvRecall.setVisibility(View.GONE);
            mViewLine2.setVisibility(View.GONE);
            mTvDelete.setVisibility(View.VISIBLE);
        }
        // The item listeners are rebound on every call to the given listen, and each item
        // dismisses the popup after its action runs.
        mTvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen.onCopy();
                popupWindow.dismiss();
            }
        });
        mTvRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen.onRecall();
                popupWindow.dismiss();
            }
        });
        mTvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen.onDelete();
                popupWindow.dismiss();
            }
        });
        // The measured size is 0 before the popup has been laid out, so fixed fallbacks are used
        // then. The x offset centres the popup over the anchor, and the y offset lifts it above
        // the anchor's top. For a 300 by 80 anchor and a 220 by 115 popup, the offsets are 40 and
        // -195.
        int popHeight = contentView.getMeasuredHeight() == 0 ? 115 : contentView.getMeasuredHeight();
        int popWidth = contentView.getMeasuredWidth() == 0 ? 220 : contentView.getMeasuredWidth();
        popupWindow.showAsDropDown(view, (view.getWidth() - popWidth) / 2, -view.getHeight() - popHeight);
    }

    /**
     * One callback per popup item, called before the popup is dismissed. Menus that never show
     * copy leave onCopy empty.
     */
    public interface OnPopClickListen {
        void onDelete();

        void onRecall();

        void onCopy();
    }
}
