// Stand-in for the WeChat app and its sign-in service (not to be had here). A sign-in request
// gives a fresh auth code for the WeChat account of this device (the system property
// "deedau.wechat.openid", "deedau.wechat.nickname") and answers the way WeChat does: it starts
// the app's <package>.wxapi.WXEntryActivity, whose handleIntent turns the answer into onResp.
// A share request is recorded in WeChat.shared (and logged) and answered as sent. openApp plays
// WeChat opening the app with a request of its own. The stand-in server's /sns/ routes take the
// codes given out here; they are kept JVM-wide (a system-properties entry holding a JDK map), since
// Robolectric may load the app and the stand-in server in different class loaders.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WeChat implements IWXAPI {
    /** Every message shared through the stand-in, oldest first. */
    public static final List<SendMessageToWX.Req> shared = Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());
    @SuppressWarnings("unchecked")
    private static Map<String, String> codes() {
        return (Map<String, String>) System.getProperties().computeIfAbsent("deedau.wechat.codes", k -> new java.util.concurrent.ConcurrentHashMap<String, String>());
    }

    private final Context context;

    WeChat(Context context) {
        this.context = context;
    }

    public static String openId() {
        return System.getProperty("deedau.wechat.openid", "o_deedau_wechat_user");
    }

    public static String nickname() {
        return System.getProperty("deedau.wechat.nickname", "微信用户");
    }

    /** The open id an unused auth code stands for, or null; each code is good once. */
    public static String redeem(String code) {
        return codes().remove(code);
    }

    private static String newCode() {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes().put(code, openId());
        return code;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra("wechat.type", req.getType());
        answer.putExtra("wechat.transaction", req.transaction);
        answer.putExtra("wechat.errCode", BaseResp.ErrCode.ERR_OK);
        if (req instanceof SendAuth.Req) {
            answer.putExtra("wechat.code", newCode());
            answer.putExtra("wechat.state", ((SendAuth.Req) req).state);
        } else if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req share = (SendMessageToWX.Req) req;
            shared.add(share);
            Log.i("WeChat", "shared to scene " + share.scene + ": " + share.message.title);
        } else {
            return false;
        }
        context.startActivity(answer);
        return true;
    }

    /** WeChat opening the app with a request: type 3 asks it for a message, type 4 shows it one. */
    public static void openApp(Context context, int type, String description, String extInfo) {
        Intent request = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        request.putExtra("wechat.type", type).putExtra("wechat.request", true);
        request.putExtra("wechat.description", description).putExtra("wechat.extInfo", extInfo);
        context.startActivity(request);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra("wechat.type")) return false;
        final int type = intent.getIntExtra("wechat.type", 0);
        if (intent.getBooleanExtra("wechat.request", false)) {
            if (type == 4) {
                WXAppExtendObject object = new WXAppExtendObject();
                object.extInfo = intent.getStringExtra("wechat.extInfo");
                ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
                show.message = new WXMediaMessage(object);
                show.message.description = intent.getStringExtra("wechat.description");
                handler.onReq(show);
            } else {
                handler.onReq(new BaseReq() {
                    @Override
                    public int getType() {
                        return type;
                    }
                });
            }
            return true;
        }
        BaseResp resp;
        if (type == 1) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.token = intent.getStringExtra("wechat.code");
            auth.state = intent.getStringExtra("wechat.state");
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = intent.getIntExtra("wechat.errCode", BaseResp.ErrCode.ERR_OK);
        resp.transaction = intent.getStringExtra("wechat.transaction");
        handler.onResp(resp);
        return true;
    }
}
