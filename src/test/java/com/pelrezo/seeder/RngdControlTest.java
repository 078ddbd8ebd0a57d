/*
 * Drives the main screen's toggle, checkboxes and profile spinner, and checks what happens on the
 * host. Before each test, root is marked validated and Seeder is launched. A click only starts a
 * service, which runs at Host.runServices, so assertions between the two see the pending state.
 * The tests start real processes and read /proc, /sys/block and the pid file, so they need a Linux
 * host that allows this.
 */
package com.pelrezo.seeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** Start, stop, settings and binaries, from the main screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class RngdControlTest {

    private Seeder seeder;
    private ToggleButton toggle;

    @Before
    public void launch() throws Exception {
        Seeder.setRootValidated(Host.context(), true);
        seeder = Host.launch(null);
        toggle = seeder.findViewById(R.id.seederOnOffButton);
    }

    @After
    public void tearDown() throws Exception {
        Host.tearDown();
    }

    /**
     * Clicks the toggle and runs the service it started, so rngd is fully started or stopped on
     * return.
     */
    private void toggleRngd() throws Exception {
        toggle.performClick();
        Host.runServices();
    }

    @Test
    public void launchExtractsTheBinariesAndStartExtractsAMissingOne() throws Exception {
        for (String binary : Seeder.binaries) {
            // Every extracted binary must have mode 755.
            assertEquals("rwxr-xr-x", PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(new File(Host.DATA, binary).toPath())));
        }
        assertEquals(Seeder.binariesVersion, Host.settings().getInt("binariesVersion", 0));

        // Deleting rngd makes the start extract it again before running it.
        new File(Host.RNGD).delete();
        toggleRngd();

        assertTrue(new File(Host.RNGD).canExecute());
        assertTrue(RngdControl.running());
    }

    @Test
    public void toggleStartsRngdWithTheSettingsOptions() throws Exception {
        toggle.performClick();
        // While the start service is pending, the toggle is disabled and the progress spinner is
        // visible.
        assertFalse(toggle.isEnabled());
        assertEquals(View.VISIBLE, seeder.findViewById(R.id.spinner).getVisibility());

        Host.runServices();

        assertTrue(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertEquals(View.GONE, seeder.findViewById(R.id.spinner).getVisibility());
        // The default settings give "-P -s 512 -t 1 -W 50". The later settings test shows that -P
        // goes away once suspend-on-sleep is turned off.
        assertTrue(Host.cmdline(Host.pid()).startsWith(Host.RNGD + " -P -s 512 -t 1 -W 50 "));
    }

    @Test
    public void startOverAStalePidOfAProcessWithoutCmdlineStartsRngd() throws Exception {
        // A zombie has an empty cmdline, as a kernel thread has.
        Process parent = new ProcessBuilder("sh", "-c", "sleep 0.2 & echo $!; exec sleep 10").start();
        // The shell prints the pid of the background sleep and then becomes the long sleep through
        // exec. The parent never reaps its child, so after 0.2 s the child is a zombie.
        String pid = new BufferedReader(new InputStreamReader(parent.getInputStream())).readLine();
        // Polls the state field in /proc/<pid>/stat until it reads Z.
        while (!Host.read("/proc/" + pid + "/stat").contains(") Z ")) {
            Thread.sleep(50);
        }
        // The zombie's pid is written as a stale pid file that the start must look past.
        Files.write(Host.PID_FILE.toPath(), pid.getBytes());

        toggleRngd();
        // Destroying the parent lets the zombie be reaped.
        parent.destroy();

        assertTrue(toggle.isChecked());
        assertTrue(RngdControl.running());
    }

    @Test
    public void startWhoseRngdNeverRunsAlerts() throws Exception {
        // A script that exits at once replaces rngd, so no rngd is ever running.
        Host.replaceBinary("rngd", "exit 0");
        toggleRngd();

        assertFalse(toggle.isChecked());
        assertEquals("Не удалось запустить RNGD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(Seeder.rootValidated(Host.context()));
    }

    @Test
    public void toggleStopsRngdAndRestoresTheIoQueues() throws Exception {
        ((CheckBox) seeder.findViewById(R.id.extendIoQueueCheckBox)).performClick();
        // Records nr_requests for every block device before the start, so the stop can be compared
        // against these values.
        File[] queues = new File("/sys/block").listFiles();
        String[] before = new String[queues.length];
        for (int i = 0; i < queues.length; i++) {
            before[i] = Host.read(queues[i] + "/queue/nr_requests");
        }
        toggleRngd();
        String pid = Host.pid();
        // The start saves each device's original value in a file named "nr_requests.<device>"
        // under the data folder.
        File[] saved = Host.DATA.listFiles((dir, name) -> name.startsWith("nr_requests."));
        assertTrue(saved.length > 0);
        for (File value : saved) {
            String device = value.getName().substring("nr_requests.".length());
            // Each queue must be twice its saved value; for example, a saved 128 must read 256.
            assertEquals(2 * Integer.parseInt(Host.read(value.getPath())),
                    Integer.parseInt(Host.read("/sys/block/" + device + "/queue/nr_requests")));
        }

        toggleRngd();

        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertFalse(Host.PID_FILE.exists());
        // An empty cmdline means the old rngd process has ended.
        assertEquals("", Host.cmdline(pid));
        // The stop deletes every saved file and writes the original values back to the queues.
        assertEquals(0, Host.DATA.listFiles((dir, name) -> name.startsWith("nr_requests.")).length);
        for (int i = 0; i < queues.length; i++) {
            assertEquals(before[i], Host.read(queues[i] + "/queue/nr_requests"));
        }
    }

    @Test
    public void settingsChangedWhileRngdRunsRestartIt() throws Exception {
        ((CheckBox) seeder.findViewById(R.id.autoStartCheckBox)).performClick();
        // The autoStart setting is stored as soon as the box is clicked.
        assertTrue(Host.settings().getBoolean("autoStart", false));
        toggleRngd();

        ((CheckBox) seeder.findViewById(R.id.suspendRngdOnSleepCheckBox)).performClick();
        // Changing a setting while rngd runs queues a restart and disables the toggle until it is
        // done.
        assertFalse(toggle.isEnabled());
        Host.runServices();
        assertTrue(toggle.isEnabled());
        // With suspend-on-sleep off, the restarted command line has no -P.
        assertTrue(Host.cmdline(Host.pid()).startsWith(Host.RNGD + " -s 512 -t 1 -W 50 "));

        Spinner profiles = seeder.findViewById(R.id.rngdPerformanceProfileSpinner);
        // Selects the profile by its label. If no label matches, the selection stays unchanged.
        for (int i = 0; i < profiles.getCount(); i++) {
            if (profiles.getItemAtPosition(i).equals("Умеренный")) {
                profiles.setSelection(i);
            }
        }
        Host.runServices();
        assertEquals("Умеренный", Host.settings().getString("rngdPerformanceProfile", null));
        // The stored profile gives "-s 768 -t 0.5 -W 75" in place of the default "-s 512 -t 1 -W
        // 50".
        assertTrue(Host.cmdline(Host.pid()).startsWith(Host.RNGD + " -s 768 -t 0.5 -W 75 "));
    }

    @Test
    public void settingChangedWhileRngdIsStoppedIsOnlyStored() throws Exception {
        ((CheckBox) seeder.findViewById(R.id.suspendRngdOnSleepCheckBox)).performClick();
        Host.runServices();

        assertFalse(Host.settings().getBoolean("suspendRngdOnSleep", true));
        // No service was queued, so the change was only stored and no restart happened.
        assertNull(shadowOf(Host.context()).getNextStartedService());
        assertFalse(RngdControl.running());
    }
}
