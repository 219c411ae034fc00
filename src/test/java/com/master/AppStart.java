package com.master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ReportServer;

/**
 * The app's start: starts the stand-in report server of stubs/, runs the LAUNCHER activity under
 * Robolectric, signs in as a user does (this machine's address and an account of the server's
 * data) and starts each activity that the app asks Android for. Each screen's visible texts are
 * printed and its screenshot saved under target/.
 *
 *   mvn test -Dtest=AppStart [-Dsuite=retail -Duser=admin -Dpassword=admin123]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ReportServer server = new ReportServer(0);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo.name;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launcher).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            show(activity);

            type(activity, R.id.textViewAccountName, System.getProperty("account", "门店账户"));
            type(activity, R.id.textViewServerName, "localhost:" + server.getPort());
            type(activity, R.id.textViewAccountSuite, System.getProperty("suite", "retail"));
            type(activity, R.id.textViewUsername, System.getProperty("user", "admin"));
            type(activity, R.id.textViewPassword, System.getProperty("password", "admin123"));
            activity.findViewById(R.id.btnLogin).performClick();
            settle();
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }

            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                // Android's part: the screen below pauses, and goes when it has finished.
                controller.pause().stop();
                if (activity.isFinishing()) {
                    controller.destroy();
                }
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                        next).setup();
                activity = controller.get();
                settle();
                show(activity);
            }
        } finally {
            server.stop();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Lets the app's HTTP replies arrive and the UI thread handle them. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (i >= 5 && (dialog == null || !dialog.isShowing())) {
                return;
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
