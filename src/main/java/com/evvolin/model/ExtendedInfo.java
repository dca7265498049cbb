/*
 * Mutable holder for one project list row: sixteen private fields, each with a plain getter and
 * setter and no logic between them. Int fields start at 0 and text fields at null until set.
 */
package com.evvolin.model;

/**
 * Project list row.
 */
public class ExtendedInfo {
    private int id;
    private String name;
    /**
     * property, category and type are stored as int codes; the class keeps no list of allowed
     * values, so any int is accepted.
     */
    private int property;
    private int category;
    private int type;
    /**
     * amount, rate, rate2 and duration are kept as text, so nothing is parsed or rounded here and
     * they read back exactly as set.
     */
    private String amount;
    private String rate;
    private String rate2;
    private String duration;
    /**
     * Stored as given; no scaling or bounds are applied in this class.
     */
    private int creditLevel;
    /**
     * The progress text and progressBar int are set on their own; nothing ties one to the other.
     */
    private String progress;
    private int progressBar;
    private String guarantee;
    private int status;
    /**
     * Kept as given; nothing here loads or checks the address.
     */
    private String picUrl;
    private String investLeader;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProperty() {
        return property;
    }

    public void setProperty(int property) {
        this.property = property;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getRate2() {
        return rate2;
    }

    public void setRate2(String rate2) {
        this.rate2 = rate2;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getCreditLevel() {
        return creditLevel;
    }

    public void setCreditLevel(int creditLevel) {
        this.creditLevel = creditLevel;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public int getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(int progressBar) {
        this.progressBar = progressBar;
    }

    public String getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(String guarantee) {
        this.guarantee = guarantee;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getInvestLeader() {
        return investLeader;
    }

    public void setInvestLeader(String investLeader) {
        this.investLeader = investLeader;
    }
}
