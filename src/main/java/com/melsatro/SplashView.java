/*
 * Shows and hides a splash overlay on the Unity player: showSplashView inflates a layout, spins
 * its star image endlessly and adds it to the player, while closeSplashView stops the spin and
 * removes it. Both post their work to the UI thread and share the splashView and starImg fields,
 * so a close removes only the view from the latest show.
 */
package com.melsatro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

public class SplashView{

  private Activity mContext;
  private UnityPlayer mUnityPlayer;
  private View splashView;
  private ImageView starImg;

  public SplashView(UnityPlayer unityPlayer,Activity activity){
    mUnityPlayer = unityPlayer;
    mContext = activity;
  }

  //显示Splash View
  public void showSplashView() {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        splashView = LayoutInflater.from(mContext).inflate(R.layout.layout,null, false);
        starImg = splashView.findViewById(R.id.slash_star);

        // Spins from 0 to 360 degrees; with 3000 ms per run, infinite repeats and a linear
        // interpolator, this is one full turn every 3 seconds at constant speed.
        Animation starRotation = new RotateAnimation(0.0f, 360.0f,Animation.RELATIVE_TO_SELF, 0.520f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        starRotation.setRepeatCount(Animation.INFINITE);
        starRotation.setDuration(3000);
        starRotation.setInterpolator(new LinearInterpolator());
        starImg.startAnimation(starRotation);

        mUnityPlayer.addView(splashView);
      }
    });
  }

  //关闭Splash View
  public void closeSplashView() {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Clearing splashView after removal makes a second close, or a close before any show, do
        // nothing.
        if (splashView != null) {
          if (starImg != null) {
            starImg.clearAnimation();
          }
          mUnityPlayer.removeView(splashView);
          splashView = null;
        }
      }
    });
  }
}
