/*
 * Mutable holder for message alert settings: five int fields with plain getters and setters, each
 * 0 until set.
 */
package com.evvolin.model;

/**
 * Message alert settings.
 */
public class PageInfo {
    /**
     * Stored as a plain int; the class does not limit it to 0 or 1.
     */
    private int message;
    private int pushType;
    private int sms;
    private int wechat;
    private int app;

    public int getMessage() {
        return message;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public int getSms() {
        return sms;
    }

    public void setSms(int sms) {
        this.sms = sms;
    }

    public int getWechat() {
        return wechat;
    }

    public void setWechat(int wechat) {
        this.wechat = wechat;
    }

    public int getApp() {
        return app;
    }

    public void setApp(int app) {
        this.app = app;
    }
}
