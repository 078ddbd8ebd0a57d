/*
 * Starts rngd in the background when a broadcast arrives and the "autoStart" preference is set. If
 * root has not yet been validated, it posts a notification asking for root instead, and if rngd is
 * already running it only logs.
 */
package com.pelrezo.seeder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AutostartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        
        SharedPreferences sharedPreferences = context.getSharedPreferences("Seeder", Context.MODE_PRIVATE);

        if (sharedPreferences.getBoolean("autoStart", false)) {
            
            // The service runs rngd through su, so without a validated root flag the start would
            // fail; the user is prompted through a notification instead.
            boolean rootValidated = Seeder.rootValidated(context);
            
            if (!rootValidated) {

                Intent rootIntent = new Intent(context, NotificationIntentService.class);
                rootIntent.putExtra("message", "Tap here to request root privileges");
                context.startService(rootIntent);

            } else if (!RngdControl.running()) {

                // bgStart only queues an intent; the service does the work later and posts its own
                // notification if the start fails.
                RngdControl.bgStart(context);

            } else {

                Log.i("SEEDER", "rngd autostart aborted; someone beat us to it!");

            }
            
        } else {
            Log.i("SEEDER", "rngd autostart disabled");
        }
    }
}
