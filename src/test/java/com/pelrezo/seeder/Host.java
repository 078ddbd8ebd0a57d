package com.pelrezo.seeder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out, as a phone would do it: each started service
 * intent runs through its real service class, and the main looper delivers the broadcasts.
 */
final class Host {

    static final File DATA = new File("/data/data/com.pelrezo.seeder");
    static final File PID_FILE = new File("/data/rngd.pid");
    static final String RNGD = DATA + "/rngd";

    /**
     * Every screen a test launches, kept so that tearDown can pause and stop each one.
     */
    private static final List<ActivityController<Seeder>> launched = new ArrayList<>();

    /** Makes the app's data folder, as Android does at install. */
    static void install() {
        DATA.mkdirs();
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        return context().getSharedPreferences("Seeder", Context.MODE_PRIVATE);
    }

    static ActivityController<Seeder> launchController(Intent intent) {
        install();
        ActivityController<Seeder> controller = Robolectric.buildActivity(Seeder.class, intent).setup();
        launched.add(controller);
        return controller;
    }

    static Seeder launch(Intent intent) throws Exception {
        return launchController(intent).get();
    }

    static void runServices() throws Exception {
        // onHandleIntent is protected, so it is called by reflection. Invoking the IntentService
        // declaration runs the subclass override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Idle first so that services started by work already queued on the main looper reach the
        // started list.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // Keep going until no started intent is left. A service may start another, or send a
        // broadcast whose receiver does, and each idle delivers those before the next poll.
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            Class<? extends IntentService> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            onHandleIntent.invoke(Robolectric.buildService(serviceClass, intent).create().get(), intent);
            shadowOf(getMainLooper()).idle();
        }
    }

    static boolean shown(Dialog dialog) {
        // A dialog counts as shown only while it is showing and its decor view is also visible.
        return dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }

    /** A file's first line, as the app reads it; empty for a missing or empty file. */
    static String read(String path) throws Exception {
        if (!new File(path).exists()) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line == null ? "" : line;
        }
    }

    static String pid() throws Exception {
        return read(PID_FILE.getPath());
    }

    /** The process's command line with spaces for its NULs; empty once it has ended. */
    static String cmdline(String pid) throws Exception {
        // cmdline separates the arguments with NUL bytes. Spaces let tests match a space-joined
        // prefix such as "rngd -s 512".
        return read("/proc/" + pid + "/cmdline").replace('\0', ' ');
    }

    /** Writes a shell script over one of the extracted binaries. */
    static void replaceBinary(String name, String script) throws Exception {
        // Overwriting an existing file keeps its mode, so the script stays executable only if the
        // binary was extracted first.
        Files.write(new File(DATA, name).toPath(), ("#!/bin/sh\n" + script + "\n").getBytes());
    }

    /** Stops the launched screens and any rngd that a test left running. */
    static void tearDown() throws Exception {
        for (ActivityController<Seeder> controller : launched) {
            controller.pause().stop();
        }
        launched.clear();
        // Cleanup runs only while a pid file remains. It kills that pid, removes the file and
        // stops the queue script, so the next test starts from the same state.
        if (PID_FILE.exists()) {
            RngdControlIntentService.RunAsRoot(new String[] {"kill -9 `cat /data/rngd.pid`", "rm /data/rngd.pid",
                    "sh " + DATA + "/extend_io_queue.sh stop"});
        }
    }
}
