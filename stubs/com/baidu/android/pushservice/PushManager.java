// Stand-in for the Baidu push service (a push server, not to be had here). startWork binds this
// device: it makes a channel id and a user id and broadcasts the bind result to the app's own
// receiver (declared in the manifest for PushConstants' actions). While the service works,
// deliver(channelId, message) broadcasts a message to the app bound on that channel; the
// stand-in server calls it when it makes a notification for a user whose channel it knows.
// The device's side is kept JVM-wide (in a system-properties entry holding only JDK types), since
// Robolectric may load the app and the stand-in server in different class loaders.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import java.util.UUID;
import java.util.function.BiPredicate;

public final class PushManager {
    private static final String DEVICE = "deedau.push.device";
    private static Context app;
    private static String channelId, userId;
    private static boolean working;

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        app = context.getApplicationContext();
        if (channelId == null) {
            channelId = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 10000000000000000L);
            userId = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()) % 10000000000000000L);
        }
        working = true;
        BiPredicate<String, String> device = PushManager::receive;
        System.getProperties().put(DEVICE, device);
        Intent bind = new Intent(PushConstants.ACTION_BIND).setPackage(app.getPackageName());
        bind.putExtra("appid", apiKey).putExtra("user_id", userId).putExtra("channel_id", channelId)
                .putExtra("request_id", UUID.randomUUID().toString());
        app.sendBroadcast(bind);
    }

    public static synchronized void resumeWork(Context context) {
        if (channelId != null) working = true;
    }

    public static synchronized void stopWork(Context context) {
        working = false;
    }

    /** Hands a message to the app bound on the channel; false when none is bound or working there. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(String channel, String message) {
        Object device = System.getProperties().get(DEVICE);
        return device != null && ((BiPredicate<String, String>) device).test(channel, message);
    }

    private static synchronized boolean receive(String channel, String message) {
        if (!working || app == null || channel == null || !channel.equals(channelId)) return false;
        app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra("message", message));
        return true;
    }
}
