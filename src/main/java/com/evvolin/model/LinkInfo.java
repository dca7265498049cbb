/*
 * Mutable holder for one OFC record row: user name, rate, amount and time, all text and null until
 * set.
 */
package com.evvolin.model;

/**
 * OFC record row.
 */
public class LinkInfo {
    private String userName;
    private String rate;
    private String amount;
    private String time;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
