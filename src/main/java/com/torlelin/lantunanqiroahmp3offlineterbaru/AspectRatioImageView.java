/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads from XML
 * which dimensions follow the ratio, an optional ancestor id and two scale factors. onMeasure
 * takes the space offered minus padding, may cap it by that ancestor's size times the factors, and
 * passes EXACTLY specs to ImageView.onMeasure. In three cases the incoming specs pass through
 * unchanged: there is no drawable, neither flag is set, or an intrinsic size it needs is zero or
 * negative.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of aspectRatio: the width offered is kept and the height derived from it. When bit 2
	 * is also set, the drawable is fitted inside the offered box instead.
	 */
	private final boolean useWidthRatio;
	/**
	 * Bit 2 of aspectRatio: the height offered is kept and the width derived from it.
	 */
	private final boolean useHeightRatio;
	/**
	 * NO_ID, the default, turns the ancestor cap off.
	 */
	private final int parentViewId;
	/**
	 * Factors applied to the ancestor's size when capping, each defaulting to 1.0. With both at
	 * 1.0, no ancestor is looked up even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// A defStyle of 0 means no default style attribute is consulted when the attributes are
		// read.
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The aspectRatio flags are a bitmask, so the value 3 sets both the width and height
		// modes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspect ratio flags (1 = width, 2 = height)
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 1) == 1; 
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 2) == 2;

		// id of the ancestor view that limits the size
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// All values are already in the final fields, so the TypedArray is handed back for reuse
		// and must not be read after this.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Content size is the spec size minus padding, used whatever the spec mode is.
		double viewWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double viewHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		View parent = null;
		boolean foundParent = false;
		// The ancestor walk runs only when an id is set and a ratio differs from 1.0. If no
		// ancestor has the id, the walk ends with parent null at the top view (whose parent, in a
		// window, is not a view) and the cap below is skipped.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null && !foundParent) {
				if (parent.getId() == parentViewId) {
					foundParent = true;
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		if (parent != null) {
			ViewGroup.LayoutParams params = parent.getLayoutParams();

			if (params != null) {

				double parentViewWidth = 0.0;
				double parentViewHeight = 0.0;

				// A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
				// negative, so the ancestor's last measured width is used instead. Example: a
				// width of 400, widthRatio 0.5 and padding 20 give a cap of 180, so an offered 300
				// shrinks to 180.
				if (params.width > 0) {
					parentViewWidth = params.width * widthRatio - paddingWidth;
				} else {
					parentViewWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;						
				}
				if (params.height > 0) {
					parentViewHeight = params.height * heightRatio - paddingHeight;
				} else {
					parentViewHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
				}

				// A cap of 0 or less, such as from an ancestor not yet measured, is ignored. The
				// cap can only shrink the size, never grow it.
				if (parentViewHeight > 0 && viewHeight > parentViewHeight) {
					viewHeight = parentViewHeight;
				}
				if (parentViewWidth > 0 && viewWidth > parentViewWidth) {
					viewWidth = parentViewWidth;
				}
			}
			
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {

			if (useWidthRatio && useHeightRatio) {
								
				double drawableWidth = (double) drawable.getIntrinsicWidth();
				double drawableHeight = (double) drawable.getIntrinsicHeight();
				
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
							
					// Example: a 300 by 300 content box and a 200 by 100 drawable give scaleW 1.5
					// and scaleH 3.0. The smaller, 1.5, yields 300 by 150. Math.abs keeps the
					// scale from going negative when padding exceeds the spec size.
					double scaleW = Math.abs(viewWidth / drawableWidth);
					double scaleH = Math.abs(viewHeight / drawableHeight);
					double scaleLimit = Math.min(scaleW, scaleH);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the spec covers the whole view.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)((drawableWidth * scaleLimit) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)((drawableHeight * scaleLimit) + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);

				} else {
					// 0 pixels, keep the original default size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}				
			} else if (useWidthRatio) {
				
				double drawableWidth = (double) drawable.getIntrinsicWidth();
				
				if (drawableWidth > 0.0) {
				
					double drawableHeight = (double) drawable.getIntrinsicHeight();
					
					// The width spec passes through unchanged, so any ancestor cap only shapes the
					// height. Example: a viewWidth of 300 and a 200 by 100 drawable give a height
					// of 150 plus padding.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)((viewWidth * drawableHeight / drawableWidth) + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				} else {
					// 0 pixels, keep the original default size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeightRatio) {
				
				double drawableHeight = (double) drawable.getIntrinsicHeight();
				
				if (drawableHeight > 0.0) {
					
					double drawableWidth = (double) drawable.getIntrinsicWidth();

					// This mirrors the width case: a 200 by 100 drawable in a viewHeight of 150
					// gets a width of 300 plus padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)((drawableWidth * viewHeight / drawableHeight) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				} else {
					// 0 pixels, keep the original default size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
		}
	}

}
