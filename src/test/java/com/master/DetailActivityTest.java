/*
 * Robolectric tests of the report detail screen. Most sign in to the stub server and open a
 * report, either from the right-hand report list or from the main screen's scrolling list. They
 * check the fixed columns and the scrolling columns of the table separately, along with the
 * summary row, the row text colours, and how the selected top tab and bottom period button look.
 * Filtering by tab, by period and by area popup, and sorting from a column header, are checked
 * through the rows and totals they produce. A shake of the device must reload the report with the
 * filter that is in force at the time.
 */
package com.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DetailActivityTest extends AppTestBase {

    /**
     * Two texts per row, store then area, because texts() flattens both fixed cells of each row in
     * order.
     */
    private static final List<String> ALL_STORES = List.of("南京路店", "华东", "西湖店", "华东", "天河店", "华南",
            "王府井店", "华北");

    @Test
    public void laysOutAllItsViews() {
        // Started with no intent and no sign-in; every part must still show, and no progress
        // dialog may open.
        DetailActivity detail = start(DetailActivity.class, null);
        for (int id : new int[] {R.id.btnReturnHome, R.id.textViewDetailTitle, R.id.topRightMenuContainer,
                R.id.detailDataTable, R.id.table_header_fixed_part, R.id.header_scrollable_area,
                R.id.table_body_fixed_column, R.id.body_scrollable_area, R.id.detailBottomLayout}) {
            assertTrue(detail.findViewById(id).isShown());
        }
        assertEquals("返回", ((Button) detail.findViewById(R.id.btnReturnHome)).getText().toString());
        // isShown only checks visibility; a positive height shows that the table was also laid
        // out.
        assertTrue(detail.findViewById(R.id.detailDataTable).getHeight() > 0);
        assertFalse(progressShowing());
    }

    @Test
    public void aReportFromTheRightListShowsItsTable() throws Exception {
        DetailActivity detail = storeSales();

        assertEquals("门店销售（本月）", text(detail, R.id.textViewDetailTitle));
        assertEquals(List.of("门店", "区域"), texts(detail.findViewById(R.id.table_header_fixed_part)));
        assertEquals(List.of("销售额", "目标", "完成率"), texts(detail.findViewById(R.id.table_header_scrollable_part)));
        assertEquals(ALL_STORES, texts(detail.findViewById(R.id.table_body_fixed_column)));
        // Three cells per row: amount, target and rate. The first row gives 186,400 / 180,000 =
        // 103.6%.
        assertEquals(List.of("186,400", "180,000", "103.6%", "112,300", "130,000", "86.4%", "151,200", "145,000",
                "104.3%", "89,600", "115,000", "77.9%"), texts(detail.findViewById(R.id.table_body_scrollable_part)));
        // Green falls on the rows whose rate is over 100% (103.6% and 104.3%), white on the
        // others.
        assertEquals(List.of(Color.GREEN, Color.WHITE, Color.GREEN, Color.WHITE), rowColours(detail));
        // Amounts and targets are summed, and the rate is worked out again from the sums: 539,500
        // / 570,000 = 94.7%. The mean of the row rates would be about 93.1%.
        assertEquals(List.of("合计", "", "539,500", "570,000", "94.7%"), texts(detail.findViewById(R.id.detailSumLayout)));

        assertEquals(List.of("全部", "未达标", "已达标"), texts(detail.findViewById(R.id.detailTopMenuLayout)));
        assertEquals(Color.WHITE, tab(detail, 0).getCurrentTextColor());
        // resId gives the drawable resource the background was created from.
        assertEquals(R.drawable.top_menu_selected_item, resId(tab(detail, 0).getBackground()));
        assertEquals(List.of("区域"), texts(detail.findViewById(R.id.topRightMenuContainer)));
        assertEquals(List.of("本月", "本周", "今日", "昨日"), texts(detail.findViewById(R.id.detailBottomLayout)));
        assertBottomSelected(detail, 0, R.drawable.month_press, R.drawable.week_normal, R.drawable.today_normal,
                R.drawable.yesterday_normal);
    }

    @Test
    public void aReportFromTheScrollListShowsItsTable() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        ListView list = main.findViewById(R.id.scrollDataListView);
        // Position and id 3 with the fourth child view open the fourth entry of the list.
        list.performItemClick(list.getChildAt(3), 3, 3);
        DetailActivity detail = (DetailActivity) next(main);
        waitForReplies();

        assertEquals("库存明细", text(detail, R.id.textViewDetailTitle));
        assertEquals(List.of("A1001", "纯棉衬衫", "A1002", "牛仔裤", "A1003", "羊毛衫", "A1004", "运动鞋", "A1005",
                "羽绒服", "A1006", "棒球帽"), texts(detail.findViewById(R.id.table_body_fixed_column)));
        assertEquals(List.of(Color.WHITE, Color.WHITE, Color.GREEN, Color.WHITE, Color.GREEN, Color.WHITE),
                rowColours(detail));
        // Only the third column has a total; the other cells of the summary row show empty
        // strings.
        assertEquals(List.of("合计", "", "1610", ""), texts(detail.findViewById(R.id.detailSumLayout)));
    }

    @Test
    public void aTopTabShowsThatFiltersRows() throws Exception {
        DetailActivity detail = storeSales();
        // Index 2 is the third tab. The rows left are the two over 100%: 186,400 + 151,200 =
        // 337,600 against 325,000 gives 103.9%.
        tab(detail, 2).performClick();
        waitForReplies();

        assertEquals(List.of("南京路店", "华东", "天河店", "华南"), texts(detail.findViewById(R.id.table_body_fixed_column)));
        assertEquals(List.of("合计", "", "337,600", "325,000", "103.9%"), texts(detail.findViewById(R.id.detailSumLayout)));
        assertEquals(Color.WHITE, tab(detail, 2).getCurrentTextColor());
        // Only the selected tab turns white, and the tab that was selected before goes back to
        // black.
        assertEquals(Color.BLACK, tab(detail, 0).getCurrentTextColor());
        assertEquals(List.of("全部", "未达标", "已达标"), texts(detail.findViewById(R.id.detailTopMenuLayout)));
    }

    @Test
    public void aBottomButtonShowsThatPeriod() throws Exception {
        DetailActivity detail = storeSales();
        // The third period button. Its totals are 12,800 + 8,600 + 10,900 + 6,200 = 38,500 against
        // 44,000, which is 87.5%.
        bottom(detail, 2).performClick();
        waitForReplies();

        assertEquals("门店销售（今日）", text(detail, R.id.textViewDetailTitle));
        assertEquals(List.of("12,800", "14,000", "91.4%", "8,600", "10,000", "86.0%", "10,900", "11,000", "99.1%",
                "6,200", "9,000", "68.9%"), texts(detail.findViewById(R.id.table_body_scrollable_part)));
        assertEquals(List.of("合计", "", "38,500", "44,000", "87.5%"), texts(detail.findViewById(R.id.detailSumLayout)));
        assertBottomSelected(detail, 2, R.drawable.month_normal, R.drawable.week_normal, R.drawable.today_press,
                R.drawable.yesterday_normal);
    }

    @Test
    public void aTopRightChoiceShowsThatAreasRows() throws Exception {
        DetailActivity detail = storeSales();
        // The top-right container's first child is the area button, whose text follows the choice
        // made.
        Button area = (Button) ((ViewGroup) detail.findViewById(R.id.topRightMenuContainer)).getChildAt(0);
        area.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(List.of("华东", "华南", "华北"), texts(popup.getContentView()));

        ((ViewGroup) popup.getContentView()).getChildAt(2).performClick();
        waitForReplies();
        assertFalse(popup.isShowing());
        assertEquals("华南", area.getText().toString());
        // Only one store is in that area, so the summary equals its row.
        assertEquals(List.of("天河店", "华南"), texts(detail.findViewById(R.id.table_body_fixed_column)));
        assertEquals(List.of("合计", "", "151,200", "145,000", "104.3%"), texts(detail.findViewById(R.id.detailSumLayout)));
    }

    @Test
    public void aColumnHeaderMenuSortsTheRows() throws Exception {
        DetailActivity detail = storeSales();
        ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.table_header_fixed_part)).getChildAt(0))
                .getChildAt(0).performClick();
        // This popup was opened by the first cell of the fixed header row, the store column.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(List.of("按销售额", "按完成率"), texts(popup.getContentView()));

        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        waitForReplies();
        assertFalse(popup.isShowing());
        // The second option orders rows by rate from high to low: 104.3%, 103.6%, 86.4%, 77.9%.
        assertEquals(List.of("天河店", "华南", "南京路店", "华东", "西湖店", "华东", "王府井店", "华北"),
                texts(detail.findViewById(R.id.table_body_fixed_column)));
        // Sorting leaves the totals unchanged.
        assertEquals(List.of("合计", "", "539,500", "570,000", "94.7%"), texts(detail.findViewById(R.id.detailSumLayout)));
    }

    @Test
    public void shakingReloadsWithTheCurrentFilterAndHomeCloses() throws Exception {
        // Added before sign-in, so the shake listener finds a sensor when the screen resumes.
        SensorManager sensors = accelerometer();
        DetailActivity detail = storeSales();
        tab(detail, 1).performClick();
        waitForReplies();
        // Kept so that a new dialog seen later can only come from the shake.
        Dialog loaded = ShadowDialog.getLatestDialog();

        // From 0 to 100 ms, x changes by 15, which gives 15 * 1000 / 100 = 150, under the
        // threshold of 200. From 100 to 200 ms it changes by 30, giving 300, which counts as a
        // shake.
        accelerate(sensors, 0, 0, 9.8f, 100, 15f, 9.8f, 200, -15f, 9.8f);
        assertNotSame(loaded, ShadowDialog.getLatestDialog());
        assertTrue(progressShowing());
        waitForReplies();
        // The reload keeps the second tab's filter: only the two rows under 100% remain.
        assertEquals(List.of("西湖店", "华东", "王府井店", "华北"), texts(detail.findViewById(R.id.table_body_fixed_column)));

        detail.findViewById(R.id.btnReturnHome).performClick();
        assertTrue(detail.isFinishing());

        // Opened again, the report's shake reload has no filter, and its menu replaces the old one.
        pause(detail);
        DetailActivity again = start(DetailActivity.class, detail.getIntent());
        waitForReplies();
        // These samples start well over a second after the first shake at 200 ms, so even a
        // listener that saw that shake treats this as a new one. As before, 2100 to 2200 ms yields
        // 300.
        accelerate(sensors, 2000, 0, 9.8f, 2100, 15f, 9.8f, 2200, -15f, 9.8f);
        assertTrue(progressShowing());
        waitForReplies();
        // With no tab filter on the reopened screen, all four stores come back.
        assertEquals(ALL_STORES, texts(again.findViewById(R.id.table_body_fixed_column)));
        assertEquals(List.of("区域"), texts(again.findViewById(R.id.topRightMenuContainer)));
    }

    /** Signs in and opens the sales report from the right list, as a user does. */
    private DetailActivity storeSales() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        // 300 ms of looper time lets the click's delayed work run before the report list's first
        // row is clicked.
        main.findViewById(R.id.btnSale).performClick();
        idleFor(300);
        ListView reports = main.findViewById(R.id.listViewReport);
        reports.performItemClick(reports.getChildAt(0), 0, 0);
        DetailActivity detail = (DetailActivity) next(main);
        waitForReplies();
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextView tab(Activity activity, int i) {
        return (TextView) ((ViewGroup) activity.findViewById(R.id.detailTopMenuLayout)).getChildAt(i);
    }

    private static Button bottom(Activity activity, int i) {
        return (Button) ((ViewGroup) activity.findViewById(R.id.detailBottomLayout)).getChildAt(i);
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static void assertBottomSelected(Activity activity, int selected, int... images) {
        // images lists the expected top drawable of each bottom button from left to right. Only
        // the button at index selected should carry the selected background.
        for (int i = 0; i < images.length; i++) {
            Button button = bottom(activity, i);
            // Index 1 of getCompoundDrawables() is the top drawable.
            assertEquals(images[i], resId(button.getCompoundDrawables()[1]));
            assertEquals(i == selected ? R.drawable.bottom_menu_selected_background : R.drawable.bottom_menu_background,
                    resId(button.getBackground()));
        }
    }

    /** The text colour of each row, on the fixed and the scrolling side alike. */
    private static List<Integer> rowColours(Activity activity) {
        TableLayout fixed = activity.findViewById(R.id.table_body_fixed_column);
        TableLayout scrolling = activity.findViewById(R.id.table_body_scrollable_part);
        Integer[] colours = new Integer[fixed.getChildCount()];
        for (int i = 0; i < colours.length; i++) {
            // Reads only the first cell of each row, and asserts that row i on the scrolling side
            // has the same colour, so a mismatch fails here.
            colours[i] = ((TextView) ((TableRow) fixed.getChildAt(i)).getChildAt(0)).getCurrentTextColor();
            assertEquals((int) colours[i],
                    ((TextView) ((TableRow) scrolling.getChildAt(i)).getChildAt(0)).getCurrentTextColor());
        }
        return List.of(colours);
    }
}
