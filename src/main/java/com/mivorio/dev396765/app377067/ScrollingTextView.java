/*
 * A TextView that always reports itself focused and ignores focus losses, so focus-dependent
 * TextView behaviour, such as a marquee set through ellipsize, keeps running without real focus.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /*
     * (non-Javadoc)
     * @see android.widget.TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        // Returned whatever the view's actual focus state is.
        return true;
    }
    /*
     * (non-Javadoc)
     * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is dropped, so TextView's lost-focus handling
        // never runs.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    /*
     * (non-Javadoc)
     * @see android.view.View#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise, losing window focus is never passed on to TextView.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
