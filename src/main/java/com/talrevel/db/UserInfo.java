/*
 * ORMLite maps this class to the user table, with one row per user keyed by userid. Each row holds
 * profile text, follower, friend and favorite counts kept as strings, follow-state strings and a
 * numeric user type. All fields are public and read directly. The class is Serializable, so an
 * instance can be serialized along with the MapNoteInfo that holds it.
 */
package com.talrevel.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户信息
 */
@DatabaseTable(tableName = "user")
public class UserInfo implements Serializable {
    /**
     * With id = true the caller supplies userid as the primary key. ORMLite does not generate it,
     * so two objects with the same userid map to one row.
     */
    @DatabaseField(id = true)
    public int userid;
    @DatabaseField
    public String email;
    @DatabaseField
    public String gender;
    @DatabaseField
    public String nickname;
    @DatabaseField
    public String signature;
    @DatabaseField
    public String avatar;
    @DatabaseField
    public String cover;
    @DatabaseField
    public String followerNum;
    @DatabaseField
    public String friendsNum;
    @DatabaseField
    public String favoriteNum;
    @DatabaseField
    public String isIAttentioned;
    @DatabaseField
    public String isAttentionedMe;
    @DatabaseField
    public int userType;

    public UserInfo() {
    }

    public UserInfo(int userid, String email, String gender, String nickname, String signature, String avatar,
                    String cover, String followerNum, String friendsNum, String favoriteNum, String isIAttentioned,
                    String isAttentionedMe, int usertype) {
        this.userid = userid;
        this.email = email;
        this.gender = gender;
        this.nickname = nickname;
        this.signature = signature;
        this.avatar = avatar;
        this.cover = cover;
        this.followerNum = followerNum;
        this.friendsNum = friendsNum;
        this.favoriteNum = favoriteNum;
        this.isIAttentioned = isIAttentioned;
        this.isAttentionedMe = isAttentionedMe;
        userType = usertype;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output starts with a separator and prints only four fields, for example ", userid=7,
        // avatar=a.png, nickname=n, userType=1".
        sb.append(", ").append("userid=").append(userid);
        sb.append(", ").append("avatar=").append(avatar);
        sb.append(", ").append("nickname=").append(nickname);
        sb.append(", ").append("userType=").append(userType);
        return sb.toString();
    }
}
