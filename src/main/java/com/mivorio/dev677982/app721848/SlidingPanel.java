/*
 * A LinearLayout whose constructor reads a duration from its styled attributes, loads a fade
 * animation with that duration and attaches a listener that sets the panel to GONE once the
 * animation ends. A nested SavedState carries one int through a Parcel, on top of the base view
 * state.
 */
package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean expanded = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The two zeros mean no default style attribute and no default style resource, so only the
        // layout's own attributes and the theme are consulted.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the layout leaves the duration unset, it stays at 300.
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The styled attributes are recycled straight after the one read, so nothing may touch
        // attributes past this line.
        attributes.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        animation.setDuration(duration);
        // The listener field is already set by this point, because field initializers run before
        // the rest of the constructor body.
        animation.setAnimationListener(animationListener);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the panel once the fade finishes, and it gives up its layout space.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order that writeToParcel writes: the base state first, then
            // this int.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
