/*
 * Handles a package broadcast whose data string contains this app's package name. It compares the
 * installed versionCode with the stored "lastStartedVersion". When they differ, it refreshes the
 * binaries and posts a notification asking the user to complete the update.
 */
package com.pelrezo.seeder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {

        int currentApplicationVersion;
        
        String thisApplicationPackageName = context.getPackageName();

        PackageInfo packageInfo;

        try {

            // If the app's own package info cannot be found, the receiver returns without acting.
            packageInfo = context.getPackageManager().getPackageInfo(thisApplicationPackageName, 0);

            currentApplicationVersion = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

            return;
        }
        
        if (intent.getDataString().contains(thisApplicationPackageName)) {

            Log.i("SEEDER", "Seeder package replaced");

            SharedPreferences sharedPreferences = context.getSharedPreferences("Seeder", Context.MODE_PRIVATE);

            // The default 0 means that with no stored version any nonzero versionCode counts as
            // changed. For example, versionCode 5 against a missing entry triggers the update
            // path.
            int lastPackageVersion = sharedPreferences.getInt("lastStartedVersion", 0);

            if (lastPackageVersion != currentApplicationVersion) {

                // Binaries are refreshed here already, while finishing the update is left to the
                // user through the notification.
                Seeder.updateBinariesIfNeeded(context);

                Intent updateIntent = new Intent(context, NotificationIntentService.class);
                updateIntent.putExtra("message", "Tap here to complete update");
                context.startService(updateIntent);
                
            } else {
                Log.i("SEEDER", "Version number did not change, or user already completed upgrade");
            }
        }
    }
}
