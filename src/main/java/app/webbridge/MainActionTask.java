/*
 * Runs one bridge action chosen by action. 0 starts a Pro subscription, 1 downloads an update APK
 * and hands it to the installer, 2 prints HTML through an off-screen WebView, and 3 opens a share
 * chooser. Any other value calls window.onClsData in the page. What value and label carry changes
 * per action: a subscribePro argument and failure token, a download URL and title suffix, a job
 * name and HTML, or shared text and subject. Update state reaches the page through dispatchUpdate,
 * both here and in the download helpers.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.synezo.app.MainActivity;

import java.io.File;

// Action bundle: uses (holder, value, label, action) to dispatch through MainActivity.
public final class MainActionTask implements Runnable {
  public final NativeBridge holder;
  public final String value;
  public final String label;
  public final int action;

  public MainActionTask(NativeBridge h, String v, String l, int a) {
    holder = h;
    value = v;
    label = l;
    action = a;
  }

  @Override
  public final void run() {
    NativeBridge h = holder;
    String v = value, l = label;
    MainActivity activity = h.activity;
    switch (action) {
      case 0:
        activity.billing.subscribePro(
            activity, activity.getActivityResultRegistry(), v, new BillingFailureCallback(h, l, 1));
        break;
      case 1: {
        try {
          int sdk = Build.VERSION.SDK_INT;
          // From Android 8, installing an APK needs the per-app unknown-sources permission.
          // Without it the page gets need_perm, the settings screen opens, and no download starts,
          // so the page must ask again after the grant.
          if (sdk >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            h.dispatchUpdate("need_perm");
            try {
              Intent intent =
                  new Intent(
                      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + activity.getPackageName()));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              activity.startActivity(intent);
            } catch (Exception ex) {
              // If the package-specific settings URI cannot be opened, the generic unknown-sources
              // screen is tried next.
              try {
                Intent fb = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fb);
              } catch (Exception ignored) {
              }
            }
            break;
          }
          File apkFile = new File(activity.getExternalFilesDir(null), "updates/update.apk");
          // Removing a leftover file means the completion check's exists test can only be
          // satisfied by this download.
          if (apkFile.exists()) apkFile.delete();
          DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
          if (dm == null) {
            h.dispatchUpdate("error");
            break;
          }
          DownloadManager.Request req =
              new DownloadManager.Request(Uri.parse(v))
                  .setTitle("به‌روزرسانی" + (l != null && !l.isEmpty() ? " " + l : ""))
                  .setNotificationVisibility(
                      DownloadManager.Request.VISIBILITY_VISIBLE);
          req.setDestinationInExternalFilesDir(activity, null, "updates/update.apk");
          req.setMimeType("application/vnd.android.package-archive");
          final long downloadId = dm.enqueue(req);
          h.dispatchUpdate("start");
          // The receiver is created after enqueue because it filters broadcasts by the returned
          // download id.
          DownloadCompleteReceiver receiver =
              new DownloadCompleteReceiver(h, downloadId, dm, apkFile);
          IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
          // Android 13 and later register through SystemHelper; older versions use the plain
          // registerReceiver call.
          if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            SystemHelper.registerBroadcastReceiver(activity, receiver, filter);
          } else {
            activity.registerReceiver(receiver, filter);
          }
          final Handler progressHandler = new Handler(Looper.getMainLooper());
          // The first poll runs 500 ms after enqueue on the main looper; after that the poller
          // reschedules itself.
          progressHandler.postDelayed(
              new DownloadProgressPoller(h, dm, downloadId, progressHandler), 500);
        } catch (Exception ex) {
          Log.e("SyneZo", "downloadAndInstall failed", ex);
          h.dispatchUpdate("error");
        }
        break;
      }
      case 2: {
        try {
          WebView old = activity.printWebView;
          if (old != null) {
            // Only one print WebView is kept. An earlier one is destroyed first, and an error from
            // destroy is ignored.
            try { old.destroy(); } catch (Throwable ignored) {}
            activity.printWebView = null;
          }
          final WebView wv = new WebView(activity);
          // Holding the WebView on the activity keeps a reference to it while the page loads and
          // prints.
          activity.printWebView = wv;
          // A null or empty value falls back to a fixed job name.
          final String jobName = (value == null || value.isEmpty()) ? "SyneZo" : value;
          wv.getSettings().setJavaScriptEnabled(false);
          wv.getSettings().setLoadWithOverviewMode(true);
          wv.getSettings().setUseWideViewPort(true);
          wv.setWebViewClient(new PrintPageClient(h, jobName));
          // label is loaded as HTML with the asset folder as base URL, so relative links resolve
          // to app assets. PrintPageClient starts the print job once loading finishes.
          wv.loadDataWithBaseURL("file:///android_asset/", label, "text/html", "UTF-8", null);
        } catch (Exception e) {
          Log.e("SyneZo", "printHTML failed", e);
        }
        break;
      }
      case 3:  // shareText
        try {
          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, value != null ? value : "");
          if (label != null && !label.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, label);
          }
          activity.startActivity(Intent.createChooser(sendIntent, "اشتراک‌گذاری"));
          Log.i("SyneZo", "shareText launched chooser (" + (value != null ? value.length() : 0) + " chars)");
        } catch (Exception ex) {
          Log.e("SyneZo", "shareText failed", ex);
          // A failure to open the chooser is shown to the user as a long toast with the exception
          // message.
          Toast.makeText(activity, "خطا در اشتراک‌گذاری: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        break;
      default:  // notify the page via window.onClsData
        activity.webView.evaluateJavascript(
            "if(window.onClsData)window.onClsData('" + value + "','" + label + "');", null);
        break;
    }
  }
}
