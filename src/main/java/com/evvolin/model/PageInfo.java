package com.evvolin.model;

/**
 * Message alert settings: pageCount = message, total = push_type, pageNum = sms, offset = wechat,
 * pageSize = app.
 */
public class PageInfo {
    private int pageCount;
    private int total;
    private int pageNum;
    private int offset;
    private int pageSize;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
