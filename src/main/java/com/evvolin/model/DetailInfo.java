/*
 * Read-only holder for a crowdfunding debt row: ten fields with getters and neither setters nor a
 * constructor taking values.
 */
package com.evvolin.model;

/**
 * Crowdfunding debt row; url is the picture.
 */
public class DetailInfo {
    private int id;
    /**
     * Kept as an int next to the text in progress; nothing here keeps the two in step.
     */
    private int progressBar;
    private String progress;
    private String title;
    private String duration;
    private String count;
    private String price;
    private String subtitle;
    private int status;
    private String url;

    public int getId() {
        return id;
    }

    public int getProgressBar() {
        return progressBar;
    }

    public String getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getCount() {
        return count;
    }

    public String getPrice() {
        return price;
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
