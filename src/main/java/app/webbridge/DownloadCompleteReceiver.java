/*
 * Handles the system download-complete broadcast for one update download and, if the file arrived,
 * launches the package installer on it. Broadcasts for other download ids are ignored. The first
 * matching one unregisters this receiver so it acts once, then DownloadManager is queried for the
 * final status. The page gets install before the installer starts, and error if the status is not
 * successful, the file is absent, or the install intent throws.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
  public final NativeBridge holder;
  public final long downloadId;
  public final DownloadManager downloadManager;
  public final File apkFile;

  public DownloadCompleteReceiver(NativeBridge h, long id, DownloadManager dm, File f) {
    holder = h;
    downloadId = id;
    downloadManager = dm;
    apkFile = f;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // A broadcast without the extra yields -1 and is treated like any other non-matching id.
    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    if (id != downloadId) return;
    try {
      // Unregistering may throw if already unregistered; that is ignored so the status check still
      // runs.
      context.unregisterReceiver(this);
    } catch (Exception ignored) {
    }
    // status stays -1 when the row is missing or the query throws, which leads to the error branch
    // below.
    int status = -1;
    Cursor cursor = null;
    try {
      DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
      cursor = downloadManager.query(query);
      if (cursor != null && cursor.moveToFirst()) {
        status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      }
    } catch (Exception ignored) {
    } finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {}
    }
    if (status == DownloadManager.STATUS_SUCCESSFUL && apkFile.exists()) {
      holder.dispatchUpdate("install");
      try {
        // The authority is the package name plus .provider and has to match the app's
        // FileProvider. The read-grant flag lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(
            holder.activity, holder.activity.getPackageName() + ".provider", apkFile);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        holder.activity.startActivity(install);
      } catch (Exception e) {
        Log.e("SyneZo", "install intent failed", e);
        holder.dispatchUpdate("error");
      }
    } else {
      holder.dispatchUpdate("error");
    }
  }
}
