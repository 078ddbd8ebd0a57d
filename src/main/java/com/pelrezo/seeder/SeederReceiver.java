/*
 * Reacts to every broadcast, whatever its action, by calling RngdControl.bgStart only when the
 * private Seeder preferences have autoStart set.
 */
package com.pelrezo.seeder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SeederReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final SharedPreferences preferences = context.getSharedPreferences("Seeder", Context.MODE_PRIVATE);
		// A missing autoStart key counts as false.
		if(preferences.getBoolean("autoStart", false)) {
			RngdControl.bgStart(context);
		}
	}
}
