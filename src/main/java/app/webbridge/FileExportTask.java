/*
 * Runs one file job for the page's bridge. It decodes Base64 data, then, by action code, saves it
 * to the shared Downloads or Movies folder (0), shares it (1) or opens it (any other code). Share
 * and open write into a shared subfolder of the cache dir and hand it out through the app's
 * FileProvider. resolveInside checks each file name these jobs place in a folder, so a name cannot
 * leave that folder. Save reports its result twice, once on the UI thread and once to the page
 * through the WebView; share and open failures are only logged.
 */
package app.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.synezo.app.MainActivity;

import java.io.File;

public final class FileExportTask implements Runnable {
  public final NativeBridge holder;
  public final String data, fileName, mimeType;
  /**
   * Selects the job: 0 saves, 1 shares, and any other value opens.
   */
  public final int action;

  public FileExportTask(NativeBridge h, String d, String fn, String mt, int a) {
    holder = h;
    data = d;
    fileName = fn;
    mimeType = mt;
    action = a;
  }

  @Override
  public final void run() {
    NativeBridge h = holder;
    String d = data, fn = fileName, mt = mimeType;
    MainActivity activity = h.activity;
    switch (action) {
      case 0: {  // saveToDownloads; here the second string is the MIME type and the third the file name
        try {
          // DEFAULT decoding throws IllegalArgumentException on malformed input such as "a", which
          // lands in the catch below as a failed save.
          byte[] bytes = android.util.Base64.decode(d, android.util.Base64.DEFAULT);
          String mime =
              fn != null && !fn.isEmpty()
                  ? fn
                  : "application/octet-stream";
          // Any video/ type goes to Movies and the video collection; everything else, including
          // the octet-stream fallback, goes to Downloads.
          boolean isVideo = mime.startsWith("video/");
          boolean ok = false;
          // From Android 10 (Q) the file is inserted as a MediaStore row whose relative path
          // places it in the app's subfolder, and the bytes are written through the returned URI;
          // older versions write a real file.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, mt);
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
            if (isVideo) {
              values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/synezo");
              Uri uri = activity.getContentResolver().insert(
                  android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
              // A null URI or null stream leaves ok false, which is reported as a failed save
              // rather than an exception.
              if (uri != null) {
                java.io.OutputStream os = activity.getContentResolver().openOutputStream(uri);
                if (os != null) { os.write(bytes); os.flush(); os.close(); ok = true; }
              }
            } else {
              values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/synezo");
              Uri uri = activity.getContentResolver().insert(
                  android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
              if (uri != null) {
                java.io.OutputStream os = activity.getContentResolver().openOutputStream(uri);
                if (os != null) { os.write(bytes); os.flush(); os.close(); ok = true; }
              }
            }
          } else {
            File baseDir = Environment.getExternalStoragePublicDirectory(
                isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS);
            File dir = new File(baseDir, "synezo");
            if (!dir.exists()) dir.mkdirs();
            File file = resolveInside(dir, mt);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
            fos.write(bytes); fos.flush(); fos.close();
            ok = true;
            // The scan broadcast makes the directly written file visible to media apps.
            Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            activity.sendBroadcast(media);
          }
          // Folder label reported with the result, matching the relative path chosen above.
          String dest = isVideo ? "Movies/synezo" : "Download/synezo";
          // This UI-thread result is queued before the WebView check, so the user-facing result is
          // reported even when there is no page to notify.
          activity.runOnUiThread(
              new SaveResultTask(h, ok, dest, mt, 1));
          String err = ok ? null : "save returned false";
          WebView w2 = activity.webView;
          // break leaves the whole switch, skipping only the page notification.
          if (w2 == null) break;
          // Name and error reach the task as JavaScript literals, so quotes in a file name cannot
          // break the script; a null error becomes the literal null.
          String safeName = MainActivity.toJsLiteral(mt);
          String safeErr = MainActivity.toJsLiteral(err);
          w2.post(
              new SaveResultTask(activity, ok, safeName, safeErr, 0));
        } catch (Exception ex) {
          Log.e("SyneZo", "saveToDownloads failed", ex);
          activity.runOnUiThread(
              new CallbackTask(h, 1, ex));
          // getMessage may be null, which toJsLiteral turns into null in the script.
          String err = ex.getMessage();
          WebView w2 = activity.webView;
          if (w2 == null) break;
          String safeName = MainActivity.toJsLiteral(mt);
          String safeErr = MainActivity.toJsLiteral(err);
          w2.post(
              new SaveResultTask(activity, false, safeName, safeErr, 0));
        }
        break;
      }
      case 1: {  // shareFile
        try {
          byte[] bytes = android.util.Base64.decode(d, android.util.Base64.DEFAULT);
          // getUriForFile below serves this file under the authority package name plus .provider.
          File dir = new File(activity.getCacheDir(), "shared");
          if (!dir.exists()) dir.mkdirs();
          File file = resolveInside(dir, fn);
          // try-with-resources closes the stream even when the write fails.
          try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
            fos.write(bytes);
          }
          Uri uri = androidx.core.content.FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".provider", file);
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType(mt != null && !mt.isEmpty() ? mt : "application/octet-stream");
          shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // The chooser makes the user pick a target each time; NEW_TASK goes on the chooser, the
          // read grant on the inner intent.
          Intent chooser = Intent.createChooser(shareIntent, "اشتراک‌گذاری");
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(chooser);
        } catch (Exception ex) {
          Log.e("SyneZo", "shareFile failed", ex);
        }
        break;
      }
      // Any action other than 0 or 1 opens the file.
      default: {  // openFile
        try {
          byte[] bytes = android.util.Base64.decode(d, android.util.Base64.DEFAULT);
          File dir = new File(activity.getCacheDir(), "shared");
          if (!dir.exists()) dir.mkdirs();
          File file = resolveInside(dir, fn);
          try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
            fos.write(bytes);
          }
          Uri uri = androidx.core.content.FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".provider", file);
          Intent viewIntent = new Intent(Intent.ACTION_VIEW);
          viewIntent.setDataAndType(uri, mt != null && !mt.isEmpty() ? mt : "*/*");
          // The read grant lets the chosen app read the content URI.
          viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(viewIntent, "باز کردن با"));
        } catch (Exception ex) {
          Log.e("SyneZo", "openFile failed", ex);
        }
        break;
      }
    }
  }

  /**
   * Canonical paths resolve .. and symbolic links before the prefix check. For dir /c/shared, the
   * name ../x becomes /c/x, which lacks the /c/shared/ prefix and throws. Requiring the separator
   * after base also rejects the folder itself and siblings like /c/shared2.
   */
  private static File resolveInside(File dir, String name) throws java.io.IOException {
    File file = new File(dir, name);
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    if (!path.startsWith(base + File.separator)) {
      throw new java.io.IOException("invalid file name: " + name);
    }
    return file;
  }
}
