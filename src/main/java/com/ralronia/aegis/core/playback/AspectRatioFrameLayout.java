/*
 * Sizes a frame layout to a set width-to-height ratio. onMeasure first lets FrameLayout measure
 * normally; then, unless resizeMode is 3 or no positive ratio is set, it changes one measured
 * dimension according to resizeMode and measures again with both sizes fixed. The setters request
 * a new layout only when the value actually changes.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.media.VdoUtils;

public final class AspectRatioFrameLayout extends FrameLayout {
	
	/**
	 * This is zero until set, and a zero or negative value turns resizing off.
	 */
	private float aspectRatio;
	private int resizeMode = 0;

	
	public AspectRatioFrameLayout(Context context) {
		this(context, null);
	}
	
	public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(float newAspectRatio) {
		if (this.aspectRatio != newAspectRatio) {
			aspectRatio = newAspectRatio;
			requestLayout();
		}
	}

	public int getResizeMode() {
		return resizeMode;
	}

	public void setResizeMode(int resizeMode) {
		if (this.resizeMode != resizeMode) {
			this.resizeMode = resizeMode;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String providedMeasures = MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
				+ " x " + MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
		VdoUtils.logDebug("ARFL", "provided: " + providedMeasures);

		// This first pass gives the size the parent allows, and the ratio comparison below starts
		// from it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// resize mode 3 keeps the measured size as is
		if (resizeMode == 3 || aspectRatio <= 0) {
			return;
		}

		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		float measuredRatio = (float) measuredWidth / measuredHeight;
		// diff > 0 means the wanted ratio is wider than the measured box. For 16:9 in a 1080x1080
		// box, diff = 1.778 / 1 - 1 ≈ 0.78.
		float diff = aspectRatio / measuredRatio - 1;

		if (Math.abs(diff) <= 0.010f) {
			// measured size is already within 1% of the aspect ratio
			VdoUtils.logDebug("ARFL", "skip measure");
			return;
		}

		switch (resizeMode) {
			case 2:
				measuredWidth = (int) (measuredHeight * aspectRatio);
				break;

			case 1:
				measuredHeight = (int) (measuredWidth / aspectRatio);
				break;

			case 4:
				// grows the smaller dimension so the content covers the layout
				if (diff > 0) {
					measuredWidth = (int) (measuredHeight * aspectRatio);
				} else {
					measuredHeight = (int) (measuredWidth / aspectRatio);
				}
				break;
			// The default mode fits the content inside the box: with diff 0.78, 1080x1080 becomes
			// 1080x607 here, while mode 4 makes it 1920x1080.
			default:
				if (diff > 0) {
					measuredHeight = (int) (measuredWidth / aspectRatio);
				} else {
					measuredWidth = (int) (measuredHeight * aspectRatio);
				}
		}

		VdoUtils.logDebug("ARFL", "final " + measuredWidth + " x " + measuredHeight);
		// Measuring again with EXACTLY specs makes FrameLayout lay its children out at the
		// corrected size and record that size as this view's measured size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}
}
