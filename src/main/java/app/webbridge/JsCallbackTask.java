/*
 * Calls one optional page callback on the WebView thread, chosen by event: 0 reports permissions
 * permanently denied, 1 reports them granted, and any other value reports a finished video ad.
 */
package app.webbridge;

import com.synezo.app.MainActivity;

public final class JsCallbackTask implements Runnable {
    public final int event;
    public final MainActivity activity;

    public JsCallbackTask(MainActivity activity, int event) {
        this.event = event;
        this.activity = activity;
    }

    @Override public void run() {
        switch (event) {
            // Each script first tests that the window function exists, so a page without that
            // handler is left as is and no script error is raised.
            case 0: activity.webView.evaluateJavascript("if(window.onPermissionsPermanentlyDenied)onPermissionsPermanentlyDenied()", null); break;
            case 1: activity.webView.evaluateJavascript("if(window.onPermissionsGranted)onPermissionsGranted()", null); break;
            default: activity.webView.evaluateJavascript("if(window.onVideoAdComplete)window.onVideoAdComplete();", null); break;
        }
    }
}
