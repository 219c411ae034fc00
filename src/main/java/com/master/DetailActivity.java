/*
 * Shows a detail page built from JSON replies: a table with a locked left part and a scrolling
 * right part, plus a title, a top menu, top-right drop-down menus, a sum row and a bottom menu.
 * onCreate registers with the shared PageDataResponse and requests data for the "urlpath" intent
 * extra. OnDataReceived hands each reply to RefreshPageData on the UI thread, which rebuilds only
 * the sections the reply carries and leaves the rest as they were. Menu entries, popup entries and
 * shakes store a URL-encoded filter in the static mCurrentRequestParams and call requestPageData,
 * so the next reply redraws the page for that filter. The static context and request path let the
 * static popup classes send requests too.
 */
package com.master;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.master.context.Helper;
import com.master.context.ShakeListener;
import com.master.context.business.ColumnInfo;
import com.master.context.business.RowData;
import com.master.context.business.TopMenuItem;
import com.master.context.business.TopRightMenu;
import com.master.net.PageDataRequest;
import com.master.net.PageDataResponse;
import com.master.widget.FixedColumnTable;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity implements PageDataResponse.PageDataListener {

	private static final String TAG = "DetailActivity";
	/**
	 * Set to the newest instance in onCreate; the static requestPageData and the static popup
	 * classes use it for dialogs, new views and the window service.
	 */
	private static Context mCtx;
	/**
	 * Query of the last chosen filter: either null for the unfiltered first load, or "filter="
	 * followed by a URL-encoded value. It is static, so every menu and popup writes the same
	 * value, and the top menu compares against it to pick its highlighted entry.
	 */
	static String mCurrentRequestParams;
	private Button mHomeButton;
	private LinearLayout mDetailTopMenuLayout;
	private LinearLayout mDetailSumLayout;
	private FixedColumnTable mDetailDataView;
	private LinearLayout mBottomMenuLayout;
	private LinearLayout mTopRightMenuContainer;
	private TextView mTitleTextView;
	/**
	 * The "urlpath" intent extra. While it is null, requestPageData sends nothing and shows no
	 * dialog.
	 */
	private static String mRequestPath;
	/**
	 * Column settings split by lock. The fixed set holds the locked columns and the scroll set
	 * holds the others, each in reply order. mCurrentColumnInfo holds all columns in reply order
	 * plus the lock flags, and data rows and the sum row are read through it.
	 */
	private ColumnInfo mCurrentScrollColumnInfo;
	private ColumnInfo mCurrentFixedColumnInfo;
	private ColumnInfo mCurrentColumnInfo;
	/**
	 * Shared response dispatcher; this activity is one of its listeners from onCreate until
	 * onDestroy.
	 */
	private PageDataResponse mResponseHandler;
	private ShakeListener mShaker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity);

		// Stored before anything else runs, since initView's later helpers, requestPageData and
		// the popups all read it.
		mCtx = this;

		mResponseHandler = PageDataResponse.getInstance();
		mRequestPath = getIntent().getStringExtra("urlpath");
		// The first load has no filter, so shaking reloads without one until a filter is chosen
		mCurrentRequestParams = null;

		initView();
		// Registered before the first request goes out, so an early reply is not lost.
		mResponseHandler.registerDataListener(this);
		requestPageData(null);

		// shaking the device reloads the page with the current filter
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				requestPageData(mCurrentRequestParams);
			}
		});
	}

	@Override
	protected void onResume() {
		// The shaker listens only while the activity is in the foreground: it is resumed here and
		// paused in onPause.
		mShaker.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mShaker.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A reply that arrives while paused is still shown and closes the progress dialog.
		mResponseHandler.unregisterDataListener(this);
		super.onDestroy();
	}

	/**
	 * Called by PageDataResponse with each reply. The progress dialog is closed even for a null
	 * reply, which leaves the page unchanged. Otherwise the parsing and view work goes through
	 * runOnUiThread, which runs it at once on the UI thread or posts it there from any other
	 * thread.
	 */
	public void OnDataReceived(JSONObject pageData) {
		Helper.hideProgressDialog(mCtx);
		if (pageData == null) {
			Log.w(TAG, "Page data is empty, ignore...");
			return;
		}
		runOnUiThread(new RefreshPageData(pageData));
	}

	/**
	 * An error only closes the dialog. The page keeps its previous content, and
	 * mCurrentRequestParams keeps the filter that was requested, so a shake asks for it again.
	 */
	public void OnErrorReceived(String error) {
		Helper.hideProgressDialog(mCtx);
	}

	/**
	 * Looks up the views of detail_activity once; RefreshPageData fills them later. The home
	 * button just finishes the activity.
	 */
	private void initView() {
		mHomeButton = (Button) findViewById(R.id.btnReturnHome);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTopRightMenuContainer = (LinearLayout) findViewById(R.id.topRightMenuContainer);
		mTitleTextView = (TextView) findViewById(R.id.textViewDetailTitle);
		mBottomMenuLayout = (LinearLayout) findViewById(R.id.detailBottomLayout);
		mDetailTopMenuLayout = (LinearLayout) findViewById(R.id.detailTopMenuLayout);

		mDetailDataView = (FixedColumnTable) findViewById(R.id.detailDataTable);
		mDetailSumLayout = (LinearLayout) findViewById(R.id.detailSumLayout);
	}

	/**
	 * Static so the static popup classes can reload. params is the query to send, or null for
	 * none. The dialog opened here is closed by OnDataReceived or OnErrorReceived.
	 */
	static void requestPageData(String params) {
		if (mRequestPath != null) {
			PageDataRequest.requestDetailData(mRequestPath, params);
			Helper.showProgressDialog(mCtx, R.string.loadingData);
		}
	}

	/**
	 * Rebuilds the page from one reply. Each section is applied only when its key is present, so a
	 * reply can, for example, replace just the data while the menus stay as they were.
	 */
	private class RefreshPageData implements Runnable {

		JSONObject mData;

		RefreshPageData(JSONObject data) {
			mData = data;
		}

		@Override
		public void run() {
			// title
			String title = mData.optString("title");
			// A missing "title" gives optString's empty string, so the title is cleared rather
			// than kept.
			mTitleTextView.setText(title);

			// top menu
			JSONArray jsonArray = mData.optJSONArray("topMenu");
			if (jsonArray != null) {
				TopMenuItem[] topMenuArray = new TopMenuItem[jsonArray
						.length()];

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.optJSONObject(i);
					if (jo != null) {
						TopMenuItem tm = new TopMenuItem();
						tm.filter = jo.optString("filter");
						tm.label = jo.optString("label");

						topMenuArray[i] = tm;
					}
				}

				// The whole top menu is rebuilt, and its highlighted entry is chosen from
				// mCurrentRequestParams.
				updateTopMenu(topMenuArray);
			}

			// top right menu
			JSONObject topRightMenuData = mData
					.optJSONObject("topRightMenu");
			if (topRightMenuData != null) {
				// Each "datasources" entry is itself an array of strings, giving one list of
				// choices per item. "items" are the button labels and "filters" the filter names;
				// all three are matched by index.
				TopRightMenu trm = new TopRightMenu();
				JSONArray array = topRightMenuData
						.optJSONArray("datasources");
				if (array != null) {
					ArrayList<String[]> datasources = new ArrayList<String[]>(
							array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONArray array2 = array.optJSONArray(i);
						if (array2 != null) {
							String[] source = new String[array2.length()];
							for (int j = 0; j < array2.length(); j++) {
								source[j] = array2.optString(j);
							}
							datasources.add(source);
						}
					}
					trm.datasources = datasources;
				}
				array = topRightMenuData.optJSONArray("items");
				if (array != null) {
					String[] items = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						items[i] = array.optString(i);
					}
					trm.items = items;
				}
				array = topRightMenuData.optJSONArray("filters");
				if (array != null) {
					String[] filters = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						filters[i] = array.optString(i);
					}
					trm.filters = filters;
				}

				trm.type = topRightMenuData.optString("type");

				updateTopRightMenu(trm);
			}

			// columns
			JSONArray columnInfoArray = mData.optJSONArray("columns");
			if (columnInfoArray != null) {
				// Per-column arrays in reply order. The fixed and scroll lists below receive the
				// same values split by lock, so each half keeps the columns' relative order.
				Integer[] width = new Integer[columnInfoArray.length()];
				Float[] weight = new Float[columnInfoArray.length()];
				int[] lock = new int[columnInfoArray.length()];
				String[] property = new String[columnInfoArray.length()];
				String[] type = new String[columnInfoArray.length()];
				String[] format = new String[columnInfoArray.length()];
				String[] align = new String[columnInfoArray.length()];
				String[][] extItem = new String[columnInfoArray.length()][];
				String[][] extFilter = new String[columnInfoArray.length()][];

				List<String> fixedLabels = new ArrayList<String>();
				List<Integer> fixedWidth = new ArrayList<Integer>();
				List<Float> fixedWeight = new ArrayList<Float>();
				List<String> fixedProperty = new ArrayList<String>();
				List<String> fixedType = new ArrayList<String>();
				List<String> fixedFormat = new ArrayList<String>();
				List<String> fixedAlign = new ArrayList<String>();
				List<String[]> fixedExtItem = new ArrayList<String[]>();
				List<String[]> fixedExtFilter = new ArrayList<String[]>();

				List<String> scrollLabels = new ArrayList<String>();
				List<Integer> scrollWidth = new ArrayList<Integer>();
				List<Float> scrollWeight = new ArrayList<Float>();
				List<String> scrollProperty = new ArrayList<String>();
				List<String> scrollType = new ArrayList<String>();
				List<String> scrollFormat = new ArrayList<String>();
				List<String> scrollAlign = new ArrayList<String>();
				List<String[]> scrollExtItem = new ArrayList<String[]>();
				List<String[]> scrollExtFilter = new ArrayList<String[]>();

				// column weights are each width relative to the total width
				int totalW = 0;
				// The first pass only sums the widths, because every weight needs the total before
				// the second pass can compute it.
				for (int i = 0; i < columnInfoArray.length(); i++) {
					JSONObject obj = columnInfoArray.optJSONObject(i);
					totalW += obj.optInt("width");
				}

				for (int i = 0; i < columnInfoArray.length(); i++) {
					JSONObject obj = columnInfoArray.optJSONObject(i);
					width[i] = obj.optInt("width");
					// Worked example: widths 80, 120 and 200 give totalW 400 and weights 0.2, 0.3
					// and 0.5. The weights add up to 1 across both halves, and the sum row uses
					// them directly as layout weights.
					weight[i] = (float) obj.optInt("width") / totalW;
					// A lock of 1 puts the column in the fixed part. Any other value, including a
					// missing lock read as 0, makes the column scrollable.
					lock[i] = obj.optInt("lock");
					property[i] = obj.optString("property");
					type[i] = obj.optString("type");
					format[i] = obj.optString("format");
					align[i] = obj.optString("align");

					// Optional per-column menu. The "items" labels and "filters" values are paired
					// by index k, and both entries stay null for a column without "items".
					JSONArray extMenu = obj.optJSONArray("items");
					if (extMenu != null) {
						String[] items = new String[extMenu.length()];
						JSONArray extFilterArray = obj
								.optJSONArray("filters");
						String[] filters = new String[extFilterArray.length()];

						for (int k = 0; k < extMenu.length(); k++) {
							items[k] = extMenu.optString(k);
							filters[k] = extFilterArray.optString(k);
						}

						extItem[i] = items;
						extFilter[i] = filters;
					}

					if (lock[i] == 1) {
						// The header label is "title", or "text" when "title" is missing or empty.
						String str = obj.optString("title");
						if (str.equals("")) {
							str = obj.optString("text");
						}
						fixedLabels.add(str);
						fixedWidth.add(width[i]);
						fixedWeight.add(weight[i]);
						fixedProperty.add(property[i]);
						fixedType.add(type[i]);
						fixedFormat.add(format[i]);
						fixedAlign.add(align[i]);
						fixedExtItem.add(extItem[i]);
						fixedExtFilter.add(extFilter[i]);
					} else {
						String str = obj.optString("title");
						if (str.equals("")) {
							str = obj.optString("text");
						}
						scrollLabels.add(str);
						scrollWidth.add(width[i]);
						scrollWeight.add(weight[i]);
						scrollProperty.add(property[i]);
						scrollType.add(type[i]);
						scrollFormat.add(format[i]);
						scrollAlign.add(align[i]);
						scrollExtItem.add(extItem[i]);
						scrollExtFilter.add(extFilter[i]);
					}
				}

				// Only this full set keeps lock; the fixed and scroll sets leave it unset, since
				// each already holds a single kind of column.
				ColumnInfo info = new ColumnInfo();
				info.width = width;
				info.weight = weight;
				info.lock = lock;
				info.property = property;
				info.format = format;
				info.type = type;
				info.align = align;
				info.extItem = extItem;
				info.extFilter = extFilter;

				// The fixed and scroll sets are replaced by every reply that has "columns", and
				// the table headers are reset from them just below.
				mCurrentFixedColumnInfo = new ColumnInfo();
				mCurrentFixedColumnInfo.width = fixedWidth
						.toArray(new Integer[fixedWidth.size()]);
				mCurrentFixedColumnInfo.weight = fixedWeight
						.toArray(new Float[fixedWeight.size()]);
				mCurrentFixedColumnInfo.property = fixedProperty
						.toArray(new String[fixedProperty.size()]);
				mCurrentFixedColumnInfo.format = fixedFormat
						.toArray(new String[fixedFormat.size()]);
				mCurrentFixedColumnInfo.type = fixedType
						.toArray(new String[fixedType.size()]);
				mCurrentFixedColumnInfo.align = fixedAlign
						.toArray(new String[fixedAlign.size()]);
				mCurrentFixedColumnInfo.extItem = fixedExtItem
						.toArray(new String[fixedExtItem.size()][]);
				mCurrentFixedColumnInfo.extFilter = fixedExtFilter
						.toArray(new String[fixedExtFilter.size()][]);

				mCurrentScrollColumnInfo = new ColumnInfo();
				mCurrentScrollColumnInfo.width = scrollWidth
						.toArray(new Integer[scrollWidth.size()]);
				mCurrentScrollColumnInfo.weight = scrollWeight
						.toArray(new Float[scrollWeight.size()]);
				mCurrentScrollColumnInfo.property = scrollProperty
						.toArray(new String[scrollProperty.size()]);
				mCurrentScrollColumnInfo.format = scrollFormat
						.toArray(new String[scrollFormat.size()]);
				mCurrentScrollColumnInfo.type = scrollType
						.toArray(new String[scrollType.size()]);
				mCurrentScrollColumnInfo.align = scrollAlign
						.toArray(new String[scrollAlign.size()]);
				mCurrentScrollColumnInfo.extItem = scrollExtItem
						.toArray(new String[scrollExtItem.size()][]);
				mCurrentScrollColumnInfo.extFilter = scrollExtFilter
						.toArray(new String[scrollExtFilter.size()][]);

				mCurrentColumnInfo = info;

				// Headers are set before any body rows of the same reply are added, so those rows
				// are laid out with the new columns.
				mDetailDataView.setFixedHeaderItems(fixedLabels
						.toArray(new String[fixedLabels.size()]),
						mCurrentFixedColumnInfo);
				mDetailDataView.setScrollableHeaderItems(scrollLabels
						.toArray(new String[scrollLabels.size()]),
						mCurrentScrollColumnInfo);
			}

			// data
			JSONArray celldataArray = mData.optJSONArray("data");
			if (celldataArray != null) {
				// Old rows are dropped only when the reply has "data", and the rows are then
				// rebuilt from scratch.
				mDetailDataView.clearBodyItems();

				Log.d(TAG, "total " + celldataArray.length() + " rows");
				for (int i = 0; i < celldataArray.length(); i++) {
					JSONObject cd = celldataArray.optJSONObject(i);

					// Rows are read through mCurrentColumnInfo, so a reply with "data" needs
					// "columns" either in itself or in an earlier reply. Each row object is keyed
					// by the columns' "property" names.
					String[] properties = mCurrentColumnInfo.property;
					Float[] weight = mCurrentColumnInfo.weight;
					int[] lock = mCurrentColumnInfo.lock;
					List<String> fixedTexts = new ArrayList<String>();
					List<String> scrollTexts = new ArrayList<String>();
					List<Float> fixedTextWidth = new ArrayList<Float>();
					List<Float> scrollTextWidth = new ArrayList<Float>();

					// Example: properties [code, name, qty] with lock [1, 0, 0] give fixed texts
					// [code] and scroll texts [name, qty], each taken from the row object. A
					// missing property yields an empty string.
					for (int j = 0; j < properties.length; j++) {
						if (lock[j] == 1) {
							fixedTexts.add(cd.optString(properties[j]));
							fixedTextWidth.add(weight[j]);
						} else {
							scrollTexts.add(cd.optString(properties[j]));
							scrollTextWidth.add(weight[j]);
						}
					}
					// Only whether "highLightedColor" is non-empty matters here; its value is not
					// passed on.
					boolean bHighLighted = false;
					String highLightedColor = cd.optString("highLightedColor");
					if(!highLightedColor.equals("")){
						bHighLighted = true;
					}
					// The fixed and scrollable halves of a row are added as a pair, so row i lines
					// up on both sides of the table.
					mDetailDataView.addFixedBodyItems(fixedTexts
							.toArray(new String[fixedTexts.size()]),
							mCurrentFixedColumnInfo, bHighLighted);
					mDetailDataView.addScrollableBodyItems(scrollTexts
							.toArray(new String[scrollTexts.size()]),
							mCurrentScrollColumnInfo, bHighLighted);
				}

				// The sum row is refreshed only inside the data branch. It spans all columns in
				// reply order in one layout and is not split into fixed and scroll halves.
				JSONObject sumData = mData.optJSONObject("sum");
				if (sumData != null) {
					String[] properties = mCurrentColumnInfo.property;
					String[] colsText = new String[properties.length];
					for (int j = 0; j < properties.length; j++) {
						colsText[j] = sumData.optString(properties[j]);
					}

					RowData sumRow = new RowData();
					sumRow.columnsText = colsText;

					updateSumRowData(sumRow);
				}
			}

			// bottom menu
			JSONArray menuArray = mData.optJSONArray("menu");

			if (menuArray != null) {
				// Built like the top menu, but each entry also names an icon through "image".
				TopMenuItem[] bottomMenus = new TopMenuItem[menuArray.length()];

				for (int i = 0; i < menuArray.length(); i++) {
					JSONObject obj = menuArray.optJSONObject(i);
					if (obj != null) {
						TopMenuItem mi = new TopMenuItem();
						mi.filter = obj.optString("filter");
						mi.image = obj.optString("image");
						mi.label = obj.optString("label");

						bottomMenus[i] = mi;
					}
				}

				updateBottomMenu(bottomMenus);
			}
		}

		/**
		 * Each item becomes a TextView with width 0 and weight 1, so the entries share the row
		 * width equally. The raw filter is kept as the tag and is URL-encoded only on click.
		 */
		private void updateTopMenu(TopMenuItem[] items) {
			mDetailTopMenuLayout.setVisibility(View.VISIBLE);
			mDetailTopMenuLayout.removeAllViews();

			for (int i = 0; i < items.length; i++) {
				TextView tv = new TextView(mCtx);
				tv.setGravity(Gravity.CENTER);

				tv.setTag(items[i].filter);
				tv.setText(items[i].label);

				// The entry of the current filter is drawn selected, the first one while no filter
				// is chosen. No request is made for it, since the data shown already belongs to it.
				if (mCurrentRequestParams == null ? i == 0 : mCurrentRequestParams
						.equals("filter=" + URLEncoder.encode(items[i].filter))) {
					tv.setTextColor(Color.WHITE);
					tv.setBackgroundResource(R.drawable.top_menu_selected_item);
				}

				// A click stores the new filter, requests it, and moves the highlight by label
				// text at once, before the reply arrives.
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String param = (String) v.getTag();

						Log.d(TAG, "get tag: " + param);

						mCurrentRequestParams = "filter="
								+ URLEncoder.encode(param);
						requestPageData(mCurrentRequestParams);

						updateTopMenuSelectedItem(((TextView) v).getText()
								.toString());
					}
				});

				mDetailTopMenuLayout.addView(tv, new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}

		/**
		 * Matches by visible text, so every entry with the same label as the clicked one is
		 * highlighted. All other entries get black text and no background.
		 */
		private void updateTopMenuSelectedItem(String selectedItem) {
			for (int i = 0; i < mDetailTopMenuLayout.getChildCount(); i++) {
				TextView tv = (TextView) mDetailTopMenuLayout.getChildAt(i);
				if (tv.getText().equals(selectedItem)) {
					tv.setTextColor(Color.WHITE);
					tv.setBackgroundResource(R.drawable.top_menu_selected_item);
				} else {
					tv.setTextColor(Color.BLACK);
					tv.setBackgroundResource(0);
				}
			}
		}

		/**
		 * Builds one TextView per column from the full column set and gives each the column's
		 * weight, so the sum row lines up with the table's total width. Only "center" and "right"
		 * alignments are applied; any other value keeps the TextView default.
		 */
		private void updateSumRowData(RowData sum) {
			mDetailSumLayout.setVisibility(View.VISIBLE);
			mDetailSumLayout.removeAllViews();

			String[] texts = sum.columnsText;
			String[] types = mCurrentColumnInfo.type;
			String[] formats = mCurrentColumnInfo.format;
			String[] aligns = mCurrentColumnInfo.align;

			for (int i = 0; i < texts.length; i++) {
				TextView tv = new TextView(mCtx);
				tv.setTextColor(0xfffd9702);
				if (aligns[i].equals("center")) {
					tv.setGravity(Gravity.CENTER);
				} else if (aligns[i].equals("right")) {
					tv.setGravity(Gravity.RIGHT);
				}

				String formattedText = "";
				// Example for "currency": the text 1234.567 gives 1,234.57 under a US locale,
				// since NumberFormat.getInstance follows the default locale and keeps at most two
				// fraction digits. Empty texts skip formatting and show as empty.
				if (types[i].equals("currency") && !texts[i].equals("")) {
					NumberFormat formatter = NumberFormat.getInstance();
					formatter.setMaximumFractionDigits(2);
					formattedText = formatter.format(Double.valueOf(texts[i]));
				} else if (types[i].equals("float") && !texts[i].equals("")) {
					formattedText = String
							.format(formats[i], Double.valueOf(texts[i]));
				} else {
					formattedText = texts[i];
				}

				tv.setText(formattedText);

				mDetailSumLayout.addView(tv, new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						mCurrentColumnInfo.weight[i]));
			}
		}

		/**
		 * Rebuilds the bottom bar as buttons of equal width. Each tag holds the filter and the
		 * image name, so the click handler can restyle every button from its tag alone.
		 */
		private void updateBottomMenu(TopMenuItem[] items) {
			mBottomMenuLayout.removeAllViews();

			for (int i = 0; i < items.length; i++) {
				Button btn = new Button(mCtx);

				String[] params = new String[2];
				params[0] = items[i].filter;
				params[1] = items[i].image;
				btn.setTag(params);

				btn.setText(items[i].label);
				btn.setTextColor(Color.WHITE);

				int background = R.drawable.bottom_menu_background;
				int image = 0;

				// The first button is drawn selected on every rebuild, whatever filter is current.
				// Image names other than month, week, today and yesterday leave image at 0, so no
				// icon is drawn above the text.
				if (i == 0) {
					background = R.drawable.bottom_menu_selected_background;
					if (items[i].image.equals("month")) {
						image = R.drawable.month_press;
					} else if (items[i].image.equals("week")) {
						image = R.drawable.week_press;
					} else if (items[i].image.equals("today")) {
						image = R.drawable.today_press;
					} else if (items[i].image.equals("yesterday")) {
						image = R.drawable.yesterday_press;
					}
				} else {
					background = R.drawable.bottom_menu_background;
					if (items[i].image.equals("month")) {
						image = R.drawable.month_normal;
					} else if (items[i].image.equals("week")) {
						image = R.drawable.week_normal;
					} else if (items[i].image.equals("today")) {
						image = R.drawable.today_normal;
					} else if (items[i].image.equals("yesterday")) {
						image = R.drawable.yesterday_normal;
					}
				}

				btn.setBackgroundResource(background);
				// Only the top drawable is set, and a value of 0 clears it.
				btn.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);

				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Restyles every button: the clicked one gets the selected background and
						// pressed icon, and the rest get the normal pair. The clicked button's
						// filter is then requested.
						int children = mBottomMenuLayout.getChildCount();

						for (int i = 0; i < children; i++) {
							Button child = (Button) mBottomMenuLayout
									.getChildAt(i);
							String[] params = (String[]) child.getTag();
							String image = params[1];

							if (v.equals(child)) {
								int background = R.drawable.bottom_menu_selected_background;
								int image_pressed = 0;

								child.setBackgroundResource(background);
								if (image.equals("month")) {
									image_pressed = R.drawable.month_press;
								} else if (image.equals("week")) {
									image_pressed = R.drawable.week_press;
								} else if (image.equals("today")) {
									image_pressed = R.drawable.today_press;
								} else if (image.equals("yesterday")) {
									image_pressed = R.drawable.yesterday_press;
								}
								child.setCompoundDrawablesWithIntrinsicBounds(0,
										image_pressed, 0, 0);
							} else {
								int background = R.drawable.bottom_menu_background;
								int image_normal = 0;

								child.setBackgroundResource(background);
								if (image.equals("month")) {
									image_normal = R.drawable.month_normal;
								} else if (image.equals("week")) {
									image_normal = R.drawable.week_normal;
								} else if (image.equals("today")) {
									image_normal = R.drawable.today_normal;
								} else if (image.equals("yesterday")) {
									image_normal = R.drawable.yesterday_normal;
								}
								child.setCompoundDrawablesWithIntrinsicBounds(0,
										image_normal, 0, 0);
							}
						}

						// Index 0 of the tag is the filter stored by updateBottomMenu.
						String param = ((String[]) v.getTag())[0];
						Log.d(TAG, "get tag: " + param);

						mCurrentRequestParams = "filter="
								+ URLEncoder.encode(param);
						requestPageData(mCurrentRequestParams);
					}
				});

				mBottomMenuLayout.addView(btn,
						new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}

		/**
		 * The container is cleared on each call, so with no "items" it stays empty.
		 */
		private void updateTopRightMenu(TopRightMenu menu) {
			String[] items = menu.items;
			mTopRightMenuContainer.removeAllViews();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					Button btn = new Button(mCtx);
					btn.setText(items[i]);
					btn.setTextColor(Color.WHITE);
					btn.setPadding(5, 0, 5, 0);
					btn.setBackgroundResource(R.drawable.top_right_menu_button);
					// The datasources and filters are indexed by the same i as items. They need at
					// least as many entries as items, because a missing "datasources" or "filters"
					// leaves that field unset. Each refresh that carries "topRightMenu" replaces the set.
					btn.setOnClickListener(new TopRightMenuButtonOnClickListener(
							menu.datasources.get(i), menu.filters[i]));

					mTopRightMenuContainer.addView(btn);
				}
			}
		}
	}

	/**
	 * Holds one item's list of choices and its filter name, and opens a fresh popup below the
	 * clicked button on every click.
	 */
	private class TopRightMenuButtonOnClickListener implements View.OnClickListener {

		private String[] datasource;
		private String filter;

		TopRightMenuButtonOnClickListener(String[] datasource, String filter) {
			this.datasource = datasource;
			this.filter = filter;
		}

		@Override
		public void onClick(View v) {
			TopRightMenuPopupWindow popWindow = new TopRightMenuPopupWindow(
					datasource, filter);
			// Being outside-touchable lets the popup be told of touches outside its window, which
			// the container's onTouchEvent turns into a dismiss.
			popWindow.setTouchable(true);
			popWindow.setOutsideTouchable(true);
			popWindow.showAsDropDown(v);
		}
	}

	/**
	 * A drop-down list of one top-right item's choices; choosing an entry filters the page by
	 * "<filter>=<choice>".
	 */
	private class TopRightMenuPopupWindow extends PopupWindow {

		private DropDownContainer mContainer;
		private View mAnchor;

		TopRightMenuPopupWindow(String[] listItems, String filter) {
			super(mCtx);

			mContainer = new DropDownContainer(listItems, filter);
		}

		/**
		 * A PopupWindow made from a Context starts at size 0, so the container is first measured
		 * within the display size and the window is then given exactly that measured width and
		 * height.
		 */
		public void showAsDropDown(View anchor) {
			WindowManager wm = (WindowManager) mCtx
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			mContainer.measure(
					View.MeasureSpec.makeMeasureSpec(display.getWidth(),
							View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(display.getHeight(),
							View.MeasureSpec.AT_MOST));

			Log.d("", "showAsDropDown(), measured width="
					+ mContainer.getMeasuredWidth() + ", height="
					+ mContainer.getMeasuredHeight());

			setContentView(mContainer);
			setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			setWidth(mContainer.getMeasuredWidth());
			setHeight(mContainer.getMeasuredHeight());

			// Kept so a chosen entry can write its text onto the button that opened the list.
			mAnchor = anchor;

			super.showAsDropDown(anchor);
		}

		/**
		 * A vertical list of choices with a separator image between neighbours, so n choices add
		 * n-1 separators. The first choice gets a distinct text colour.
		 */
		private class DropDownContainer extends LinearLayout {
			DropDownContainer(String[] listItems, String filter) {
				super(mCtx);

				setBackgroundResource(R.drawable.top_right_menu_popup_back);
				setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				setOrientation(LinearLayout.VERTICAL);
				setPadding(0, 10, 0, 10);
				setGravity(Gravity.CENTER);

				for (int i = 0; i < listItems.length; i++) {
					TextView tv = new TextView(mCtx);
					tv.setText(listItems[i]);
					// Every entry carries the same filter name as its tag; the chosen text is
					// appended to it on click.
					tv.setTag(filter);

					if (i == 0) {
						tv.setTextColor(0xffd0d6bd);
					} else {
						tv.setTextColor(Color.WHITE);
					}

					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mAnchor != null) {
								((Button) mAnchor).setText(((TextView) v)
										.getText());
							}
							// Example: filter region and choice North give the param region=North,
							// which is stored as filter=region%3DNorth because URLEncoder also
							// encodes '='.
							String param = ((String) v.getTag()) + "="
									+ ((TextView) v).getText();
							Log.d(TAG, "get tag: " + param);

							mCurrentRequestParams = "filter="
									+ URLEncoder.encode(param);
							requestPageData(mCurrentRequestParams);

							dismiss();
						}
					});

					addView(tv, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));

					if (i < (listItems.length - 1)) {
						ImageView iv = new ImageView(mCtx);
						iv.setImageResource(R.drawable.line_separator);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						addView(iv, params);
					}
				}
			}

			// touches outside the container close the popup
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Coordinates are relative to the container, so a point below 0 or at or beyond
				// the width or height lies outside it.
				final int x = (int) event.getX();
				final int y = (int) event.getY();

				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
					dismiss();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return super.onTouchEvent(event);
			}
		}
	}

	/**
	 * A static popup of choices anchored to a title view. It builds its container with the static
	 * mCtx, and marks the entry whose label equals current.
	 */
	static class TitlePopupMenu extends PopupWindow {
		private ExtMenuContainer mPopupContainer;

		TitlePopupMenu(Context context, String[] items, String filters[],
				String current) {
			super(context);
			mPopupContainer = new ExtMenuContainer(mCtx, items, filters,
					current);
		}

		/**
		 * Sized the same way as the top-right popup: measured within the display, then fixed to
		 * that size before showing.
		 */
		public void showAsDropDown(View anchor) {
			WindowManager wm = (WindowManager) mCtx
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			mPopupContainer.measure(
					View.MeasureSpec.makeMeasureSpec(display.getWidth(),
							View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(display.getHeight(),
							View.MeasureSpec.AT_MOST));

			setContentView(mPopupContainer);
			setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			setWidth(mPopupContainer.getMeasuredWidth());
			setHeight(mPopupContainer.getMeasuredHeight());

			super.showAsDropDown(anchor);
		}

		/**
		 * A horizontal row of buttons, the LinearLayout default. Index 0 uses left-edge
		 * backgrounds and every other index uses right-edge ones, and the button whose label
		 * equals current gets the pressed variant. items and filters are paired by index, so
		 * filters needs at least as many entries as items.
		 */
		class ExtMenuContainer extends LinearLayout {
			ExtMenuContainer(Context context, String[] items, String filters[],
					String current) {
				super(context);

				for (int i = 0; i < items.length; i++) {
					Button btn = new Button(context);
					btn.setText(items[i]);
					btn.setTag(filters[i]);
					btn.setTextColor(Color.WHITE);
					btn.setGravity(Gravity.CENTER);

					if (current.equals(items[i])) {
						if (i == 0) {
							btn.setBackgroundResource(R.drawable.ext_menu_left_button_pressed);
						} else {
							btn.setBackgroundResource(R.drawable.ext_menu_right_button_pressed);
						}
					} else {
						if (i == 0) {
							btn.setBackgroundResource(R.drawable.ext_menu_left_button);
						} else {
							btn.setBackgroundResource(R.drawable.ext_menu_right_button);
						}
					}

					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String param = (String) v.getTag();

							Log.d(TAG, "get tag: " + param);

							// Here the tag is already the whole filter value, so it is encoded as
							// it is, unlike the top-right list, which prefixes its filter name.
							mCurrentRequestParams = "filter="
									+ URLEncoder.encode(param);
							requestPageData(mCurrentRequestParams);

							// dismiss refers to the enclosing TitlePopupMenu, because
							// ExtMenuContainer is an inner class of it.
							dismiss();
						}
					});

					addView(btn, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
			}

			// touches outside the container close the popup
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
					dismiss();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return super.onTouchEvent(event);
			}
		}
	}

	/**
	 * Meant for a TextView: the clicked view is cast to TextView. Each click opens a new
	 * TitlePopupMenu below the view, with the view's current text as the selected choice.
	 */
	public static class TitleViewOnClickListener implements View.OnClickListener {
		private String[] items;
		private String[] filters;

		public TitleViewOnClickListener(String[] items, String[] filters) {
			this.items = items;
			this.filters = filters;
		}

		@Override
		public void onClick(View v) {
			TitlePopupMenu tpm = new TitlePopupMenu(mCtx, items, filters,
					((TextView) v).getText().toString());
			tpm.setTouchable(true);
			tpm.setOutsideTouchable(true);
			tpm.showAsDropDown(v);
		}
	}
}
