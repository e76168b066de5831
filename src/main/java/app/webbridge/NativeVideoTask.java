/*
 * Runnable with two jobs. For kind 0, target is a BillingCallbacks and the page's
 * window.onNativeVidReady is called with an empty string. For any other kind, target is a
 * NativeVideoRecorder and is handed to its start-timeout handler.
 */
package app.webbridge;

import com.synezo.app.NativeVideoRecorder;

public final class NativeVideoTask implements Runnable {
  public final int kind;
  public final Object target;

  public NativeVideoTask(int k, Object t) {
    kind = k;
    target = t;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        BillingCallbacks cb = (BillingCallbacks) target;
        cb.holder.activity.webView.evaluateJavascript(
            "if(window.onNativeVidReady)window.onNativeVidReady('');", null);
        break;
      }
      default: {
        NativeVideoRecorder.callHandleStartTimeout((NativeVideoRecorder) target);
        break;
      }
    }
  }
}
