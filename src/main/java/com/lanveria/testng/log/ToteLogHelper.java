/*
 * Tells whether a failure message is close to one already collected.
 */
package com.lanveria.testng.log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ToteLogHelper {

    public static boolean similarFail(ArrayList<String> original, String message) {
        boolean result = false;

        for (int i = 0; i < original.size(); i++) {
            if (message != null) {
                int distance = StringUtils.getLevenshteinDistance(original.get(i), message);
                // For example, 2 edits against a 10-character stored message gives 0.2, under
                // 0.25, so it counts as similar; a null message or empty list gives false.
                float ratio = (float) distance / original.get(i).length();
                if (ratio < 0.25) {
                    result = true;
                    i = original.size();
                }
            }
        }
        return result;
    }
}
