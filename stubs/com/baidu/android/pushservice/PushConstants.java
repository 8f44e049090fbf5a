// Stand-in for the Baidu push SDK (not served by any registry).
package com.baidu.android.pushservice;

public final class PushConstants {
    public static final int LOGIN_TYPE_API_KEY = 0;
    static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
    static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
}
