/*
 * Reports a billing outcome to the page in the WebView: mode 0 calls onPurchaseRestored and any
 * other mode calls onPurchaseResult. Both always pass false as the first argument.
 */
package app.webbridge;

import com.synezo.app.MainActivity;

public final class PurchaseResultTask implements Runnable {
	public final int mode;

	public final MainActivity activity;

	public final String resultData;

	public final String extraData;

	public PurchaseResultTask(MainActivity activity, String resultData, String extraData, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.resultData = resultData;
		this.extraData = extraData;
	}


	@Override
	public void run() {
		switch(mode) {
			case 0: {
				// resultData and extraData are inserted as raw script expressions, so callers must
				// pass values already encoded for JavaScript; a null becomes the literal null.
				activity.webView.evaluateJavascript("if(window.onPurchaseRestored)window.onPurchaseRestored(false," + resultData + "," + extraData + ");", null);
				return;
			}
			default: {
				activity.webView.evaluateJavascript("if(window.onPurchaseResult)window.onPurchaseResult(false," + resultData + "," + extraData + ");", null);
				return;
			}
		}
	}

}
