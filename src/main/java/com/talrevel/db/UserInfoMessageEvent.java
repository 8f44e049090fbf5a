package com.talrevel.db;

/**
 * Posted on the EventBus when the logged-in user's profile changes (login, logout, edits).
 */
public class UserInfoMessageEvent {
	public String userId;
	public String userType;
	public String mail;
	public String nickName;
	public String gender;
	public String signature;
	public String avatarUrl;
	public String coverUrl;
	public String followersNum;
	public String friendsNum;
	public String favoriteNum;

	public UserInfoMessageEvent(String userId, String userType, String mail, String nickName, String gender,
			String signature, String avatarUrl, String coverUrl, String followersNum, String friendsNum,
			String favoriteNum) {
		this.userId = userId;
		this.userType = userType;
		this.mail = mail;
		this.nickName = nickName;
		this.gender = gender == null ? "" : gender;
		this.signature = signature;
		this.avatarUrl = avatarUrl;
		this.coverUrl = coverUrl;
		this.followersNum = followersNum;
		this.friendsNum = friendsNum;
		this.favoriteNum = favoriteNum;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getGender() {
		return gender;
	}

	public String getNickName() {
		return nickName;
	}

	public String getSignature() {
		return signature;
	}
}
