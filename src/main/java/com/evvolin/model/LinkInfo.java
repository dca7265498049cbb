package com.evvolin.model;

/**
 * OFC record row: title = user name, url = rate, icon = amount, desc = time.
 */
public class LinkInfo {
    private String title;
    private String url;
    private String icon;
    private String desc;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
