/*
 * Connects the page in the WebView to the activity for media permission prompts and file picking.
 * The open request and the chooser callback are stored in activity fields, and other code
 * completes them later.
 */
package app.webbridge;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.synezo.app.MainActivity;

public final class MainChromeClient extends WebChromeClient {
	public final MainActivity activity;

	public MainChromeClient(MainActivity activity) {
		this.activity = activity;
	}


	// درخواست مجوز صدا/دوربینِ صفحه (مثل getUserMedia) روی نخ اصلی بررسی می‌شود.
	@Override
	public void onPermissionRequest(PermissionRequest request) {
		// The check runs on the UI thread in CallbackTask mode 0, which may store the request in
		// pendingPermissionRequest.
		activity.runOnUiThread(new CallbackTask(this,0, request));
	}

	// اگر وب درخواست را لغو کرد، درخواستِ معلّق را پاک کن
	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		// Comparing by identity clears only the request being cancelled and leaves any other
		// pending one in place.
		if(activity.pendingPermissionRequest == request) activity.pendingPermissionRequest = null;
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
		// An earlier chooser callback is answered with null before it is replaced, so it does not
		// stay unresolved.
		if(activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
		activity.filePathCallback = cb;
		// Request code 2 marks this chooser in the activity's results. If the intent can't start,
		// the callback is cleared and false tells the WebView that no chooser opened.
		try { activity.startActivityForResult(p.createIntent(), 2); }
		catch(Exception e) { activity.filePathCallback = null; return false; }
		return true;
	}

}
