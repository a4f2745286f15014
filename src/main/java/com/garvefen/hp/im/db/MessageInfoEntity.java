/*
 * One LiteOrm row in table sycn_failed_msgs holding a message to resend. SyncMsgsToServerTimerTask
 * reads every row, posts it, and deletes it once the server accepts it.
 */
package com.garvefen.hp.im.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

@Table("sycn_failed_msgs")
public class MessageInfoEntity {


    @Column("id")
    public String id;

    /**
     * The key is assigned by the code, not generated, so msgId must be filled before saving;
     * neither constructor sets id.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("msg_id")
    public String msgId;

    @Column("cid")
    public String cid;

    @Column("uid")
    public String uid;

    @Column("content")
    public String content;

    @Column("msg_type")
    public int type;

    @Column("send_date")
    public long sendDate;

    public MessageInfoEntity() {}

    public MessageInfoEntity(String msgId, String cid, String uid, int type, String content,
            long sendDate) {
        this.msgId = msgId;
        this.cid = cid;
        this.uid = uid;
        this.type = type;
        this.content = content;
        this.sendDate = sendDate;
    }

}
