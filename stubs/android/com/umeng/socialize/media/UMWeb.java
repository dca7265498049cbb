// Stand-in for the Umeng share SDK's com.umeng.socialize.media.UMWeb (SDK not served by any registry):
// the page is never sent anywhere here, so its fields are not kept.
package com.umeng.socialize.media;

public class UMWeb {
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
