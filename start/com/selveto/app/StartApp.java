/*
 * A JUnit test run under Robolectric with native graphics, so drawing a view into a Bitmap
 * produces real pixels. start() holds the whole flow: it brings up ApiStandInServer and sets the
 * system properties before any activity is built, then alternates idling the main looper with
 * building each activity that was asked for. Once no new activity has appeared for a while, it
 * prints and captures the last one, plus any dialog still showing, and stops the server.
 */
package com.selveto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiStandInServer;

/**
 * Starts the app in its host, Robolectric: the API stand-in on a free loopback port, the settings pointed at it,
 * then the manifest's launcher activity, following the activities it starts until the screen settles. Prints the
 * texts the screen shows and writes target/start-screen.png. Run with `mvn -q -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl() reports the one chosen.
        ApiStandInServer server = ApiStandInServer.start(0);
        // Set before the launch activity is built, so they are in place before any app code in
        // this run reads them.
        System.setProperty("selveto.api.base", server.baseUrl());
        System.setProperty("selveto.qr.base", server.baseUrl() + "/v1/create-qr-code/");
        Application app = RuntimeEnvironment.getApplication();
        // Without a launcher activity this is null, and start(launch) then fails with a
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = start(launch);
        // The loop ends 3 s after the last new activity, or after 20 s in all. Activities started
        // at 0.5 s and 1.2 s stop it at about 4.2 s.
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 20_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 3_000) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the queue, so each started activity is
            // built only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents with no explicit component cannot be turned into a class, so they are
            // skipped.
            if (next != null && next.getComponent() != null) {
                top = start(next);
                quietSince = System.currentTimeMillis();
            }
            // The sleep gives the server's threads time to answer before the next idle runs their
            // callbacks.
            Thread.sleep(50);
        }
        System.out.println("== " + top.getClass().getSimpleName());
        printTexts(top.getWindow().getDecorView());
        // The latest dialog may come from an earlier activity, so it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot(top, dialog).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, and the intent is passed
        // so its extras reach the activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so its children are not printed
        // either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static Bitmap screenshot(Activity activity, Dialog dialog) {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Dims the activity with black at alpha 96 of 255, about 38%, before the dialog is
            // drawn over it.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            // Centres the dialog: a 1080×1920 root and an 800×600 dialog give a shift of (140,
            // 660).
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }
}
