// Stand-in for the Umeng share SDK's com.umeng.socialize.bean.SHARE_MEDIA (SDK not served by any registry).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
