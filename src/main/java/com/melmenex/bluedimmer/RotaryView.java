/*
 * Makes an image act as a rotary knob: dragging a finger sets an angle, and the image is drawn
 * rotated to it. The touch listener turns each move into an angle through getTheta, stores it,
 * redraws and notifies the listener with touched true. setAngle does the same for changes made in
 * code, with touched false. getTheta subtracts angleOfs from the reported angle and onDraw adds it
 * back.
 */
package com.melmenex.bluedimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RotaryView extends ImageView {
    public static final float ANGLE_MAX = 360.0f;
    public float angleOfs = 0;

    private float angle = 0;

    private RotaryViewListener listener;

    public interface RotaryViewListener {
        void onKnobChanged(float angleDegree, boolean touched);
    }

    public RotaryView(Context context) {
        super(context);
        initialize();
    }

    public RotaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RotaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void setKnobListener(RotaryViewListener l) {
        listener = l;
    }

    // Angle of the touch point around the view centre, in degrees, relative to angleOfs
    private float getTheta(float x, float y) {
        float sx = x - getWidth() / 2.0f;
        float sy = y - getHeight() / 2.0f;
        // atan2 takes x before y, so 0 lies straight below the centre. After negation and the
        // radians-to-degrees factor, left is 90, above is 180 and right is 270, rising clockwise.
        // With angleOfs 30, a touch at the right gives 240.
        float theta = (float) Math.atan2(sx, sy);

        float angleDegree = -theta * 57.29578f;

        if (angleDegree < 0)
            angleDegree += ANGLE_MAX;

        angleDegree -= angleOfs;

        if (angleDegree < 0)
            angleDegree += ANGLE_MAX;

        return angleDegree;
    }

    public void initialize() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX(0);
                float y = event.getY(0);

                float theta = getTheta(x, y);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    // DOWN and UP change nothing, but the listener still returns true so the view
                    // keeps getting the gesture's MOVE events.
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        invalidate();
                        angle = theta;
                        notifyListener(theta, true);
                        break;
                    }
                }

                return true;
            }
        });
    }

    private void notifyListener(float newangle, boolean touchEvent) {
        if (listener != null) {
            listener.onKnobChanged(newangle, touchEvent);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Adding angleOfs back undoes its subtraction in getTheta, so the drawn rotation matches
        // the finger's raw position and the image follows the finger.
        float destAngle = angleOfs + angle;

        if (destAngle > ANGLE_MAX)
            destAngle -= ANGLE_MAX;

        // Rotating the canvas around the centre before super.onDraw makes the image itself appear
        // turned.
        c.rotate(destAngle, getWidth() / 2, getHeight() / 2);
        super.onDraw(c);
    }

    public void setAngle(float newangle) {
        invalidate();

        angle = newangle;
        // touched false lets the listener tell changes made in code from finger drags.
        notifyListener(angle, false);
    }

}
