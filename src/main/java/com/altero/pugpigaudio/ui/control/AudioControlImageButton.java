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
        return super.onTouchEvent(event);
    }

    private void changeScale(float size) {
        ObjectAnimator next = ObjectAnimator.ofFloat(this, "scaleX", size);
        ObjectAnimator prev = ObjectAnimator.ofFloat(this, "scaleY", size);

        next.setDuration(10);
        prev.setDuration(10);
        AnimatorSet set = new AnimatorSet();
        set.play(next).with(prev);
        set.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setImageAlpha(enabled ? 255 : 64 - 1);
    }
}
