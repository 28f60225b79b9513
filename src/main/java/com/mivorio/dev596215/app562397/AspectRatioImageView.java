package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from the aspect ratio of its Drawable.<br/>
 * The "dominant" flags select whether the available width, the available height or both
 * constrain the result; an optional ratio parent further limits the available size
 * to a fraction of that ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	// constants---------------------------------------------------------------
	
	private static final int DOMINANT_WIDTH = 1;
	private static final int DOMINANT_HEIGHT = 2;
	
	// fields------------------------------------------------------------------
	
	private final boolean widthDominant;
	private final boolean heightDominant;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	// construction/destruction -----------------------------------------------
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				AttrResources.Styleables.AspectRatioImageView, defStyle, 0);
		// attribute indices: 0 dominant, 1 ratio height, 2 ratio parent, 3 ratio width
		widthDominant = (a.getInt(0, 0) & DOMINANT_WIDTH) == DOMINANT_WIDTH;
		// The dominant attribute is a bit mask: 1 sets width, 2 sets height, 3 sets both; 0 sets
		// neither, so measuring falls back to ImageView's own.
		heightDominant = (a.getInt(0, 0) & DOMINANT_HEIGHT) == DOMINANT_HEIGHT;
		// -1 means no ratio parent, and onMeasure then skips the ancestor search.
		ratioParentId = a.getResourceId(2, -1);
		// Both ratios default to 1, and when both are 1 the ratio parent is ignored even if its id
		// is set.
		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);
		a.recycle();
	}
	
	// implementation of inherited methods-------------------------------------
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Sizes are taken from the specs whatever their mode; padding is subtracted before scaling
		// and added back to the result.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		final int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		final int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		double currentAvailableWidth = availableWidth;
		double currentAvailableHeight = availableHeight;
		
		if (ratioParentId != -1 && (widthRatio != 1F || heightRatio != 1F)) {
			// walk up the ancestors looking for the ratio parent; the chain ends at a non-View parent
			ViewParent viewParent = getParent();
			// Only the nearest ancestor with the id is used. The loop stops there even if it has
			// no layout params, and if no ancestor matches, the available size is left untouched.
			while (viewParent instanceof View) {
				final View parent = (View) viewParent;
				if (parent.getId() == ratioParentId) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout width is an explicit pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the parent's most recent measured width is
						// used instead. Example: width 1000, ratio 0.5, padding 20 gives maxWidth
						// 480.
						final double maxWidth = (((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio) - horizontalPadding;
						final double maxHeight = ((params.height > 0) ? (params.height * heightRatio)
								: (parent.getMeasuredHeight() * heightRatio)) - verticalPadding;
						// The limit can only shrink the available size, and a limit of zero or
						// less is ignored.
						if (maxWidth > 0 && availableWidth > maxWidth) {
							currentAvailableWidth = maxWidth;
						}
						if (maxHeight > 0 && availableHeight > maxHeight) {
							currentAvailableHeight = maxHeight;
						}
					}
					break;
				}
				viewParent = parent.getParent();
			}
		}
			
		final Drawable d = getDrawable();
		if (d != null) {
			if (widthDominant && heightDominant) {
				// Resize to get the biggest possible sizes that entirely fit within the two available sizes.
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				// Example: available 300x400, drawable 600x400 gives scales 0.5 and 1.0; the
				// smaller, 0.5, gives content of 300x200 plus padding.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double scale = Math.min(
							Math.abs(currentAvailableWidth / intrinsicWidth),
							Math.abs(currentAvailableHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					final int measuredWidth = horizontalPadding + (int) (intrinsicWidth * scale + 0.5);
					final int measuredHeight = verticalPadding + (int) (intrinsicHeight * scale + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					// no intrinsic size, fall back to default measuring
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDominant) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec is passed on unchanged and only the height is forced.
					// Example: available width 300, drawable 600x400 gives height 200 plus
					// padding.
					final int measuredHeight = verticalPadding + (int) (0.5 + currentAvailableWidth * d.getIntrinsicHeight() / intrinsicWidth);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					// no intrinsic width, fall back to default measuring
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDominant) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// This mirrors the width case: available height 200, drawable 600x400 gives
					// width 300 plus padding.
					final int measuredWidth = horizontalPadding + (int) (0.5 + currentAvailableHeight * d.getIntrinsicWidth() / intrinsicHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					// no intrinsic height, fall back to default measuring
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no dominant, reset back to default behaviour
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no drawable, fall back to default measuring
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
