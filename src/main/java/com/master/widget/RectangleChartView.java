/*
 * Draws a bar chart: an optional centred title, a right-aligned column of integer y-axis labels
 * stepping from the maximum down to the minimum, and one fixed-width bar per dataset value rising
 * from the bottom edge. Each setter stores its value and asks for a new layout and redraw.
 * onMeasure works out a wrap-content size and also caches the font heights that onDraw uses for
 * spacing, so drawing relies on a measure pass having run. Spacing constants are in dp and turned
 * into pixels by the screen density when the view is created.
 */
package com.master.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class RectangleChartView extends View {
	private static final String TAG = "RectangleChartView";

	private final static int PADDING = 5;
	private final static int SPACES_BETWEEN_TITLE_AND_LABELS = 5; // dp
	private final static int SPACES_BETWEEN_LABELS = 10; // dp
	private final static int SPACES_BETWEEN_RECTANGLE = 5; // dp
	private final static int RECTANGLE_WIDTH = 10; // dp

	/**
	 * Pixel spacings derived from the dp constants in initView.
	 */
	private float mSpacesBetweenTitleAndLabels;
	private float mSpacesBetweenLabels;
	private float mRectangleWidth;
	private float mSpacesBetweenRectangle;

	private String mTitle;
	private int mYAxisMax;
	private int mYAxisMin;
	private int mYAxisLabels;
	private double[] mDataset;

	private TextPaint mTitlePaint = new TextPaint();
	private TextPaint mLabelPaint = new TextPaint();
	private Paint mRectanglePaint = new Paint();

	private Context mCtx;
	private float mDensity;
	/**
	 * Set in onMeasure and read by onDraw.
	 */
	private int mTitleFontHeight;
	private int mLabelFontHeight;

	public RectangleChartView(Context context) {
		super(context);
		mCtx = context;

		initView();
	}

	public RectangleChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;

		initView();
	}

	public void setTitle(int titleResId) {
		String title = mCtx.getResources().getString(titleResId);
		setTitle(title);
	}

	public void setTitle(String title) {
		mTitle = title;
		requestLayout();
		invalidate();
	}

	public void setYAxisRange(int yAxisMin, int yAxisMax) {
		mYAxisMin = yAxisMin;
		mYAxisMax = yAxisMax;
		requestLayout();
		invalidate();
	}

	public void setYAxisLabels(int counts) {
		mYAxisLabels = counts;
		requestLayout();
		invalidate();
	}

	public void setDataset(double[] dataset) {
		mDataset = dataset;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Determine the width
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// Wrap-content width, e.g. at density 2 each bar takes 20 + 10 = 30 px, so 5 values
			// need 150; a wider title replaces that, then the width of the maximum label and 2 × 5
			// padding are added.
			int num = 0;
			if (mDataset != null) {
				num = mDataset.length;
			}
			int minWidth = (int) ((mRectangleWidth + mSpacesBetweenRectangle)
					* num);
			int textWidth = 0;
			if (mTitle != null) {
				textWidth = (int) mTitlePaint.measureText(mTitle);
			}

			int yAxisWidth = (int) mLabelPaint.measureText(String
					.valueOf(mYAxisMax));
			if (minWidth < textWidth) {
				minWidth = textWidth;
			}

			minWidth += (yAxisWidth + (2 * PADDING));
			width = minWidth;

		}

		// Font heights, which onDraw spaces the title and labels by
		FontMetricsInt fontMetrics = mLabelPaint.getFontMetricsInt();
		mLabelFontHeight = fontMetrics.descent - fontMetrics.ascent;

		fontMetrics = mTitlePaint.getFontMetricsInt();
		mTitleFontHeight = fontMetrics.descent - fontMetrics.ascent;

		// Determine the height
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// One label height plus spacing per label, one more label height for the last label,
			// then the title height, padding and title-to-label gap.
			int minHeight = (int) ((mYAxisLabels * (mLabelFontHeight + mSpacesBetweenLabels))
					+ mLabelFontHeight
					+ mTitleFontHeight
					+ (2 * PADDING) + mSpacesBetweenTitleAndLabels);
			height = minHeight;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float y = 0; // axis

		if (mTitle != null) {
			float textWidth = mTitlePaint.measureText(mTitle);
			float textInterval = (getWidth() / 2 - textWidth / 2);
			y += (mTitleFontHeight + PADDING);
			canvas.drawText(mTitle, textInterval, y, mTitlePaint);
		}
		// This gap is added with or without a title, so the first label baseline sits below a
		// title-height band either way.
		y += (mTitleFontHeight + mSpacesBetweenTitleAndLabels);


		// Spreads labels over the remaining height but never closer than mSpacesBetweenLabels; a
		// label count that was never set (0) counts as 1.
		int labels = Math.max(1, mYAxisLabels);
		float labelIntervalSpaces = (getHeight() - y - mLabelFontHeight
				* labels)
				/ labels;
		if (labelIntervalSpaces <= mSpacesBetweenLabels) {
			labelIntervalSpaces = mSpacesBetweenLabels;
		}
		float maxYAxisWidth = mLabelPaint.measureText(String.valueOf(mYAxisMax));
		
		// Integer step over the range, e.g. 0 to 100 with 4 labels gives 25, drawing 100, 75, 50,
		// 25, 0; it is at least 1, so a range smaller than the label count draws each whole number.
		int deltaOfLabel = Math.max(1, (mYAxisMax - mYAxisMin) / labels);

		// Y-axis labels
		for (int i=mYAxisMax; i>=mYAxisMin; i-=deltaOfLabel){
			String label = String.valueOf(i);
			float labelWidth = mLabelPaint.measureText(label);
			// Right-aligns each label against the width of the maximum label, so shorter numbers
			// line up on their right edge.
			float xLabel = PADDING + maxYAxisWidth - labelWidth;
			canvas.drawText(label, xLabel, y, mLabelPaint);
			y += mLabelFontHeight + labelIntervalSpaces;
		}
		
		// Bars are drawn upward from the bottom edge of the view.
		y = getHeight();
		if (mDataset != null) {
			// The bar area is the height left below the padding, two title heights and the
			// title-to-label gap.
			float rectHeight = getHeight() - PADDING - mTitleFontHeight * 2
					- mSpacesBetweenTitleAndLabels;
			float rectX = PADDING + maxYAxisWidth + mSpacesBetweenRectangle;
			
			for (int i = 0; i < mDataset.length; i++) {
				// draw rectangle
				float rectHeightTop = (float) ((mDataset[i] - mYAxisMin) * (rectHeight / (mYAxisMax - mYAxisMin)));
				if(rectHeightTop > rectHeight ){
					rectHeightTop = rectHeight;
				}
				canvas.drawRect(rectX, y - rectHeightTop, rectX + mRectangleWidth, y, mRectanglePaint);
				rectX += mSpacesBetweenRectangle + mRectangleWidth;
				
			}
		}
	}

	private void initView() {
		// Text sizes of 12 and 10 and the dp spacings are multiplied by density, while PADDING
		// stays in raw pixels.
		mDensity = mCtx.getResources().getDisplayMetrics().density;
		// Set up default values
		mSpacesBetweenTitleAndLabels = SPACES_BETWEEN_TITLE_AND_LABELS
				* mDensity;
		mSpacesBetweenLabels = SPACES_BETWEEN_LABELS * mDensity;
		mSpacesBetweenRectangle = SPACES_BETWEEN_RECTANGLE * mDensity;
		mRectangleWidth = RECTANGLE_WIDTH * mDensity;
		
		// Set up the title paint
		mTitlePaint.setColor(Color.WHITE);
		mTitlePaint.setTextSize(12 * mDensity);

		// Set up the label paint
		mLabelPaint.setColor(Color.WHITE);
		mLabelPaint.setTextSize(10 * mDensity);

		mRectanglePaint.setColor(Color.rgb(73, 130, 234));
	}

}
