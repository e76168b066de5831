/*
 * Reports the result of a save. Mode 0 calls the page's onSaveResult with success, folder and
 * fileName; any other mode shows a toast on the bridge's activity, and the success toast names
 * folder/fileName.
 */
package app.webbridge;

import android.widget.Toast;

import com.synezo.app.MainActivity;

public final class SaveResultTask implements Runnable {
	public final int mode;

	public final Object owner;

	public final boolean success;

	public final String folder;

	public final String fileName;

	public SaveResultTask(Object owner, boolean success, String folder, String fileName, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.success = success;
		this.folder = folder;
		this.fileName = fileName;
	}


	@Override
	public void run() {
		switch(mode) {
			// In this mode owner must be a MainActivity, and folder and fileName are inserted raw,
			// so they must already be quoted script strings.
			case 0: {
				((MainActivity)owner).webView.evaluateJavascript("if(window.onSaveResult)window.onSaveResult(" + success + "," + folder + "," + fileName + ");", null);
				return;
			}
			// Here owner is a NativeBridge, and folder and fileName are plain text joined with a
			// slash.
			default: {
				MainActivity cx = ((NativeBridge)owner).activity;
				if(success) Toast.makeText(cx, "\u0630\u062e\u06cc\u0631\u0647 \u0634\u062f: " + folder + "/" + fileName, Toast.LENGTH_SHORT).show();
				else Toast.makeText(cx, "\u062e\u0637\u0627 \u062f\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0641\u0627\u06cc\u0644", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

}
