/*
 * Pads a view by the window insets so that content clears the system bars. Mode 0 uses the typed
 * Insets API, including display cutouts; any other mode uses the older system-window inset
 * getters.
 */
package app.webbridge;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetPadding implements View.OnApplyWindowInsetsListener {
	public final int mode;

	public InsetPadding(int mode) {
		this.mode = mode;
	}


	// ادج-تو-ادج: فضای پایین نوار سیستم رو هم خالی کن تا محتوایی پشت منوی سه‌دکمه نره
	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		switch(mode) {
			case 0: {
				// Cutouts are included so content also stays clear of a notch, not just the status
				// and navigation bars.
				Insets in = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				v.setPadding(in.left, in.top, in.right, in.bottom);
				// Returning CONSUMED stops child views from applying the same insets a second
				// time.
				return WindowInsets.CONSUMED;
			}
			default: {
				v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
				return insets.consumeSystemWindowInsets();
			}
		}
	}

}
