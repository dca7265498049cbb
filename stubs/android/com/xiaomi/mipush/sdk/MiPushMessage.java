// Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage (SDK not served by any registry).
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
