/*
 * Launches the activity named by the package's launch intent and runs the services its start
 * queues. It then prints the toggle, checkboxes, profile, entropy text and shown dialog titles,
 * and saves the drawn window as a PNG.
 */
package com.pelrezo.seeder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: launches Seeder as the phone's launcher would, with Robolectric as the host, prints
 * what the screen shows and writes it to target/seeder.png. Run with mvn test -Dtest=SeederStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeederStart {

    @Test
    public void start() throws Exception {
        Host.install();
        Context context = Host.context();
        // The package manager resolves the launcher activity from the manifest, so the test starts
        // whichever class the manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Host.runServices();
        // Gives work on other threads 600 ms to post its results, which idle then delivers on the
        // main thread.
        Thread.sleep(600);
        shadowOf(getMainLooper()).idle();

        Activity activity = controller.get();
        ToggleButton toggle = activity.findViewById(R.id.seederOnOffButton);
        System.out.println("rngd toggle: " + toggle.getText() + (toggle.isEnabled() ? "" : " (disabled)"));
        for (int id : new int[] {R.id.suspendRngdOnSleepCheckBox, R.id.extendIoQueueCheckBox, R.id.autoStartCheckBox}) {
            CheckBox checkBox = activity.findViewById(id);
            System.out.println((checkBox.isChecked() ? "[x] " : "[ ] ") + checkBox.getText());
        }
        Spinner profile = activity.findViewById(R.id.rngdPerformanceProfileSpinner);
        System.out.println("profile: " + profile.getSelectedItem());
        System.out.println("available entropy: " + ((TextView) activity.findViewById(R.id.entropyText)).getText());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Prints only dialogs that are still showing and visible.
            if (Host.shown(dialog)) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            }
        }

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. The NATIVE graphics mode makes draw render real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/seeder.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // This controller is not in Host's launched list and Host.tearDown is not called here, so
        // the screen is stopped and destroyed directly.
        controller.pause().stop().destroy();
    }
}
