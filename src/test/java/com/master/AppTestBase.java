/*
 * Base for Robolectric tests that drive the app's activities end to end against a stub report
 * server that is created anew for each test. Each activity started here is recorded with its
 * controller. This lets next() pause and stop the one it leaves, and lets finishAll() destroy them
 * all before the server stops. Helpers type into the sign-in screen, hand over between activities
 * and run the main looper while the app's HTTP threads answer. Others feed synthetic touches and
 * accelerometer samples, and read back the texts a screen shows.
 */
package com.master;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import stub.ReportServer;

/** Runs the app's activities against the report server of stubs/, as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Replaced before every test, so address() always points at the current test's server.
     */
    protected ReportServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Built with port 0; address() reads the port to use from getPort().
        server = new ReportServer(0);
    }

    @After
    public void finishAll() {
        for (ActivityController<?> c : controllers) {
            try {
                // Uses the order Android uses. An activity the test already destroyed throws, and
                // that is ignored so the remaining controllers and the server are still shut down.
                c.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the test itself
            }
        }
        server.stop();
    }

    /** The stand-in speaks plain HTTP, so the address says so: without a scheme the app uses https. */
    protected String address() {
        return "http://localhost:" + server.getPort();
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already laid out on screen.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Starts the LAUNCHER activity that the manifest names, as the home screen does. */
    protected Activity startLauncher() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to the app's own package, and the first match is taken.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        return start(Class.forName(name).asSubclass(Activity.class), launch);
    }

    /** Starts the activity that `from` asked for; `from` pauses below it, as on Android. */
    protected Activity next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so a second next() for the same start fails
        // the assertNotNull.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // The left activity is paused and stopped but not destroyed. It stays in controllers, so
        // finishAll still destroys it.
        controllerOf(from).pause().stop();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected void pause(Activity activity) {
        controllerOf(activity).pause();
    }

    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalArgumentException("not started by the test: " + activity);
    }

    protected MainActivity signIn(String suite, String user, String password) throws Exception {
        // Starts the sign-in screen directly, with the autologin extra false, instead of through
        // the launcher.
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("autologin", false));
        // The display name is built from the inputs; suite retail and user admin give
        // "retail-admin".
        type(login, R.id.textViewAccountName, suite + "-" + user);
        logIn(login, suite, user, password);
        // No toast ends this wait, so a sign-in that fails shows up as the waitFor timeout.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) next(login);
        waitForReplies();
        return main;
    }

    /** Types this machine's server and the account into the sign-in screen and presses Login. */
    protected void logIn(Activity login, String suite, String user, String password) {
        type(login, R.id.textViewServerName, address());
        type(login, R.id.textViewAccountSuite, suite);
        type(login, R.id.textViewUsername, user);
        type(login, R.id.textViewPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Lets the HTTP threads reply and the UI thread run, until cond holds. */
    protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about ten seconds before failing. idle() runs work
        // that other threads have posted to the main looper, such as the dismiss that
        // hideProgressDialog posts, so real time must pass between rounds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits until the progress dialog is closed. */
    protected static void waitForReplies() throws InterruptedException {
        // A reply that opens no dialog counts as done at once. After the dialog closes, 300 ms of
        // looper time lets delayed posts run too.
        waitFor(() -> !progressShowing());
        idleFor(300);
    }

    protected static boolean progressShowing() {
        // Only the most recently created dialog is checked, whatever kind it is.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    protected static void idleFor(long ms) {
        // Advances the looper's simulated clock and runs the tasks due by then; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger's touch on the activity's window: down at (x, y), moved by each dx, then up. */
    protected static void drag(Activity activity, float x, float y, float... dxs) {
        // All events share one down time, which marks them as one gesture. The y coordinate never
        // changes.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        for (float dx : dxs) {
            // Advances the simulated clock, so each move gets a later event time than the one
            // before.
            idleFor(20);
            // Steps add up: x 100 with steps 30 and 30 moves to 130, then to 160, and the finger
            // is lifted at 160.
            x += dx;
            touch(activity, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
    }

    protected static void touch(Activity activity, long down, int action, float x, float y) {
        // Sent to the window in window coordinates, the same space that centre() returns.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Centre of the view, in the window's coordinates. */
    protected static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a view at (40, 100) with size 200 by 50 gives (140, 125).
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    protected static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The device's accelerometer, added before the activities start. */
    protected static SensorManager accelerometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Must come before any activity resumes. ShakeListener.resume registers nothing when there
        // is no default accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    /** Sends accelerometer samples, each as time in ms followed by x and z. */
    protected static void accelerate(SensorManager sensors, float... samples) {
        // Samples come in threes: time in ms, x and z, with y always 0. The time is scaled to
        // nanoseconds, which ShakeListener divides back into ms.
        for (int i = 0; i < samples.length; i += 3) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {samples[i + 1], 0, samples[i + 2]})
                    .setTimestamp((long) samples[i] * 1000000).build());
        }
    }

    /** The texts of the visible text views under view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView's children are not walked. Buttons are TextViews, so their labels appear, and
        // empty texts are kept as "".
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
