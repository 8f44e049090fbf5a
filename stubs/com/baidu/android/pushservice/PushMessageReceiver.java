// Stand-in for the Baidu push SDK (not served by any registry): the base of an app's push
// receiver. The push stand-in broadcasts a bind result and messages to the app's receiver,
// which this class turns into onBind and onMessage, as the real SDK's receiver does.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public abstract void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (PushConstants.ACTION_BIND.equals(intent.getAction())) {
            onBind(context, 0, intent.getStringExtra("appid"), intent.getStringExtra("user_id"),
                    intent.getStringExtra("channel_id"), intent.getStringExtra("request_id"));
        } else if (PushConstants.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra("message"), null);
        }
    }
}
