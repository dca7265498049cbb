/*
 * Mutable holder for one debt row of a project or debt detail; all seven fields are text and start
 * null.
 */
package com.evvolin.model;

/**
 * Debt row of a project/debt detail.
 */
public class Profile {
    /**
     * Kept as a String, unlike the int ids of the other rows, so it is compared as text.
     */
    private String id;
    private String createTime;
    private String expectIncome;
    private String investAmount;
    private String realName;
    /**
     * remainDay and remainAmount are text, so no date or amount arithmetic happens here.
     */
    private String remainDay;
    private String remainAmount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setExpectIncome(String expectIncome) {
        this.expectIncome = expectIncome;
    }

    public String getInvestAmount() {
        return investAmount;
    }

    public void setInvestAmount(String investAmount) {
        this.investAmount = investAmount;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRemainDay(String remainDay) {
        this.remainDay = remainDay;
    }

    public String getRemainAmount() {
        return remainAmount;
    }

    public void setRemainAmount(String remainAmount) {
        this.remainAmount = remainAmount;
    }
}
