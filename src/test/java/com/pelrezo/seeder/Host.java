package com.pelrezo.seeder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The host's part that Robolectric leaves out, as a phone would do it: each started service
 * intent runs through its real service class, and the main looper delivers the broadcasts.
 */
final class Host {

    static final File DATA = new File("/data/data/com.pelrezo.seeder");

    /** Makes the app's data folder, as Android does at install. */
    static void install() {
        DATA.mkdirs();
    }

    static void runServices() throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            onHandleIntent.invoke(Robolectric.buildService(serviceClass, intent).create().get(), intent);
            shadowOf(getMainLooper()).idle();
        }
    }
}
