/*
 * Read-only notice or media row whose four values are fixed at construction.
 */
package com.evvolin.model;

/**
 * Notice/media row.
 */
public class Summary {
    private int id;
    private String title;
    private String time;
    private String source;

    /**
     * The only way to set the fields; no getter has a matching setter.
     */
    public Summary(int id, String title, String time, String source) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.source = source;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getSource() {
        return source;
    }
}
