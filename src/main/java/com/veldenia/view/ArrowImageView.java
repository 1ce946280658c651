/*
 * Image view that shows an up arrow, a down arrow or nothing, chosen through setState. Every
 * constructor funnels into the three-argument one, which starts the view with no image.
 */
package com.veldenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veldenia.R;

/**
 * Arrow image view supports three states UP, DOWN and completely dismissed
 *
 */
public class ArrowImageView extends ImageView {

    public ArrowImageView(Context context) {
        this(context, null);
    }

    public ArrowImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setState(ArrowImageView.State.NO_CHANGES);
    }

    /**
     * Passing null throws a NullPointerException from the enum switch.
     */
    public void setState(State state) {
        switch (state) {
            case UP:
                this.setImageResource(R.drawable.arrow_up);
                break;
            case DOWN:
                this.setImageResource(R.drawable.arrow_down);
                break;
            case NO_CHANGES:
                // Resource id 0 clears the image instead of loading a drawable.
                this.setImageResource(0);
        }
    }

    public static enum State {
        UP, DOWN, NO_CHANGES
    }
}
