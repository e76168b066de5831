/*
 * Intercepts back presses and asks the page, through mkOnBack, whether it handled them, passing
 * the string result to BackPressCallback. The script yields 'exit' when the hook is missing or
 * returns a falsy value.
 */
package app.webbridge;

import androidx.activity.OnBackPressedCallback;

import com.synezo.app.MainActivity;

public final class BackPressHandler extends OnBackPressedCallback {
	public final MainActivity activity;

	public BackPressHandler(MainActivity activity) {
		super(true);
		this.activity = activity;
	}


	@Override
	public void handleOnBackPressed() {
		if(activity.webView == null) {
			// وب‌ویو هنوز ساخته نشده → رفتار سیستمی (خروج مستقیم، نه حلقه)
			setEnabled(false);
			activity.getOnBackPressedDispatcher().onBackPressed();
			return;
		}
		// The same handler is passed twice, so the callback both reads the activity and disables
		// this handler.
		activity.webView.evaluateJavascript("(window.mkOnBack&&window.mkOnBack())||'exit'", new BackPressCallback(this, this));
	}

}
