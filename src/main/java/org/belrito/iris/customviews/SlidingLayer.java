/*
 * open and close set the opened flag first and cancel any running slide. They then move the panel
 * between zero translation and its closed offset, which is one width to the right or one height
 * down when stuck to the bottom, either at once or over 250 ms. The panel is made visible before
 * it slides in and hidden only after a slide out completes.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that slides in over the screen from the edge it sticks to and slides back out. It
 * starts closed, and is hidden while closed.
 */
public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_BOTTOM = -5;

    private static final long SLIDE_DURATION_MS = 250;

    private int stickTo = STICK_TO_RIGHT;
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * The edge the layer slides in from: STICK_TO_BOTTOM, or else the right edge.
     */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean smoothAnimation) {
        opened = true;
        // Cancelling stops a close that is still sliding, and a cancelled animation's end action
        // does not run.
        animate().cancel();
        setVisibility(VISIBLE);
        if (smoothAnimation) {
            // A smooth open always starts from the closed offset, so a panel that was part way out
            // jumps back to the edge before sliding in.
            setClosedOffset();
            animate().translationX(0).translationY(0).setDuration(SLIDE_DURATION_MS).start();
        } else {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    public void close(boolean smoothAnimation) {
        opened = false;
        animate().cancel();
        if (smoothAnimation) {
            float x = closedOffsetX();
            float y = closedOffsetY();
            // The panel is hidden only when the slide ends, so it stays visible while it moves.
            animate().translationX(x).translationY(y).setDuration(SLIDE_DURATION_MS)
                    .withEndAction(this::hideIfClosed).start();
        } else {
            setClosedOffset();
            setVisibility(GONE);
        }
    }

    private void hideIfClosed() {
        // The flag is checked again in case the panel was reopened before this end action ran.
        if (!opened) {
            setVisibility(GONE);
        }
    }

    private void setClosedOffset() {
        setTranslationX(closedOffsetX());
        setTranslationY(closedOffsetY());
    }

    private float closedOffsetX() {
        if (stickTo == STICK_TO_BOTTOM) {
            return 0;
        }
        // Before the first layout the width is 0, so the screen width is used to push the panel
        // fully off screen.
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private float closedOffsetY() {
        if (stickTo != STICK_TO_BOTTOM) {
            return 0;
        }
        // Before layout, the height from the layout params is used, and 0 when there are none,
        // which leaves the panel where it is.
        return getHeight() > 0 ? getHeight() : getLayoutParams() != null ? getLayoutParams().height : 0;
    }
}
