// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (SDK not served by any registry):
// registration, alias, topics and the paused state are kept in memory; no message is ever pushed.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class MiPushClient {
    private static String appId;
    private static boolean paused;
    private static final Set<String> aliases = new HashSet<>();
    private static final Set<String> topics = new HashSet<>();

    public static synchronized void registerPush(Context context, String id, String appKey) {
        appId = id;
        Logger.log("registerPush " + id);
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        aliases.add(alias);
        Logger.log("setAlias " + alias + ", aliases " + aliases);
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        topics.add(topic);
        Logger.log("subscribe " + topic + ", topics " + topics);
    }

    public static synchronized void pausePush(Context context, String category) {
        Logger.log(paused ? "pausePush: already paused" : "pausePush " + appId);
        paused = true;
    }

    public static synchronized void resumePush(Context context, String category) {
        Logger.log(paused ? "resumePush " + appId : "resumePush: not paused");
        paused = false;
    }
}
