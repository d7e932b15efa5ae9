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
  private View slashView;
  private ImageView starImg;

  public SplashView(UnityPlayer unityPlayer,Activity activity){
    mUnityPlayer = unityPlayer;
    mContext = activity;
  }

  //显示Splash View
  public void showSplashView() {
    // Inflating and adding views runs on the UI thread, whatever thread calls this.
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        slashView = LayoutInflater.from(mContext).inflate(R.layout.layout,null, false);
        starImg = slashView.findViewById(R.id.slash_star);

        // Spins around a point at 52% of the image width and 50% of its height.
        Animation animaFly = new RotateAnimation(0.0f, 360.0f,Animation.RELATIVE_TO_SELF, (float) 0.520f,
                Animation.RELATIVE_TO_SELF, (float) 0.5);
        animaFly.setRepeatCount(Animation.INFINITE);
        // One full turn per 3000 ms at constant speed, repeating until cleared on close.
        animaFly.setDuration(3000);
        animaFly.setInterpolator(new LinearInterpolator());
        starImg.startAnimation(animaFly);

        mUnityPlayer.addView(slashView);
      }
    });
  }

  //关闭Splash View
  public void closeSplashView() {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The null check makes a repeated close, or a close before show, do nothing.
        if (slashView != null) {
          if (starImg != null) {
            starImg.clearAnimation();
          }
          mUnityPlayer.removeView(slashView);
          slashView = null;
        }
      }
    });
  }
}
