package com.evvolin.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.evvolin.activity.IndexActivity;
import com.evvolin.base.BaseApplication;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Xiaomi push receiver. The SDK calls it off the main thread, so a tapped notification is handed
 * to BaseApplication's MessageHandler, which opens the app on the main thread.
 */
public class LeMessageReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        BaseApplication.getMessageHandler().sendEmptyMessage(0);
    }

    public static class MessageHandler extends Handler {
        private final Context context;

        public MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            context.startActivity(new Intent(context, IndexActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
