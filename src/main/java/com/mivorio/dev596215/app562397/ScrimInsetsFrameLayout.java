/*
 * Frame layout that records the system window insets it is given and paints a styled drawable over
 * those four edge strips after its children. readAttributes loads the drawable and turns drawing
 * off; fitSystemWindows stores the insets, turns drawing back on when a drawable exists and asks
 * for a redraw, in which draw paints the strips.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the areas taken by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  private Drawable scrim;

  private Rect insets;

  private Rect scrimBounds = new Rect();

  private InsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs, defStyleAttr);
  }

  /**
   * Index 0 of the styleable holds the scrim drawable; the TypedArray is recycled once read.
   */
  private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray array = context.obtainStyledAttributes(attrs,
        AttrResources.Styleables.ScrimInsetsFrameLayout, defStyleAttr,
        0);
    if (array == null) {
      return;
    }
    scrim = array.getDrawable(0);
    array.recycle();
    setWillNotDraw(true);
  }

  @Override public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrim != null) {
      int restoreCount = canvas.save();
      // Shifting by the scroll offsets keeps the strips on the visible edges when the content is
      // scrolled.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      canvas.restoreToCount(restoreCount);
    }
  }

  @Override protected boolean fitSystemWindows(Rect insets) {
    // A copy is kept and super is not called, so no padding is applied from the insets; returning
    // true marks them consumed.
    this.insets = new Rect(insets);
    setWillNotDraw(scrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrim != null) {
      scrim.setCallback(this);
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrim != null) {
      scrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {
  }
}
