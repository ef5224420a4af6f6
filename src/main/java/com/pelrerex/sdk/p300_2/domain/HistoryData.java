/*
 * Groups one history record's three parts in a mutable holder with no checks: the Summary with
 * start time and minute count, the per-minute Detail arrays, and the Analysis worked out from
 * them. Callers read a day's start from the summary, per-minute rates from the detail and averages
 * from the analysis. toString concatenates the three parts' own strings.
 */
package com.pelrerex.sdk.p300_2.domain;

/**
 * One record with its readings and what was worked out from them.
 */
public class HistoryData {
    private Summary summary;
    private Detail detail;
    private Analysis analysis;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Analysis analysis) {
        this.analysis = analysis;
    }

    @Override
    public String toString() {
        return "HistoryData [" + "summary=" + summary + ", " + "detail=" + detail + ", " + "analysis=" + analysis + "]";
    }
}
