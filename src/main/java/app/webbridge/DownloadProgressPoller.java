/*
 * Polls DownloadManager for one download every 500 ms and forwards the percentage to the page as
 * progress:N. It stops once the download is successful or failed. Each run reposts itself on the
 * same Handler only while the download is still active, so a missing row or a query error also
 * ends the loop.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;

public final class DownloadProgressPoller implements Runnable {
  public final NativeBridge holder;
  public final DownloadManager downloadManager;
  public final long downloadId;
  public final Handler handler;

  public DownloadProgressPoller(NativeBridge h, DownloadManager dm, long id, Handler h2) {
    holder = h;
    downloadManager = dm;
    downloadId = id;
    handler = h2;
  }

  @Override
  public final void run() {
    boolean active = false;
    // last stays -1 while the total size is unknown (zero or negative), so no progress message is
    // sent for that tick.
    int last = -1;
    Cursor cursor = null;
    try {
      DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
      cursor = downloadManager.query(query);
      if (cursor != null && cursor.moveToFirst()) {
        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        if (total > 0) {
          // Multiplying before dividing keeps integer precision, e.g. 2,500,000 of 10,000,000
          // bytes gives 25.
          last = (int) (downloaded * 100 / total);
        }
        // keep polling only while the download is neither finished nor failed
        active = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
      }
    } catch (Exception ignored) {
    } finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {}
    }
    if (last >= 0) {
      holder.dispatchUpdate("progress:" + last);
    }
    if (active) {
      // Reposting this same instance keeps a single polling loop per download.
      handler.postDelayed(this, 500);
    }
  }
}
