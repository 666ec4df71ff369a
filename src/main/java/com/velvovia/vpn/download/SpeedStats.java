/*
 * Averages speed samples after dropping outliers, in two passes over the list.
 */
package com.velvovia.vpn.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools for speed collect.
 */

public class SpeedStats {

    public static float averageFiltered(List<Float> speedList) {

        float total = 0;
        float average = 0;
        for (Float speed : speedList) {
            total += speed;
        }
        average = total / speedList.size();
        List<Float> newList = new ArrayList<>();
        float deltaRate;
        for (Float speed : speedList) {
            deltaRate = Math.abs(speed - average) / average;
            // Keeps samples within 50% of the mean: [10, 12, 30] has mean 17.33, so 10 and 12
            // stay, 30 goes, and the result is 11.
            if (deltaRate < 0.5) {
                newList.add(speed);
            }
        }

        total = 0;
        for (Float speed : newList) {
            total += speed;
        }

        // An empty list yields NaN (float 0/0).
        return total / newList.size();
    }

}
