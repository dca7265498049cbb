/*
 * Mutable holder for one OFC comment row: five text fields with plain accessors, each null until
 * set.
 */
package com.evvolin.model;

/**
 * OFC comment row.
 */
public class ContactInfo {
    /**
     * Stored as text; no range or format is checked here.
     */
    private String level;
    private String desc;
    private String time;
    private String userName;
    private String source;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
