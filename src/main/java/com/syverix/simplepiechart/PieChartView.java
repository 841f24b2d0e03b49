package com.syverix.simplepiechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/**
 * Draws a list of PieItems as a pie or a donut, each slice in proportion to its Count, clockwise
 * from twelve o'clock. The chart stands on an edge of depth pixels drawn in darker colours.
 */
public class PieChartView extends View {

	private static final int PIE = 1;
	private static final int DONUT = 2;

	private int mChartType = PIE;
	private int mWidth, mHeight, mGapTop, mGapBottom, mGapLeft, mGapRight, mDepth;
	private List<PieItem> mData;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public PieChartView(Context context) {
		super(context);
	}

	public void setChartType(int type) {
		mChartType = type;
		invalidate();
	}

	/**
	 * Sizes in pixels: the whole chart, the gaps around the pie (top, bottom, left, right) and the
	 * depth of its edge.
	 */
	public void setGeometry(int width, int height, int gapTop, int gapBottom, int gapLeft, int gapRight, int depth) {
		mWidth = width;
		mHeight = height;
		mGapTop = gapTop;
		mGapBottom = gapBottom;
		mGapLeft = gapLeft;
		mGapRight = gapRight;
		mDepth = depth;
		requestLayout();
	}

	public void setData(List<PieItem> data) {
		mData = data;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null) {
			return;
		}
		float total = 0;
		for (PieItem item : mData) {
			total += item.Count;
		}
		if (total <= 0) {
			return;
		}

		boolean donut = mChartType == DONUT;
		float ring = Math.min(getWidth(), getHeight()) / 4f;
		mPaint.setStyle(donut ? Paint.Style.STROKE : Paint.Style.FILL);
		mPaint.setStrokeWidth(ring);

		// the edge first, from the bottom up, then the top face
		for (int d = mDepth; d >= 0; d--) {
			mOval.set(mGapLeft, mGapTop + d, getWidth() - mGapRight, getHeight() - mGapBottom - mDepth + d);
			if (donut) {
				mOval.inset(ring / 2, ring / 2);
			}
			float start = -90;
			for (PieItem item : mData) {
				float sweep = 360 * item.Count / total;
				mPaint.setColor(d == 0 ? item.Color : darker(item.Color));
				canvas.drawArc(mOval, start, sweep, !donut, mPaint);
				start += sweep;
			}
		}
	}

	private static int darker(int color) {
		return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
	}
}
