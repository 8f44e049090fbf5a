/*
 * Checks mail and mobile formats against fixed patterns, strips white space, and builds image URLs
 * under one server root.
 */
package com.talrevel.util;

import java.util.regex.Pattern;

public class StringUtils {

	private static final String SERVER = "https://notes.example:443";
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	public static boolean isValidateMail(String mail) {
		return mail != null && MAIL.matcher(mail).matches();
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isValidatePhone(String phone) {
		return phone != null && MOBILE.matcher(phone).matches();
	}

	/** The text without any white space, so that a blank message has length 0. */
	public static String trimSpaceWithString(String text) {
		return text == null ? "" : text.replaceAll("\\s", "");
	}

	public static String generateAvatarUrl(String userId, String avatarName) {
		// A null or empty name gives an empty string instead of a URL.
		if (avatarName == null || avatarName.isEmpty()) return "";
		return SERVER + "/static/" + userId + "/avatar/" + avatarName;
	}

	public static String generateBackgroundUrl(String imageName) {
		return SERVER + "/static/background/" + imageName;
	}
}
