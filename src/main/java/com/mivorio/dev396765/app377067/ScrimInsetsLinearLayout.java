/*
 * A LinearLayout that paints a scrim drawable over the strips its window insets cover, drawn after
 * the children so it sits above them. Insets arrive through fitSystemWindows, which keeps a copy
 * and enables drawing only if a drawable was set in XML. draw uses them to size the four edge
 * strips. The drawable's callback points at this view only between attach and detach.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;
  private Rect insets;
  private Rect scrimBounds = new Rect();
  private LinearInsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    readAttributes(context, attributeSet, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defstyle) {
    super(context, attributeSet, defstyle);
    readAttributes(context, attributeSet, defstyle);
  }

  /**
   * Uses the same ScrimInsetsFrameLayout styleable as the frame variant, index 0, then recycles
   * the array; drawing remains disabled until insets arrive.
   */
  private void readAttributes(Context context, AttributeSet attributeSet, int defstyle) {
    final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defstyle, 0);
    if (typedArray == null) return;
    scrimDrawable = typedArray.getDrawable(0);
    typedArray.recycle();
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // The children are drawn first so the scrim covers them, and the scroll translation pins the
    // strips to the view's visible bounds while content scrolls.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if ((insets == null) || (scrimDrawable == null))  {
    } else {
      final int saveCount = canvas.save();
      canvas.translate(getScrollX(), getScrollY());

      // Example: width 720, height 1280, insets top 48, bottom 96, left 0, right 0 gives top
      // (0,0,720,48) and bottom (0,1184,720,1280). The left and right strips cover only 48 to 1184
      // so corners aren't overdrawn, and they are empty when those insets are 0.
      scrimBounds.set(0,0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      scrimBounds.set(width - insets.right,insets.top, width,height-insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(saveCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The rect is copied and super isn't called, so no padding is applied; returning true consumes
    // the insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Registers this view to be invalidated by the drawable, and detach clears it so the
      // drawable holds no reference afterwards.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(LinearInsetsCallback linearInsetsCallback) {
    insetsCallback = linearInsetsCallback;
  }

  public static interface LinearInsetsCallback {
  }


}
