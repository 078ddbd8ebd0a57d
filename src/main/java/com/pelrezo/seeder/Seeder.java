package com.pelrezo.seeder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen. It shows the rngd state and entropy, stores settings in the "Seeder" preferences,
 * and upgrades the extracted helper binaries when the app version or binariesVersion changes.
 */
public class Seeder extends Activity {
    // Services send this intent when they complete to signal that it's time to update the UI elements
    public static final String RNGD_CONTROL_ROOT_CHECK_COMPLETE = "com.pelrezo.seeder.RngdControlIntent.ROOT_CHECK_COMPLETE";
    public static final String RNGD_CONTROL_RESTART_COMPLETE = "com.pelrezo.seeder.RngdControlIntent.RESTART_COMPLETE";
    public static final String RNGD_CONTROL_START_COMPLETE = "com.pelrezo.seeder.RngdControlIntent.START_COMPLETE";
    public static final String RNGD_CONTROL_STOP_COMPLETE = "com.pelrezo.seeder.RngdControlIntent.STOP_COMPLETE";
    public static final String RNGD_CONTROL_TIMEOUT = "com.pelrezo.seeder.RngdControlIntent.SERVICE_CONTROL_TIMEOUT";

    // When binaries are updated, their version number must be updated here,
    // so that the updated binaries can be reinstalled if necessary.
    static int binariesVersion = 1;
    /**
     * Each name is both an asset name and a file under /data/data/com.pelrezo.seeder/.
     * binaryUpdateNeeded requires every one of them to exist.
     */
    static String[] binaries = {
            "rngd",
            "extend_io_queue.sh",
            "busybox",
    };

    private CheckBox autoStartCheckBox;
    private ToggleButton rngdOnOffButton;
    private CheckBox suspendRngdOnSleepCheckBox;
    private CheckBox extendIoQueueCheckBox;
    private Spinner rngdPerformanceProfileSpinner;
    private String currentRngdPerformanceProfile;
    public AlertDialog requestingRootDialog;
    public AlertDialog serviceControlTimeoutDialog;
    Timer entropyBarTimer;
    int maxEntropy = 4096;
    int version = 0;
    boolean updateInProgress = false;

    // Show a popup dialog when receiving a RNGD_CONTROL_ROOT_CHECK_COMPLETE intent.
    // If an update is in progress, complete it.
    BroadcastReceiver rootCheckCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "success" extra counts as failure.
            boolean success = intent.getBooleanExtra("success",false);
            Seeder.this.updateInterfaceElements(true);
            if (success){
                // Seeder now has root permissions, call completeUpdate to determine what
                // further actions are needed
                requestingRootDialog.hide();
                // updateInProgress is only true when onCreate started an update. A plain root
                // check must not run completeUpdate.
                if (updateInProgress){
                    completeUpdate();
                }
            } else {
                // root permission request failed
                requestingRootDialog.hide();
                alertUser("Superuser request failed", "Seeder was unable to request root access, or root access was denied.\n\nSeeder requires a rooted device; check your superuser and/or su binary installation, or try restarting your device.");
            }
        }
    };

    // Show a popup dialog when receiving a RNGD_CONTROL_RESTART_COMPLETE intent.
    BroadcastReceiver restartCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success",false);
            Seeder.this.updateInterfaceElements(true);
            if (!success) {
                alertUser("RNGD restart failed", "Seeder was unable to restart the RNG service.  This usually happens if your device is not rooted, or if Seeder has been denied root privileges.\n\nCheck your superuser and/or su binary installation, or try restarting your device.");
            }
        }
    };

    // Show a popup dialog when receiving a RNGD_CONTROL_START_COMPLETE intent.
    BroadcastReceiver startCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success",false);
            Seeder.this.updateInterfaceElements(true);
            if (!success) {
                alertUser("Не удалось запустить RNGD", "Seeder не удалось запустить службу RNG. Это обычно происходит, если устройство не имеет прав Root, или если Seeder не были даны права суперпользователя.\n\nПроверьте права суперпользователя и двоичные установки SU, или попробуйте перезагрузить устройство.");
            }
        }
    };

    // Show a popup dialog when receiving a RNGD_CONTROL_STOP_COMPLETE intent.
    BroadcastReceiver stopCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success",false);
            Seeder.this.updateInterfaceElements(true);
            if (!success) {
                alertUser("RNGD shutdown failed", "Seeder was unable to stop the RNG service.  This usually happens if your device is not rooted, or if Seeder has been denied root privileges.\n\nCheck your superuser and/or su binary installation, or try restarting your device.");
            }
        }
    };

    // Show a popup dialog when receiving a RNGD_CONTROL_TIMEOUT intent.
    BroadcastReceiver serviceControlTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Seeder.this.updateInterfaceElements(true);
            // The root request dialog may still be open when the timeout arrives. It is hidden so
            // only the timeout dialog remains.
            requestingRootDialog.hide();
            serviceControlTimeoutDialog.show();
        }
    };

    /* Seeder.onCreate()
    /* Description: Here's where applications actually start when they're loaded.  This method does some basic
    /*   housekeeping == making the window, setting its contents, and updating the contents based on what needs to be
    /*   managed and what's been saved in the SharedPreferences file.
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize this object
        super.onCreate(savedInstanceState);

        // Get the preferences object, create an editor to modify it, and set the main window content
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        setContentView(R.layout.activity_main_panel);

        // Get the current version number and put it in a global variable, version
        try {
            // If the lookup fails, version stays 0. In that case updateNeeded reports an update
            // whenever a nonzero version was stored.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Cancel notification that launched Seeder -- if we were launched from a notification, we don't want it in the status bar anymore
        cancelNotifications();

        // Creates the modal dialogs which may be used by this application
        initializeDialogs();

        // Read in saved preferences and update the user interface elements
        initializeInterfaceElements();

        // Determine whether an update process must be started
        updateInProgress = updateNeeded();

        // Update the last-started version number in SharedPreferences
        preferencesEditor.putInt("lastStartedVersion", version);
        preferencesEditor.commit();

        // Delete old preferences for earlier versions of Seeder
        cleanupOldConfig();

        // if updateRequired, we want to first ensure that we are able to get root permissions.
        if (updateInProgress){
            Log.i("SEEDER", "Изменилась версия Seeder: запуск обновления");
            updateInterfaceElements(false);
            startUpdate();
        } else {
            // Not in update process. Before drawing the screen, validate root permissions.
            if (!rootValidated(getApplicationContext())){
                // The result arrives later at rootCheckCompleteReceiver, which hides this dialog.
                // serviceControlTimeoutReceiver also hides it.
                requestingRootDialog.show();
                // This call initiates a root permission request; the result arrives
                // at rootCheckCompleteReceiver.
                RngdControl.checkRoot(getApplicationContext());
            }
            // Test whether an rngd binary update is needed
            if (binaryUpdateNeeded(getApplicationContext())){
                // While rngd is running, completeUpdate replaces the binaries and asks the user to
                // restart the service. Otherwise they are extracted directly with no dialog.
                if (RngdControl.running()){
                    completeUpdate();
                } else {
                    updateBinaries(getApplicationContext());
                }
            }
            updateInterfaceElements(true);
            showTipsDialogIfNeeded();
        }
    }

    /*
    /* Method name: cleanupOldConfig
    /* Description: Unconditionally removes preferences set by old versions of seeder.
    /*   */
    public void cleanupOldConfig(){
        SharedPreferences settings = getSharedPreferences("Seeder",
                Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();

        preferencesEditor.remove("rngdVersion");
        preferencesEditor.remove("upgradeInProgress");
        preferencesEditor.commit();
    }

    /* Method name: initializeInterfaceElements
     * Description: Takes SharedPreferences (default) RNGD performance profiles
     *   and prepares them for display in a Spinner.  Additionally, ensures that
     *   we look up and set the referenced variables for all relevant UI elements.
     *
     */
    public void initializeInterfaceElements() {
        // Initialize the Spinner for RNGD performance profiles
        SharedPreferences settings = getSharedPreferences("Seeder",
                Seeder.MODE_PRIVATE);
        currentRngdPerformanceProfile = settings.getString(
                "rngdPerformanceProfile",
                RngdControl.defaultRngdPerformanceProfile);

        // Look up all relevant UI handles
        suspendRngdOnSleepCheckBox = (CheckBox) this
                .findViewById(R.id.suspendRngdOnSleepCheckBox);

        extendIoQueueCheckBox = (CheckBox)this
                .findViewById(R.id.extendIoQueueCheckBox);

        autoStartCheckBox = (CheckBox) this
                .findViewById(R.id.autoStartCheckBox);

        rngdOnOffButton = (ToggleButton) this
                .findViewById(R.id.seederOnOffButton);

        rngdPerformanceProfileSpinner = (Spinner) this
                .findViewById(R.id.rngdPerformanceProfileSpinner);

        // Construct a new array adapter, to render allowed performance profiles as spinner
        // items, and configure rngdPerformanceProfileSpinner with these profiles
        ArrayAdapter<String> rngdPerformanceProfileSpinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item,
                RngdControl.rngdPerformanceProfileMap.keySet().toArray(new String[0]));
        rngdPerformanceProfileSpinner.
                setAdapter(rngdPerformanceProfileSpinnerArrayAdapter);
        // Configure the behavior of the performance profile spinner
        rngdPerformanceProfileSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView,
                                               View selectedItemView, int position, long id) {
                        // Update the user preferences
                        SharedPreferences settings = getSharedPreferences(
                                "Seeder", Seeder.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = settings
                                .edit();
                        // setSelection below also fires this listener. Because
                        // currentRngdPerformanceProfile already matches the selection, that first
                        // call only rewrites the preference and causes no restart.
                        String selectedProfile = rngdPerformanceProfileSpinner
                                .getSelectedItem().toString();
                        preferencesEditor.putString("rngdPerformanceProfile",
                                selectedProfile);
                        preferencesEditor.commit();

                        // If the current performance profile is not the selected one,
                        // remember the selection and apply it
                        if (!currentRngdPerformanceProfile
                                .equals(selectedProfile)) {
                            currentRngdPerformanceProfile = selectedProfile;
                            // Restart the RNG service if necessary
                            restartIfNecessary();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Do nothing here
                    }
                });

        // Set the proper setting for the performance spinner from among
        // the allowable values
        if (rngdPerformanceProfileSpinnerArrayAdapter
                .getPosition(currentRngdPerformanceProfile) > -1) {
            rngdPerformanceProfileSpinner
                    .setSelection(rngdPerformanceProfileSpinnerArrayAdapter
                            .getPosition(currentRngdPerformanceProfile));
        } else {
            currentRngdPerformanceProfile = RngdControl.defaultRngdPerformanceProfile;
            rngdPerformanceProfileSpinner
                    .setSelection(rngdPerformanceProfileSpinnerArrayAdapter
                            .getPosition(currentRngdPerformanceProfile));
        }
    }

    /* Method name: restartIfNecessary
     * Description: If the RNG service is currently running, disable the UI elements, and restart the service.
     *   Otherwise, nothing
     */
    public void restartIfNecessary() {
        // When rngd is not running, the changed setting is only stored and takes effect at the
        // next start.
        if (RngdControl.running()) {
            updateInterfaceElements(false);
            RngdControl.restart(getApplicationContext());
        }
    }

    /* Method name: initializeDialogs
     * Description: Creates two modal dialog boxes which might be
     * needed to communicate common conditions to the user.
     */
    public void initializeDialogs() {
        // requestingRootDialog is displayed while root permissions are requested
        // It is removed by the rootCheckCompleteReceiver, which takes action based
        // on whether Seeder's request for root temporary permission was granted
        requestingRootDialog = new AlertDialog.Builder(this).create();
        requestingRootDialog.setTitle("Запрос привилегий суперпользователя");
        requestingRootDialog.setMessage("Seeder запрашивает привилегии суперпользователя.");
        // serviceControlTimeoutDialog is displayed when rngdControlIntentService times out
        serviceControlTimeoutDialog = new AlertDialog.Builder(this).create();
        serviceControlTimeoutDialog.setTitle("Тайм-аут службы управления");
        serviceControlTimeoutDialog
                .setMessage("Истекло время Seeder при попытке выполнить корневую задачу."+
                        "Это обычно происходит, если устройство не имеет прав Root, или если"+
                        " Seeder не были даны права суперпользователя.\n\n" +
                        "Проверьте права суперпользователя и двоичные установки SU, или попробуйте перезагрузить устройство.");
        // Before this dialog is shown, the controls were disabled while waiting for the service.
        // Pressing OK re-enables them.
        serviceControlTimeoutDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-enable the user interface elements now that
                        //   the root complete intent was not received
                        updateInterfaceElements(true);
                    }
                });
    }

    public void setSpinner (boolean state){
        // R.id.spinner is the progress indicator, not rngdPerformanceProfileSpinner.
        ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);

        if (state){
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
    }
    /* Method name: showTipsDialogIfNeeded
     * Description: It shows a dialog popup upon first launch, or upon launch
     *        of a new version
     */
    public void showTipsDialogIfNeeded() {
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        // The default 0 makes the tips appear on the first launch. They also appear whenever
        // version changes.
        int lastVersionTipsShown = settings.getInt("lastVersionTipsShown", 0);

        if (lastVersionTipsShown != version) {
            // show dialog if not shown yet for this version
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Совет");
            alertDialog
                    .setMessage("Сервис RNGD запускается как фоновый процесс, независимо от этого интерфейса.\n\n" +
                            "После запуска службы можно спокойно закрыть или свернуть это приложение.");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
            // Update the user's preferences so that this dialog doesn't
            // present again until the next update
            preferencesEditor.putInt("lastVersionTipsShown", version);
            preferencesEditor.commit();
        }
    }

    /*
    /* Method name: startUpdate
    /* Description: This method is called from OnCreate when its invocation of updateNeeded returns true.
    /* It requests root permissions, and waits for the rootCheckCompleteReceiver to be called.
    /*   */
    public void startUpdate(){
        requestingRootDialog.show();
        RngdControl.checkRoot(getApplicationContext());
        // This call initiates a root permission request; if the permission is granted,
        // Seeder will next check if an RNGD binary update is required, and then proceed to
        // its main interface.
    }

    /*
    /* Method name: completeUpdate
    /* Description: Displays an update successful dialog.  If an RNGD binary update is required, it
    /*   performs that update and an additional dialog displays.
    /*   */
    public void completeUpdate(){
        // This is true only when the binaries were re-extracted and rngd is running. The running
        // process would still use the old files, so a restart is offered.
        if (updateBinariesIfNeeded(getApplicationContext())){
            // The binaries were updated while RNGD is running, so it must be restarted.
            // Once the user confirms, the service is restarted.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Обновление службы RNG");
            alertDialog.setMessage("Служба RNG была обновлена и должна быть перезапущена.");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updateInterfaceElements(false);
                            RngdControl.restart(getApplicationContext());}});
            alertDialog.show();
        } else {
            // No restart is needed; extract the binaries and tell the user the update is done
            updateBinaries(getApplicationContext());
            alertUser("Обновление завершено","Обновление Seeder завершено.");
        }
        // The flag is cleared here, so a later root check result no longer calls completeUpdate.
        updateInProgress = false;
        updateInterfaceElements(true);
        showTipsDialogIfNeeded();
    }

    /* Method name: updateInterfaceElements
     * Description: Refreshes the checked states of the UI elements from the preferences and the
     *    service state, and disables or enables them according to whether a parameter is true or false.
     */
    public void updateInterfaceElements(boolean enabled) {
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);

        // Update the checkbox statuses
        autoStartCheckBox.setChecked(settings.getBoolean("autoStart", false));
        rngdOnOffButton.setChecked(RngdControl.running());
        suspendRngdOnSleepCheckBox.setChecked(settings.getBoolean("suspendRngdOnSleep", true));
        extendIoQueueCheckBox.setChecked(settings.getBoolean("extendIoQueue", false));

        // Disable certain UI elements while Start, Stop, or Restart tasks are running, or
        // while update is running.
        suspendRngdOnSleepCheckBox.setEnabled(enabled);
        rngdPerformanceProfileSpinner.setEnabled(enabled);
        rngdOnOffButton.setEnabled(enabled);
        extendIoQueueCheckBox.setEnabled(enabled);
        // The progress indicator is visible exactly while the controls are disabled.
        setSpinner(!enabled);
    }

    /* updateNeeded()
     * Description: Compares currently running version (version) to version number last saved in
     *     SharedPreferences (lastStartedVersion).  If they are different and a version was saved,
     *     return True; otherwise, False
     */
    public boolean updateNeeded(){
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        boolean updateRequired;
        int lastStartedVersion = settings.getInt("lastStartedVersion", 0);
        // A stored value of 0 means no earlier launch was recorded, so a fresh install is not
        // treated as an update. For example, last 2 and version 3 gives true, while last 0 and
        // version 3 gives false.
        if (version != lastStartedVersion && lastStartedVersion != 0) {
            updateRequired = true;
        } else{
            updateRequired = false;
        }
        return updateRequired;
    }

    public void cancelNotifications(){
        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // When the intent carries no notification_id, id 0 is cancelled.
        int close_notify_id = getIntent().getIntExtra("notification_id", 0);
        nManager.cancel(close_notify_id);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is created in onResume and cancelled here. A cancelled Timer cannot be
        // rescheduled, so onResume always builds a new one.
        entropyBarTimer.cancel();
        entropyBarTimer.purge();
        // Each receiver unregistered here was registered in onResume. Both lists must stay in
        // step, or unregistering a receiver that was never registered throws.
        this.unregisterReceiver(startCompleteReceiver);
        this.unregisterReceiver(stopCompleteReceiver);
        this.unregisterReceiver(restartCompleteReceiver);
        this.unregisterReceiver(rootCheckCompleteReceiver);
        this.unregisterReceiver(serviceControlTimeoutReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bind broadcast receivers which update and modify UI whenever
        // rngdControlIntentService complete broadcasts are received.
        this.registerReceiver(startCompleteReceiver, new IntentFilter(
                RNGD_CONTROL_START_COMPLETE));
        this.registerReceiver(stopCompleteReceiver, new IntentFilter(
                RNGD_CONTROL_STOP_COMPLETE));
        this.registerReceiver(restartCompleteReceiver, new IntentFilter(
                RNGD_CONTROL_RESTART_COMPLETE));
        this.registerReceiver(rootCheckCompleteReceiver, new IntentFilter(
                RNGD_CONTROL_ROOT_CHECK_COMPLETE));
        this.registerReceiver(serviceControlTimeoutReceiver, new IntentFilter(
                RNGD_CONTROL_TIMEOUT));

        // Instantiate a timer that reads from proc/sys/kernel/random, and updates the
        // entropy bar every 500ms
        entropyBarTimer = new Timer();
        // The first run is immediate (delay 0), then it repeats every 500 ms on the timer's own
        // thread.
        entropyBarTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateAvailableEntropy();
            };
        }, 0, 500);
    }

    /* Method name: updateAvailableEntropy
     * Description: Reads the maximum and currently available entropy from /proc/sys/kernel/random, and displays
     * them in the user interface
     */
    public void updateAvailableEntropy(){
        // Entropy bar and entropy text label updating is handled on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Get the current pool size from /proc/sys/kernel/random/poolsize
                TextView entropyText = (TextView) findViewById(R.id.entropyText);
                ProgressBar entropyBar = (ProgressBar) findViewById(R.id.entropyBar);
                try {
                    BufferedReader in = new BufferedReader(new FileReader(
                            "/proc/sys/kernel/random/poolsize"));
                    String line = in.readLine();
                    in.close();
                    int newPoolSize = Integer
                            .parseInt(line);
                    // maxEntropy starts at 4096 and is only written back to the bar when the
                    // kernel pool size differs. Reading 4096 therefore never calls setMax.
                    if (maxEntropy != newPoolSize) {
                        maxEntropy = newPoolSize;
                        entropyBar.setMax(maxEntropy);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Get the current available entropy from /proc/sys/kernel/random/entropy_avail
                    BufferedReader in = new BufferedReader(new FileReader(
                            "/proc/sys/kernel/random/entropy_avail"));
                    String line = in.readLine();
                    in.close();
                    int availableEntropy = Integer
                            .parseInt(line);
                    entropyBar.setProgress(availableEntropy);
                    // The raw line is shown as the label, so the text matches exactly what the
                    // kernel reported.
                    entropyText.setText(line);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            };
        });
    }

    /**
     * Method name: toggleAutoStart
     *
     * Description: Updates SharedPreferences with the new value of the autoStart checkbox,
     *    the displayed value of which had just been toggled.
     *
     * @param view
     */
    public void toggleAutoStart(View view) {
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("autoStart", autoStartCheckBox.isChecked());
        preferencesEditor.commit();
    }

    /**
     * Method name: toggleSuspendRngdOnSleep
     *
     * Description: Updates SharedPreferences with the new value of the suspendRngdOnSleep checkbox,
     *    the displayed value of which had just been toggled, and restarts the service if it runs.
     *
     * @param view
     */
    public void toggleSuspendRngdOnSleep(View view) {
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("suspendRngdOnSleep", suspendRngdOnSleepCheckBox.isChecked());
        preferencesEditor.commit();
        restartIfNecessary();
    }

    /**
     * Method name: toggleExtendIoQueue
     *
     * Description: Updates SharedPreferences with the new value of the ExtendIoQueue checkbox,
     *    the displayed value of which had just been toggled.
     *
     * @param view
     */
    public void toggleExtendIoQueue(View view) {
        SharedPreferences settings = getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("extendIoQueue", extendIoQueueCheckBox.isChecked());
        preferencesEditor.commit();
        restartIfNecessary();
    }

    /**
     * Method name: toggleRNGD
     *
     * Description: Called when the user presses the RNG ON OFF button.  This toggles
     *    the service state and disables buttons while it does it.  The buttons are
     *    re-enabled by the BroadcastReceivers registered in onResume() once the
     *    service reports completion.
     *
     * @param view
     */
    public void toggleRNGD(View view) {
        // The button's checked state has already flipped by the time this runs.
        ToggleButton rngdOnOffButton = ((ToggleButton) view);

        // This resets the button to the current service state before deciding
        updateInterfaceElements(false);

        // updateInterfaceElements(false) just set the button to RngdControl.running(), so checked
        // here means the service is running and is stopped. Unchecked means it is started.
        if (rngdOnOffButton.isChecked()) {
            RngdControl.stop(getApplicationContext());
        } else {
            RngdControl.start(getApplicationContext());
        }

    }

    /**
     * Method name: alertUser
     *
     * Description: Displays an AlertDialog with the specified title and message body.
     *
     * @param message
     */
    public void alertUser(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        alertDialog.show();
    }

    public int getVersion(){
        // Returns 0 if the package lookup fails.
        int v=0;
        try {
            v=this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Return version=0
        }
        return v;
    }


    /* static void setRootValidated(Context context, boolean validated)
     * Description: Sets the value "rootValidated", a boolean working state which is
     * read by Seeder during startup, to indicate whether root has already been checked. */
    public static void setRootValidated(Context context, boolean validated){
        // commit writes synchronously, so the value is visible to the next read at startup.
        SharedPreferences settings = context.getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean("rootValidated", validated);
        preferencesEditor.commit();
    }

    /* static boolean rootValidated(Context context)
     * Description: reads the working state "rootValidated", which
     * indicates whether root has already been checked. */
    public static boolean rootValidated(Context context){
        SharedPreferences settings = context.getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        return settings.getBoolean("rootValidated", false);
    }

    public static boolean extractBinary(Context context, String binary){
        try {
            // Delete the old binary, if it exists, then open its InputStream
            File oldBinary = new File("/data/data/com.pelrezo.seeder/"+binary);
            // The old file is removed first so the new copy is written as a new file.
            oldBinary.delete();
            InputStream binaryInputStream = context.getAssets().open(binary);
            BufferedOutputStream binaryBufferedOutputStream = new BufferedOutputStream(new FileOutputStream("/data/data/com.pelrezo.seeder/"+binary));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = binaryInputStream.read(buffer)) != -1) {
                binaryBufferedOutputStream.write(buffer, 0, count);
            }
            binaryInputStream.close();
            binaryBufferedOutputStream.flush();
            binaryBufferedOutputStream.close();
            // 755 makes the extracted file executable, which the scripts and rngd need in order to
            // be run.
            String[] commands = {"chmod 755 /data/data/com.pelrezo.seeder/"+binary};
            try {
                RngdControlIntentService.RunAsUser(commands);
            } catch (IOException e){
                e.printStackTrace();
            }
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /* boolean updateBinaries()
     * Description: Update the installed binaries for rngd, busybox, and
     * extend_io_queue.sh.  The old files are deleted, and the newly extracted ones are made
     * executable by a call to RunAsUser(chmod...).
     * Returns whether RNGD is currently running.
     */
    public static boolean updateBinaries(Context context){
        SharedPreferences settings = context.getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        Log.i("SEEDER", "Обновление двоичных файлов");

        // Every binary is re-extracted, not only the missing or changed ones.
        boolean extracted = true;
        for (int i=0; i<binaries.length; i++){
            extracted &= extractBinary(context,binaries[i]);
        }

        // Once every binary is extracted, update the preference for current binary version, then
        // return whether RNGD is running
        if (extracted) {
            preferencesEditor.putInt("binariesVersion",binariesVersion);
            preferencesEditor.commit();
        }
        // The caller uses this result to decide whether a restart is needed.
        return RngdControl.running();
    }

    /* updateBinariesIfNeeded(Context context)
    /* Description: Calls binaryUpdateNeeded(context), and if it's true, calls updateBinaries(context).
    /* Otherwise, returns false.
    /*   */
    public static boolean updateBinariesIfNeeded(Context context){
        if (binaryUpdateNeeded(context)) {
            return updateBinaries(context);
        } else {
            return false;
        }
    }

    /* binaryUpdateNeeded(Context context)
    /* Description: compares value of binariesVersion in SharedPreferences, the value of which was
     *    last set after successfully updating the binaries files, to the binariesVersion variable
     *    in Seeder.java.  If these are not equal, or a binary is missing, then binaries should be
     *    updated; return true.  False otherwise
     *   */
    public static boolean binaryUpdateNeeded(Context context){
        // This starts as true, so a missing file or a version mismatch both report that an update
        // is needed.
        boolean updateNeeded = true;
        SharedPreferences settings = context.getSharedPreferences("Seeder", Seeder.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();

        // If any binary in our array of binaries doesn't exist, remove
        // the binariesVersion variable, commit this, and report that an update is needed
        try {
            for (int i=0; i<binaries.length; i++){
                FileReader binaryReader = new FileReader("/data/data/com.pelrezo.seeder/"+binaries[i]);
                binaryReader.close();
            }
        } catch (IOException e) {
            // The stored version is dropped so later checks keep reporting an update until
            // updateBinaries records it again.
            preferencesEditor.remove("binariesVersion");
            preferencesEditor.commit();
            return updateNeeded;
        }
        // A missing key reads as 0, which never matches binariesVersion while that is 1.
        int currentBinariesVersion = settings.getInt("binariesVersion", 0);
        if (currentBinariesVersion == binariesVersion) {
            updateNeeded =  false;
        }
        return updateNeeded;
    }

}
