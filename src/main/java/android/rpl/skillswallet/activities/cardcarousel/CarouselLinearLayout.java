/*
 * Scales only the drawing of a carousel page, not its layout: setScaleBoth stores a factor and
 * invalidates, and dispatchDraw applies it to the canvas before the children draw.
 */
package android.rpl.skillswallet.activities.cardcarousel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a carousel page; draws its children scaled about its centre by setScaleBoth.
 */
public class CarouselLinearLayout extends LinearLayout {

    private float scale = 1.0f;

    public CarouselLinearLayout(Context context) {
        super(context);
    }

    public CarouselLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleBoth(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The pivot is the centre, so 0.8 on a 200-pixel-wide page draws 160 pixels and leaves 20
        // empty on each side.
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
    }
}
