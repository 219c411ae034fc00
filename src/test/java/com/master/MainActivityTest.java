/*
 * Robolectric tests of the dashboard screen: its layout, the figures it loads, the side menus
 * opened by buttons and by drags, the long-press menu, the exit confirmation, switching and
 * deleting accounts, and reloading on a shake. Most tests go through signIn first, so the
 * dashboard holds data for suite "retail" or "outlet". Gesture tests replay touches with drag or
 * touch, let animations run with idleFor, then read the content view's translationX. A value of w,
 * the left menu's width, means that menu is open; minus the right menu's width means the right one
 * is open; 0 means both are closed.
 */
package com.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.master.context.AccountInfo;
import com.master.context.AccountInfo.AccountHelper;
import com.master.widget.DashboardView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * The float arrays compared with gauges(main) list their values in this order.
     */
    private static final int[] GAUGES = {R.id.dashboardPurchaseSalesRate, R.id.dashboardSoldOutRate,
            R.id.dashboardInventoryPressure, R.id.dashboardSalesSKURate, R.id.dashboardOldStorageRate};

    @Test
    public void laysOutAllItsViews() {
        MainActivity main = start(MainActivity.class, null);

        for (int id : GAUGES) {
            View gauge = main.findViewById(id);
            assertTrue(gauge.isShown());
            // Each gauge takes its width from its background drawable's minimum width.
            assertEquals(gauge.getBackground().getMinimumWidth(), gauge.getWidth());
        }
        for (int id : new int[] {R.id.currentTargetView, R.id.recentlyTargetView, R.id.scrollDataListView,
                R.id.btnSale, R.id.btnPurchase, R.id.btnInventory, R.id.btnFinancial}) {
            assertTrue(main.findViewById(id).isShown());
            assertTrue(main.findViewById(id).getHeight() > 0);
        }
        // The activity was started directly, not through signIn, and the list still already has
        // six children.
        assertEquals(6, ((ListView) main.findViewById(R.id.scrollDataListView)).getChildCount());
        // Both menus are hidden, yet their lists already have a height, so they are laid out ahead
        // of being opened.
        assertFalse(main.findViewById(R.id.left_menu).isShown());
        assertFalse(main.findViewById(R.id.right_menu).isShown());
        assertTrue(main.findViewById(R.id.listViewAccountList).getHeight() > 0);
        assertTrue(main.findViewById(R.id.listViewReport).getHeight() > 0);
    }

    @Test
    public void dashboardShowsTheSuitesFigures() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");

        assertFalse(progressShowing());
        // The dashboard tests all expect these same five "retail" values, within 0.001.
        assertArrayEquals(new float[] {186.78f, 53.54f, 0.93f, 83.33f, 39.75f}, gauges(main), 0.001f);
        // mDataset is private and read by reflection, so renaming that field breaks this test.
        assertArrayEquals(new double[] {103.56, 86.38, 104.28, 77.91},
                (double[]) field(main.findViewById(R.id.currentTargetView), "mDataset"), 0.001);
        assertArrayEquals(new double[] {97.9, 93.44, 96.13, 96.87, 94.65},
                (double[]) field(main.findViewById(R.id.recentlyTargetView), "mDataset"), 0.001);
        // The values keep the server's formatting: "¥%,.0f" turns 38500 into "¥38,500". The 53.54%
        // equals the second gauge because both come from percent(sold, purchased) in ReportServer.
        assertEquals(List.of("今日销售额", "¥38,500", "本月销售额", "¥539,500", "本月目标完成率", "94.65%",
                "库存总量", "1,610 件", "售罄率", "53.54%"), texts(main.findViewById(R.id.scrollDataListView)));
    }

    @Test
    public void reportButtonsFillTheRightListAndSlideToIt() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        int[] buttons = {R.id.btnSale, R.id.btnPurchase, R.id.btnInventory, R.id.btnFinancial};
        // Each pair is a section title followed by the single report item ReportServer.reportList
        // returns for that section.
        String[][] shown = {{"销售报表", "门店销售"}, {"采购报表", "采购明细"}, {"库存报表", "库存明细"},
                {"财务报表", "月度目标"}};
        View content = main.findViewById(R.id.content);
        View rightMenu = main.findViewById(R.id.right_menu);
        for (int i = 0; i < buttons.length; i++) {
            // Resetting to 0 makes each button open the menu from the closed position rather than
            // from the previous one.
            content.setTranslationX(0);
            main.findViewById(buttons[i]).performClick();
            idleFor(300);
            // The content slides left by the full right-menu width, within half a pixel.
            assertEquals(-rightMenu.getWidth(), content.getTranslationX(), 0.5f);
            assertTrue(rightMenu.isShown());
            assertEquals(List.of(shown[i]), texts(rightMenu));
        }
    }

    @Test
    public void draggingTheCentreOpensAndClosesTheMenus() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        View content = main.findViewById(R.id.content);
        View left = main.findViewById(R.id.left_menu);
        View right = main.findViewById(R.id.right_menu);
        // w is the translation expected when the left menu is fully open.
        float w = left.getWidth();

        drag(main, 360, 130, 50, 100);
        idleFor(300);
        assertEquals("a short drag springs back", 0, content.getTranslationX(), 0.5f);

        // This is the same start as the short drag with one more 150 in its list. It goes far
        // enough that the menu stays open instead of springing back.
        drag(main, 360, 130, 50, 150, 150);
        idleFor(300);
        assertEquals(w, content.getTranslationX(), 0.5f);
        assertTrue(left.isShown());
        assertFalse(right.isShown());

        // The drag starts further right and moves the other way, which closes the open left menu.
        drag(main, 650, 130, -50, -150, -150);
        idleFor(300);
        assertEquals("a drag back closes it", 0, content.getTranslationX(), 0.5f);
        assertFalse(left.isShown());

        // The same leftward drag from the closed position opens the right menu instead.
        drag(main, 360, 130, -50, -150, -150);
        idleFor(300);
        assertEquals(-right.getWidth(), content.getTranslationX(), 0.5f);
        assertTrue(right.isShown());
        assertFalse(left.isShown());
    }

    @Test
    public void aTapOnAButtonStillClicksAndALongPressOpensTheMenu() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        float[] at = centre(main.findViewById(R.id.btnInventory));
        // A drag with no moves acts as a tap. It must still reach the button and fill the right
        // menu with its report list.
        drag(main, at[0], at[1]);
        idleFor(300);
        assertEquals(List.of("库存报表", "库存明细"), texts(main.findViewById(R.id.right_menu)));

        main.findViewById(R.id.content).setTranslationX(0);
        // Both events share one down time, so they form a single gesture. A second passes between
        // DOWN and UP, longer than Android's default long-press timeout.
        long down = SystemClock.uptimeMillis();
        touch(main, down, MotionEvent.ACTION_DOWN, 360, 130);
        idleFor(1000);
        touch(main, down, MotionEvent.ACTION_UP, 360, 130);
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals("诊断", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("退出", menu.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void exitAsksForConfirmationFromBackAndFromTheMenu() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        // Back does not leave directly; it opens a confirmation, and its negative button must
        // leave the activity running.
        main.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.content).performLongClick();
        // Item 1 of the dialog opened by the long click leads to the same confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleFor(100);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingAnAccountSignsInAsItAndReloads() throws Exception {
        signIn("retail", "admin", "admin123");
        MainActivity main = signIn("outlet", "admin", "outlet123");
        // After the second sign-in the gauges show the "outlet" figures.
        assertArrayEquals(new float[] {145.63f, 68.67f, 0.61f, 100f, 48.41f}, gauges(main), 0.001f);
        ListView accounts = openAccounts(main);
        // The rows follow sign-in order, so row 0 is the "retail" account.
        assertEquals(List.of("账户名称: retail-admin", "服务器: " + address(), "账套: retail", "用户名: admin",
                "账户名称: outlet-admin", "服务器: " + address(), "账套: outlet", "用户名: admin"), texts(accounts));

        // Clicking row 0 signs in as "retail". Progress shows, the menu slides shut, and the
        // gauges return to the retail figures.
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        assertTrue(progressShowing());
        idleFor(300);
        assertEquals(0, main.findViewById(R.id.content).getTranslationX(), 0.5f);
        waitForReplies();
        assertArrayEquals(new float[] {186.78f, 53.54f, 0.93f, 83.33f, 39.75f}, gauges(main), 0.001f);
    }

    @Test
    public void swipingARowShowsItsDeleteButtonThatRemovesTheAccount() throws Exception {
        signIn("retail", "clerk", "clerk123");
        MainActivity main = signIn("retail", "admin", "admin123");
        ListView accounts = openAccounts(main);
        ImageButton delete = accounts.getChildAt(0).findViewById(R.id.btnAccountListDelete);
        float[] row = centre(accounts.getChildAt(0));

        // A swipe left that ends on the row is also a tap on it: that switches to its account.
        drag(main, row[0], row[1], -60);
        waitFor(() -> delete.getVisibility() == View.VISIBLE && shownWhole(delete));
        // waitForReplies lets the switch caused by the tap finish before the list is opened again.
        waitForReplies();
        openAccounts(main);
        // A rightward drag from near the left edge hides the delete button again.
        drag(main, 100, row[1], 60, 500);
        waitFor(() -> delete.getVisibility() == View.GONE);

        drag(main, row[0], row[1], -60);
        waitFor(() -> delete.getVisibility() == View.VISIBLE && shownWhole(delete));
        waitForReplies();
        openAccounts(main);
        delete.performClick();
        // Only one row and one history entry remain after the delete.
        idleFor(100);
        assertEquals(List.of("账户名称: retail-admin", "服务器: " + address(), "账套: retail", "用户名: admin"),
                texts(accounts));
        List<AccountInfo> history = AccountHelper.getHistoryAccountList(main);
        assertEquals(1, history.size());
        assertEquals("admin", history.get(0).getUserName());
    }

    @Test
    public void newAccountOpensSignInWithoutAutoSignIn() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");
        openAccounts(main);
        main.findViewById(R.id.btnNewAccount).performClick();
        // With a stored account, the sign-in screen opened from here still must not finish by
        // itself.
        LoginActivity login = (LoginActivity) next(main);
        assertFalse(login.isFinishing());

        logIn(login, "outlet", "admin", "outlet123");
        waitFor(() -> login.isFinishing());
        // After this sign-in, both accounts are in the history and MainActivity is started.
        assertEquals(2, AccountHelper.getHistoryAccountList(login).size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQuickShakeReloadsTheDashboardButNotATiltOrWhilePaused() throws Exception {
        SensorManager sensors = accelerometer();
        MainActivity main = signIn("retail", "admin", "admin123");
        // The dialog left from sign-in is the baseline that later checks compare against.
        Dialog loaded = ShadowDialog.getLatestDialog();

        // These readings creep from 0 to 4.5 over 300, and no new dialog may appear.
        accelerate(sensors, 0, 0, 9.8f, 100, 1.5f, 9.7f, 200, 3f, 9.5f, 300, 4.5f, 9f);
        assertEquals("a slow tilt is no shake", loaded, ShadowDialog.getLatestDialog());

        // These readings alternate between 15 and -15 every 100, which must start exactly one
        // reload.
        accelerate(sensors, 1000, 0, 9.8f, 1100, 15f, 9.8f, 1200, -15f, 9.8f, 1300, 15f, 9.8f);
        Dialog reloading = ShadowDialog.getLatestDialog();
        assertNotSame(loaded, reloading);
        assertTrue(reloading.isShowing());
        // Subtracting the dialogs shown up to the baseline leaves the count of new ones, which
        // must be exactly one.
        assertEquals(1, ShadowDialog.getShownDialogs().size() - shownBefore(loaded));
        waitForReplies();
        assertArrayEquals(new float[] {186.78f, 53.54f, 0.93f, 83.33f, 39.75f}, gauges(main), 0.001f);

        pause(main);
        // After pause, the same kind of shake must not open another dialog.
        accelerate(sensors, 3000, 0, 9.8f, 3100, 15f, 9.8f, 3200, -15f, 9.8f);
        assertEquals(reloading, ShadowDialog.getLatestDialog());
    }

    private static int shownBefore(Dialog dialog) {
        // The result counts the dialogs shown up to and including this one. If it was third,
        // indexOf gives 2 and the method returns 3. A dialog that was never shown gives -1 + 1 =
        // 0.
        return ShadowDialog.getShownDialogs().indexOf(dialog) + 1;
    }

    private static ListView openAccounts(MainActivity main) {
        // This is the same drag that opens the left menu in
        // draggingTheCentreOpensAndClosesTheMenus.
        drag(main, 360, 130, 50, 150, 150);
        idleFor(300);
        return main.findViewById(R.id.listViewAccountList);
    }

    /** The show animation has ended at the image's width. */
    private static boolean shownWhole(ImageButton button) {
        // Reads the layout params width that the animation sets, not the measured width.
        return button.getLayoutParams().width >= button.getDrawable().getMinimumWidth();
    }

    private static float[] gauges(MainActivity main) throws Exception {
        float[] values = new float[GAUGES.length];
        for (int i = 0; i < GAUGES.length; i++) {
            // mCurrentValue is read by reflection in GAUGES order. The cast to Float means the
            // field must hold a float.
            values[i] = (Float) field((DashboardView) main.findViewById(GAUGES[i]), "mCurrentValue");
        }
        return values;
    }
}
