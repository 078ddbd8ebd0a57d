/*
 * Checks that the main screen shows the stored settings and the entropy pool, that the root check
 * opens and closes its dialog, and that a service hanging past SERVICE_TIMEOUT brings up the
 * timeout dialog. Each test launches Seeder through Host, and the @After method stops the screens
 * and any rngd left running.
 */
package com.pelrezo.seeder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen, the root check and the service timeout. */
@RunWith(RobolectricTestRunner.class)
public class SeederTest {

    @After
    public void tearDown() throws Exception {
        Host.tearDown();
    }

    @Test
    public void mainScreenShowsTheStoredSettingsAndTheEntropyPool() throws Exception {
        Seeder.setRootValidated(Host.context(), true);
        // The settings are stored before the launch so the screen reads them while it is created.
        Host.settings().edit().putBoolean("suspendRngdOnSleep", false).putBoolean("extendIoQueue", true)
                .putBoolean("autoStart", true).putString("rngdPerformanceProfile", "Агрессивный").commit();

        Seeder seeder = Host.launch(null);
        // Waits and then idles so that the entropy reading reaches the text and the bar.
        Thread.sleep(600);
        shadowOf(getMainLooper()).idle();

        assertFalse(((ToggleButton) seeder.findViewById(R.id.seederOnOffButton)).isChecked());
        assertFalse(((CheckBox) seeder.findViewById(R.id.suspendRngdOnSleepCheckBox)).isChecked());
        assertTrue(((CheckBox) seeder.findViewById(R.id.extendIoQueueCheckBox)).isChecked());
        assertTrue(((CheckBox) seeder.findViewById(R.id.autoStartCheckBox)).isChecked());
        Spinner profiles = seeder.findViewById(R.id.rngdPerformanceProfileSpinner);
        assertEquals(3, profiles.getCount());
        assertEquals("Агрессивный", profiles.getSelectedItem());
        String entropy = Host.read("/proc/sys/kernel/random/entropy_avail");
        assertEquals(entropy, ((TextView) seeder.findViewById(R.id.entropyText)).getText().toString());
        // The bar's progress is the same number as the text, parsed as an int.
        assertEquals(Integer.parseInt(entropy), ((ProgressBar) seeder.findViewById(R.id.entropyBar)).getProgress());
        assertEquals(View.GONE, seeder.findViewById(R.id.spinner).getVisibility());
        assertEquals("Совет", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The tips show once per version.
        ShadowAlertDialog.reset();
        Host.launch(null);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screenPausedAndResumedKeepsOneSetOfReceivers() throws Exception {
        Seeder.setRootValidated(Host.context(), true);
        // A pause and resume cycle must leave exactly one receiver registered for the
        // start-complete action.
        Host.launchController(null).pause().resume();

        assertEquals(1, shadowOf(Host.context()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(Seeder.RNGD_CONTROL_START_COMPLETE)).count());
    }

    @Test
    public void launchWithoutValidatedRootRequestsRoot() throws Exception {
        // Root was never validated, so the launch shows the root request dialog, and running the
        // check service validates root.
        Seeder seeder = Host.launch(null);
        assertTrue(Host.shown(seeder.requestingRootDialog));

        Host.runServices();

        assertFalse(Host.shown(seeder.requestingRootDialog));
        assertTrue(Seeder.rootValidated(Host.context()));
    }

    @Test
    public void failedRootCheckAlerts() throws Exception {
        Seeder seeder = Host.launch(null);
        // Sends the root-check result directly with "success" false, without running any service.
        Host.context().sendBroadcast(new Intent(Seeder.RNGD_CONTROL_ROOT_CHECK_COMPLETE).putExtra("success", false));
        shadowOf(getMainLooper()).idle();

        assertFalse(Host.shown(seeder.requestingRootDialog));
        assertEquals("Superuser request failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void serviceTimeoutShowsItsDialogAndOkEnablesTheControls() throws Exception {
        Seeder.setRootValidated(Host.context(), true);
        Seeder seeder = Host.launch(null);
        // An rngd that hangs the root shell past SERVICE_TIMEOUT
        Host.replaceBinary("rngd", "sleep " + (RngdControlIntentService.SERVICE_TIMEOUT / 1000 + 1));
        ToggleButton toggle = seeder.findViewById(R.id.seederOnOffButton);
        toggle.performClick();
        Intent start = shadowOf(Host.context()).getNextStartedService();
        // The service runs on its own thread because it blocks on the hanging script. This lets
        // the test thread keep idling the main looper and see the dialog.
        RngdControlIntentService service = Robolectric.buildService(RngdControlIntentService.class, start).create().get();
        Thread serviceThread = new Thread(() -> service.onHandleIntent(start));
        serviceThread.start();

        // Gives the dialog up to 5 s past the timeout to appear.
        long deadline = System.currentTimeMillis() + RngdControlIntentService.SERVICE_TIMEOUT + 5000;
        while (!seeder.serviceControlTimeoutDialog.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(seeder.serviceControlTimeoutDialog.isShowing());
        seeder.serviceControlTimeoutDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(toggle.isEnabled());
        assertFalse(seeder.serviceControlTimeoutDialog.isShowing());

        // The late completion is not sent, and root counts as not validated.
        serviceThread.join();
        shadowOf(getMainLooper()).idle();
        assertFalse(Seeder.rootValidated(Host.context()));
    }
}
