/*
 * Builds a table whose left columns stay in place while the remaining columns scroll sideways,
 * using four TableLayouts (fixed and scrollable header, fixed and scrollable body) from an
 * inflated layout. Each header setter must run before body rows are added to that side, because
 * every body row is sized against the header row at child 0. Column widths start as a share of the
 * screen width and grow to fit text, and a body cell wider than its header cell widens that header
 * cell so the columns line up. Touches on either horizontal scroller are passed to the other so
 * header and body scroll together.
 */
package com.master.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.master.DetailActivity;
import com.master.R;
import com.master.context.business.ColumnInfo;

import java.text.NumberFormat;

public class FixedColumnTable extends LinearLayout {
	private static final String TAG = "FixedColumnTable";
	
	/**
	 * Extra pixels added to body cell widths; it is a raw pixel count, not scaled by density.
	 */
	private static final int PADDING = 20;
	
	/**
	 * Each header table holds a single TableRow, replaced whenever its header items are set.
	 */
	private TableLayout mHeaderFixed,mHeaderScrollable;
	private TableLayout mBodyFixed,mBodyScrollable;
	/**
	 * Screen width in pixels; each column weight is a fraction of this width.
	 */
	private int mScreenWidth;
	private Context mCtx;
	
	public FixedColumnTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public FixedColumnTable(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context){
		mCtx = context;
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.fixed_column_table_layout, null, false);
		mHeaderFixed = (TableLayout) v.findViewById(R.id.table_header_fixed_part);
		mHeaderScrollable = (TableLayout) v.findViewById(R.id.table_header_scrollable_part);
		mBodyFixed = (TableLayout) v.findViewById(R.id.table_body_fixed_column);
		mBodyScrollable = (TableLayout) v.findViewById(R.id.table_body_scrollable_part);
		
		final HorizontalScrollView headerScroll = (HorizontalScrollView) v.findViewById(R.id.header_scrollable_area);
		headerScroll.setOverScrollMode(OVER_SCROLL_NEVER);
		final HorizontalScrollView bodyScroll = (HorizontalScrollView) v.findViewById(R.id.body_scrollable_area);
		
		
		// Feeds each header touch to the body scroller as well; returning false lets the header
		// scroller still handle the event itself.
		headerScroll.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				bodyScroll.onTouchEvent(event);
				return false;
			}
		});
		bodyScroll.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				headerScroll.onTouchEvent(event);
				return false;
			}
		});
		this.addView(v);
	}

	public void setFixedHeaderItems(String[] titleNames, ColumnInfo columnInfo){
		mHeaderFixed.removeAllViews();
		TableRow tr = new TableRow(mCtx);
		tr.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tr.setGravity(Gravity.CENTER);
		
		for (int i = 0; i < titleNames.length; i++) {		
			// The ColumnInfo arrays are indexed with the same i, so each must be at least as long
			// as titleNames; a null titleAlign array means every title is centred.
			tr.addView(makeHeaderView(titleNames[i], columnInfo.weight[i], columnInfo.titleAlign!=null?columnInfo.titleAlign[i]:null, 
					columnInfo.extItem[i], columnInfo.extFilter[i]));
			// A separator follows every title, so title views sit at even child indexes and
			// separators at odd ones, which makeBodyRowView relies on when it reads child i*2.
			if (i < titleNames.length) {
				// add separator
				ImageView iv = new ImageView(mCtx);
				iv.setImageResource(R.drawable.title_split);
				tr.addView(iv);
			}
		}
		
		mHeaderFixed.addView(tr);
	}
	public void setScrollableHeaderItems(String[] titleNames, ColumnInfo columnInfo){
		mHeaderScrollable.removeAllViews();
		TableRow tr = new TableRow(mCtx);
		tr.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tr.setGravity(Gravity.CENTER);
		
		for (int i = 0; i < titleNames.length; i++) {		
			tr.addView(makeHeaderView(titleNames[i], columnInfo.weight[i], columnInfo.titleAlign!=null?columnInfo.titleAlign[i]:null, 
					columnInfo.extItem[i], columnInfo.extFilter[i]));
			// add separator
			ImageView iv = new ImageView(mCtx);
			iv.setImageResource(R.drawable.title_split);
			tr.addView(iv);
		}
		
		mHeaderScrollable.addView(tr);
	}
	
	public void addFixedBodyItems(String[] items, ColumnInfo columnInfo, boolean highlight){
		if(items.length > 0){
			// The fixed header row (child 0) is passed in so this row can widen header cells
			// narrower than its own cells.
			TableRow rowview = makeBodyRowView(items, columnInfo, highlight, (LinearLayout)mHeaderFixed.getChildAt(0));
			rowview.setGravity(Gravity.CENTER);
			
			// The row count before adding is the new row's index: the first row (count 0) gets
			// row2, the second gets row1, and so on.
			if(mBodyFixed.getChildCount() % 2 != 0){ //判断是否为奇数行
				rowview.setBackgroundResource(R.drawable.row1);
			}else{
				rowview.setBackgroundResource(R.drawable.row2);
			}
			
			mBodyFixed.addView(rowview);
		}
	}
	
	public void addScrollableBodyItems(String[] items, ColumnInfo columnInfo, boolean highlight){
		if(items.length > 0){
			TableRow rowview = makeBodyRowView(items, columnInfo, highlight, (LinearLayout)mHeaderScrollable.getChildAt(0));
			rowview.setGravity(Gravity.CENTER);
			
			if(mBodyScrollable.getChildCount() % 2 != 0){ //判断是否为奇数行
				rowview.setBackgroundResource(R.drawable.row1);
			}else{
				rowview.setBackgroundResource(R.drawable.row2);
			}
			
			mBodyScrollable.addView(rowview);
		}
	}
	
	/**
	 * Only body rows are removed; header rows and any widths they were widened to are kept.
	 */
	public void clearBodyItems(){
		mBodyFixed.removeAllViews();
		mBodyScrollable.removeAllViews();
	}
	
	/**
	 * The width is the weight's share of the screen minus 2 for the separator, e.g. 1080 × 0.25 =
	 * 270 − 2 = 268, raised to the measured text width if the title is wider. The width is also
	 * stored as the view's tag, where body rows read and raise it.
	 */
	private TextView makeHeaderView(String value, float width, String align, String[] extItem, String[] extFilter){
		TextView tv = new TextView(mCtx);
		TextPaint tp = tv.getPaint();
		int textLength = (int)tp.measureText(value);
		int columnWidth = (int)(mScreenWidth * width) - 2; // exclude title split picture
		
		if(columnWidth < textLength){
			columnWidth = textLength;
		}
		
		tv.setWidth(columnWidth);
		tv.setTag(columnWidth); //刷新时更新宽度
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setText(value);
		tv.setTextColor(Color.WHITE);
        // A non-null extItem makes the title clickable with a menu background, passing both arrays
        // to the listener.
        if (extItem != null) {
        	tv.setBackgroundResource(R.drawable.title_ext_menu_background);
        	tv.setOnClickListener(new DetailActivity.TitleViewOnClickListener(extItem, extFilter));
        }
		if(align != null && align.equals("left")){
			tv.setGravity(Gravity.LEFT);
		}else if(align != null &&align.equals("right")){
			tv.setGravity(Gravity.RIGHT);
		}else{
			tv.setGravity(Gravity.CENTER);
		}
		return tv;
	}
	
	/**
	 * Each cell's align, type, format and weight are read at the same index as items, so the
	 * arrays must be at least as long and align and type entries must be non-null.
	 */
	private TableRow makeBodyRowView(String[] items, ColumnInfo columnInfo, boolean highlight, LinearLayout headerRowView){
		TableRow tr = new TableRow(mCtx);
		tr.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		String[] cType = columnInfo.type;
		String[] cFormat = columnInfo.format;
		String[] cAlign = columnInfo.align;
		Float[] cWidth = columnInfo.weight;
		for (int i = 0; i < items.length; i++) {
			TextView tv = new TextView(mCtx);
			tv.setPadding(10, 0, 10, 0);
			if (cAlign[i].equals("left")) {
				tv.setGravity(Gravity.LEFT);
			} else if (cAlign[i].equals("right")) {
				tv.setGravity(Gravity.RIGHT);
			} else {
				tv.setGravity(Gravity.CENTER);
			}

			if (highlight) {
				tv.setTextColor(Color.GREEN);
			} else {
				tv.setTextColor(Color.WHITE);
			}
			
			/* fill in data, if necessary do type conversion */
			String value;
			
			// Empty strings skip conversion and are shown as they are; non-numeric text makes
			// Double.valueOf throw NumberFormatException.
			if (cType[i].equals("currency") && !items[i].equals("")) {
				// Formats with the default locale's grouping and at most two decimals, e.g.
				// "1234.5" becomes "1,234.5" in an English locale.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				value = nf.format(Double.valueOf(items[i]));
			} else if (cType[i].equals("float") && !items[i].equals("")) {
				value = String.format(cFormat[i], Double.valueOf(items[i]));
			} else {
				value = items[i];
			}
			tv.setText(value);
			TextPaint tp = tv.getPaint();
			// Worked example with a 1080 px screen and weight 0.2 (column 236): text 100 px gives
			// 120, a gap over 20, so the cell shrinks to 216; text 200 gives 220, gap 16, so it
			// stays 236; text 250 gives 270, larger than 236, so it becomes 280 with no shrink.
			int textLength = (int)tp.measureText(value) + PADDING; //add padding
			int columnWidth = (int)(mScreenWidth * cWidth[i])  + PADDING; //add padding
			
			boolean shouldShrinkWidth = false;
			
			if(columnWidth - textLength > PADDING){ //column large then text width
				shouldShrinkWidth = true;
			}
			
			if(columnWidth < textLength){
				columnWidth = textLength + 10; //add padding
			}
			if(shouldShrinkWidth){
				columnWidth -= PADDING; //shrink width
			}
			
			tv.setWidth(columnWidth);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			
			
			/* check if header view column width lower then item view */
			View child = headerRowView.getChildAt(i*2);
			if (child!=null && child instanceof TextView){
				TextView tvHeaderChild = (TextView) child;
				int preWidth = ((Integer)tvHeaderChild.getTag()).intValue();
				
				if(preWidth < columnWidth){
					tvHeaderChild.setWidth(columnWidth - 2); // exclude header split image
					tvHeaderChild.setTag(columnWidth - 2);
				}
			}
			
			tr.addView(tv);
		}
		
		return tr;
	}
}
