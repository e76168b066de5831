package app.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synezo.app.MainActivity;

public final class MainWebViewClient extends WebViewClient {
	public final MainActivity activity;

	public MainWebViewClient(MainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.pageLoaded = true;
		// اگه اسکریپتی قبل از آماده‌شدن صفحه رسیده، نگه داشته شده و الان اجرا می‌شه
		if(activity.webView != null && activity.pendingScript != null) {
			String pending = activity.pendingScript;
			activity.pendingScript = null;
			activity.webView.post(new JsEvalTask(activity,pending, 0));
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		String u = request.getUrl().toString();
		// ایمیل / گوشی / پیامک: به اپ مربوطه بفرست، WebView درگیر نشه
		if(u.startsWith("mailto:") || u.startsWith("tel:") || u.startsWith("sms:")) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
			} catch(Exception ignored) {}
			return true;
		}
		// لینک‌های http/https → مرورگر پیش‌فرض
		if(u.startsWith("http://") || u.startsWith("https://")) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
			} catch(Exception ignored) {}
			return true;
		}
		return false;
	}

}
