/*
 * Read-only notice row with three text getters and no setters.
 */
package com.evvolin.model;

/**
 * Notice row.
 */
public class TokenInfo {
    private String title;
    private String time;
    private String id;

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getId() {
        return id;
    }
}
