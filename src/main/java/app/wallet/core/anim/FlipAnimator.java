package app.wallet.core.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Flips a row's icon between its front (logo) and back (tick) views about the Y axis.
 */
public class FlipAnimator {

    /**
     * Turns the back view in when showBack is true, else the front view.
     */
    public static void flip(Context context, View back, View front, boolean showBack) {
        View in = showBack ? back : front;
        View out = showBack ? front : back;
        float distance = 8000 * context.getResources().getDisplayMetrics().density;
        in.setCameraDistance(distance);
        out.setCameraDistance(distance);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(out, View.ROTATION_Y, 0f, 180f),
                ObjectAnimator.ofFloat(out, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(in, View.ROTATION_Y, -180f, 0f),
                ObjectAnimator.ofFloat(in, View.ALPHA, 0f, 1f));
        set.start();
    }
}
