package com.pelrerex.sdk.p300_2.util;

import com.pelrerex.sdk.p300_2.domain.Analysis;
import com.pelrerex.sdk.p300_2.domain.Detail;
import com.pelrerex.sdk.p300_2.domain.Summary;

public class AnalysisUtil {

    /**
     * Works out a record's figures from its readings: a minute counts when it has a heart or a
     * breath rate above 0, and the averages are over those minutes, rounded down.
     */
    public static Analysis analysData(Summary summary, Detail detail, int sex) {
        int[] hr = detail.getHeartRate();
        int[] br = detail.getBreathRate();
        int minutes = 0;
        long hrSum = 0;
        long brSum = 0;
        for (int i = 0; i < hr.length && i < summary.getRecordCount(); i++) {
            if (hr[i] > 0 || br[i] > 0) {
                minutes++;
                hrSum += hr[i];
                brSum += br[i];
            }
        }
        Analysis analysis = new Analysis();
        analysis.setValidMinutes(minutes);
        analysis.setAverageHeartRate(minutes == 0 ? 0 : (int) (hrSum / minutes));
        analysis.setAverageBreathRate(minutes == 0 ? 0 : (int) (brSum / minutes));
        return analysis;
    }
}
