package com.evvolin.model;

/**
 * Debt market row: noGuarantee = 1 when not guaranteed, creditLevel = credit level x2.
 */
public class ItemInfo {
    /**
     * Mutable holder for one debt market row: twelve private fields with plain accessors and no
     * logic.
     */
    private int id;
    /**
     * An int flag set on its own; nothing here ties it to the guarantee text.
     */
    private int noGuarantee;
    private String guarantee;
    /**
     * The int bar value and the progress text are separate; setting one leaves the other as it
     * was.
     */
    private int progressBar;
    private String progress;
    private String name;
    /**
     * amount, rate, convert, convertRate and duration are all text, so no parsing, rounding or
     * unit change happens here.
     */
    private String amount;
    private String rate;
    private String convert;
    private String convertRate;
    private String duration;
    /**
     * Stored exactly as set; this class does no halving or other conversion.
     */
    private int creditLevel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoGuarantee() {
        return noGuarantee;
    }

    public void setNoGuarantee(int noGuarantee) {
        this.noGuarantee = noGuarantee;
    }

    public String getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(String guarantee) {
        this.guarantee = guarantee;
    }

    public int getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(int progressBar) {
        this.progressBar = progressBar;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getConvert() {
        return convert;
    }

    public void setConvert(String convert) {
        this.convert = convert;
    }

    public String getConvertRate() {
        return convertRate;
    }

    public void setConvertRate(String convertRate) {
        this.convertRate = convertRate;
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
}
