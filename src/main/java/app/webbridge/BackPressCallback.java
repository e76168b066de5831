/*
 * Receives the page's reply to the back-button script and decides whether to leave. Any reply
 * other than handled either arms or completes a two-press exit, timed with the activity's
 * lastBackPressTime.
 */
package app.webbridge;

import android.webkit.ValueCallback;
import android.widget.Toast;

public final class BackPressCallback implements ValueCallback<String> {
	public final BackPressHandler outerCallback;

	public final BackPressHandler backCallback;

	public BackPressCallback(BackPressHandler outerCallback, BackPressHandler backCallback) {
		this.outerCallback = outerCallback;
		this.backCallback = backCallback;
	}


	@Override
	public void onReceiveValue(String s) {
		// JS «handled» برگرداند ⇒ کاری نکن؛ وگرنه دو بار زدن ظرف ۲ ثانیه ⇒ خروج
		String r = s == null ? "" : s.replace("\"", "").trim();
		// The reply arrives JSON-encoded, for example "handled" with its quotes, so the quotes are
		// stripped first; a null reply becomes empty and counts as not handled.
		if(!"handled".equals(r)) {
			long now = System.currentTimeMillis();
			if(now - outerCallback.activity.lastBackPressTime < 2000) {
				// Disabling the callback before re-dispatching keeps the dispatcher from routing
				// the press back here, so the default back action runs. Example: presses at 1000
				// ms and 2500 ms are 1500 ms apart, which is under 2000, so the second one exits.
				backCallback.setEnabled(false);
				outerCallback.activity.getOnBackPressedDispatcher().onBackPressed();
			} else {
				outerCallback.activity.lastBackPressTime = now;
				Toast.makeText(outerCallback.activity, "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u06a9\u0645\u0647\u0654 \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
