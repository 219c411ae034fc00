/*
 * Robolectric tests of the sign-in screen. They type into its fields, click its buttons, and then
 * check the latest toast, progress state, next started activity and the accounts AccountHelper has
 * stored. Tests that reach the server poll with waitFor before asserting, because the outcome is
 * not there yet when the click returns. Several tests sign in more than once and read the history
 * afterwards, so they expect it to start each test empty. For example, one sign-in must leave
 * exactly one entry.
 */
package com.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.master.context.AccountInfo;
import com.master.context.AccountInfo.AccountHelper;

import com.master.net.PageDataResponse;
import com.master.net.PageDataResponse.PageDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launcherOpensSignInWithFiveFieldsAndTwoButtons() throws Exception {
        Activity login = startLauncher();

        // With no stored account the launcher must land on LoginActivity.
        // storedAccountSignsInAutomatically covers the other path, where the screen finishes at
        // once.
        assertTrue(login instanceof LoginActivity);
        for (int id : new int[] {R.id.textViewAccountName, R.id.textViewServerName,
                R.id.textViewAccountSuite, R.id.textViewUsername, R.id.textViewPassword}) {
            // isShown also needs every ancestor to be visible, so a hidden container fails this
            // even if the field itself is visible.
            assertTrue(login.findViewById(id) instanceof EditText);
            assertTrue(login.findViewById(id).isShown());
        }
        assertEquals("登录", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals("取消", ((Button) login.findViewById(R.id.btnCancel)).getText().toString());
    }

    @Test
    public void emptySuiteUserOrPasswordShowsThatFieldsMessage() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.textViewServerName, address());
        // Each row holds suite, user name, password and the toast expected for them. Exactly one
        // field is empty per row, in the order suite, user, password. Each pass types all three
        // fields over the previous row's values.
        String[][] cases = {{"", "admin", "admin123", "请输入账套"},
                {"retail", "", "admin123", "请输入用户名"}, {"retail", "admin", "", "请输入密码"}};
        for (String[] c : cases) {
            type(login, R.id.textViewAccountSuite, c[0]);
            type(login, R.id.textViewUsername, c[1]);
            type(login, R.id.textViewPassword, c[2]);
            login.findViewById(R.id.btnLogin).performClick();
            // Only the newest toast is read, so each case is checked against its own message.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the three rejected clicks may leave progress showing or start another screen.
        assertFalse(progressShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void cancelClosesTheScreen() {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.btnCancel).performClick();
        // isFinishing is true only once finish has been called, so the cancel button must close
        // the activity itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInSavesTheAccountAndOpensTheDashboard() throws Exception {
        MainActivity main = signIn("retail", "admin", "admin123");

        AccountInfo current = AccountHelper.getCurrentAccount(main);
        // The expected account name joins suite and user with a hyphen: "retail" and "admin" give
        // "retail-admin".
        assertEquals("retail-admin", current.getAccountName());
        assertEquals(address(), current.getServer());
        assertEquals("retail", current.getAccountSuite());
        assertEquals("admin", current.getUserName());
        assertEquals("admin123", current.getPassword());
        List<AccountInfo> history = AccountHelper.getHistoryAccountList(main);
        assertEquals(1, history.size());
        assertEquals("admin", history.get(0).getUserName());
    }

    @Test
    public void signingInAgainReplacesTheAccountInTheHistory() throws Exception {
        signIn("retail", "clerk", "clerk123");
        signIn("retail", "admin", "admin123");
        signIn("retail", "clerk", "clerk123");

        // No activity reference is kept across the three sign-ins, so the history is read through
        // the application context.
        List<AccountInfo> history = AccountHelper.getHistoryAccountList(RuntimeEnvironment.getApplication());
        // The history goes [clerk], then [clerk, admin], then [admin, clerk]. Signing in again
        // drops the older entry and appends the account last, so the list runs from least to most
        // recently used.
        assertEquals(2, history.size());
        assertEquals("admin", history.get(0).getUserName());
        assertEquals("clerk", history.get(1).getUserName());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        logIn(login, "retail", "admin", "wrong");
        // Progress is already showing before any reply, so the request does not complete inside
        // the click.
        assertTrue(progressShowing());

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The text is the exact error ReportServer returns for a failed /apilogin, shown
        // unchanged.
        assertEquals("账套、用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(AccountHelper.getHistoryAccountList(login).isEmpty());
    }

    @Test
    public void aServerReachedOnlyInPlainTextOrNotAtAllShowsAnErrorAndStays() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.textViewAccountSuite, "retail");
        type(login, R.id.textViewUsername, "admin");
        type(login, R.id.textViewPassword, "admin123");
        // Without a scheme the app asks for TLS, which the stand-in does not speak; then it is gone.
        for (String address : new String[] {"localhost:" + server.getPort(), address()}) {
            // Without the reset, the second pass's waitFor would return at once on the first
            // pass's toast.
            ShadowToast.reset();
            type(login, R.id.textViewServerName, address);
            login.findViewById(R.id.btnLogin).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // Only the prefix is fixed; the rest of the message is not checked.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连接服务器失败"));
            assertFalse(progressShowing());
            // Stopping the server after the first pass makes the second, explicit address
            // unreachable.
            server.stop();
        }
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(AccountHelper.getHistoryAccountList(login).isEmpty());
    }

    @Test
    public void storedAccountSignsInAutomatically() throws Exception {
        AccountHelper.saveAsCurrentAccount(RuntimeEnvironment.getApplication(),
                new AccountInfo("门店", address(), "outlet", "admin", "outlet123"));
        // The list is synchronized because waitFor reads its size on the test thread while the
        // listener adds to it as replies arrive.
        List<JSONObject> replies = Collections.synchronizedList(new ArrayList<>());
        PageDataListener counter = new PageDataListener() {
            public void OnDataReceived(JSONObject reply) { replies.add(reply); }
            public void OnErrorReceived(String error) { }
        };
        // The listener is registered before launch so that the login reply is counted too.
        PageDataResponse.getInstance().registerDataListener(counter);
        Activity login = startLauncher();

        assertTrue(login.isFinishing());
        waitFor(() -> replies.size() == 1);
        synchronized (PageDataResponse.getInstance()) {
            // the login reply has been handed to every listener
        }
        MainActivity main = (MainActivity) next(login);
        waitForReplies();
        PageDataResponse.getInstance().unregisterDataListener(counter);
        // There are four replies in all, the login's included.
        assertEquals(4, replies.size());
        // This matches the first outlet gauge expected in
        // MainActivityTest.tappingAnAccountSignsInAsItAndReloads.
        assertEquals(145.63f, field(main.findViewById(R.id.dashboardPurchaseSalesRate), "mCurrentValue"));
        AccountInfo current = AccountHelper.getCurrentAccount(login);
        assertEquals(Arrays.asList(address(), "outlet", "admin"), Arrays.asList(
                current.getServer(), current.getAccountSuite(), current.getUserName()));
        for (AccountInfo saved : AccountHelper.getHistoryAccountList(login)) {
            assertFalse(saved.getUserName().isEmpty());
        }
        // next already took the one started activity from Robolectric's queue, so null here means
        // no second screen was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void autologinFalseWaitsForTheUser() {
        AccountHelper.saveAsCurrentAccount(RuntimeEnvironment.getApplication(),
                new AccountInfo("门店", address(), "outlet", "admin", "outlet123"));
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("autologin", false));

        // The "autologin" extra set to false keeps the screen open even though an account is
        // stored.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
