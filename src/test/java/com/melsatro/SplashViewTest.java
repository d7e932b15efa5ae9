/*
 * Checks, under Robolectric, that SplashView adds one overlay to the UnityPlayer whose star child
 * spins with an endless rotation, and that closing removes that overlay and clears the star's
 * animation. It also checks that closing before any show, or closing twice, changes nothing.
 */
package com.melsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

    private UnityPlayer player;
    private SplashView splash;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new UnityPlayer(activity);
        // The player becomes the activity's content, so the splash has an attached parent to add
        // its overlay to.
        activity.setContentView(player);
        splash = new SplashView(player, activity);
    }

    @Test
    public void showAddsOverlayWithSpinningStar() {
        splash.showSplashView();

        assertEquals(1, player.getChildCount());
        View star = player.getChildAt(0).findViewById(R.id.slash_star);
        Animation animation = star.getAnimation();
        assertTrue(animation instanceof RotateAnimation);
        // Duration, endless repeat and the not-ended state together pin down the spin that must be
        // running while the splash is shown.
        assertEquals(3000, animation.getDuration());
        assertEquals(Animation.INFINITE, animation.getRepeatCount());
        assertFalse(animation.hasEnded());
    }

    @Test
    public void closeRemovesOverlayOnceAndIgnoresRepeats() {
        // Closing before any show must not throw and must leave the player empty.
        splash.closeSplashView();
        splash.showSplashView();
        // The star is taken before closing, because once the overlay is removed it can no longer
        // be found through the player.
        View star = player.getChildAt(0).findViewById(R.id.slash_star);

        splash.closeSplashView();
        assertEquals(0, player.getChildCount());
        // A null animation shows that close also cleared the spin, not only detached the overlay.
        assertNull(star.getAnimation());

        // A second close must do nothing.
        splash.closeSplashView();
        assertEquals(0, player.getChildCount());
    }
}
