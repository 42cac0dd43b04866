package com.music.akhilsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can be constrained to a ratio of the size of an ancestor
 * View, and/or can keep the aspect ratio of its drawable by fixing its width,
 * its height, or both.
 * <br /><br />
 * 
 * To constrain the width or height to a ratio of an ancestor View, that View
 * must have an id, given as ratioParentId, and widthRatio or heightRatio must
 * differ from 1 (both default to 1).
 * <br /><br />
 * 
 * If the ancestor's layout width or height is not a fixed value, its current
 * measured size is used instead.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fixWidth;
	private final boolean fixHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// fixedDimension is read as bit flags: 1 fixes the width, 2 fixes the height, 3 fixes
		// both, and the default 0 fixes neither.
		final int fixDim = a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0);
		fixWidth = (fixDim & 1) == 1;
		fixHeight = (fixDim & 2) == 2;
		// -1 means no ancestor is named, and the ancestor size limit is skipped.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = 0;
		int measuredHeight = 0;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double boundingWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double boundingHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor is looked up only when an id is set and at least one ratio differs from 1.
		// Otherwise the bounds come straight from the measure specs.
		if ( (ratioParentId != -1) && ((widthRatio != 1) || (heightRatio != 1)) ) {

			// The walk stops at the first parent that is not a View, and only the nearest matching
			// ancestor is used.
			for (ViewParent ancestor = getParent();
					ancestor instanceof View;
					ancestor = ancestor.getParent()) {
				if (((View) ancestor).getId() == ratioParentId) {
					ViewGroup.LayoutParams params = ((View) ancestor).getLayoutParams();
					if (params != null) {
						// Only a fixed pixel size is positive, because MATCH_PARENT and
						// WRAP_CONTENT are negative. Those fall back to the measured width, which
						// is 0 before the ancestor's first measure. That makes maxWidth
						// non-positive, so the bound is not tightened.
						double width = (params.width > 0) ? params.width
							: ((View) ancestor).getMeasuredWidth();
						// For example, an ancestor 1000 px wide with a ratio of 0.5 and 20 px of
						// padding gives 480.
						double maxWidth = (width * widthRatio) - paddingWidth;
						double maxHeight;
						if (params.height > 0) {
							maxHeight = (params.height * heightRatio)
								- paddingHeight;
						} else {
							maxHeight = (((View) ancestor).getMeasuredHeight() * heightRatio) - paddingHeight;
						}
						// The ancestor limits can only shrink the bounds from the spec, never grow
						// them.
						if ((maxWidth > 0) && (boundingWidth > maxWidth)) {
							boundingWidth = maxWidth;
						}
						if ((maxHeight > 0) && (boundingHeight > maxHeight)) {
							boundingHeight = maxHeight;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (fixWidth && fixHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// Scale by the smaller of the two ratios so the drawable fits both bounds.
					double ws = Math.abs(boundingWidth / intrinsicWidth);
					double hs = Math.abs(boundingHeight / intrinsicHeight);
					double scale = Math.min(ws, hs);
					// Adding 0.5 before the int cast rounds to the nearest pixel. Bounds of
					// 400x300 with a 200x100 drawable give scales of 2 and 3, so the view is
					// 400x200 plus padding.
					measuredWidth = (int)((intrinsicWidth * scale) + 0.5) + paddingWidth;
					measuredHeight = (int)((intrinsicHeight * scale) + 0.5) + paddingHeight;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
					);
				} else {
					// A drawable without an intrinsic size, which reports -1, is measured
					// normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {
				if (d.getIntrinsicWidth() > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					double intrinsicHeight = d.getIntrinsicHeight();

					// Bounds of 300 wide with a 600x400 drawable give a height of 200, plus
					// padding. The width keeps the parent's spec mode.
					measuredHeight = (int)((boundingWidth * intrinsicHeight / intrinsicWidth) + 0.5);
					measuredHeight += paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) boundingWidth + paddingWidth, widthMode), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {
				if (d.getIntrinsicHeight() > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					double intrinsicHeight = d.getIntrinsicHeight();
					measuredWidth = (int)((boundingHeight * intrinsicWidth / intrinsicHeight) + 0.5);
					measuredWidth += paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) boundingHeight + paddingHeight, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
