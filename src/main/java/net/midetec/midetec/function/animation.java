/*
 * Static helpers that start endless animations on views: a fast alpha blink on a RelativeLayout
 * and a steady spin on an ImageView. Each one runs until the view's animation is cleared or
 * replaced.
 */
package net.midetec.midetec.function;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class animation {

    public static void blinkRelativeLayout(RelativeLayout myRelativeLayout) {
        // Each cycle fades from 0 to 1 in 50 ms after a 20 ms start offset, and REVERSE then plays
        // it back, which gives a rapid blink.
        Animation ani = new AlphaAnimation(0.0f, 1.0f);
        ani.setDuration(50);
        ani.setStartOffset(20);
        ani.setRepeatMode(Animation.REVERSE);
        ani.setRepeatCount(Animation.INFINITE);
        myRelativeLayout.startAnimation(ani);
    }

    public static void rotateDucling(ImageView myImageView) {
        // Going from 360 to 0 degrees about the view's center turns it counterclockwise.
        // LinearInterpolator keeps the speed even, so each 750 ms turn runs into the next without
        // easing.
        RotateAnimation ani = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ani.setInterpolator(new LinearInterpolator());
        ani.setDuration(750);
        ani.setRepeatCount(Animation.INFINITE);
        myImageView.startAnimation(ani);
    }

}
