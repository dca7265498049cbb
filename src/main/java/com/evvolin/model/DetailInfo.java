package com.evvolin.model;

/**
 * Crowdfunding debt row: code = id, level = progress bar, content = progress text, title, icon =
 * duration, count, remark = price, subtitle, status, url = picture.
 */
public class DetailInfo {
    private int code;
    private int level;
    private String content;
    private String title;
    private String icon;
    private String count;
    private String remark;
    private String subtitle;
    private int status;
    private String url;

    public int getCode() {
        return code;
    }

    public int getLevel() {
        return level;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getCount() {
        return count;
    }

    public String getRemark() {
        return remark;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
