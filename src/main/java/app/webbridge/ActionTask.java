/*
 * Runs one UI action chosen by an integer mode, reaching the app through the NativeBridge's
 * activity. The actions are a billing restore, a purchase, a subscription check or an ownership
 * check, a ready call to the page, opening this app's settings page, or asking for recording
 * permissions. Each billing call gets a BillingCallbacks built with its own mode number, which
 * picks how that result is reported back.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.synezo.app.MainActivity;

public final class ActionTask implements Runnable {
	public final int mode;

	public final NativeBridge host;

	public ActionTask(NativeBridge host, int mode) {
		this.mode = mode;
		this.host = host;
	}


	@Override
	public void run() {
		// Any mode outside 0 to 6 falls to the default ownership check, so an unassigned number
		// still makes a billing call.
		switch(mode) {
			case 0: {
				host.activity.billing.restorePro(new BillingCallbacks(host,0));
				return;
			}
			case 1: {
				final MainActivity activity = host.activity;
				// The toast is shown before buyPro so the user sees feedback while the purchase
				// flow opens.
				Toast.makeText(activity, "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u067e\u0631\u062f\u0627\u062e\u062a\u2026", Toast.LENGTH_SHORT).show();
				activity.billing.buyPro(activity, activity.getActivityResultRegistry(), new BillingCallbacks(host,5));
				return;
			}
			case 2: {
				// Sends an empty value; the guard keeps a page without the handler from raising a
				// script error.
				host.activity.webView.evaluateJavascript("if(window.onNativeVidReady)window.onNativeVidReady('');", null);
				return;
			}
			case 3: {
				host.activity.billing.verifySubscription(new BillingCallbacks(host,4));
				return;
			}
			case 4: {
				Context cx = host.activity;
				// Targets this app's details page in system settings, where permissions refused
				// earlier can be granted by hand.
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", cx.getPackageName(), null));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cx.startActivity(intent);
				return;
			}
			case 5: {
				host.requestRecordingPermissions(true);
				return;
			}
			case 6: {
				host.requestRecordingPermissions(false);
				return;
			}
			default: {
				// تأیید مالکیت نسخهٔ Pro
				host.activity.billing.verifyProOwnership(new BillingCallbacks(host,3));
				return;
			}
		}
	}

}
