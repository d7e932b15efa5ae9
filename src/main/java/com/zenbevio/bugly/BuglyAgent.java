/*
 * Wraps the Bugly crash reporter: init configures and starts it, after which caught exceptions and
 * user ids are reported through the static methods.
 */
package com.zenbevio.bugly;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Bugly全局管理类
 *
 */

public class BuglyAgent {

    public static void init(Context context, String userId,String channel) {
        Context applicationContext = context.getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // The user id is stored as the device ID and the channel as the device model in the report
        // strategy.
        strategy.setDeviceID(userId);
        strategy.setDeviceModel(channel);
        CrashReport.initCrashReport(applicationContext, strategy);

    }

    /*
     * 异常上报
     *
     * tag    ：异常标签
     * msg    ：自定义的异常错误信息
     */
    public static void postCatchedException(String tag, String msg) {
        CrashReport.postCatchedException(new Throwable(tag + "\n" + msg));
    }

    /**
     * 设置用户Id
     *
     * @param userId userId
     */
    public static void setUserId(String userId) {
        CrashReport.setUserId(userId);
    }

}
