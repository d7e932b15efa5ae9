package com.zenbevio.utils;

import android.content.Context;

public class Utils {

    /**
     * True only on a HarmonyOS device, whose com.huawei.system.BuildEx reports the OS brand
     * "harmony"; anywhere else, or on any failure, false.
     */
    public static boolean isHarmony(Context context) {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equals(osBrand);
        } catch (Throwable e) {
            return false;
        }
    }
}
