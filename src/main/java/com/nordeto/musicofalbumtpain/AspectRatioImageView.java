/*
 * Measures an ImageView so its content keeps the drawable's intrinsic aspect ratio. The
 * constructor reads the adjust flags, an ancestor id and two size fractions from XML attributes.
 * onMeasure first caps the padding-free space at that fraction of the ancestor's size, then
 * derives an exact width, height or both from the drawable and passes them to the stock ImageView
 * measurement.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x01 of adjust. When it is set alone, the incoming width spec is kept and an exact
	 * height is derived from it.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Fraction of the ancestor's size, default 1.0. When both fractions are 1.0, the ancestor is
	 * never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Holds -1 when relativeTo is absent, which turns the ancestor limit off.
	 */
	private final int relativeToViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray customProps = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: 3 sets both flags, and the default 0 sets neither.
		this.adjustWidth = (customProps.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		this.adjustHeight = (customProps.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		this.relativeToViewId = customProps.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		this.widthRatio = customProps.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = customProps.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		customProps.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int reservedSpaceWidth = getPaddingLeft() + getPaddingRight();
		final int reservedSpaceHeight = getPaddingTop() + getPaddingBottom();
		
		// Space left after padding. For example, a 300 px spec with 10 px left and right padding
		// leaves 280.
		double requestedWidth = widthSize - reservedSpaceWidth;
		double requestedHeight = heightSize - reservedSpaceHeight;
		
		// Limit the available size to a fraction of an ancestor view's size
		if (this.relativeToViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent currentParent = getParent();
			while (currentParent instanceof View) {
				View currentView = (View)currentParent;
				if (currentView.getId() == this.relativeToViewId) {
					ViewGroup.LayoutParams paramsRelativeView = currentView.getLayoutParams();
					if (paramsRelativeView != null) {
						double relativeViewWidth = 0.0;
						// A fixed layout width wins. MATCH_PARENT and WRAP_CONTENT are negative,
						// so the ancestor's last measured width is used instead.
						if (paramsRelativeView.width > 0) {
							relativeViewWidth = paramsRelativeView.width;
						}
						else {
							relativeViewWidth = currentView.getMeasuredWidth();
						}
						// For example, an ancestor 400 px wide with widthRatio 0.5 and 20 px
						// padding allows 180.
						relativeViewWidth = relativeViewWidth * this.widthRatio - reservedSpaceWidth;
						
						double relativeViewHeight = 0.0;
						if (paramsRelativeView.height > 0) {
							relativeViewHeight = paramsRelativeView.height * this.heightRatio - reservedSpaceHeight;
						}
						else {
							relativeViewHeight = currentView.getMeasuredHeight() * this.heightRatio - reservedSpaceHeight;
						}
						
						// The ancestor can only shrink the space; a limit of 0 or less is ignored.
						if (relativeViewWidth > 0.0 && requestedWidth > relativeViewWidth) {
							requestedWidth = relativeViewWidth;
						}
						if (relativeViewHeight > 0.0 && requestedHeight > relativeViewHeight) {
							requestedHeight = relativeViewHeight;
						}
					}
					// The search ends at the first ancestor with the id, even one without layout
					// params.
					break;
				}
				currentParent = currentParent.getParent();
			}
		} 
			
		Drawable d = getDrawable();

		if (d != null) {
			if (this.adjustWidth && this.adjustHeight) {
				double desiredWidth = d.getIntrinsicWidth();
				double desiredHeight = d.getIntrinsicHeight();
				if (desiredWidth > 0.0 && desiredHeight > 0.0) {
					// For example, space of 280x200 and a 100x50 drawable give ratios 2.8 and 4.0.
					// The smaller, 2.8, scales the drawable to 280x140; adding 0.5 before the cast
					// rounds to the nearest pixel.
					double widthRatio = Math.abs(requestedWidth / desiredWidth);
					double heightRatio = Math.abs(requestedHeight / desiredHeight);
					double ratio = Math.min(widthRatio, heightRatio);
					int width = (int)(ratio * desiredWidth + 0.5 + reservedSpaceWidth);
					int height = (int)(ratio * desiredHeight + 0.5 + reservedSpaceHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							height, MeasureSpec.EXACTLY));
					return;
				} else {
					// A drawable whose intrinsic size is 0 or less gets the default measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (this.adjustWidth) {
				double desiredWidth = d.getIntrinsicWidth();
				if (desiredWidth > 0.0) {
					// For example, a width of 280 and a 100x50 drawable give a height of 140 plus
					// padding. The width spec is passed on unchanged, so an ancestor cap here
					// shrinks only the height.
					int height = (int)(0.5 + requestedWidth * d.getIntrinsicHeight() / desiredWidth) + reservedSpaceHeight;
					super.onMeasure(widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (this.adjustHeight) {
				double desiredHeight = d.getIntrinsicHeight();
				if (desiredHeight > 0.0) {
					int width = (int)(0.5 + requestedHeight * d.getIntrinsicWidth() / desiredHeight) + reservedSpaceWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}

		// Reached with no drawable, with neither flag set, or when the adjusted axis has no
		// intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
