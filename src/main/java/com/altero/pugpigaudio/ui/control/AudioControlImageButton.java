/*
 * An image button that shrinks to 90% scale when pressed and springs back to full size on release
 * or cancel, using short scale animations. It also dims its image while disabled. Touch events
 * still reach the superclass, so clicks and listeners behave as usual.
 */
package com.altero.pugpigaudio.ui.control;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class AudioControlImageButton extends AppCompatImageButton {

    public AudioControlImageButton(Context context) {
        super(context);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Not a touch listener: the mini player sets its own on these buttons.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                changeScale(0.9f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                changeScale(1.0f);
                break;
        }
        // Returning the superclass result keeps normal press and click handling; the scaling only
        // changes how the button looks.
        return super.onTouchEvent(event);
    }

    private void changeScale(float size) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", size);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", size);

        // The 10 ms duration makes the scale change almost instant, and both axes play together so
        // the button shrinks evenly.
        scaleX.setDuration(10);
        scaleY.setDuration(10);
        AnimatorSet set = new AnimatorSet();
        set.play(scaleX).with(scaleY);
        set.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 255 is full opacity; 63 leaves a disabled button's image at about a quarter of that.
        setImageAlpha(enabled ? 255 : 63);
    }
}
