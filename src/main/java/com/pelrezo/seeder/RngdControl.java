/*
 * Controls the rngd daemon from the app. Each action method logs, then sends an intent carrying
 * the matching action string to RngdControlIntentService, which does the work on its worker
 * thread. running() instead checks liveness directly through the pid file and /proc. The profile
 * map turns a stored profile name into the rngd argument string the service appends, and the
 * default name is one of its keys.
 */
package com.pelrezo.seeder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RngdControl {

	static String defaultRngdPerformanceProfile = "Легкий";
	/**
	 * Filled once in the static block below; a name that is not a key adds no profile arguments at
	 * start.
	 */
	static final Map<String, String> rngdPerformanceProfileMap = new HashMap<String, String>();

	static {
		rngdPerformanceProfileMap.put("Легкий", "-s 512 -t 1 -W 50");
		rngdPerformanceProfileMap.put("Умеренный", "-s 768 -t 0.5 -W 75");
		rngdPerformanceProfileMap.put("Агрессивный", "-s 1024 -t 0.25 -W 90");
	}

	public static void bgStart(Context context) {
		Log.i("SEEDER", "Фоновый запуск службы RNG");
		sendRngdControlServiceIntent(context,
				RngdControlIntentService.ACTION_BGSTART_RNGD);
	}

	public static void start(Context context) {
		Log.i("SEEDER", "Запуск службы RNG");
		sendRngdControlServiceIntent(context,
				RngdControlIntentService.ACTION_START_RNGD);
	}

	public static void stop(Context context) {
		Log.i("SEEDER", "Остановка службы RNG");
		sendRngdControlServiceIntent(context,
				RngdControlIntentService.ACTION_STOP_RNGD);
	}

	public static void restart(Context context) {
		Log.i("SEEDER", "Перезапуск службы RNG");
		sendRngdControlServiceIntent(context,
				RngdControlIntentService.ACTION_RESTART_RNGD);
	}

	/**
	 * Reads the pid from /data/rngd.pid, then that process's cmdline. The result is true only if
	 * the cmdline begins with the app's rngd path, so a pid that now belongs to another process
	 * reads as not running. A missing pid file or a vanished process throws IOException and yields
	 * false.
	 */
	public static boolean running() {

		boolean running = false;

		try {

			BufferedReader pidFileReader = new BufferedReader(new FileReader("/data/rngd.pid"));

			String pid = pidFileReader.readLine();

			pidFileReader.close();

			BufferedReader procCmdlineReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));

			String cmdline = procCmdlineReader.readLine();

			procCmdlineReader.close();

			// A process with an empty cmdline, such as a kernel thread or a zombie, reads as null.
			if (cmdline != null && cmdline.startsWith("/data/data/com.pelrezo.seeder/rngd")) {
				running = true;
			}

		} catch (IOException e) { }

		return running;
	}

	public static void checkRoot(Context context) {
		Log.i("SEEDER", "Запрос привилегий суперпользователя");
		sendRngdControlServiceIntent(context,
				RngdControlIntentService.ACTION_CHECK_ROOT);
	}

	/**
	 * Repeated startService calls queue intents on the same IntentService, which handles them one
	 * at a time.
	 */
	public static void sendRngdControlServiceIntent(Context context, String rngdAction) {
		Intent rngdControlIntent = new Intent(context, RngdControlIntentService.class);
		rngdControlIntent.setAction(rngdAction);
		context.startService(rngdControlIntent);
	}
}
