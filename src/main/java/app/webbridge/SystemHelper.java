/*
 * Static helpers that wrap platform calls: a one-shot vibration at default amplitude, and
 * registering a download receiver with the exported flag.
 */
package app.webbridge;

import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import com.synezo.app.MainActivity;

public abstract class SystemHelper {
	/**
	 * millis is the duration in milliseconds; createOneShot rejects zero or negative values with
	 * IllegalArgumentException.
	 */
	public static VibrationEffect oneShotVibration(long millis) {
		return VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE);
	}

	public static void registerBroadcastReceiver(MainActivity activity, DownloadCompleteReceiver receiver, IntentFilter filter) {
		// RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver.
		activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
	}


}
