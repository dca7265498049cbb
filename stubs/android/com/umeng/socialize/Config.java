// Stand-in for the Umeng share SDK's com.umeng.socialize.Config (SDK not served by any registry).
package com.umeng.socialize;

public class Config {
    public static boolean isJumptoAppStore;
}
