/*
 * Launches whichever activity the package manager resolves for MAIN/LAUNCHER in this package,
 * prints the visible texts of its window and of any dialog it shows, and saves a PNG of both.
 * start prepares the test environment and starts standin.StandInServer first. It builds the
 * activity through its whole lifecycle, then drains the main looper so posted work has run before
 * the screen is read. print walks each view tree depth first.
 */
package com.elralio.nfdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as Android's launcher would: `mvn test -Dtest=StartApp`.
 * Prints the texts on screen and saves a picture of it to target/start-screen.png.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestEnv.prepare();
        standin.StandInServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws IndexOutOfBoundsException when no activity in the package answers the
        // launcher intent, and takes the first match when several do.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs tasks posted during setup, such as a dialog shown from a posted runnable, so they
        // appear before anything is printed or drawn.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + App.AppName + ": " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The latest dialog may be null or already dismissed, so only one still showing is printed
        // and drawn.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View dialogView = null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== " + shadowOf(dialog).getTitle());
            dialogView = dialog.getWindow().getDecorView();
            print(dialogView);
        }

        // createBitmap throws IllegalArgumentException if the decor view was never laid out and
        // has zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // An ARGB_8888 bitmap starts fully transparent, so a white background is painted before
        // the views.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialogView != null) {
            // Black at alpha 0x99 (153 of 255, about 60%) dims the activity behind the dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog on the screen: for example, a screen 1080 wide with a dialog 900
            // wide gives an x offset of (1080 - 900) / 2 = 90.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist there.
        File out = new File("target/start-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== picture: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so buttons reach this line too and are set off in brackets,
            // for example "[OK]".
            System.out.println((view instanceof Button ? "[" : "") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
