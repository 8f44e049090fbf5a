/*
 * ORMLite maps this class to the tb_favorite table, with one row per favorite record. Each row
 * links a user id and a note id and carries display strings for the avatar, the note image, the
 * date and the nickname. The class has no logic: ORMLite fills the private fields directly from
 * columns, and callers use the getter and setter pairs.
 */
package com.talrevel.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_favorite")
public class FavoriteInfo {
    /**
     * ORMLite assigns id when the row is created because generatedId is true, so a new object
     * keeps 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * canBeNull = false adds a NOT NULL rule, but as a primitive int favoriteId is stored as 0
     * when never set.
     */
    @DatabaseField(canBeNull = false)
    private int favoriteId;

    @DatabaseField(defaultValue = "")
    private int userId;

    @DatabaseField(defaultValue = "")
    private int noteId;

    @DatabaseField(defaultValue = "")
    private String useravatar;

    @DatabaseField(defaultValue = "")
    private String noteimageurl;

    @DatabaseField(defaultValue = "")
    private String dateTime;

    @DatabaseField(defaultValue = "")
    private String userNickname;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = favoriteId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getUseravatar() {
        return useravatar;
    }

    public void setUseravatar(String useravatar) {
        this.useravatar = useravatar;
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

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }
}
