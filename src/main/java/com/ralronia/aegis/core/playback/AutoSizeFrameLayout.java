/*
 * onMeasure first lets FrameLayout measure under the parent's specs. When a positive ratio is set
 * and the result is off by more than 1%, it recomputes only a dimension that the parent did not
 * fix with EXACTLY. When neither side was exact, it follows the sign of diff: it shrinks the
 * height for wider content and the width otherwise.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.media.VdoUtils;

/**
 * Forces the content of the layout to be displayed with its aspect ratio,
 * keeping a dimension that was measured exactly unchanged.
 */
public abstract class AutoSizeFrameLayout extends FrameLayout {

	private float aspectRatio;

	public AutoSizeFrameLayout(Context context) {
		this(context, null);
	}

	public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setAspectRatio(float newAspectRatio) {
		if (this.aspectRatio != newAspectRatio) {
			aspectRatio = newAspectRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		String providedMeasures = MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
				+ " x " + MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
		VdoUtils.logDebug("AutoSFL", "provided: " + providedMeasures);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (aspectRatio <= 0) {
			return;
		}

		// The modes come from the incoming specs, not from the measured result, because only the
		// specs tell which side the parent fixed.
		int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredHeight = getMeasuredHeight();
		VdoUtils.logDebug("AutoSFL", "measured: " + measuredWidth + " x " + measuredHeight);

		float measuredAspectRatio = (float) measuredWidth / measuredHeight;
		float diff = aspectRatio / measuredAspectRatio - 1;
		if (Math.abs(diff) <= 0.010f) {
			// no point measuring if content, measured for specified aspect ratio,
			// is not skewed beyond 1% of initial aspect ratio
			VdoUtils.logDebug("AutoSFL", "skip measure");
			return;
		}

		// With both sides EXACTLY nothing changes, and the final pass re-measures at the given
		// size. For example, with height EXACTLY 600, width measured as 1080 under AT_MOST, and
		// ratio 1.5, diff = 1.5 / 1.8 - 1 ≈ -0.17 and the width becomes 900.
		if (measuredWidthMode != MeasureSpec.EXACTLY || measuredHeightMode != MeasureSpec.EXACTLY) {
			if (measuredHeightMode == MeasureSpec.EXACTLY) {
				measuredWidth = (int) (measuredHeight * aspectRatio);
			} else if (measuredWidthMode == MeasureSpec.EXACTLY) {
				measuredHeight = (int) (measuredWidth / aspectRatio);
			} else if (diff > 0) {
				measuredHeight = (int) (measuredWidth / aspectRatio);
			} else {
				measuredWidth = (int) (measuredHeight * aspectRatio);
			}
		}
		VdoUtils.logDebug("AutoSFL", "final " + measuredWidth + " x " + measuredHeight);
		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}
}
