/*
 * Routes billing, reload and video-recording failures from the web bridge back to the page, with
 * kind choosing the behaviour. A kind-0 failure is not reported at once: it retries by restoring
 * the subscription and hands the first error to a BillingFailureCallback, which reports it if the
 * restore also fails. Other kinds log the purchase failure and post a PurchaseResultTask to the
 * WebView. onReload reloads the activity through MainActivity for every kind.
 */
package app.webbridge;

import android.util.Log;
import android.webkit.WebView;

import com.synezo.app.MainActivity;

import org.json.JSONObject;

// BillingCallback / FailureCallback / RecordingCallback / ReloadListener
public final class BillingCallbacks implements FailureCallback, BillingCallback, RecordingCallback, ReloadListener {
  public final int kind;
  public final NativeBridge holder;

  public BillingCallbacks(NativeBridge h, int k) {
    kind = k;
    holder = h;
  }

  @Override
  public void onFailure(String error) {
    switch (kind) {
      case 0: {  // fall back to restoring the subscription
        // The restore callback keeps this object as owner and the first error as its message; kind
        // 0 makes it cast owner back to BillingCallbacks.
        holder.activity.billing.restoreSubscription(new BillingFailureCallback(this, error, 0));
        break;
      }
      default: {  // purchase failure
        Log.i("SyneZo", "Purchase failed: " + error);
        MainActivity activity = holder.activity;
        WebView w = activity.webView;
        // With no WebView there is no page to notify, so the failure is only logged.
        if (w != null) {
          String safeToken = MainActivity.toJsLiteral(null);
          String jsMsg = JSONObject.quote(error);
          w.post(
              new PurchaseResultTask(activity, safeToken, jsMsg, 1));
        }
        break;
      }
    }
  }

  @Override
  public void onReload() {
    NativeBridge h = holder;
    switch (kind) {
      case 3:
        MainActivity.reload(h.activity);
        break;
      default:
        MainActivity.reload(h.activity);
        break;
    }
  }

  public void reportVideoRecError(String msg) {
    Log.e("SyneZo", "startVideoRec: " + msg);
    // Backslashes are escaped first so the ones added for quotes and line breaks are not doubled.
    // The result fits inside a single-quoted JavaScript string, e.g. it's becomes it\'s.
    String jsEsc = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    holder.activity.webView.post(new CallbackTask(this, 2, jsEsc));
  }
}
