/*
 * Plain mutable holder: each getter and setter reads or writes its field directly, with no checks
 * and no copying. getOptions hands back the stored list itself, so edits made through it change
 * this object.
 */
package com.evvolin.activity;

import java.util.ArrayList;

/**
 * One question: its text, option list, answer, answer flag, analysis and remark.
 */
class RadioCheck {

    private String content;
    private ArrayList<String> options;
    private int answer;
    private int answerFlag;
    private String analysis;
    private String remark;
    /**
     * Public, static and not final, so any caller can replace this array or change its entries,
     * and every instance sees the change.
     */
    public static int[] levels = {1, 2, 3, 4, 5};

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public int getAnswerFlag() {
        return answerFlag;
    }

    public void setAnswerFlag(int answerFlag) {
        this.answerFlag = answerFlag;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public ArrayList<String> getOptions() {
        return options;
    }
    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Prints only content, options and answer, so two objects that differ only in answerFlag,
        // analysis or remark print the same.
        return "RadionCheck [ content=" + content + ",options=" + options + ",answer=" + answer + "]";
    }
}
