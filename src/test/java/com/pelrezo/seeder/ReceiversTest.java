/*
 * Checks boot, package-replaced, notification and launch-time update handling. Each test stores
 * settings, then delivers a broadcast or launches Seeder. Host.runServices runs the services this
 * queues, and the test then checks whether rngd runs, the notifications posted and the stored
 * versions. Tests share the app's data folder and the rngd pid file on disk. The @Before method
 * creates the folder, and the @After method stops launched screens and any rngd still running.
 */
package com.pelrezo.seeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Start at boot, package replaced, notifications and the update on launch. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static final Intent BOOT = new Intent(Intent.ACTION_BOOT_COMPLETED);

    /**
     * JUnit builds a new instance for each test method, so this field is read again for every
     * test.
     */
    private final Context context = Host.context();

    @Before
    public void install() {
        Host.install();
    }

    @After
    public void tearDown() throws Exception {
        Host.tearDown();
    }

    /**
     * The tap test relies on a cancelled notification leaving this list.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String lastNotificationText() {
        List<Notification> notifications = notifications();
        // Takes the last entry as the newest notification. It throws IndexOutOfBoundsException
        // (index -1) when nothing was posted.
        return notifications.get(notifications.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Delivers a system broadcast to the receivers that the manifest registers for it, as Android does. */
    private void broadcast(Intent intent) throws Exception {
        // Receivers come from the manifest's filters for this action. Each one is created anew
        // through its no-argument constructor and gets the same intent.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, intent);
        }
        // Services that the receivers start only run here, so the assertions after a broadcast see
        // their effects.
        Host.runServices();
    }

    private static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches the whole title exactly and skips dialogs that are dismissed or hidden. It
            // returns null when none match, and callers that call getButton on the result then
            // fail with a NullPointerException.
            if (Host.shown(dialog) && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void bootStartsRngdWithAutoStartOnAndRootValidated() throws Exception {
        // commit writes synchronously, so the receiver reads the new value.
        Host.settings().edit().putBoolean("autoStart", true).commit();
        Seeder.setRootValidated(context, true);

        broadcast(BOOT);
        assertTrue(RngdControl.running());
        assertTrue(notifications().isEmpty());

        // A running rngd is left alone.
        String pid = Host.pid();
        broadcast(BOOT);
        // An unchanged pid after the second boot shows that the running rngd was neither restarted
        // nor replaced.
        assertEquals(pid, Host.pid());
    }

    @Test
    public void bootWithoutValidatedRootAsksForRoot() throws Exception {
        Host.settings().edit().putBoolean("autoStart", true).commit();
        broadcast(BOOT);

        assertFalse(RngdControl.running());
        assertEquals("Tap here to request root privileges", lastNotificationText());
    }

    @Test
    public void bootWithAutoStartOffDoesNothing() throws Exception {
        Seeder.setRootValidated(context, true);
        broadcast(BOOT);

        assertFalse(RngdControl.running());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void failedBootStartAsksToRestoreRoot() throws Exception {
        Host.settings().edit().putBoolean("autoStart", true).commit();
        Seeder.setRootValidated(context, true);
        // The binaries are extracted first so that the next line overwrites the real rngd. A
        // script that exits at once never leaves an rngd running, so the start fails and root
        // validation is cleared.
        Seeder.updateBinaries(context);
        Host.replaceBinary("rngd", "exit 0");

        broadcast(BOOT);

        assertEquals("Нажмите здесь, чтобы восстановить привилегии суперпользователя", lastNotificationText());
        assertFalse(Seeder.rootValidated(context));
    }

    @Test
    public void packageReplacedUpdatesTheBinariesAndAsksToCompleteTheUpdate() throws Exception {
        // With 5 stored, the receiver treats the install as a new version. The next test shows
        // that 1 does not.
        Host.settings().edit().putInt("lastStartedVersion", 5).commit();
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.pelrezo.seeder")));

        assertEquals(Seeder.binariesVersion, Host.settings().getInt("binariesVersion", 0));
        assertEquals("Tap here to complete update", lastNotificationText());
    }

    @Test
    public void packageReplacedWithTheSameVersionOrAnotherPackageDoesNothing() throws Exception {
        Host.settings().edit().putInt("lastStartedVersion", 5).commit();
        // Another package's replacement is ignored even with version 5 stored. Only the second
        // broadcast names this package, and with version 1 stored it does nothing.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other")));
        Host.settings().edit().putInt("lastStartedVersion", 1).commit();
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.pelrezo.seeder")));

        assertTrue(notifications().isEmpty());
        // A missing binariesVersion shows that the binaries were never extracted.
        assertFalse(Host.settings().contains("binariesVersion"));
    }

    @Test
    public void tappedNotificationOpensSeederWhichCancelsIt() throws Exception {
        context.startService(new Intent(context, NotificationIntentService.class).putExtra("message", "Tap here to complete update"));
        Host.runServices();
        assertEquals("Tap here to complete update", lastNotificationText());

        // The saved intent is the one wrapped in the PendingIntent. Launching it stands in for the
        // tap, and its "notification_id" extra is what Seeder cancels.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Seeder.class.getName(), tap.getComponent().getClassName());
        Seeder.setRootValidated(context, true);
        Host.launch(tap);

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void launchOfANewVersionChecksRootThenCompletesTheUpdate() throws Exception {
        Host.settings().edit().putInt("lastStartedVersion", 5).commit();
        Seeder seeder = Host.launch(null);
        // Until the root-check service runs, the root request dialog shows and the on/off toggle
        // stays disabled.
        assertTrue(Host.shown(seeder.requestingRootDialog));
        assertFalse(seeder.findViewById(R.id.seederOnOffButton).isEnabled());

        // Runs the root check and then the update work that it starts.
        Host.runServices();

        assertFalse(Host.shown(seeder.requestingRootDialog));
        assertTrue(shownDialog("Обновление завершено") != null);
        assertEquals(Seeder.binariesVersion, Host.settings().getInt("binariesVersion", 0));
        assertTrue(seeder.findViewById(R.id.seederOnOffButton).isEnabled());
    }

    @Test
    public void updateWithRngdRunningOffersARestart() throws Exception {
        assertTrue(RngdControlIntentService.start(context));
        String pid = Host.pid();
        // A binariesVersion of 0 differs from Seeder.binariesVersion, so the update replaces
        // binaries while rngd runs, and the restart dialog appears.
        Host.settings().edit().putInt("lastStartedVersion", 5).putInt("binariesVersion", 0).commit();
        Seeder seeder = Host.launch(null);
        Host.runServices();

        // The positive button starts the restart service, which only runs at the next runServices.
        shownDialog("Обновление службы RNG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();

        assertTrue(RngdControl.running());
        // A new pid shows that rngd was restarted rather than left running.
        assertNotEquals(pid, Host.pid());
        assertTrue(((ToggleButton) seeder.findViewById(R.id.seederOnOffButton)).isChecked());
    }
}
