/*
 * Appends one-line text records to files in the app's files directory: heap and uptime figures, or
 * the active network's type and whether it is connected. Both writers return at once unless the
 * public static flag is set, while deleting the metric file works whatever the flag says. Every
 * write opens the file in append mode and closes it again. I/O errors are logged, not thrown.
 */
package wsk.key.p12.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Debug aid that appends snapshots of the app's memory use and of the network state to text files
 * in the app's files directory, while the log is enabled.
 */
public final class PerformanceLogger {

	private static final String PERFORMANCE_METRIC_FILE = "performance_metrics.txt";
	private static final String NETWORK_LOG_FILE = "network_log.txt";

	/**
	 * Checked by both writers on every call; deletePerformanceMetricFile ignores it.
	 */
	public static boolean isPerformanceLogEnabled = false;

	private PerformanceLogger() {
	}

	/**
	 * Appends the current time, uptime and heap figures to the metric file.
	 */
	public static void writePerformanceMetricToFile() {
		if (!isPerformanceLogEnabled) {
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		// Java heap used is total minus free runtime memory; for example, 48 MB total with 16 MB
		// free gives 33554432 bytes. %n ends each record with the platform line separator.
		String line = String.format("%s uptimeMs=%d javaHeapUsed=%d javaHeapMax=%d nativeHeapAllocated=%d%n",
				new Date(), SystemClock.uptimeMillis(), runtime.totalMemory() - runtime.freeMemory(),
				runtime.maxMemory(), Debug.getNativeHeapAllocatedSize());
		append(PERFORMANCE_METRIC_FILE, line);
	}

	public static void deletePerformanceMetricFile() {
		File file = getFile(PERFORMANCE_METRIC_FILE);
		// A missing file is not an error; only a failed delete of an existing file is logged.
		if (file.exists() && !file.delete()) {
			DpsLog.w(DpsLogCategory.PERFORMANCE, "Could not delete %s", file);
		}
	}

	/**
	 * Appends the current network state to the network log file.
	 */
	public static void writeNetworkLog() {
		if (!isPerformanceLogEnabled) {
			return;
		}
		Context context = MainApplication.getAppContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// With no ConnectivityManager or no active network, the record reads network=none
		// connected=false.
		String line = String.format("%s network=%s connected=%b%n", new Date(),
				info != null ? info.getTypeName() : "none", info != null && info.isConnected());
		append(NETWORK_LOG_FILE, line);
	}

	private static File getFile(String name) {
		return new File(MainApplication.getAppContext().getFilesDir(), name);
	}

	private static void append(String name, String line) {
		File file = getFile(name);
		FileWriter writer = null;
		try {
			// The true argument opens the file in append mode and creates it if needed, so records
			// build up across calls.
			writer = new FileWriter(file, true);
			writer.write(line);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Could not write %s", file);
		} finally {
			if (writer != null) {
				try {
					// An error on close is dropped; only errors from opening or writing are
					// logged.
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
