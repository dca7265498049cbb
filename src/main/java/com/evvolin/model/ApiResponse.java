/*
 * Holds one parsed server reply for passing from a worker thread to UI code. Each constructor
 * fills only its own parts, and the longer ones delegate to a shorter one and then add a field.
 * The OFC fragment builds (0, list, 1) on success and (code, message) on failure.
 */
package com.evvolin.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One server reply: result_code, result_message, result_object (data), result_list and
 * result_page_count (page). Parts not given stay null (or 0).
 */
public class ApiResponse {
    private int code;
    private String message;
    private JSONObject data;
    private JSONArray list;
    /**
     * Public as well as exposed by getPage, so callers may change it directly.
     */
    public int page;

    public ApiResponse(int code) {
        this.code = code;
    }

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ApiResponse(int code, JSONObject data) {
        this.code = code;
        this.data = data;
    }

    public ApiResponse(int code, String message, JSONObject data) {
        this(code, message);
        this.data = data;
    }

    public ApiResponse(int code, JSONArray list, int page) {
        this.code = code;
        this.list = list;
        this.page = page;
    }

    /**
     * Delegates to the list constructor first, so message is the only field set after it.
     */
    public ApiResponse(int code, String message, JSONArray list, int page) {
        this(code, list, page);
        this.message = message;
    }

    /**
     * Sets code, list and page through delegation, then data; message stays null.
     */
    public ApiResponse(int code, JSONObject data, JSONArray list, int page) {
        this(code, list, page);
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONArray getList() {
        return list;
    }

    public int getPage() {
        return page;
    }
}
