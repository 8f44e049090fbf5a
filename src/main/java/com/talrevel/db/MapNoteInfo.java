/*
 * Extends NoteInfo for map use, adding a persisted whole-number zoom level, an unpersisted
 * selection flag and an attached UserInfo. The long constructor copies its arguments into the
 * inherited note fields, and toString writes most of them into one string.
 */
package com.talrevel.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class MapNoteInfo extends NoteInfo implements Serializable {
    /**
     * ORMLite builds objects through a no-argument constructor before filling fields from a row,
     * and any field it does not fill keeps its default.
     */
    public MapNoteInfo() {
    }

    /**
     * The parameter order differs from the field order. thumbUrl goes to imageThumbUrl, and
     * likenum comes before commentnum. distance is accepted but never assigned; zoomLevel is kept
     * as a whole level.
     */
    public MapNoteInfo(int noteid, String pageNum, String message,
                    String imageurl, String location, String datetime,
                    String thumbUrl, String likenum, String commentnum, String ilike, String icomment,
                    String userid, String nickname, int userType, String avatarurl, String distance,
                    String isMyNote, String iFavorite, String isAttentioned,
                    String notetype, String imageHeight, String imageWidth, String lat, String lon,
                    float zoomLevel, String tag) {

        this.noteid = noteid;
        this.pageNum = pageNum;
        this.message = message;
        this.imageurl = imageurl;
        this.imageThumbUrl = thumbUrl;
        this.location = location;
        this.datetime = datetime;
        this.commentnum = commentnum;
        this.likenum = likenum;
        this.ilike = ilike;
        this.icomment = icomment;
        this.userid = userid;
        this.nickname = nickname;
        this.avatarurl = avatarurl;
        this.isMyNote = isMyNote;
        this.iFavorite = iFavorite;
        this.isAttentioned = isAttentioned;
        this.notetype = notetype;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.lat = lat;
        this.lon = lon;
        this.userType = userType;
        this.tag = tag;
        // The cast truncates toward zero rather than rounding: 15.8f is stored as 15, and -0.5f as
        // 0.
        this.zoomLevel = (int) zoomLevel;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    private UserInfo userInfo;

    /**
     * zoomLevel is the one column this class adds, and it holds the truncated value from the
     * constructor.
     */
    @DatabaseField
    public int zoomLevel;

    /**
     * isSelected is neither stored nor printed, and it starts false in both constructors.
     */
    public boolean isSelected;


    @Override
    public String toString() {
        // Entries are appended with no separator, giving for example "noteID = 5pageNum = 1message
        // = hi..."; tag, zoomLevel, isSelected and userInfo are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("noteID = ").append(noteid);
        sb.append("pageNum = ").append(pageNum);
        sb.append("message = ").append(message);
        sb.append("imageurl = ").append(imageurl);
        sb.append("imageThumbUrl = ").append(imageThumbUrl);
        sb.append("location = ").append(location);
        sb.append("datetime = ").append(datetime);
        sb.append("commentnum = ").append(commentnum);
        sb.append("likenum = ").append(likenum);
        sb.append("ilike = ").append(ilike);
        sb.append("icomment = ").append(icomment);
        sb.append("userid = ").append(userid);
        sb.append("nickname = ").append(nickname);
        sb.append("avatarurl = ").append(avatarurl);
        sb.append("isMyNote = ").append(isMyNote);
        sb.append("iFavorite = ").append(iFavorite);
        sb.append("isAttentioned = ").append(isAttentioned);
        sb.append("notetype = ").append(notetype);
        sb.append("imageHeight = ").append(imageHeight);
        sb.append("imageWidth = ").append(imageWidth);
        sb.append("lat = ").append(lat);
        sb.append("lon = ").append(lon);
        sb.append("userType = ").append(userType);
        return sb.toString();
    }
}
