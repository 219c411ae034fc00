/*
 * Draws a circular gauge on top of a background image. initView derives the dial's center and tick
 * geometry from the background's minimum width, and onDraw rotates the canvas to lay coloured
 * ticks and labels over a 60-to-300 degree arc, then draws a rotated pointer bitmap, an optional
 * title and the current value. Setters store the range, tick count, colour bands, pointer and
 * text, but only setValue requests a redraw, so the other settings appear on the next draw.
 * Without a background, onDraw draws nothing.
 */
package com.master.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 仪表盘
 * 
 */
public class DashboardView extends View
{
	/**
	 * 开始角度
	 */
	private final static int START_ANGLE = 60;
	/**
	 * 结束角度
	 */
	private final static int END_ANGLE = 300;

	/**
	 * 宽度
	 */
	private final static int GRADUATION_WIDTH = 4;
	/**
	 * 刻度线填充
	 */
	private final static float GRADUATION_PADDING_RATIO = 0.086f;
	/**
	 * 长刻度线长度
	 */
	private final static float LONG_GRADUATION_LENGTH_RATIO = 0.1f;
	/**
	 * 标题填充比例
	 */
	private final static float TITLE_PADDING_RATIO = 0.345f;
	/**
	 * 值填充比例
	 */
	private final static float VALUE_PADDING_RATIO = 0.2f;

	private final static String TAG = "DashboardView";

	/**
	 * 背景直径
	 */
	private int mBackDiameter;
	/**
	 * 背景图片
	 */
	private Drawable mBackground;
	/**
	 * 中心点
	 */
	private Point mBackCenter;
	/**
	 * Each of these is a fraction of the background diameter, computed in initView and measured
	 * upward from the bottom edge of the dial.
	 */
	private float mGraduationPadding;
	private float mLongGraduationLength;
	private float mShortGraduationLength;
	private float mValuePadding;
	private float mTitlePadding;
	private float mGraduationValuePadding;
	/**
	 * 密度
	 */
	private float mDensity;
	/**
	 * 指针图片
	 */
	private Drawable mPointer;
	/**
	 * 指针位图
	 */
	private Bitmap mPointerBitmap;
	/**
	 * 当前值
	 */
	private float mCurrentValue;
	/**
	 * 是否显示刻度值间隔
	 */
	private boolean mGraduationGap = false;
	/**
	 * 文字大小
	 */
	private int mTextSize = 20;
	/**
	 * 当前view Context
	 */
	private Context mCtx;

	// Paint对象
	private Paint mGraduationPaint = new Paint(); // 刻度画笔
	private Paint mTextPaint = new Paint(); // 文字
	private Paint mValuePaint = new Paint(); // 显示的值

	private String mTitle; // 标题
	private Rect mShortGraduationRect;
	private Rect mLongGraduationRect;
	private int mMinValue;
	private int mMaxValue;
	private int mGraduationNum;
	/**
	 * 绿色最低值
	 */
	private int mGreenMin;
	/**
	 * 绿色最高值
	 */
	private int mGreenMax;
	/**
	 * 黄色最低值
	 */
	private int mYellowMin;
	/**
	 * 黄色最高值
	 */
	private int mYellowMax;
	/**
	 * 红色最低值
	 */
	private int mRedMin;
	/**
	 * 红色最高值
	 */
	private int mRedMax;

	/**
	 * Both constructors run initView, which stores the context that setPointer and setTitle(int)
	 * later read.
	 */
	public DashboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public DashboardView(Context context)
	{
		super(context);
		initView(context);
	}

	@Override
	public void setBackground(Drawable background)
	{
		this.mBackground = background;

		// Going through View makes getBackground() return this drawable, so initView can rebuild
		// all geometry from it.
		super.setBackgroundDrawable(this.mBackground);
		initView(getContext());
	}

	/**
	 * 设置指针图片
	 * 
	 * @param resid
	 *            指针图片
	 */
	public void setPointer(int resid)
	{
		// The drawable and the decoded bitmap come from the same resource; onDraw measures the
		// first and draws the second.
		this.mPointer = mCtx.getResources().getDrawable(resid);
		this.mPointerBitmap = BitmapFactory.decodeResource(mCtx.getResources(), resid);
	}

	/**
	 * 设置标题
	 * 
	 * @param resid
	 *            文字id
	 */
	public void setTitle(int resid)
	{
		String title = mCtx.getResources().getString(resid);
		setTitle(title);
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 *            标题
	 */
	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	/**
	 * 设置值
	 * 
	 * @param value
	 *            设置当前值
	 */
	public void setValue(float value)
	{
		this.mCurrentValue = value;
		// Only this setter invalidates; range, band, tick and text changes wait for the next
		// redraw.
		invalidate(); // 告诉界面数据已改变，重新绘制
	}

	/**
	 * 设置值的范围
	 * 
	 * @param min
	 *            最小值
	 * @param max
	 *            最大值
	 */
	public void setValueRange(int min, int max)
	{
		this.mMinValue = min;
		this.mMaxValue = max;
	}

	/**
	 * 设置绿色范围
	 * 
	 * @param begin
	 * @param end
	 */
	public void setGreenRange(int begin, int end)
	{
		this.mGreenMin = begin;
		this.mGreenMax = end;
	}

	/**
	 * 设置黄色范围
	 * 
	 * @param begin
	 * @param end
	 */
	public void setYellowRange(int begin, int end)
	{
		this.mYellowMin = begin;
		this.mYellowMax = end;
	}

	/**
	 * 设置红色范围
	 * 
	 * @param begin
	 * @param end
	 */
	public void setRedRange(int begin, int end)
	{
		this.mRedMin = begin;
		this.mRedMax = end;
	}

	/**
	 * 设置刻度条数
	 * 
	 * @param num
	 *            个数
	 */
	public void setGraduationNum(int num)
	{
		// Must be nonzero before a background-backed draw, because onDraw divides by it.
		this.mGraduationNum = num;
	}

	/**
	 * 设置是否显示刻度值间隔
	 * 
	 * @param showGap
	 */
	public void setGraduationGap(boolean showGap)
	{
		this.mGraduationGap = showGap;
	}

	public void setTextSize(int textSize)
	{
		this.mTextSize = textSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With a background, the measure specs are overridden and the view takes the background's
		// minimum size.
		if (null != mBackground)
			setMeasuredDimension(mBackground.getMinimumWidth(), mBackground.getMinimumHeight());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The dial is drawn on the background, so without one there is nothing to draw
		if (null == mBackground)
			return;

		// 设置画笔颜色和大小
		mGraduationPaint.setColor(Color.RED); // 画笔是红色
		mTextPaint.setColor(Color.WHITE); // 文字设为白色
		// The text size is scaled by density at draw time, so setTextSize takes a
		// density-independent size.
		mTextPaint.setTextSize(mTextSize * mDensity); // 文字大小按屏幕密度换算为px
		mValuePaint.setColor(0xFFFD9302);
		mValuePaint.setTextSize(mTextSize * mDensity);

		// 获取文字的高度
		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		int textHeight = fm.descent - fm.ascent;

		int base = mMinValue;
		int sweep = END_ANGLE - START_ANGLE;
		// Integer division; a tick count of zero throws ArithmeticException here.
		int valueStep = (mMaxValue - mMinValue) / mGraduationNum;

		// The angle steps by the integer quotient of 240 over the tick count, and the loop ends on
		// the angle, not the index. For example, 8 ticks over 0..160 give angles 60, 90, ..., 300,
		// labels 0, 20, ..., 160, and nine ticks.
		for (int angle = START_ANGLE, index = 0; angle <= END_ANGLE; index++, angle += sweep / mGraduationNum, base += valueStep)
		{
			canvas.save();

			// Green is tested before yellow, so a value in both bands is green. With unset bands,
			// both default to 0..0, so only the value 0 is green.
			if (base >= mGreenMin && base <= mGreenMax)
			{
				mGraduationPaint.setColor(Color.GREEN);
			} else
			{
				if (base >= mYellowMin && base <= mYellowMax)
				{
					mGraduationPaint.setColor(Color.YELLOW);
				} else
				{
					mGraduationPaint.setColor(Color.RED);
				}
			}
			// 旋转刻度线画布
			canvas.rotate(angle, mBackCenter.x, mBackCenter.y);
			// With 8 ticks, the long ticks fall at indexes 0, 4 and 8.
			if (index == 0 || index == mGraduationNum / 2 || index == mGraduationNum) // 起点、中点和终点画长刻度
			{
				canvas.drawRect(mLongGraduationRect, mGraduationPaint); // 画长刻度线
			} else
			{
				canvas.drawRect(mShortGraduationRect, mGraduationPaint); // 画短刻度线
			}

			boolean displayGraduationValue = true;
			if (mGraduationGap) // 如果显示刻度值间隔，则只显示偶数刻度值
			{
				if (index % 2 != 0)
					displayGraduationValue = false;
			}

			if (displayGraduationValue)
			{
				// 画文字
				float x = mBackCenter.x;
				float y = mBackDiameter - mGraduationValuePadding;
				// The label point is set in the frame rotated about the center; rotating back
				// about that point keeps it on the arc but draws the text upright.
				canvas.rotate(-angle, x, y);

				String valueStr = String.valueOf(base); // int转String
				x -= mTextPaint.measureText(valueStr) / 2; // 计算x轴字体居中位置
				// This moves the baseline down half the text height so the text is centered on the
				// label point.
				y += textHeight >> 1; // 计算y轴字体居中位置

				canvas.drawText(valueStr, x, y, mTextPaint);
			}

			canvas.restore();
		}

		// 画指针
		if (null != mPointer)
		{
			Bitmap bitmap = ((BitmapDrawable) mPointer).getBitmap();
			int edge = bitmap.getWidth() >> 1;
			// This is the distance from the corner to the center of a square bitmap whose side is
			// twice edge.
			double length = Math.sqrt(edge * edge * 2);
			// The pointer angle is (mCurrentValue - min) / (max - min) of the 240-degree sweep, added
			// to 60. For example, with range 0..100 and value 50, the angle is 60 + 0.5 * 240 = 180.
			// A range with max == min makes the float divisor zero.
			float angle = START_ANGLE + (mCurrentValue - mMinValue) / (mMaxValue - mMinValue) * (END_ANGLE - START_ANGLE);
			double angleRadians = angle * Math.PI / 180.0;
			double angleSin = -edge / length;
			double angleCos = -edge / length;
			// These rotate the vector from the bitmap's center to its top-left corner by the
			// pointer angle. Adding it to the dial center gives the corner (px, py), so after the
			// canvas rotates about that corner, the bitmap's center sits on the dial center. Only
			// the width is read, so this holds for a square pointer image.
			double x = angleSin * Math.cos(angleRadians) + angleCos * Math.sin(angleRadians);
			double y = angleCos * Math.cos(angleRadians) - angleSin * Math.sin(angleRadians);
			float px = (float) (mBackCenter.x + length * y);
			float py = (float) (mBackCenter.y + length * x);
			canvas.save();
			canvas.rotate(angle, px, py); // 旋转画布绘制指针
			canvas.drawBitmap(mPointerBitmap, px, py, mGraduationPaint);
			canvas.restore();

		}

		// 画标题
		if (null != mTitle)
		{
			float tx = mBackCenter.x;
			// The title baseline sits mTitlePadding above the bottom edge, centered horizontally
			// on the dial.
			float ty = mBackDiameter - mTitlePadding;
			float valueLength = mTextPaint.measureText(mTitle);
			canvas.drawText(mTitle, tx - valueLength / 2, ty, mTextPaint);
		}

		// 画值
		String t = String.format("%.2f", mCurrentValue);

		float x = mBackCenter.x;
		// For a 400 px background, the value's baseline is 80 px above the bottom edge, at y =
		// 320.
		float y = mBackDiameter - mValuePadding;
		float valueLength = mValuePaint.measureText(t);
		canvas.drawText(t, x - valueLength / 2, y, mValuePaint);
	}

	private void initView(Context context)
	{
		mCtx = context;
		// This is the display's density scale; onDraw multiplies text sizes by it and initView
		// uses it for the label gap.
		mDensity = mCtx.getResources().getDisplayMetrics().density;
		// The geometry comes from the background, from the attributes or from a later setBackground.
		mBackground = getBackground();
		if (null == mBackground)
			return;

		// Only the width is read, and the center is placed at (d/2, d/2), so the background is
		// treated as square.
		mBackDiameter = mBackground.getMinimumWidth(); // 背景的直径
		mBackCenter = new Point(mBackDiameter >> 1, mBackDiameter >> 1); // 中心点

		mGraduationPadding = mBackDiameter * GRADUATION_PADDING_RATIO;
		mLongGraduationLength = mBackDiameter * LONG_GRADUATION_LENGTH_RATIO;
		mShortGraduationLength = mLongGraduationLength / 2;
		// The tick rects hang below the center at angle 0 and are 4 px wide. For d = 400, padding
		// is 34.4 and the long length is 40, so the long rect spans y 325..365 and the short one
		// 345..365 after truncation.
		mShortGraduationRect = new Rect(mBackCenter.x, (int) (mBackDiameter - mGraduationPadding - mShortGraduationLength), mBackCenter.x + GRADUATION_WIDTH, (int) (mBackDiameter - mGraduationPadding));
		mLongGraduationRect = new Rect(mBackCenter.x, (int) (mBackDiameter - mGraduationPadding - mLongGraduationLength), mBackCenter.x + GRADUATION_WIDTH, (int) (mBackDiameter - mGraduationPadding));
		// For d = 400 and density 2, this is 34.4 + 40 + 10 = 84.4, so labels sit just inside the
		// long ticks at y = 315.6.
		mGraduationValuePadding = mGraduationPadding + mLongGraduationLength + 5 * mDensity;
		mTitlePadding = mBackDiameter * TITLE_PADDING_RATIO;
		mValuePadding = mBackDiameter * VALUE_PADDING_RATIO;
	}
}
