// Stand-in for the Umeng share SDK's com.umeng.socialize.PlatformConfig (SDK not served by any registry):
// the platform keys are accepted and unused, since nothing is sent to the platforms here.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }
}
