/*
 * Mutable card for one OFC. The OFC fragment fills every field but selected from ofc_* keys;
 * selected is set only by the client and starts false.
 */
package com.evvolin.model;

/**
 * OFC card; url is the picture.
 */
public class ConfigInfo {
    private int id;
    private String name;
    private String url;
    private String companyName;
    private String workTime;
    private String goodRate;
    /**
     * Filled with getInt("ofc_phone"), so it holds a number, not dial text with symbols.
     */
    private int phone;
    private int out;
    /**
     * Flipped by the fragment's button handler, which clears all entries before setting one, so at
     * most one card in that list is true.
     */
    private boolean selected;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getWorkTime() {
        return workTime;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    public String getGoodRate() {
        return goodRate;
    }

    public void setGoodRate(String goodRate) {
        this.goodRate = goodRate;
    }

    public int getPhone() {
        return phone;
    }

    public void setPhone(int phone) {
        this.phone = phone;
    }

    public int getOut() {
        return out;
    }

    public void setOut(int out) {
        this.out = out;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
