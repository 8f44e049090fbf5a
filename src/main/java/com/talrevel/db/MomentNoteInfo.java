/*
 * Extends NoteInfo with no fields of its own; its constructor copies note values into the
 * inherited fields.
 */
package com.talrevel.db;

public class MomentNoteInfo extends NoteInfo{
    /**
     * Leaves every inherited field at its default.
     */
    public MomentNoteInfo() {
    }

    /**
     * Parameter order differs from field order: likenum comes before commentnum here, while the
     * assignments set commentnum first.
     */
    public MomentNoteInfo(int noteid, String pageNum, String message,
                    String imageurl, String location, String datetime,
                    String thumbUrl, String likenum, String commentnum, String ilike, String icomment,
                    String userid, String nickname, String avatarurl, String distance,
                    String isMyNote, String iFavorite, String isAttentioned,
                    String notetype, String imageHeight, String imageWidth, String lat, String lon, String tag) {

        // Unlike MapNoteInfo there is no userType or zoomLevel argument, so userType keeps its
        // default. thumbUrl goes to imageThumbUrl, and distance is never assigned.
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
        this.tag = tag;
    }
}
