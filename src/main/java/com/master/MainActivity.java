/*
 * Runs the main dashboard screen, which has three sliding panes: saved accounts on the left,
 * gauges, bar charts and a scrolling data list in the center, and report lists by category on the
 * right. requestPageData shows a progress dialog, resets a reply counter and sends three requests.
 * Each reply comes back through OnDataReceived or OnErrorReceived on the shared PageDataResponse,
 * and the third reply closes the dialog. A non-null payload goes to RefreshPageData on the UI
 * thread, which updates the gauges and charts, rebuilds the scroll list and refills the four
 * report lists that the right-pane buttons later copy into one shared adapter. Shaking the device
 * or picking a saved account runs the request cycle again.
 */
package com.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.master.context.AccountInfo;
import com.master.context.Helper;
import com.master.context.ShakeListener;
import com.master.context.business.ReportList;
import com.master.context.business.ScrollData;
import com.master.net.PageDataRequest;
import com.master.net.PageDataResponse;
import com.master.widget.BidirSlidingLayout;
import com.master.widget.DashboardView;
import com.master.widget.RectangleChartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements PageDataResponse.PageDataListener {
	private static final String TAG = "MainActivity";
	
	/**
	 * Holds the activity itself, so that anonymous listeners and adapters can use it as their
	 * Context.
	 */
	private Context mCtx;
	private BidirSlidingLayout mBidirSlidingLayout;
	private RelativeLayout mLeftLayout, mRightLayout;
	private ShakeListener mShaker;
	/**
	 * Shared instance from PageDataResponse.getInstance(); this activity registers as a listener
	 * in onCreate and unregisters in onDestroy.
	 */
	private PageDataResponse mResponseHandler;
	
	//Center
	/** scrolled information data source */
	private ListView mScrollDataListView;
	private ScrollListAdapter mScrollDataAdapter;
	private RectangleChartView mCurrentTargetView, mRecentlyTargetView;
	private DashboardView mDashboardSalesSKURate, mDashboardSoldOutRate;
	private DashboardView mDashboardOldStorageRate, mDashboardPurchaseSalesRate;
	private DashboardView mDashboardInventoryPressure;
	
	private ListView mReportListView;
	private TextView mReportTitleTextView;
	/**
	 * One adapter serves all four report categories; each category button clears it and copies in
	 * that category's list.
	 */
	private ArrayAdapter<ReportList> mReportListAdapter;
	/**
	 * Each list stays null until a reply carries the matching JSON array; after that it is reused
	 * and cleared on each later reply.
	 */
	private List<ReportList> mPurchaseReportList, mSalesReportList;
	private List<ReportList> mInventoryReportList, mFinancialReportList;
	
	/**
	 * Counts replies, data or error, since the last requestPageData; the check reads the value
	 * before incrementing, so 0, 1 and 2 are seen in turn and the third reply hides the dialog.
	 */
	private int mResponseGotNum;
	
	private ListView mListViewAccountList;
	private AccountListAdapter mAccountListAdapter;
	private Button mNewAccountButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mCtx = this;
		// PageDataResponse is a process-wide instance, so the listener must be removed in
		// onDestroy or it keeps a reference to this activity.
		mResponseHandler = PageDataResponse.getInstance();
		// A detected shake triggers a full reload with the same dialog and counter reset as the
		// first load.
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				requestPageData();
			}
		});

		// Views are looked up here before any request is sent, because the reply handlers write
		// straight into these fields.
		initView();
		// Registered before the first requests go out, so no early reply is lost.
		mResponseHandler.registerDataListener(this);
		requestPageData();
	}
	
	@Override
	protected void onPause() {
		// Shake detection is active only while the activity is in the foreground; onResume turns
		// it back on.
		mShaker.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mShaker.resume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Replies that arrive while paused are still handled and counted, so the dialog closes.
		mResponseHandler.unregisterDataListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning true consumes the item; main_diagnostic is consumed without taking any action.
		boolean ret= true;
	    switch (item.getItemId()) {
	        case R.id.main_diagnostic:
	            break;
	        case R.id.main_exit:
	            exit();
	            break;
	        default:
	            ret=super.onContextItemSelected(item);
	            break;
	    }

	    return ret;
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the exit confirmation dialog instead of finishing at once.
		exit();
	}
	
	@Override
	public void OnDataReceived(JSONObject pageData) {
		// The count goes up before the null check, so an empty payload still counts toward closing
		// the progress dialog.
		if (mResponseGotNum++ >= 2) Helper.hideProgressDialog(mCtx);
		
		if (pageData == null) {
			Log.w(TAG, "Page data is empty, ignore...");
			return;
		}
		
		// runOnUiThread runs the refresh at once when already on the UI thread and otherwise posts
		// it there, so the view updates in RefreshPageData always touch views from the UI thread.
		runOnUiThread(new RefreshPageData(pageData));
	}

	@Override
	public void OnErrorReceived(String error) {
		// Errors count exactly like data replies, so the dialog still closes after three replies
		// when some requests fail.
		if (mResponseGotNum++ >= 2) Helper.hideProgressDialog(mCtx);
	}
	
	private void initView() {
		mBidirSlidingLayout = (BidirSlidingLayout) findViewById(R.id.bidir_sliding_layout);
		LinearLayout contentView = (LinearLayout) findViewById(R.id.content);
		// The content pane gets the sliding layout's scroll handling and is registered for the
		// long-press context menu inflated from main_menu.
		mBidirSlidingLayout.setScrollEvent(contentView);
		
		registerForContextMenu(contentView);
		
		initLeftPage();
		// The center and right pages attach mBidirSlidingLayout as a touch listener, so initView
		// must assign it before these calls.
		initCenterPage();
		initRightPage();
	}
	
	private void initLeftPage() {
		mLeftLayout = (RelativeLayout) findViewById(R.id.left_menu);
		mListViewAccountList = (ListView) findViewById(R.id.listViewAccountList);
		mAccountListAdapter = new AccountListAdapter(mCtx);
		// The saved accounts are read once, when the activity is created.
		List<AccountInfo> accounts = AccountInfo.AccountHelper.getHistoryAccountList(mCtx);
		for (AccountInfo account : accounts) {
			mAccountListAdapter.add(account);
		}
		mListViewAccountList.setAdapter(mAccountListAdapter);
		mListViewAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AccountInfo account = mAccountListAdapter.getItem(position);
				switchAccount(account);
			}
		});
		mListViewAccountList.setOnTouchListener(new View.OnTouchListener() {
			// Tracks the raw screen x from touch-down to each move to measure the horizontal
			// swipe; onTouch returns false, so the ListView still scrolls and reports item clicks.
			float xDown, xMove;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					xDown = event.getRawX();
					break;
				case MotionEvent.ACTION_MOVE:
					xMove = event.getRawX();
					// Example: a touch down at x=300 that moves to 240 gives -60, which is past
					// -50 and shows the row's delete button; moving to 360 gives +60 and hides it.
					int distance = (int) (xMove - xDown);
					
					// Without the isRunning check, every move event past the threshold would start
					// another animation for the same button.
					if (distance < -50 && !ShowHideButtonTask.isRunning()) {
						// show delete button
						int pos = ((ListView)v).pointToPosition((int)event.getX(), (int)event.getY());
						if (pos > -1) {
							// getChildAt indexes only the visible rows, so the adapter position is
							// offset by the first visible position; for example, position 7 with 5
							// first visible is child 2.
							View view = ((ListView)v).getChildAt(pos - ((ListView)v).getFirstVisiblePosition());
							ImageButton delBtn = (ImageButton) view.findViewById(R.id.btnAccountListDelete);
							// The delete button's click handler in AccountListAdapter reads this
							// adapter position back to find which account to remove.
							delBtn.setTag(Integer.valueOf(pos));
							// The drawable's minimum width is the full width the show animation
							// grows to.
							new ShowHideButtonTask(delBtn, false).execute(delBtn.getDrawable().getMinimumWidth());
						}
					} else if (distance > 50 && !ShowHideButtonTask.isRunning()) {
						// hide delete button
						int pos = ((ListView)v).pointToPosition((int)event.getX(), (int)event.getY());
						if (pos > -1) {
							View view = ((ListView)v).getChildAt(pos - ((ListView)v).getFirstVisiblePosition());
							ImageButton delBtn = (ImageButton) view.findViewById(R.id.btnAccountListDelete);
							delBtn.setTag(Integer.valueOf(pos));
							new ShowHideButtonTask(delBtn, true).execute(delBtn.getDrawable().getMinimumWidth());
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					break;
				}
				return false;
			}
		});
		
		mNewAccountButton = (Button) findViewById(R.id.btnNewAccount);
		mNewAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, LoginActivity.class);
				// Opens the login screen with the "autologin" extra set to false.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("autologin", false);
				startActivity(intent);
			}
		});
	}
	
	private void initRightPage() {
		mRightLayout = (RelativeLayout) findViewById(R.id.right_menu);
		mReportTitleTextView = (TextView) findViewById(R.id.textViewReportTitle);
		mReportListView = (ListView) findViewById(R.id.listViewReport);
		// simple_list_item_1 shows each ReportList as the text of its toString().
		mReportListAdapter = new ArrayAdapter<ReportList>(mCtx, android.R.layout.simple_list_item_1);
		mReportListView.setAdapter(mReportListAdapter);
		mReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReportList item = mReportListAdapter.getItem(position);
				
				Intent intent = new Intent(mCtx, DetailActivity.class);
				// The report's detailUrl is passed to DetailActivity under the "urlpath" key.
				intent.putExtra("urlpath", item.detailUrl);
				startActivity(intent);
			}
		});
		
		Button btnPurchase = (Button) findViewById(R.id.btnPurchase);
		// With the sliding layout as touch listener, drags that start on a category button still
		// reach the sliding panes.
		btnPurchase.setOnTouchListener(mBidirSlidingLayout);
		btnPurchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no report data has arrived yet for this category, the list shows nothing.
				mReportListAdapter.clear();
				if (mPurchaseReportList != null) {
					for (ReportList item : mPurchaseReportList) {
						mReportListAdapter.add(item);
					}
				}
				mReportTitleTextView.setText("采购报表");
				// The title is set before sliding, so the right pane opens showing the chosen
				// category and its copied list.
				mBidirSlidingLayout.scrollToRightMenu();
			}
		});
		
		Button btnSales = (Button) findViewById(R.id.btnSale);
		btnSales.setOnTouchListener(mBidirSlidingLayout);
		btnSales.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReportListAdapter.clear();
				if (mSalesReportList != null) {
					for (ReportList item : mSalesReportList) {
						mReportListAdapter.add(item);
					}
				}
				mReportTitleTextView.setText("销售报表");
				mBidirSlidingLayout.scrollToRightMenu();
			}
		});
		
		Button btnInventory = (Button) findViewById(R.id.btnInventory);
		btnInventory.setOnTouchListener(mBidirSlidingLayout);
		btnInventory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReportListAdapter.clear();
				if (mInventoryReportList != null) {
					for (ReportList item : mInventoryReportList) {
						mReportListAdapter.add(item);
					}
				}
				mReportTitleTextView.setText("库存报表");
				mBidirSlidingLayout.scrollToRightMenu();
			}
		});
		
		Button btnFinancial = (Button) findViewById(R.id.btnFinancial);
		btnFinancial.setOnTouchListener(mBidirSlidingLayout);
		btnFinancial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReportListAdapter.clear();
				if (mFinancialReportList != null) {
					for (ReportList item : mFinancialReportList) {
						mReportListAdapter.add(item);
					}
				}
				mReportTitleTextView.setText("财务报表");
				mBidirSlidingLayout.scrollToRightMenu();
			}
		});
	}
	
	private void initCenterPage() {
		mDashboardSalesSKURate = (DashboardView) findViewById(R.id.dashboardSalesSKURate);
		mDashboardSalesSKURate.setPointer(R.drawable.small_gauge_pin);
		mDashboardSalesSKURate.setTitle(R.string.salesSKURate);
		// Every gauge starts at 0 and moves only when a reply carries its key, as handled in
		// parseTodayData.
		mDashboardSalesSKURate.setValue(0f);
		mDashboardSalesSKURate.setValueRange(0, 100);
		mDashboardSalesSKURate.setGraduationNum(10);
		mDashboardSalesSKURate.setTextSize(9);
		mDashboardSalesSKURate.setGraduationGap(true);
		mDashboardSalesSKURate.setRedRange(0, 50);
		mDashboardSalesSKURate.setYellowRange(60, 70);
		mDashboardSalesSKURate.setGreenRange(80, 100);
		
		mDashboardSoldOutRate = (DashboardView) findViewById(R.id.dashboardSoldOutRate);
		mDashboardSoldOutRate.setPointer(R.drawable.small_gauge_pin);
		mDashboardSoldOutRate.setTitle(R.string.soldOutRate);
		mDashboardSoldOutRate.setValue(0f);
		mDashboardSoldOutRate.setValueRange(0, 100);
		mDashboardSoldOutRate.setGraduationNum(10);
		mDashboardSoldOutRate.setTextSize(9);
		mDashboardSoldOutRate.setGraduationGap(true);
		mDashboardSoldOutRate.setRedRange(0, 30);
		mDashboardSoldOutRate.setYellowRange(40, 50);
		mDashboardSoldOutRate.setGreenRange(60, 100);
		
		mDashboardInventoryPressure = (DashboardView) findViewById(R.id.dashboardInventoryPressure);
		mDashboardInventoryPressure.setPointer(R.drawable.main_gauge_pin);
		mDashboardInventoryPressure.setTitle(R.string.inventoryPressure);
		mDashboardInventoryPressure.setValue(0f);
		// This gauge uses a 0 to 10 scale, and its green, yellow and red bands run from low to
		// high, the reverse order of the percentage gauges above.
		mDashboardInventoryPressure.setValueRange(0, 10);
		mDashboardInventoryPressure.setGraduationNum(10);
		mDashboardInventoryPressure.setGreenRange(0, 4);
		mDashboardInventoryPressure.setYellowRange(5, 5);
		mDashboardInventoryPressure.setRedRange(6, 10);
		mDashboardInventoryPressure.setTextSize(14);
		
		mDashboardPurchaseSalesRate = (DashboardView) findViewById(R.id.dashboardPurchaseSalesRate);
		mDashboardPurchaseSalesRate.setPointer(R.drawable.mid_gauge_pin);
		mDashboardPurchaseSalesRate.setTitle(R.string.purchaseSalesRate);
		mDashboardPurchaseSalesRate.setValue(0f);
		mDashboardPurchaseSalesRate.setValueRange(0, 200);
		mDashboardPurchaseSalesRate.setGraduationNum(8);
		mDashboardPurchaseSalesRate.setTextSize(10);
		mDashboardPurchaseSalesRate.setGraduationGap(true);
		mDashboardPurchaseSalesRate.setRedRange(0, 50);
		mDashboardPurchaseSalesRate.setYellowRange(60, 80);
		mDashboardPurchaseSalesRate.setGreenRange(100, 200);
		
		mDashboardOldStorageRate = (DashboardView) findViewById(R.id.dashboardOldStorageRate);
		mDashboardOldStorageRate.setPointer(R.drawable.mid_gauge_pin);
		mDashboardOldStorageRate.setTitle(R.string.oldStorageRate);
		mDashboardOldStorageRate.setValue(0f);
		mDashboardOldStorageRate.setValueRange(0, 100);
		mDashboardOldStorageRate.setGraduationNum(10);
		mDashboardOldStorageRate.setTextSize(10);
		mDashboardOldStorageRate.setGraduationGap(true);
		mDashboardOldStorageRate.setGreenRange(0, 30);
		mDashboardOldStorageRate.setYellowRange(40, 50);
		mDashboardOldStorageRate.setRedRange(60, 100);
		
		mCurrentTargetView = (RectangleChartView) findViewById(R.id.currentTargetView);
		mCurrentTargetView.setTitle("本月指标");
		mCurrentTargetView.setYAxisRange(0, 100);
		mCurrentTargetView.setYAxisLabels(5);
		// One zero-filled array of five values is shared by both charts until a reply gives each
		// chart its own array.
		double[] dataset = new double[5];
		mCurrentTargetView.setDataset(dataset);
		
		mRecentlyTargetView = (RectangleChartView) findViewById(R.id.recentlyTargetView);
		mRecentlyTargetView.setTitle("近5个月指标");
		mRecentlyTargetView.setYAxisRange(0, 100);
		mRecentlyTargetView.setYAxisLabels(5);
		mRecentlyTargetView.setDataset(dataset);
		
		mScrollDataListView = (ListView) findViewById(R.id.scrollDataListView);
		mScrollDataAdapter = new ScrollListAdapter(mCtx);
		// Six empty placeholder rows fill the list before the first reply; parseScrollData clears
		// them once a reply carries scrollDataList.
		for (int i = 0; i < 6; i++) {
			mScrollDataAdapter.add(new ScrollData());
		}
		mScrollDataListView.setAdapter(mScrollDataAdapter);
		mScrollDataListView.setOnTouchListener(mBidirSlidingLayout);
		mScrollDataListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ScrollData item = mScrollDataAdapter.getItem(position);
				
				Intent intent = new Intent(mCtx, DetailActivity.class);
				intent.putExtra("urlpath", item.detailUrl);
				startActivity(intent);
			}
		});
	}
	
	private void requestPageData() {
		Helper.showProgressDialog(mCtx, R.string.loadingData);
		// The counter is reset here, so each cycle's three requests are expected to produce three
		// callbacks, whether data or error.
		mResponseGotNum = 0;
		PageDataRequest.requestTodayData();
		PageDataRequest.requestScrollData();
		PageDataRequest.requestReportList();
	}
	
	private void switchAccount(AccountInfo newAccount) {
		// A null account or an empty user name leaves the screen unchanged.
		if (newAccount == null || newAccount.getUserName().length() <= 0) {
			return;
		}
		// Slides back to the content pane before the login and reload requests are sent.
		mBidirSlidingLayout.scrollToContentFromLeftMenu();
		
		Log.d(TAG, "Switch to account: " + newAccount.getUserName());
		PageDataRequest.requestLogin(newAccount.getServer(),
				newAccount.getAccountSuite(),
				newAccount.getUserName(),
				newAccount.getPassword());
		requestPageData();
	}
	
	private void exit() {
		// The negative button has no listener, so Cancel only dismisses the dialog.
		new AlertDialog.Builder(mCtx)
			.setTitle(R.string.exitConfirmDialogTitle)
			.setPositiveButton(R.string.btnExit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.btnCancel, null).show();
	}
	
	private class AccountListAdapter extends ArrayAdapter<AccountInfo> {

		private Context ctx;
		
		public AccountListAdapter(Context context) {
			// A resource id of 0 is enough here because getView inflates its own row layout.
			super(context, 0);
			ctx = context;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater)ctx
	        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Each call inflates a fresh row and ignores convertView, so every row is built from
	        // the layout's default state.
	        View v = inflater.inflate(R.layout.account_list_item_layout, parent, false);
	        
	        TextView acNameView = (TextView) v.findViewById(R.id.textViewAccountListName);
	        TextView serverView = (TextView) v.findViewById(R.id.textViewAccountListServer);
	        TextView acSuiteView = (TextView) v.findViewById(R.id.textViewAccountListSuite);
	        TextView usernameView = (TextView) v.findViewById(R.id.textViewAccountListUser);
	        
	        ImageButton delBtn = (ImageButton) v.findViewById(R.id.btnAccountListDelete);
	        delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position comes from the tag that the swipe handler in initLeftPage
					// stores before it animates this button.
					int position = (Integer)v.getTag();
					AccountInfo account = mAccountListAdapter.getItem(position);
					// The account is removed from the saved history and from the adapter, and
					// removing it from the adapter refreshes the list.
					AccountInfo.AccountHelper.removeHistoryAccount(mCtx, account);
					mAccountListAdapter.remove(account);
				}
			});
	        
	        AccountInfo info = getItem(position);
	        acNameView.setText(ctx.getResources().getString(R.string.accountname) + ": " + info.getAccountName());
	        serverView.setText(ctx.getResources().getString(R.string.servername) + ": " + info.getServer());
	        acSuiteView.setText(ctx.getResources().getString(R.string.accountsuite) + ": " + info.getAccountSuite());
	        usernameView.setText(ctx.getResources().getString(R.string.username) + ": " + info.getUserName());

	        return v;
	    }
		
	}
	
	/**
	 * One instance is built for each non-null reply and run on the UI thread. Each parse step acts
	 * only when its own keys are present, so a reply that carries only some of the data leaves the
	 * other views as they were.
	 */
	private class RefreshPageData implements Runnable {
		
		JSONObject mData;
		
		RefreshPageData(JSONObject data) {
			mData = data;
		}

		@Override
		public void run() {
			parseTodayData();
			parseTargetData();
			parseScrollData();
			parseReportListData();
		}
		
		private void parseTodayData() {
			// optDouble returns NaN when a key is missing or not numeric; the NaN checks skip the
			// gauge, so it keeps its previous value.
			double purchaseSalesRate = mData.optDouble("purchaseSalesRate");
			if (!Double.isNaN(purchaseSalesRate))
				mDashboardPurchaseSalesRate.setValue((float)purchaseSalesRate);
			double soldOutRate = mData.optDouble("soldOutRate");
			if (!Double.isNaN(soldOutRate))
				mDashboardSoldOutRate.setValue((float)soldOutRate);
			double inventorySalesRatio = mData.optDouble("inventory2alesRatio");
			if (!Double.isNaN(inventorySalesRatio))
				mDashboardInventoryPressure.setValue((float)inventorySalesRatio);
			double salesSKURate = mData.optDouble("salesSKURate");
			if (!Double.isNaN(salesSKURate))
				mDashboardSalesSKURate.setValue((float)salesSKURate);
			double oldStorageRate = mData.optDouble("oldStorageRate");
			if (!Double.isNaN(oldStorageRate))
				mDashboardOldStorageRate.setValue((float)oldStorageRate);
		}
		
		private void parseTargetData() {
			// Entries that are not objects become 0; an object without "storeTargetRate" yields
			// NaN from optDouble.
			JSONArray currentTargetArray = mData.optJSONArray("targetRateByStore");
			if (currentTargetArray != null) {
				double[] targets = new double[currentTargetArray.length()];
				for (int i = 0; i < currentTargetArray.length(); i++) {
					JSONObject o = currentTargetArray.optJSONObject(i);
					targets[i] = o != null ? o.optDouble("storeTargetRate"):0;
				}
				mCurrentTargetView.setDataset(targets);
			}
			
			// The monthly array is read with the same "storeTargetRate" key and replaces the
			// second chart's dataset the same way.
			JSONArray recentlyTargetArray = mData.optJSONArray("targetRateByMonth");
			if (recentlyTargetArray != null) {
				double[] targets = new double[recentlyTargetArray.length()];
				for (int i = 0; i < recentlyTargetArray.length(); i++) {
					JSONObject o = recentlyTargetArray.optJSONObject(i);
					targets[i] = o != null ? o.optDouble("storeTargetRate"):0;
				}
				mRecentlyTargetView.setDataset(targets);
			}
		}
		
		private void parseScrollData() {
			JSONArray scrollDataList = mData.optJSONArray("scrollDataList");
			if (scrollDataList != null) {
				// The list is cleared only when the array is present; entries that are not objects
				// are skipped, so the row count can be smaller than the array length.
				mScrollDataAdapter.clear();
				for (int i = 0; i < scrollDataList.length(); i++) {
					JSONObject data = scrollDataList.optJSONObject(i);
					if (data != null) {
						ScrollData sd = new ScrollData();
						// Missing strings come back as empty text and a missing level as 0.
						sd.detailUrl = data.optString("detailUrl");
						sd.title = data.optString("title");
						sd.value = data.optString("value");
						sd.level = data.optInt("level");
						mScrollDataAdapter.add(sd);
					}
				}
			}
		}
		
		private void parseReportListData() {
			// Each category list is rebuilt in place. The shared report adapter holds copies, so a
			// list already on screen changes only when its category button is pressed again.
			JSONArray dataArray = mData.optJSONArray("sales");
			if (dataArray != null) {
				if (mSalesReportList == null) {
					mSalesReportList = new ArrayList<ReportList>();
				} else {
					mSalesReportList.clear();
				}
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject o = dataArray.optJSONObject(i);
					if (o != null) {
						ReportList data = new ReportList();
						data.detailUrl = o.optString("detailUrl");
						data.title = o.optString("title");
						data.level = o.optInt("level");
						mSalesReportList.add(data);
					}
				}
			}
			
			// Same rebuild for the purchase category, read from the "purchase" key.
			dataArray = mData.optJSONArray("purchase");
			if (dataArray != null) {
				if (mPurchaseReportList == null) {
					mPurchaseReportList = new ArrayList<ReportList>();
				} else {
					mPurchaseReportList.clear();
				}
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject o = dataArray.optJSONObject(i);
					if (o != null) {
						ReportList data = new ReportList();
						data.detailUrl = o.optString("detailUrl");
						data.title = o.optString("title");
						data.level = o.optInt("level");
						mPurchaseReportList.add(data);
					}
				}
			}
			
			// The "finance" array fills the financial list that the financial button shows.
			dataArray = mData.optJSONArray("finance");
			if (dataArray != null) {
				if (mFinancialReportList == null) {
					mFinancialReportList = new ArrayList<ReportList>();
				} else {
					mFinancialReportList.clear();
				}
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject o = dataArray.optJSONObject(i);
					if (o != null) {
						ReportList data = new ReportList();
						data.detailUrl = o.optString("detailUrl");
						data.title = o.optString("title");
						data.level = o.optInt("level");
						mFinancialReportList.add(data);
					}
				}
			}
			
			// The "inventory" array fills the inventory list in the same way.
			dataArray = mData.optJSONArray("inventory");
			if (dataArray != null) {
				if (mInventoryReportList == null) {
					mInventoryReportList = new ArrayList<ReportList>();
				} else {
					mInventoryReportList.clear();
				}
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject o = dataArray.optJSONObject(i);
					if (o != null) {
						ReportList data = new ReportList();
						data.detailUrl = o.optString("detailUrl");
						data.title = o.optString("title");
						data.level = o.optInt("level");
						mInventoryReportList.add(data);
					}
				}
			}
		}
		
	}
	
	private class ScrollListAdapter extends ArrayAdapter<ScrollData> {

		private Context ctx;
		
		public ScrollListAdapter(Context context) {
			super(context, 0);
			ctx = context;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater)ctx
	        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = inflater.inflate(R.layout.scrolldata_list_item_layout, parent, false);
	        
	        TextView title = (TextView) v.findViewById(R.id.title);
	        TextView value = (TextView) v.findViewById(R.id.value);
	        
	        // Items are read through mScrollDataAdapter, which is this same adapter instance.
	        ScrollData data = mScrollDataAdapter.getItem(position);
	        
	        title.setText(data.title);
	        value.setText(data.value);

	        return v;
	    }
		
	}
	
	/**
	 * Animates a delete button's width from 0 to its full width, or the other way, on a worker
	 * thread, and applies each step on the UI thread.
	 */
	private static class ShowHideButtonTask extends AsyncTask<Integer, Integer, Integer> {
		private ImageButton mButton;
		private ViewGroup.LayoutParams mBtnLayoutParams;
		private boolean mIsHide;
		/**
		 * Static, so the flag is shared by all instances and only one animation runs at a time
		 * across all rows.
		 */
		private static boolean mTaskIsRunning;
		
		ShowHideButtonTask(ImageButton btn, boolean hide) {
			mButton = btn;
			// The layout params object is captured once, and its width is changed in place on
			// every step.
			mBtnLayoutParams = mButton.getLayoutParams();
			mIsHide = hide;
		}
		
		static boolean isRunning() { return mTaskIsRunning; }
		
		@Override
		protected void onPreExecute() {
			// Set on the UI thread within execute() and cleared in onPostExecute, so further move
			// events queue no other task while this one waits for its worker thread.
			mTaskIsRunning = true;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Example: originWidth 48 with step 5 publishes 0, 5, ..., 45 (ten updates, about 10
			// ms apart) and exits at 50; hiding publishes 48, 43, ..., 3 and exits at -2.
			int originWidth = params[0];
			int width;
			int speed = 5;
			if (!mIsHide) {
				for (width = 0; width <= originWidth; width += speed) {
					publishProgress(width);
					try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
				}
			} else {
				for (width = originWidth; width >= 0; width -= speed) {
					publishProgress(width);
					try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
			// The loop ends one step past the bound, so the final width is the bound itself: the
			// drawable's width when shown, 0 when hidden.
			return (mIsHide ? 0 : originWidth);
		}
		
		@Override
	    protected void onPostExecute(Integer result) {
	        // The exact end width is applied here, and GONE then takes a hidden button out of the
	        // row layout.
	        mBtnLayoutParams.width = result;
	        mButton.setLayoutParams(mBtnLayoutParams);
	        if (!mIsHide)
	        	mButton.setVisibility(View.VISIBLE);
	        else
	        	mButton.setVisibility(View.GONE);
	        mTaskIsRunning = false;
	    }
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
			mBtnLayoutParams.width = values[0];
			mButton.setLayoutParams(mBtnLayoutParams);
			// Every step forces VISIBLE, so a hiding button stays on screen while it shrinks until
			// onPostExecute sets GONE.
			mButton.setVisibility(View.VISIBLE);
	    }
	}

}
