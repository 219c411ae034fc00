package com.master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: starts the stand-in report server of stubs/, runs the LAUNCHER activity under
 * Robolectric, signs in as a user does (this machine's address and an account of the server's
 * data) and starts each activity that the app asks Android for. Each screen's visible texts are
 * printed and its screenshot saved under target/.
 *
 *   mvn -B test -Dtest=AppStart [-Dsuite=retail -Duser=admin -Dpassword=admin123]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The LAUNCHER activity is the sign-in screen, whose fields logIn fills below.
        Activity login = startLauncher();
        show(login);

        type(login, R.id.textViewAccountName, System.getProperty("account", "门店账户"));
        logIn(login, System.getProperty("suite", "retail"), System.getProperty("user", "admin"),
                System.getProperty("password", "admin123"));
        // Sign-in either starts another activity or shows a toast, and either ends the wait. After
        // a toast with no activity started, the loop below runs no round.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        Activity activity = login;
        // Follows the chain of started activities until a screen starts none, waiting on each
        // until its progress dialog closes.
        while (shadowOf(activity).peekNextStartedActivity() != null) {
            activity = next(activity);
            waitForReplies();
            show(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view must already be laid out: createBitmap rejects a zero width or height.
        // NATIVE graphics mode makes draw() give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the activity, so a screen reached twice keeps only its last
        // shot. target/ must exist; a Maven build creates it.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown() is false when any ancestor is hidden, and such a view's children are skipped
        // too.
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
