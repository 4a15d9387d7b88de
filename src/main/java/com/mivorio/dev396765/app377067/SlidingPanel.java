/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and carries a listener that hides the panel when an animation it is attached to ends. Its panel
 * state can be parcelled through SavedState as a single int.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * The panel is set to GONE only in onAnimationEnd, so it stays visible while the animation
     * plays.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };
    private Animation fadeAnimation = null;
    private int duration = 300;
    private boolean isOpen = false;

    /**
     * panelState is written after the base state and read back in the same order, so the
     * constructor and writeToParcel must stay in step.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final Object[] newArray(int i) {
                return new SavedState[i];
            }
        };
        int panelState;

        private SavedState(Parcel parcel) {
            super(parcel);
            this.panelState = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(this.panelState);
        }
    }

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Attribute index 0 of the SlidingPanel styleable gives the duration, and it falls back to
        // 300 when unset. recycle returns the TypedArray for reuse, so it must not be read
        // afterwards.
        this.duration = obtainStyledAttributes.getInt(0, 300);
        obtainStyledAttributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
