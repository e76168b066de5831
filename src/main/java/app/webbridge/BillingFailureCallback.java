/*
 * Reports a failed restore or subscribe attempt to the page by posting a PurchaseResultTask to the
 * main WebView. What owner and message hold depends on kind. For kind 0, owner is the
 * BillingCallbacks that started the restore, and the stored earlier purchase error is what gets
 * reported. For other kinds, owner is the NativeBridge, message becomes the token literal, and the
 * error argument becomes the reported text.
 */
package app.webbridge;

import android.util.Log;
import android.webkit.WebView;

import com.synezo.app.MainActivity;

import org.json.JSONObject;

// Failure callbacks for the restore and subscribe flows.
public final class BillingFailureCallback implements FailureCallback {
  public final int kind;
  public final Object owner;
  public final String message;

  public BillingFailureCallback(Object receiver, String msg, int k) {
    kind = k;
    owner = receiver;
    message = msg;
  }

  @Override
  public final void onFailure(String error) {
    switch (kind) {
      case 0: {  // restore failure
        String msg = message;
        Log.i("SyneZo", "Restore failed (no purchase or subscription): " + msg);
        BillingCallbacks self = (BillingCallbacks) owner;
        MainActivity activity = self.holder.activity;
        WebView w = activity.webView;
        if (w != null) {
          String safeToken = MainActivity.toJsLiteral(null);
          // JSONObject.quote wraps the text in double quotes and escapes it, giving a ready
          // JavaScript string literal.
          String jsMsg = JSONObject.quote(msg);
          w.post(
              new PurchaseResultTask(activity, safeToken, jsMsg, 0));
        }
        break;
      }
      default: {  // subscribe failure
        Log.i("SyneZo", "Subscribe failed: " + error);
        MainActivity activity = ((NativeBridge) owner).activity;
        String msg = message;
        WebView w = activity.webView;
        if (w != null) {
          // Unlike the restore path, the stored message is passed as the token instead of null.
          String safeToken = MainActivity.toJsLiteral(msg);
          String jsMsg = JSONObject.quote(error);
          w.post(
              new PurchaseResultTask(activity, safeToken, jsMsg, 1));
        }
        break;
      }
    }
  }
}
