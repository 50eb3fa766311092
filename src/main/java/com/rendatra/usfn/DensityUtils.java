package com.rendatra.usfn;

import android.content.Context;

import java.util.Random;

public class DensityUtils {

    private static final Random RANDOM = new Random();

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * True for about percent out of every 100 calls: 100 always passes, 0 never does.
     */
    public static boolean checkPercent(int percent) {
        return RANDOM.nextInt(100) < percent;
    }
}
