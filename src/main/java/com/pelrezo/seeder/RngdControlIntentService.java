/*
 * Carries out rngd start, stop, restart and root checks by feeding shell commands to su on the
 * IntentService worker thread. A background start only logs and, on failure, posts a notification.
 * Every other action arms a shared 30-second timer that broadcasts a timeout unless
 * sendActionComplete cancels it first. When cancelled in time, a completion broadcast carrying a
 * "success" extra is sent instead. After acting, each action checks RngdControl.running() or the
 * su exit status and records the outcome through Seeder.setRootValidated.
 */
package com.pelrezo.seeder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RngdControlIntentService extends IntentService {

	public static String ACTION_BGSTART_RNGD = "bgstart";
	public static String ACTION_START_RNGD = "start";
	public static String ACTION_STOP_RNGD = "stop";
	public static String ACTION_RESTART_RNGD = "restart";
	public static String ACTION_CHECK_ROOT = "checkroot";

	public static final int SERVICE_TIMEOUT = 30000; // таймаут в мс

	/**
	 * Shared by the worker thread and the timer thread; null means no foreground action is
	 * pending. The timer task and the static synchronized sendActionComplete both lock the class,
	 * so only one of them clears the timer and broadcasts.
	 */
	private static Timer rngdControlTimeoutTimer = null;

	public RngdControlIntentService() {
		super("RngdControlIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = getApplicationContext();
		String requestedAction = intent.getAction();

		if (requestedAction.equals(ACTION_BGSTART_RNGD)) {

			if (start(context)) {

				Log.i("SEEDER", "rngd autostart complete");

			} else {

				Log.e("SEEDER", "rngd autostart failed");

				Intent rootIntent = new Intent(context, NotificationIntentService.class);
				rootIntent.putExtra("message", "Нажмите здесь, чтобы восстановить привилегии суперпользователя");
				context.startService(rootIntent);
			}
			
		} else {

			// If a timer already exists, the new action still runs without its own timeout, and
			// its completion cancels the existing timer.
			if (rngdControlTimeoutTimer == null) {

				rngdControlTimeoutTimer = new Timer();

				rngdControlTimeoutTimer.schedule(new TimerTask() {

					@Override
					public void run() {

						synchronized (RngdControlIntentService.class) {

							Intent serviceTimeoutIntent = new Intent();
							serviceTimeoutIntent.setAction(Seeder.RNGD_CONTROL_TIMEOUT);
							getApplicationContext().sendBroadcast(serviceTimeoutIntent);

							rngdControlTimeoutTimer = null;
						}
					}
				}, SERVICE_TIMEOUT);

			} else {
				Log.e("SEEDER", "Попытка одновременного запуска нескольких служб управления!");
			}
			
			if (requestedAction.equals(ACTION_START_RNGD)) {

				sendActionComplete(context, Seeder.RNGD_CONTROL_START_COMPLETE, start(context));
				
			} else if (requestedAction.equals(ACTION_STOP_RNGD)) {
	
				sendActionComplete(context, Seeder.RNGD_CONTROL_STOP_COMPLETE, stop(context));
	
			} else if (requestedAction.equals(ACTION_RESTART_RNGD)) {
	
				sendActionComplete(context, Seeder.RNGD_CONTROL_RESTART_COMPLETE, restart(context));
	
			} else if (requestedAction.equals(ACTION_CHECK_ROOT)) {
	
				sendActionComplete(context, Seeder.RNGD_CONTROL_ROOT_CHECK_COMPLETE, checkRoot(context));
	
			} else {
	
				Log.e("SEEDER", "Неизвестное действие контроля RNGD: " + requestedAction);
			}
		}
	}

	/**
	 * Writes each command as a line to su's stdin, then "exit", so all commands run in one root
	 * shell in order. It waits for that shell and returns its exit status, which after a bare exit
	 * is the status of the last command.
	 */
	public static int RunAsRoot( String[] cmds ) throws IOException {

		Process process = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());

		for (String tmpCmd : cmds) {
			os.writeBytes(tmpCmd + "\n");
		}

		os.writeBytes("exit\n");
		os.flush();

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int exitValue = process.exitValue();
		process.destroy();
		return exitValue;
	}

	/**
	 * Same sequence as RunAsRoot, but through plain sh without root.
	 */
	public static int RunAsUser( String[] cmds ) throws IOException {

		Process process = Runtime.getRuntime().exec("sh");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());

		for (String tmpCmd : cmds) {
			os.writeBytes(tmpCmd + "\n");
		}

		os.writeBytes("exit\n");
		os.flush();

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		int exitValue = process.exitValue();
		process.destroy();
		return exitValue;
	}

	/**
	 * Builds the rngd arguments: " -P" when suspendRngdOnSleep is set (default true), then the
	 * profile's arguments. With the defaults the command becomes the rngd path followed by " -P -s
	 * 512 -t 1 -W 50". The old pid file is removed first so running() cannot match a stale pid.
	 * The sleep gives rngd time to write the new one, and chmod 644 makes it readable for
	 * running(), which reads it without su. Success is judged only by running() afterwards, so an
	 * already running rngd also returns true.
	 */
	public static boolean start(Context context) {

		if (!RngdControl.running()) {

			Seeder.updateBinariesIfNeeded(context);

			SharedPreferences sharedPreferences = context.getSharedPreferences("Seeder", Context.MODE_PRIVATE);

			String rngdPerformanceProfile = sharedPreferences.getString("rngdPerformanceProfile", RngdControl.defaultRngdPerformanceProfile);

			boolean suspendRngdOnSleep = sharedPreferences.getBoolean("suspendRngdOnSleep", true);

			String rngdParameters = "";

			if (suspendRngdOnSleep) {
				rngdParameters += " -P";
			}

			if (RngdControl.rngdPerformanceProfileMap.containsKey(rngdPerformanceProfile)) {
				rngdParameters += " " + RngdControl.rngdPerformanceProfileMap.get(rngdPerformanceProfile);
			}

			List<String> commandList = new ArrayList<String>();

			commandList.add("rm /data/rngd.pid");

			commandList.add("/data/data/com.pelrezo.seeder/rngd" + rngdParameters);

			commandList.add("sleep 1");

			commandList.add("chmod 644 /data/rngd.pid");

			if (sharedPreferences.getBoolean("extendIoQueue", false)) {
				commandList.add("sh /data/data/com.pelrezo.seeder/extend_io_queue.sh start");
			}

			try {

				RunAsRoot(commandList.toArray(new String[commandList.size()]));

			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			Log.e("SEEDER", "Попытка запуска RNGD, который уже запущен!");
		}

		if (RngdControl.running()) {

			Seeder.setRootValidated(context, true);

			return true;

		} else {

			Seeder.setRootValidated(context, false);

			return false;
		}
	}

	/**
	 * Kills the pid from the pid file and removes the file. The I/O queue script's stop runs
	 * whatever the extendIoQueue preference says. Success means rngd is no longer running.
	 */
	public static boolean stop(Context context) {

		if (RngdControl.running()) {

			List<String> commandList = new ArrayList<String>();

			commandList.add("kill -9 `cat /data/rngd.pid`");

			commandList.add("rm /data/rngd.pid");

			commandList.add("sh /data/data/com.pelrezo.seeder/extend_io_queue.sh stop");

			try {

				RunAsRoot(commandList.toArray(new String[commandList.size()]));

			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			Log.e("SEEDER", "Попытка остановки незапущенного RNGD!");
		}

		if (RngdControl.running()) {

			Seeder.setRootValidated(context, false);

			return false;

		} else {

			Seeder.setRootValidated(context, true);

			return true;
		}
	}

	/**
	 * When rngd is not running, stop still returns true, so restart then simply starts it; a
	 * failed stop skips the start.
	 */
	public static boolean restart(Context context) {

		if (stop(context))
			return start(context);

		return false;
	}

	/**
	 * The test exits 1 unless $UID is "0", so an su exit status of 0 means the command ran as
	 * root. A denied su or a failure to launch su (IOException) returns false.
	 */
	public static boolean checkRoot(Context context) {

		String[] commands = {"if [ \"$UID\" != \"0\" ]; then exit 1; fi"};

		try {

			if (RunAsRoot(commands) == 0) {

				Seeder.setRootValidated(context, true);

				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		Seeder.setRootValidated(context, false);

		return false;
	}

	/**
	 * If the timer is already null, the timeout broadcast has been sent. The late result is then
	 * not broadcast, and root is marked not validated.
	 */
	public static synchronized void sendActionComplete(Context context, String intentAction, boolean success) {

		if (rngdControlTimeoutTimer != null) {

			rngdControlTimeoutTimer.cancel();
			rngdControlTimeoutTimer.purge();
			rngdControlTimeoutTimer = null;

			Intent rngdControlIntent = new Intent();
			rngdControlIntent.setAction(intentAction);
			rngdControlIntent.putExtra("success", success);

			context.sendBroadcast(rngdControlIntent);

		} else {
			Seeder.setRootValidated(context, false);
		}
	}
}
