/*
 * ORMLite maps this class to the notify table, with one row per notification about a note. A row
 * records the user it belongs to, the note and comment involved, the user a comment addressed, a
 * type string, and display strings for the avatar, image and nickname. Rows are built either by
 * ORMLite through the empty constructor or by the twelve-argument constructor. They are then read
 * through getters whose names do not always match the field names.
 */
package com.talrevel.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notify")
public class NotifyInfo {
    /**
     * generatedId makes ORMLite assign id on insert, so the twelve-argument constructor never sets
     * it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * index = true makes ORMLite create a database index on userid, so lookups by user do not scan
     * the whole table.
     */
    @DatabaseField(index = true)
    private int userid;

    @DatabaseField
    private int noteid;

    @DatabaseField
    private String dateTime;

    @DatabaseField
    private String comment;

    @DatabaseField
    private int tocommentuser;

    /**
     * userType has a getter but no setter; it is set only by the full constructor or by ORMLite
     * when loading.
     */
    @DatabaseField
    private int userType;

    @DatabaseField
    private String type;

    @DatabaseField
    private String avatar;

    @DatabaseField
    private String noteimageurl;

    @DatabaseField
    private String nickname;

    @DatabaseField
    private String iAttention;

    @DatabaseField
    private int commentid;

    public NotifyInfo() {
    }

    public int getUserType() {
        return userType;
    }

    public int getNoteid() {
        return noteid;
    }

    public String getIAttention() {
        return iAttention;
    }

    public void setIAttention(String iattention) {
        iAttention = iattention;
    }

    public void setNoteid(int noteid) {
        this.noteid = noteid;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCommentid() {
        return commentid;
    }

    public void setCommentid(int commentid) {
        this.commentid = commentid;
    }

    public int getTocommentuser() {
        return tocommentuser;
    }

    public void setTocommentuser(int tocommentuser) {
        this.tocommentuser = tocommentuser;
    }

    /**
     * The nickname and avatar accessors are named getUsernickname and getUseravatar, so a search
     * for getNickname or getAvatar will not find them.
     */
    public String getUsernickname() {
        return nickname;
    }

    public void setUsernickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUseravatar() {
        return avatar;
    }

    public void setUseravatar(String useravatar) {
        this.avatar = useravatar;
    }

    public String getNoteimageurl() {
        return noteimageurl;
    }

    public void setNoteimageurl(String noteimageurl) {
        this.noteimageurl = noteimageurl;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The userId parameter goes to userid and iattention goes to iAttention. The argument order
     * follows neither the field order nor the toString order.
     */
    public NotifyInfo(String comment, int userId,
                      String dateTime, int tocommentuser, String type, int noteid,
                      String avatar, String noteimageurl, String nickname,
                      int userType, String iattention, int commentid) {
        this.comment = comment;
        this.userid = userId;
        this.dateTime = dateTime;
        this.tocommentuser = tocommentuser;
        this.type = type;
        this.noteid = noteid;
        this.avatar = avatar;
        this.noteimageurl = noteimageurl;
        this.nickname = nickname;
        this.userType = userType;
        this.iAttention = iattention;
        this.commentid = commentid;
    }


    @Override
    public String toString() {
        // Produces comma-separated name=value pairs starting with id, for example "id=0, userid=3,
        // noteid=9, ..."; nickname and iAttention are not printed.
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id);
        sb.append(", ").append("userid=").append(userid);
        sb.append(", ").append("noteid=").append(noteid);
        sb.append(", ").append("dateTime=").append(dateTime);
        sb.append(", ").append("comment=").append(comment);
        sb.append(", ").append("tocommentuer=").append(tocommentuser);
        sb.append(", ").append("commentid=").append(commentid);
        sb.append(", ").append("type=").append(type);
        sb.append(", ").append("noteimageurl=").append(noteimageurl);
        sb.append(", ").append("avatar=").append(avatar);
        sb.append(", ").append("userType=").append(userType);
        return sb.toString();
    }
}
