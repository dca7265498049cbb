package com.evvolin.model;

/**
 * Notice/media row: level = id, name = title, desc = time, value = source.
 */
public class Summary {
    private int level;
    private String name;
    private String desc;
    private String value;

    public Summary(int level, String name, String desc, String value) {
        this.level = level;
        this.name = name;
        this.desc = desc;
        this.value = value;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }
}
