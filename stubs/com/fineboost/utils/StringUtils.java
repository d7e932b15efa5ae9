// Stand-in for the maker's utility library, which is not served: the one member the plug-in calls.
package com.fineboost.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
