/*
 * Evaluates script in the activity's WebView. Mode 0 runs the string as given; any other mode
 * passes it as the argument to the page's verify handler, if the page defines one.
 */
package app.webbridge;

import com.synezo.app.MainActivity;

public final class JsEvalTask implements Runnable {
	public final int mode;

	public final MainActivity activity;

	public final String script;

	public JsEvalTask(MainActivity activity, String script, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.script = script;
	}


	@Override
	public void run() {
		switch(mode) {
			case 0: {
				activity.webView.evaluateJavascript(script, null);
				return;
			}
			default: {
				// The script is inserted unquoted, so it must already be a valid JavaScript
				// expression, such as true or a JSON object.
				activity.webView.evaluateJavascript("if(window.onBazaarVerify)window.onBazaarVerify(" + script + ");", null);
				return;
			}
		}
	}

}
