/*
 * Runs file, print, link and script jobs for the bridge, picked by mode; data carries the one
 * string each job needs. That string is base64 backup content, a print title, a URL, a recording
 * file name, a value for the page's recording handler, or a raw script. Mode 3 reads a file from
 * the backup folder and posts its base64 content and escaped name back to the WebView as a
 * MainActionTask. Exceptions inside the try blocks of modes 0 to 3 are logged or dropped rather
 * than passed on.
 */
package app.webbridge;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.synezo.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileTask implements Runnable {
	public final int mode;

	public final NativeBridge host;

	public final String data;

	public FileTask(NativeBridge host, String data, int mode) {
		this.mode = mode;
		this.host = host;
		this.data = data;
	}


	@Override
	public void run() {
		switch(mode) {
			case 0: {
				final String b64 = data;
				final Context cx = host.activity;
				try {
					// Malformed base64 throws IllegalArgumentException, which is caught below, and
					// then nothing is written.
					byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// اول بکاپ خودکار قبلی با همین نام حذف شود
						try {
							// Removing an earlier entry with the same name first keeps a single
							// backup file. The LIKE pattern matches any relative path containing
							// the folder name, and a failed delete is ignored so the insert still
							// runs.
							cx.getContentResolver().delete(
								MediaStore.Downloads.EXTERNAL_CONTENT_URI,
								MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
								new String[]{"synezo-backup-auto.json", "%synezo%"}
							);
						} catch(Exception ignored) {}
						ContentValues v = new ContentValues();
						v.put(MediaStore.MediaColumns.DISPLAY_NAME, "synezo-backup-auto.json");
						v.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
						v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/synezo");
						Uri uri = cx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
						// If insert returns null or the stream can't be opened, nothing is written
						// and no error is raised.
						if(uri != null) {
							OutputStream os = cx.getContentResolver().openOutputStream(uri);
							if(os != null) { os.write(bytes); os.flush(); os.close(); }
						}
					} else {
						// SDK < 29: فایل fixed name در پوشهٔ synezo
						File dir = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
							"synezo"
						);
						// A failed mkdirs is not checked here; it surfaces as an exception from
						// FileOutputStream, which is caught below.
						if(!dir.exists()) dir.mkdirs();
						File f = new File(dir, "synezo-backup-auto.json");
						// Opening the stream truncates an existing file of that name, so each call
						// replaces the previous backup.
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(bytes); fos.flush(); fos.close();
					}
				} catch(Exception e) { Log.e("SyneZo", "saveAutoBackup", e); }
				return;
			}
			case 1: {
				final String title = data;
				final MainActivity activity = host.activity;
				try {
					// Android Print Framework: محتوای WebView به چاپ سیستم داده می‌شود
					// کاربر می‌تواند PDF/Print/Save کند
					PrintManager printMgr = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
					// A null or empty title falls back to a fixed name, used for both the print
					// job and the adapter.
					String docName = (title != null && !title.isEmpty()) ? title : "SyneZo";
					android.print.PrintDocumentAdapter adapter = activity.webView.createPrintDocumentAdapter(docName);
					// A4 is only the preset size; the system print dialog lets the user pick a
					// printer or save as PDF.
					printMgr.print(
						docName,
						adapter,
						new PrintAttributes.Builder()
							.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
							.build()
					);
				} catch(Exception e) { Log.e("SyneZo", "printPage failed", e); }
				return;
			}
			case 2: {
				final String url = data;
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Any failure, such as no activity able to open the URL, is silently dropped.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					host.activity.startActivity(i);
				} catch(Exception ignored) {}
				return;
			}
			case 3: {
				final String fname = data;
				final MainActivity activity = host.activity;
				// Starts empty so the page still gets a callback, with empty content, when the
				// file is missing or unreadable.
				String b64 = "";
				try {
					byte[] bytes = null;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Uri uri = null;
						Cursor c = activity.getContentResolver().query(
							MediaStore.Downloads.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.MediaColumns._ID},
							MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
							new String[]{fname, "%synezo%"},
							null
						);
						// Only the first matching row is used, and the cursor is closed whether or
						// not a row was found.
						if(c != null) { if(c.moveToFirst()) uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)); c.close(); }
						if(uri != null) {
							try(InputStream is = activity.getContentResolver().openInputStream(uri)) {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								// Reads in 8 KB chunks until read returns 0 or -1.
								byte[] buf = new byte[8192]; int read;
								while((read = is.read(buf)) > 0) bos.write(buf, 0, read);
								bytes = bos.toByteArray();
							}
						}
					} else {
						File dir = NativeBridge.getBackupDirectory();
						File f = new File(dir, fname);
						// A name such as ../x resolves outside the backup directory, fails the
						// check and leaves bytes null.
						if(isInside(dir, f) && f.exists()) {
							try(FileInputStream fis = new FileInputStream(f)) {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buf = new byte[8192]; int read;
								while((read = fis.read(buf)) > 0) bos.write(buf, 0, read);
								bytes = bos.toByteArray();
							}
						}
					}
					// NO_WRAP keeps the base64 on one line, so it can sit inside a script string
					// literal.
					if(bytes != null) b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
				} catch(Exception e) { Log.e("SyneZo", "readRecording", e); }
				// Escapes the name for a single-quoted script literal. Backslashes are doubled
				// first, so the backslashes added for quotes and line breaks are not doubled
				// again; for example, it's becomes it\'s.
				String safe = (fname == null ? "" : fname).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
				// Posting hands the result to the WebView's thread, where the page call is made.
				activity.webView.post(new MainActionTask(host,safe, b64, 4));
				return;
			}
			case 4: {
				host.activity.webView.evaluateJavascript("if(window.onNativeRecReady)window.onNativeRecReady('" + data + "');", null);
				return;
			}
			default: {
				host.activity.webView.evaluateJavascript(data, null);
				return;
			}
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. The added trailing
	 * separator stops a sibling such as /data/backup2 from matching the base /data/backup.
	 */
	private static boolean isInside(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

}
