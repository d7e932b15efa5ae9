package com.unity3d.player;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;
import com.melsatro.SplashView;
import com.tencent.bugly.crashreport.CrashReport;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.zenbevio.bugly.BuglyAgent;
import com.zenbevio.inapppurchase.InAppPurchaseAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part and no more. An activity holds a UnityPlayer as its content, and the
 * plug-in is called as the game's scripts call it. Every message to Unity and every log line is printed.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playGame() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        activity.setContentView(player);

        // Crash reports go to this machine, not to Bugly's server.
        CrashReport.setServerUrl("http://127.0.0.1:9/bugly");
        BuglyAgent.init(activity, "player-1", "example-channel");
        System.out.println("Bugly device id: " + CrashReport.getDeviceID(activity));
        BuglyAgent.postCatchedException("example", "a handled error");
        BuglyAgent.setUserId("user-1");
        System.out.println("Bugly user id: " + CrashReport.getUserId());

        SplashView splash = new SplashView(player, activity);
        splash.showSplashView();
        System.out.println("splash shown: UnityPlayer holds " + player.getChildCount() + " view(s)");

        // The store lists the game's products; it never pays here, so purchases come back canceled.
        GoogleBillingUtil.registerProduct("coins", "$1.99", "USD", 1990000);
        GoogleBillingUtil.registerProduct("vip", "$9.99", "USD", 9990000);
        InAppPurchaseAgent.Setup(activity, "false@coins#gems@vip");
        for (SkuDetails details : InAppPurchaseAgent.getAllSkuDetails()) {
            System.out.println("product details: " + (details == null ? null : details.getSku() + " " + details.getPrice()));
        }
        InAppPurchaseAgent.buyProduct("coins");
        InAppPurchaseAgent.subProduct("vip");

        splash.closeSplashView();
        System.out.println("splash closed: UnityPlayer holds " + player.getChildCount() + " view(s)");
        Thread.sleep(2000); // lets Bugly's worker store and send the report
    }
}
